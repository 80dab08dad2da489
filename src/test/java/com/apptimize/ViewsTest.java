/*
 * Tests the SDK's view layer under Robolectric on a real Activity whose content is a LinearLayout
 * holding two TextViews. A ViewInspector, with the search view and number picker registrars and a
 * bound "text" property, feeds a NodeFactory whose CounterForwarder reports ids to an
 * ActivityOwner. Tests build TreeSnapshots whose targets are addressed by the same identity path
 * the nodes compute, attach the factory at the decor's root view, and drain the paused main looper
 * to watch posted writes land. Tests that start the whole SDK through StartTest set Apptimize's
 * static fields back to null at their end so later tests start fresh.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The view side, with the parts built as Apptimize.setup builds them and real views of an Activity. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;
    private LinearLayout layout;
    private TextView text;
    private TextView other;
    /**
     * Rebuilt in setUp before every test, so properties registered by one test never carry over
     * into another.
     */
    private ViewInspector inspector;
    /**
     * Shared by the CounterForwarder, attach and the popup listeners: it collects counted ids in
     * store, holds the root node as its view controller, and holds the active popup and its
     * content holder.
     */
    private ActivityOwner owner;
    private NodeFactory nodes;
    /**
     * The binding registered in setUp; propertyRegistryAndBindings checks that find returns this
     * very instance.
     */
    private ViewPropertyBinding<String, CharSequence, TextView> textProp;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it already has a window
        // and decor view when the content is set.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("orig");
        other = new TextView(activity);
        other.setText("other");
        layout.addView(text);
        layout.addView(other);
        // Putting the layout under the decor lets path() walk from a TextView up through the decor
        // to the root.
        activity.setContentView(layout);
        inspector = new ViewInspector();
        // The registrars add SearchView and NumberPicker properties under the name "", which
        // propertyRegistryAndBindings looks up.
        SearchViewRegistrar.register(inspector);
        NumberPickerHooks.register(inspector);
        owner = new ActivityOwner();
        nodes = new NodeFactory(inspector, new EventDispatcher(), new CounterForwarder(owner));
        // Resolves setText(CharSequence) as the binding's hooked method, which the setter test
        // invokes through MethodHookRegistry.
        textProp = inspector.registerAndBind(textBinding("text"));
    }

    /**
     * Builds an unregistered binding: values come from TextValueSources.SEARCH_VIEW and pass
     * through a String/CharSequence converter. Any name works; a name with no matching setter,
     * such as "nosuch", still yields a binding, just one with no methods.
     */
    private static ViewPropertyBinding<String, CharSequence, TextView> textBinding(String name) {
        return ViewPropertyBinding.create(name, TextValueSources.SEARCH_VIEW, new StringCharSequenceConverter(),
                ViewPropertyFactory.create(TextView.class, CharSequence.class, name));
    }

    // The node identities from the root view down to v, as the nodes compute them.
    private static List<ValueMap> path(View v) {
        List<ValueMap> out = new ArrayList<>();
        while (true) {
            ViewParent parent = v.getParent();
            // A view whose parent is not a ViewGroup, such as the root, gets index 0; in setUp's
            // layout, text is index 0 and other is index 1.
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(v) : 0;
            // Inserting at the front keeps the list root-first, so text yields [root, ...,
            // LinearLayout, TextView at 0].
            out.add(0, NodeIdentity.create(v.getClass(), "", index));
            // The loop ends at the first parent that is not a View, so the root's own entry is the
            // last one added.
            if (!(parent instanceof View)) return out;
            v = (View) parent;
        }
    }

    private static TreeSnapshot.Target target(View v, Object item, String textValue) {
        // A null textValue gives a null value map; the rule targets in the first test use this
        // because they carry no value.
        return new TreeSnapshot.Target(path(v), item,
                textValue == null ? null : Collections.<String, Object>singletonMap("text", textValue));
    }

    private static ChangeEvent change(final Long id) {
        // Only getId is overridden, so the nodes see just an id; that id is what ends up in
        // owner.store.
        return new ChangeEvent(null) {
            @Override
            public Long getId() {
                return id;
            }
        };
    }

    private static TreeSnapshot snapshot(TreeSnapshot.Target... targets) {
        // Copied into an ArrayList so the snapshot holds a mutable list rather than the fixed-size
        // Arrays view.
        return new TreeSnapshot(new ArrayList<>(Arrays.asList(targets)));
    }

    private NodeProcessor attach(TreeSnapshot snapshot) {
        // Attaching at the decor's root view makes node paths start where path() starts, so
        // targets match.
        NodeProcessor root = nodes.attach(activity.getWindow().getDecorView().getRootView(), snapshot);
        // Without this the owner has no tree to reach, and the popup test's inline view would get
        // no node.
        owner.setViewController(root);
        return root;
    }

    private static void idle() {
        // Robolectric's main looper here runs posted work only when idled, which lets tests assert
        // before and after a write.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String str(TextView v) {
        return v.getText().toString();
    }

    // A value targeted at one view is posted to the main thread and applied there, only to that
    // view; a new snapshot moves it; change ids, and rules by trigger, are counted through CounterForwarder.
    @Test
    public void nodesApplySnapshotValuesOnMainThread() {
        View decor = activity.getWindow().getDecorView();
        NodeProcessor root = attach(snapshot(target(text, change(11L), "SDK")));
        // The id is counted during attach, before any idling, while the value itself waits for the
        // looper.
        assertEquals(Collections.<Object>singletonList(11L), owner.store.getIds());
        assertEquals("orig", str(text));
        idle();
        assertEquals("SDK", str(text));
        assertEquals("other", str(other));

        // Re-targeting moves the value to other; text keeps "SDK" because nothing restores the
        // app's old text.
        nodes.setSnapshot(snapshot(target(other, change(12L), "B")));
        idle();
        assertEquals("B", str(other));
        assertEquals("SDK", str(text));

        root.applyFirstTypeRules();
        // Both change ids are counted by now, in the order their snapshots arrived.
        assertEquals(Arrays.<Object>asList(11L, 12L), owner.store.getIds());
        // Of the two rules on the decor, only the one built with "" is counted as a first-type
        // rule; the one built with "other" adds nothing.
        nodes.setSnapshot(snapshot(target(decor, new Rule("", 7L), null), target(decor, new Rule("other", 8L), null)));
        root.applyFirstTypeRules();
        assertEquals(Arrays.<Object>asList(11L, 12L, 7L), owner.store.getIds());
    }

    // From the start: an enrolled variant's change list, sent in a config, reaches a view of a resumed
    // Activity; a tree attached on a later resume starts from it.
    @Test
    public void enrolledVariantChangesReachResumedActivity() throws Exception {
        // StartTest.start builds a full SDK whose inspector is separate from setUp's, so the text
        // binding is registered there too.
        StartTest.start().nodes.getViewInspector().registerAndBind(textBinding("text"));
        // Only created here; the content view is set before start and resume so the tree exists
        // when the resume attaches nodes.
        ActivityController<Activity> resumed = Robolectric.buildActivity(Activity.class).create();
        TextView view = new TextView(resumed.get());
        view.setText("orig");
        resumed.get().setContentView(view);
        resumed.start().resume();
        idle();
        JSONObject change = new JSONObject().put("id", 5).put("property", "text").put("value", "SDK").put("path", ValueMap.toJsonArray(path(view)));
        // The variant files its change list under the key "", alongside its id.
        JSONObject variant = new JSONObject().put("id", 1).put("changes", new JSONObject().put("", new JSONArray().put(change)));
        SessionState session = Apptimize.client.getSession();
        session.applyCommand(CommandMessage.fromJson(new JSONObject().put("experiments", new JSONArray().put(variant)), session.settings));
        // Polls for up to ten seconds, idling every 10 ms, because the command reaches the view
        // only through posted and background work.
        for (long end = System.currentTimeMillis() + 10000; !"SDK".equals(str(view)); Thread.sleep(10)) {
            assertTrue("the change did not reach the view", System.currentTimeMillis() < end);
            idle();
        }
        view.setText("app");
        // Pausing and resuming attaches a new tree, which writes "SDK" over the app's "app" from
        // the stored changes.
        resumed.pause().resume();
        idle();
        assertEquals("SDK", str(view));
        // Statics from StartTest are nulled so later tests do not see this SDK instance.
        Apptimize.core = Apptimize.client = Apptimize.scheduler = Apptimize.runtime = Apptimize.listener = null;
    }

    // When the app calls the bound setter, the node writes its value back at once; views with
    // no value or no node keep what the app set.
    @Test
    public void appSetterCallReappliesValue() throws Exception {
        attach(snapshot(target(text, change(1L), "SDK")));
        idle();
        // The same Method the text binding resolved, which is how the hook registry finds the node
        // to consult.
        Method setText = TextView.class.getMethod("setText", CharSequence.class);
        // The node writes back during the call itself, so no idle is needed before the check.
        MethodHookRegistry.invoke(setText, text, "app");
        assertEquals("SDK", str(text));
        // other has a node but no targeted value, so the app's text stands.
        MethodHookRegistry.invoke(setText, other, "app2");
        assertEquals("app2", str(other));
        // Never added to the attached tree, so it has no node at all.
        TextView loose = new TextView(activity);
        MethodHookRegistry.invoke(setText, loose, "x");
        assertEquals("x", str(loose));
    }

    // Describing the tree first runs queued value writes; each view lists its registered
    // properties with their values; failing properties are left out.
    @Test
    public void treeDescribedAsJson() throws Exception {
        NodeProcessor root = attach(snapshot(target(text, change(1L), "SDK")));
        // toJson runs the queued write first, so text reads "SDK" with no idle in between.
        JSONObject json = root.toJson();
        assertNotNull(json);
        assertEquals("SDK", str(text));

        JSONArray data = inspector.collectViewData(text);
        assertEquals(1, data.length());
        assertTrue(data.toString(), data.toString().contains("SDK"));
        assertEquals(0, inspector.collectViewData(new View(activity)).length());
        // SearchView does carry the registrar's "" property, so the empty array shows that
        // property's failing read was dropped.
        assertEquals(0, inspector.collectViewData(new SearchView(activity)).length());
    }

    // Registry look-up along the class chain, hooking only with a controller, built-in
    // registrars, and read/write with their error paths.
    @Test
    public void propertyRegistryAndBindings() throws Exception {
        // EditText has no binding of its own; the lookup walks up to TextView's.
        assertSame(textProp, inspector.find(new EditText(activity), "text"));
        assertNull(inspector.find(new View(activity), "text"));
        assertNull(inspector.find(text, "nope"));
        assertEquals(SearchView.class, inspector.find(new SearchView(activity), "").getProperty().getViewClass());
        assertEquals(NumberPicker.class, inspector.find(new NumberPicker(activity), "").getProperty().getViewClass());

        assertEquals(Collections.singletonList(TextView.class.getMethod("setText", CharSequence.class)), textProp.getMethods());
        // A fresh inspector no NodeFactory uses: its binding resolves no hooked methods.
        ViewInspector bare = new ViewInspector();
        assertTrue(bare.registerAndBind(textBinding("text")).getMethods().isEmpty());
        // An unknown property name is still registered and found, just with nothing hooked.
        ViewPropertyBinding<?, ?, ?> missing = inspector.registerAndBind(textBinding("nosuch"));
        assertSame(missing, inspector.find(text, "nosuch"));
        assertTrue(missing.getMethods().isEmpty());

        assertEquals("orig", textProp.read(text));
        textProp.write(text, "w");
        assertEquals("w", str(text));
        // A wrong value type, a null and a view that is not a TextView are all ignored without an
        // exception, so text stays "w".
        textProp.write(text, 5);
        textProp.write(text, null);
        textProp.write(new View(activity), "x");
        assertEquals("w", str(text));
        try {
            // Reading, unlike writing, throws a JSONException for a view of the wrong class.
            textProp.read(new View(activity));
            fail();
        } catch (JSONException expected) {
        }
    }

    enum Shape { ROUND, SQUARE }

    // Value converters between the JSON side and the view side.
    @Test
    public void converters() throws Exception {
        IntegerConverter colors = new IntegerConverter();
        // Decodes a color int into a ColorBackground, whose createDrawable takes the background
        // itself and gives a ColorDrawable of that color.
        ColorBackground background = colors.decode(Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) background.createDrawable(background)).getColor());
        assertEquals(Integer.valueOf(Color.RED), colors.encode(background));

        // Narrows the JSON double to a float; 2.5 is exact in both.
        assertEquals(2.5f, new FloatNumberConverter().decode(2.5d), 0f);

        EnumOrdinalConverter<Shape> shapes = new EnumOrdinalConverter<>(Shape.class);
        assertEquals(1, shapes.encode(Shape.SQUARE));
        assertEquals(Integer.MAX_VALUE, shapes.encode(null));
        // Accepts a Long as well as an Integer; ordinal 1 is SQUARE.
        assertEquals(Shape.SQUARE, shapes.decode(1L));
        assertNull(shapes.decode(Integer.MAX_VALUE));
        try {
            // Shape has ordinals 0 and 1 only, so 5 is out of range and throws a JSONException.
            shapes.decode(5);
            fail();
        } catch (JSONException expected) {
        }

        StringBuilder sb = new StringBuilder("abc");
        assertEquals("abc", new StringCharSequenceConverter().encode(sb));
        // The identity converter hands back the same instance rather than an equal copy.
        assertSame(sb, IdentityConverter.of(StringBuilder.class).decode(sb));
    }

    // Insets read from, written to and wrapped around drawables; the URI tracker's dry run.
    @Test
    public void drawables() throws Exception {
        ColorDrawable inner = new ColorDrawable(Color.BLUE);
        // Reads the 4-pixel inset on every side from the InsetDrawable.
        InsetPadding insets = InsetPadding.fromDrawable(new InsetDrawable(inner, 4));
        Drawable wrapped = insets.wrapDrawable(inner);
        Rect r = new Rect();
        wrapped.getPadding(r);
        assertEquals(new Rect(4, 4, 4, 4), r);
        assertSame(inner, InsetPadding.unwrapInset(wrapped));
        assertSame(inner, InsetPadding.unwrapInset(inner));

        JSONObject json = new JSONObject();
        // Writing to JSON and reading back gives the same 4-pixel padding.
        insets.writeTo(json);
        InsetPadding.fromJson(json).wrapDrawable(inner).getPadding(r);
        assertEquals(new Rect(4, 4, 4, 4), r);

        // A drawable with no insets gives padding that wraps nothing, writes no keys, and reads
        // back from empty JSON the same way.
        InsetPadding none = InsetPadding.fromDrawable(inner);
        assertSame(inner, none.wrapDrawable(inner));
        JSONObject empty = new JSONObject();
        none.writeTo(empty);
        assertEquals(0, empty.length());
        assertSame(inner, InsetPadding.fromJson(empty).wrapDrawable(inner));

        // Records every URI asked for, in order, and returns the same drawable for each;
        // setDrawable is unsupported.
        DrawableUriTracker tracker = new DrawableUriTracker(new TypeUtil(RuntimeEnvironment.getApplication()));
        Drawable a = tracker.getDrawable(new URI("file:///a.png"));
        assertSame(a, tracker.getDrawable(new URI("file:///b.png")));
        assertEquals(Arrays.asList(new URI("file:///a.png"), new URI("file:///b.png")), tracker.getUris());
        tracker.clearUris();
        assertTrue(tracker.getUris().isEmpty());
        try {
            tracker.setDrawable(a);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    // With the debug log on, the flush task that the first resume starts refreshes the resumed
    // activity's tree each second, so a view added later gets its node and value.
    @Test
    public void startedLogFlushRefreshesResumedTree() throws Exception {
        // Both flags are static, so this test sets enabled back to false at its end.
        SdkConstants.enabled = true;
        EventLogger.enable();
        NodeFactory started = StartTest.start().nodes;
        started.getViewInspector().registerAndBind(textBinding("text"));
        Activity resumed = Robolectric.buildActivity(Activity.class).setup().get();
        TextView late = new TextView(resumed);
        resumed.setContentView(late);
        // Reset each pass because the refresh runs about once a second; five seconds allows
        // several passes before failing.
        for (long end = System.currentTimeMillis() + 5000; !"SDK".equals(str(late)); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
            started.setSnapshot(snapshot(target(late, change(1L), "SDK")));
            idle();
        }
        SdkConstants.enabled = false;
        Apptimize.core = null;
    }

    // The adapter hooks tell the listeners of that view's adapter, on the main thread.
    @Test
    public void adapterHooksNotifyListeners() {
        // The hooks need the result of a SessionInitTask along with the node factory.
        AdapterScrollHooks hooks = new AdapterScrollHooks(nodes, new SessionInitTask().call());
        ListView list = new ListView(activity);
        ListView unset = new ListView(activity);
        final List<AdapterView<?>> told = new ArrayList<>();
        AdapterViewListener listener = new AdapterViewListener() {
            public void onAdapterViewChanged(AdapterView<?> view) {
                told.add(view);
            }
        };
        // unset never gets an adapter, while list is registered only after its adapter is set.
        hooks.registerListener(unset, listener);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a"}));
        hooks.registerListener(list, listener);

        // Each hook is called as if its method had just returned on that view.
        new AdapterHook(hooks).afterCall(list, new Object[0]);
        new ScrollHook(hooks, null).afterCall(unset, new Object[0]);
        // Nothing is told yet: the notice is posted to the main thread.
        assertTrue(told.isEmpty());
        idle();
        // Only list, the view with an adapter, reached the listener.
        assertEquals(Collections.<AdapterView<?>>singletonList(list), told);
    }

    // The changed region between frames; full bounds on the first frame or a new size.
    @Test
    public void frameDifferFindsChangedRegion() {
        FrameDiffer differ = new FrameDiffer();
        Bitmap frame = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // The first frame has nothing to compare with, so its whole 10 by 8 bounds count as
        // changed.
        assertEquals(new Rect(0, 0, 10, 8), differ.computeChangedRegion(frame));
        assertNull(differ.computeChangedRegion(frame));
        frame.setPixel(3, 2, Color.BLACK);
        frame.setPixel(6, 5, Color.RED);
        // The bounding box of (3,2) and (6,5), with exclusive right and bottom, is left 3, top 2,
        // right 7, bottom 6.
        assertEquals(new Rect(3, 2, 7, 6), differ.computeChangedRegion(frame));
        assertNull(differ.computeChangedRegion(frame));
        frame.setPixel(9, 7, Color.BLACK);
        // A lone change at the far corner (9,7) gives a one-pixel box ending at the bitmap's edges
        // 10 and 8.
        assertEquals(new Rect(9, 7, 10, 8), differ.computeChangedRegion(frame));
        // A new 5 by 5 size counts as a first frame again and reports full bounds.
        assertEquals(new Rect(0, 0, 5, 5), differ.computeChangedRegion(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888)));
    }

    // A popup shown in a window, taken down when its content is cleared (again for a second
    // popup), or placed inline when the activity cannot show one; the view tree then gets its nodes.
    @Test
    public void popupsShownAndEventsRelayed() {
        // An empty snapshot still sets the owner's controller, which the listeners and the later
        // inline node need.
        attach(new TreeSnapshot(new ArrayList<TreeSnapshot.Target>()));
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // Baseline count of windows, so each popup's window can be checked as exactly one more.
        int shown = windows.getViews().size();
        for (int i = 0; i < 2; i++) {
            TextView content = new TextView(activity);
            new PopupLifecycleListener(owner, new PopupData(content, 100, 50), layout).onActivity(activity);
            PopupWindow window = owner.getActivePopup();
            assertTrue(window.isShowing());
            assertEquals(shown + 1, windows.getViews().size());
            assertSame(content, window.getContentView());
            assertSame(content, owner.contentHolder.getContent());
            // Clearing the holder's content dismisses the popup, removes its window and clears the
            // active popup; the second pass shows this works again.
            owner.contentHolder.setContent(null);
            assertFalse(window.isShowing());
            assertEquals(shown, windows.getViews().size());
            assertNull(owner.getActivePopup());
        }

        TextView inline = new TextView(activity);
        inline.setText("inline");
        // A finishing activity cannot show a popup, so the content goes inline into the layout's
        // parent instead.
        activity.finish();
        new PopupLifecycleListener(owner, new PopupData(inline, 100, 50), layout).onActivity(activity);
        assertNull(owner.getActivePopup());
        assertSame(inline, owner.contentHolder.getContent());
        assertSame(layout.getParent(), inline.getParent());
        // The inline view is part of the attached tree now, so a snapshot can target it.
        nodes.setSnapshot(snapshot(target(inline, change(1L), "SDK")));
        idle();
        assertEquals("SDK", str(inline));
    }

    // A coded attribute goes to the EventRecorder's processor; its value leaves encrypted
    // (the hidden cipher makes that empty), an empty value stays empty, a null code records nothing.
    @Test
    public void attributeRecorded() {
        final List<Object[]> recorded = new ArrayList<>();
        EventRecorder recorder = new EventRecorder();
        // Built only for its side effect: constructed on the recorder, it becomes the processor
        // the recorder delivers to, as the later asserts show.
        new EventProcessor(recorder) {
            @Override
            synchronized void process(ErrorCodes code, Map<String, Object> data) {
                recorded.add(new Object[] {code, data});
            }
        };
        AttributeSetter setter = new AttributeSetter(recorder);
        setter.setAttribute("c1", "secret");
        // A null code records nothing, so only two entries arrive.
        setter.setAttribute(null, "x");
        setter.setAttribute("c2", "");
        assertEquals(2, recorded.size());
        assertEquals(ErrorCodes.CODE_ATTRIBUTE_SET, recorded.get(0)[0]);
        CodeAttributeMap first = (CodeAttributeMap) recorded.get(0)[1];
        assertEquals("c1", first.code);
        // The recorded value is never the plain text that was set.
        assertFalse("secret".equals(first.attr));
        assertEquals("c2", ((CodeAttributeMap) recorded.get(1)[1]).code);
        assertEquals("", ((CodeAttributeMap) recorded.get(1)[1]).attr);
        // lastCode holds the most recent non-null code, here "c2".
        assertEquals("c2", setter.lastCode);
    }
}
