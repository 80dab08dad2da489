/*
 * Robolectric tests that start the SDK through StartTest and drive the public Apptimize calls.
 * Before asserting, they wait on the SDK executor or on a change of the session's experiment set.
 * tearDown clears the static Apptimize fields after each test, so every test starts from an SDK
 * that is not set up.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's calls on Apptimize after setup: offline and user id, enrollment listener, getters, code attributes. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  /**
   * One variant, id 11 in experiment 1, whose flags give a boolean, a double and a string typed by
   * the :string suffix; push turns the single quotes into double quotes.
   */
  private static final String CONFIG = "{'version':2,'experiments':[{'id':11,'experimentId':1,'key':'k','variantName':'blue','experimentName':'Welcome',"
      + "'flags':[{'name':'on','value':true},{'name':'ratio','value':2.5},{'name':'color:string','value':'blue'}]}]}";
  private final ApptimizeOptions options = new ApptimizeOptions();
  private ApptimizeCore core;

  @After
  public void tearDown() {
    Apptimize.core = Apptimize.client = Apptimize.scheduler = Apptimize.runtime = Apptimize.listener = null;
    Apptimize.disabled = false;
  }

  private void start() {
    core = StartTest.start();
  }

  private void drain() {
    // Two empty synchronous tasks, so that work posted by tasks already queued also runs before
    // the test asserts.
    core.getExecutor().runSync(() -> { });
    core.getExecutor().runSync(() -> { });
  }

  /** A config pushed to the session, as the dashboard pushes one; waits for its result. */
  private void push(String json) throws Exception {
    SessionState session = core.getSession();
    // The set is compared by identity, so any new ExperimentSet object counts as the result.
    ExperimentSet before = session.getExperimentSet();
    session.applyCommand(CommandMessage.fromJson(new JSONObject(json.replace('\'', '"')), session.settings));
    // Polls every 10 ms and fails with "no result" after 10000 ms.
    for (long end = System.currentTimeMillis() + 10000; session.getExperimentSet() == before; Thread.sleep(10)) {
      assertTrue("no result", System.currentTimeMillis() < end);
    }
  }

  @Test
  public void offlineAndUserIdReachTheSdk() {
    Apptimize.setCustomerUserId("early"); // not set up: ignored
    // Flushes the scheduler so that the ignored call has had its chance to land before the check.
    TaskScheduler.get().runSync(() -> { });
    assertNull(ObjectUtils.getUserId());
    start();
    int before = core.events.pendingCount();
    Apptimize.setCustomerUserId("u1");
    Apptimize.setOffline(true);
    drain();
    assertEquals("u1", Apptimize.getCustomerUserId());
    assertTrue(Apptimize.offline);
    assertEquals(before + 2, core.events.pendingCount()); // the key change: a state and a key record
    Apptimize.disabled = true; // locked: ignored
    Apptimize.setCustomerUserId("u2");
    Apptimize.setOffline(false);
    drain();
    // The disabled calls changed nothing: the id stays u1 and offline stays true.
    assertEquals("u1", ObjectUtils.getUserId());
    assertTrue(Apptimize.offline);
  }

  @Test
  public void enrollmentListenerToldOfEnrolledAndStopped() throws Exception {
    start();
    // A concurrent list, since the SDK's callbacks add to it while the test thread reads it.
    List<String> told = new CopyOnWriteArrayList<>();
    Apptimize.setEnrollmentListener(new EnrollmentListener() {
      @Override public void onEnrolled(Experiment e) { told.add("+" + e.getId()); }
      @Override public void onUnenrolled(Experiment e, Apptimize.UnenrollmentReason r) { told.add("-" + e.getId() + r); }
    });
    push(CONFIG);
    // The listener receives the variant id 11, not the experiment id 1.
    assertEquals(Arrays.asList("+11"), told);
    push("{'version':3,'experiments':[]}");
    // An empty experiment list stops the enrolled variant, which is reported with reason
    // EXPERIMENT_STOPPED.
    assertEquals(Arrays.asList("+11", "-11EXPERIMENT_STOPPED"), told);
  }

  /** The blocking getters read the running SDK on its thread; defaults when disabled or not set up. */
  @Test
  public void gettersReadTheConfigOnTheSdkThread() throws Exception {
    start();
    push(CONFIG);
    core.getSession().setAliasId("alias");
    core.getSession().userAttributes.put("age", 30);
    ApptimizeVar<String> color = new ApptimizeVar<>("color", "string", null, "red");
    assertTrue(Apptimize.getBooleanVariable("on", options));
    // ratio holds 2.5 rather than a boolean, so the default false comes back.
    assertFalse(Apptimize.getBooleanVariable("ratio", options));
    assertEquals(2.5, Apptimize.getDoubleVariable(1, "ratio", options), 0);
    // on holds a boolean, so the double getter returns the 1.5 default.
    assertEquals(1.5, Apptimize.getDoubleVariable(1.5, "on", options), 0);
    assertEquals("blue", Apptimize.getVariableValue("red", color, options));
    // The same name with type int does not match the color:string flag, so the default red is
    // returned.
    assertEquals("red", Apptimize.getVariableValue("red", new ApptimizeVar<>("color", "int", null, "red"), options));
    assertEquals("alias", Apptimize.getAliasId());
    assertEquals("alias", Apptimize.getStringValue());
    assertEquals(30, Apptimize.getUserAttribute("age"));
    assertNull(Apptimize.getUserAttribute("none"));
    // Test info is keyed by experiment name and carries experiment id 1; variants are keyed by
    // variant id 11.
    assertEquals(1L, Apptimize.getTestInfo(options).get("Welcome").getTestId());
    assertEquals("Welcome", Apptimize.getVariants(options).get(11L).get("testName"));
    RuntimeException thrown = new IllegalStateException();
    boolean[] onSdkThread = {false};
    ApptimizeTest failing = new ApptimizeTest() {
      @Override public void baseline() {
        onSdkThread[0] = core.getExecutor().isSdkThread();
        throw thrown;
      }
    };
    // runTest runs baseline on the SDK thread and returns the exception it threw instead of
    // propagating it.
    assertSame(thrown, Apptimize.runTest(failing, "t", options));
    assertTrue(onSdkThread[0]);

    Apptimize.disabled = true;
    onSdkThread[0] = false;
    assertFalse(Apptimize.getBooleanVariable("on", options));
    assertEquals(1.5, Apptimize.getDoubleVariable(1.5, "ratio", options), 0);
    assertEquals("red", Apptimize.getVariableValue("red", color, options));
    assertNull(Apptimize.getAliasId());
    assertEquals("", Apptimize.getStringValue());
    assertNull(Apptimize.getCustomerUserId());
    assertNull(Apptimize.getTestInfo(options));
    assertNull(Apptimize.getVariants(options));
    // While disabled, runTest returns null without calling baseline, which the unchanged flag
    // below confirms.
    assertNull(Apptimize.runTest(failing, "t", options));
    assertFalse(onSdkThread[0]);

    Apptimize.disabled = false;
    Apptimize.core = null; // not set up: the thread still answers, the value is the default
    assertFalse(Apptimize.getBooleanVariable("on", options));
    assertEquals(1.5, Apptimize.getDoubleVariable(1.5, "ratio", options), 0);
  }

  @Test
  public void codeAttributeBecomesAnEvent() {
    start();
    int before = core.events.pendingCount();
    // Setting one code attribute queues exactly one event.
    Apptimize.setCodeAttribute("c1", "secret");
    drain();
    assertEquals(before + 1, core.events.pendingCount());
  }
}
