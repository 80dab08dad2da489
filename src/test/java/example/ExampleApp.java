/*
 * Runs one Robolectric test that drives the SDK end to end and prints what it reports. It routes
 * SDK logging to stdout and registers ApptimizeService so that bindService can reach it. It then
 * sets up the SDK with server and upload URLs, attaches an enrollment listener and starts a bare
 * Activity. Finally it pumps the main looper for about three seconds before printing a variable's
 * value.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import com.apptimize.Apptimize;
import com.apptimize.ApptimizeLogger;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeService;
import com.apptimize.ApptimizeVar;
import com.apptimize.EnrollmentListener;
import com.apptimize.Experiment;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part, under Robolectric: an Activity that starts the SDK against the stand-ins and prints what it reports. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // Each SDK log line is printed with its level and tag, and with the throwable appended
        // only when one is present.
        ApptimizeLogger.setLogMonitor((level, tag, message, throwable) ->
                System.out.println("SDK " + level + " " + tag + ": " + message + (throwable == null ? "" : " " + throwable)), true);
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
        // Robolectric does not start real services on bindService, so this maps the
        // ApptimizeService component to the binder from this instance's onBind. It is done before
        // Apptimize.setup so that a bind made during setup already finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), service.onBind(null));
        Properties settings = new Properties();
        settings.setProperty(ApptimizeOptions.SERVER_URL, System.getProperty("server", "http://127.0.0.1:8765"));
        settings.setProperty(ApptimizeOptions.UPLOAD_URLS, System.getProperty("upload", "http://127.0.0.1:8766"));
        ApptimizeOptions options = new ApptimizeOptions().setProperties(settings);
        Apptimize.setup(app, "example-app-key", options);
        Apptimize.setEnrollmentListener(new EnrollmentListener() {
            @Override
            public void onEnrolled(Experiment experiment) {
                System.out.println("APP enrolled in " + experiment.getExperimentName() + " (variant " + experiment.getVariantId() + ")");
            }

            @Override
            public void onUnenrolled(Experiment experiment, Apptimize.UnenrollmentReason reason) {
                System.out.println("APP left " + experiment.getExperimentName() + ": " + reason);
            }
        });
        ApptimizeVar<String> color = new ApptimizeVar<>("color", "string", null, "red");
        // setup() takes the Activity through create, start and resume, so the SDK sees an Activity
        // in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        // Under Robolectric's paused main looper, posted tasks run only when the looper is idled.
        // The loop therefore alternates 100 ms of real time, for background network work, with
        // draining the main queue. Thirty rounds give roughly 3 seconds.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("APP color = " + Apptimize.getVariableValue("red", color, options));
    }
}
