package paho.mqtt.java.pahoandroidsample;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, where Robolectric starts the app: Robolectric binds no service by itself, so the
 * real MqttService is bound first; then the launcher activity that the manifest names starts, and
 * each screen that an activity starts is opened in turn, as the system would.
 */
final class AppHost {
    private AppHost() {
    }

    static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class, bind).create().get().onBind(bind));
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that the activity started last. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return open(intent);
    }

    static Activity menu(Activity from, int item) {
        shadowOf(from).clickMenuItem(item);
        return next(from);
    }

    static Activity drawer(Activity from, int position) {
        ListView list = (ListView) from.findViewById(R.id.left_drawer);
        list.performItemClick(null, position, position);
        return next(from);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREF", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: replies come from other threads. */
    static void await(BooleanSupplier condition) {
        // Robolectric's clock stands still here: count the waits instead
        for (int waits = 0; !condition.getAsBoolean(); waits++) {
            if (waits > 2000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
