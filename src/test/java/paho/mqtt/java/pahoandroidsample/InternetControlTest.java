/*
 * Drives the internet screens against a live MQTT broker and a fake device made with the paho
 * client, so each test runs end to end through the app's real service binding. A test first
 * connects the device with a login, then stores matching preferences, opens the app through
 * AppHost and presses controls. It then waits on the screen's reply text until the device's answer
 * comes back through the broker. The shared received list records, in order, which commands
 * reached which login. After each test that list is cleared and the device disconnected.
 */
package paho.mqtt.java.pahoandroidsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Control over the internet, through the real paho service and the broker on 127.0.0.1:1883 with
 * the logins room1:pass1 and room2:pass2. The test answers as the device: each command on
 * <user>SendTopic gets "RCV" and the command back on <user>RCVTopic.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetControlTest {
    /**
     * Static and copy-on-write because the paho callback thread adds to it while the test thread
     * reads it; SettingsTest reads and clears it too.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    MqttAsyncClient device;

    /**
     * Returns only after both the connection and the subscription are complete, so any command the
     * app publishes afterwards reaches the device.
     */
    static MqttAsyncClient device(String user, String pass) throws MqttException {
        MqttAsyncClient device = new MqttAsyncClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(pass.toCharArray());
        device.connect(options).waitForCompletion();
        // Each message is logged as "user:command", for example "room1:CH1", and then answered at
        // once from the callback thread.
        device.subscribe(user + "SendTopic", 0, (topic, message) -> {
            received.add(user + ":" + message);
            // The app then shows "Message Arrived " plus this payload, so CH1 gives "Message
            // Arrived RCVCH1".
            device.publish(user + "RCVTopic", ("RCV" + message).getBytes(), 0, false);
        }).waitForCompletion();
        return device;
    }

    @After
    public void stopDevice() throws MqttException {
        // Cleared here rather than in the test so a failed assertion still leaves the list empty
        // for the next test.
        received.clear();
        if (device != null) {
            device.disconnect().waitForCompletion();
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fails with "timed out" through AppHost.await if the text never matches.
     */
    static void awaitText(Activity screen, int id, String expected) {
        AppHost.await(() -> text(screen, id).equals(expected));
    }

    /** The device replies once more: the screen shows it once for each connection that it keeps open. */
    static int repliesShown(Activity screen, int id, MqttAsyncClient device, String user) throws MqttException {
        // Atomic because the listener and the await lambda update it, and the lambda can only
        // capture effectively final locals.
        AtomicInteger shown = new AtomicInteger();
        ((TextView) screen.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.incrementAndGet();
            }
        });
        // Published straight to RCVTopic as the device, so every app connection subscribed there
        // gets its own copy.
        device.publish(user + "RCVTopic", "RCVagain".getBytes(), 0, false);
        // then half a second more for any other connection's copy
        AtomicInteger rounds = new AtomicInteger();
        // Because of the short-circuit, rounds only starts counting after the first copy is shown,
        // so the wait is at least 51 more looper passes.
        AppHost.await(() -> shown.get() > 0 && rounds.incrementAndGet() > 50);
        // A result of 1 means the screen keeps exactly one subscribed connection; each extra open
        // connection adds one.
        return shown.get();
    }

    @Test
    public void roomOnePublishesEachControlWithItsCredentials() throws MqttException {
        // The device must be subscribed before the screen sends, or the first command would be
        // lost.
        device = device("room1", "pass1");
        // Room 1 uses the unsuffixed keys; with InternetEnable set, the launcher screen starts the
        // internet screen, hence the next() call.
        AppHost.prefs().edit().putString("InternetEnable", "enable").putString("userName", "room1").putString("pass", "pass1").commit();
        Activity screen = AppHost.next(AppHost.start());
        assertTrue(screen instanceof InternetActivity);
        screen.findViewById(R.id.btnOne).performClick();
        awaitText(screen, R.id.txtRCV, "Message Arrived RCVCH1");
        assertEquals("Server recieved", text(screen, R.id.txtSts));
        screen.findViewById(R.id.btnTwo).performClick();
        awaitText(screen, R.id.txtRCV, "Message Arrived RCVCH3");
        View fan = screen.findViewById(R.id.imgFan);
        // A down and up at the same height count as a tap, which moves the fan from level 0 to 1
        // and sends the level plus one, F2.
        LocalControlTest.touch(fan, MotionEvent.ACTION_DOWN, 10);
        LocalControlTest.touch(fan, MotionEvent.ACTION_UP, 10);
        awaitText(screen, R.id.txtRCV, "Message Arrived RCVF2");
        screen.findViewById(R.id.imgF2).performClick();
        awaitText(screen, R.id.txtRCV, "Message Arrived RCVF8");
        assertEquals(List.of("room1:CH1", "room1:CH3", "room1:F2", "room1:F8"), received);
        // each command's connection is closed when the next one is sent
        assertEquals(1, repliesShown(screen, R.id.txtRCV, device, "room1"));
    }

    @Test
    public void roomsTwoAndThreeUseTheirOwnCredentials() throws MqttException {
        // Room 2 reads its keys with the "_room2" suffix.
        device = device("room2", "pass2");
        AppHost.prefs().edit().putString("InternetEnable_room2", "enable").putString("userName_room2", "room2")
                .putString("pass_room2", "pass2").putString("ESP_IP2", "127.0.0.1").commit();
        // Drawer position 1 opens room 2, which with internet enabled starts its internet screen
        // in turn.
        Activity screen = AppHost.next(AppHost.drawer(AppHost.start(), 1));
        assertTrue(screen instanceof Room2InternetActivity);
        assertEquals("Internet Conneted room2", text(screen, R.id.Status));
        screen.findViewById(R.id.imgF1).performClick();
        awaitText(screen, R.id.txtRCV, "Message Arrived RCVF1");
        assertEquals("Server recieved", text(screen, R.id.txtSts));
        screen.findViewById(R.id.imgF2).performClick();
        awaitText(screen, R.id.txtRCV, "Message Arrived RCVF8");
        assertEquals(List.of("room2:F1", "room2:F8"), received);
        assertEquals(1, repliesShown(screen, R.id.txtRCV, device, "room2"));
        // room 3 has no login stored: its credentials screen opens
        AppHost.prefs().edit().putString("InternetEnable_room3", "enable").commit();
        // Room 3 has no "userName_room3", so pressing a control opens the shared credentials
        // screen labelled with the room.
        Activity room3 = AppHost.next(AppHost.drawer(AppHost.start(), 2));
        room3.findViewById(R.id.btnOne).performClick();
        Activity credentials = AppHost.next(room3);
        assertTrue(credentials instanceof CredentialsRoom2);
        assertEquals("room3 User -", text(credentials, R.id.tvCurrent));
    }

    @Test
    public void noStoredUserOpensCredentials() {
        // No "userName" is stored, so the first control press opens the credentials screen instead
        // of connecting.
        AppHost.prefs().edit().putString("InternetEnable", "enable").commit();
        Activity screen = AppHost.next(AppHost.start());
        screen.findViewById(R.id.btnOne).performClick();
        assertTrue(AppHost.next(screen) instanceof Credentials);
    }

    @Test
    public void aRefusedLoginShowsWrongCredentials() {
        // The broker refuses this password; the failure shows only as a toast, so the test polls
        // the latest toast text.
        AppHost.prefs().edit().putString("InternetEnable", "enable").putString("userName", "room1").putString("pass", "wrong").commit();
        Activity screen = AppHost.next(AppHost.start());
        screen.findViewById(R.id.btnOne).performClick();
        AppHost.await(() -> "Wrong Credentials. Server Access failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
