package example;

import android.app.Activity;
import com.apptimize.Apptimize;
import com.apptimize.ApptimizeLogger;
import com.apptimize.ApptimizeOptions;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The host's part, under Robolectric: an Activity that starts the SDK against the stand-ins and prints what it reports. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        ApptimizeLogger.setLogMonitor((level, tag, message, throwable) ->
                System.out.println("SDK " + level + " " + tag + ": " + message + (throwable == null ? "" : " " + throwable)), true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Properties settings = new Properties();
        settings.setProperty(ApptimizeOptions.SERVER_URL, System.getProperty("server", "http://127.0.0.1:8765"));
        settings.setProperty(ApptimizeOptions.UPLOAD_URLS, System.getProperty("upload", "http://127.0.0.1:8766"));
        Apptimize.setup(activity, "example-app-key", new ApptimizeOptions().setProperties(settings));
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
