/*
 * Tests the local screens, which send each command as a UDP datagram from a fresh thread. The
 * helper send() clears the reply view and records the current sender thread. It then runs the
 * action, waits until a new thread has replaced that one and finished, and reads what the reply
 * view shows. tap() and touch() build the fan's touch gestures on top of send(). The tests cover
 * switches, fan levels, drags, long presses and the room 2 and 3 screens.
 */
package paho.mqtt.java.pahoandroidsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local control over UDP. The rooms are at 127.0.0.1 and the broadcast address is 127.0.0.2, so the
 * datagram that the app sends lands on its own reply port 8888 and comes back as the reply: the
 * reply shown is the command sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalControlTest {

    /**
     * Runs before each test so every room address points back at this machine and the broadcast
     * goes to 127.0.0.2.
     */
    @Before
    public void setAddresses() {
        AppHost.prefs().edit().putString("ESP_IP", "127.0.0.1").putString("ESP_IP2", "127.0.0.1")
                .putString("ESP_IP3", "127.0.0.1").putString("BROAD_IP", "127.0.0.2").commit();
    }

    /** Does the action, waits for its send to end, and returns the reply shown (null: none). */
    static String send(Activity screen, Supplier<Thread> sender, Runnable action) {
        return send(screen, R.id.txtRCV, sender, action);
    }

    /**
     * The action must start a new thread; if it starts none, the await never holds and fails as
     * timed out.
     */
    static String send(Activity screen, int replyView, Supplier<Thread> sender, Runnable action) {
        TextView reply = (TextView) screen.findViewById(replyView);
        // Cleared first so an empty view afterwards means no reply arrived, reported as null.
        reply.setText(null);
        Thread before = sender.get();
        action.run();
        // Compares thread objects by reference, so the previous command's finished thread doesn't
        // count as this send's.
        AppHost.await(() -> sender.get() != before && !sender.get().isAlive());
        // A reply received by the thread reaches the view through the main looper, so the looper
        // must run once more before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return reply.getText().length() == 0 ? null : reply.getText().toString();
    }

    /**
     * Down and up events at the same y make a tap; a different y on the move and up events makes a
     * drag.
     */
    static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    static String tap(Activity screen, Supplier<Thread> sender) {
        View fan = screen.findViewById(R.id.imgFan);
        return send(screen, sender, () -> {
            touch(fan, MotionEvent.ACTION_DOWN, 10);
            touch(fan, MotionEvent.ACTION_UP, 10);
        });
    }

    static String number(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtNumber)).getText().toString();
    }

    @Test
    public void roomOneSwitchesSendTheirCommands() {
        // The launcher screen is room 1's local screen when internet is not enabled.
        MainActivity main = (MainActivity) AppHost.start();
        View one = main.findViewById(R.id.btnFive);
        View two = main.findViewById(R.id.btnSix);
        // Each switch toggles: the first press sends the on command and the second the off
        // command.
        assertEquals("CH1", send(main, () -> main.m_objThreadClient, one::performClick));
        assertEquals("CH2", send(main, () -> main.m_objThreadClient, one::performClick));
        assertEquals("CH3", send(main, () -> main.m_objThreadClient, two::performClick));
        assertEquals("CH4", send(main, () -> main.m_objThreadClient, two::performClick));
    }

    @Test
    public void roomOneFanStepsUpToHAndBackSendingTheLevelPlusOne() {
        MainActivity main = (MainActivity) AppHost.start();
        // Level L sends F(L+1): level 1 sends F2, up to level 6 sending F7.
        for (int level = 1; level <= 6; level++) {
            assertEquals("F" + (level + 1), tap(main, () -> main.m_objThreadClient));
            assertEquals(String.valueOf(level), number(main));
        }
        // From 6 the next tap gives the top level H and F8; the tap after that steps back down to
        // 6 and sends F7.
        assertEquals("F8", tap(main, () -> main.m_objThreadClient));
        assertEquals("H", number(main));
        assertEquals("F7", tap(main, () -> main.m_objThreadClient));
        assertEquals("6", number(main));
        assertEquals("F1", send(main, () -> main.m_objThreadClient, main.findViewById(R.id.imgF1)::performClick));
        assertEquals("F8", send(main, () -> main.m_objThreadClient, main.findViewById(R.id.imgF2)::performClick));
    }

    @Test
    public void aDragCancelsTheSend() {
        MainActivity main = (MainActivity) AppHost.start();
        View fan = main.findViewById(R.id.imgFan);
        touch(fan, MotionEvent.ACTION_DOWN, 10);
        // A 190-pixel move turns the touch into a drag, so no sender thread is created and the
        // switches stay enabled.
        touch(fan, MotionEvent.ACTION_MOVE, 200);
        touch(fan, MotionEvent.ACTION_UP, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.m_objThreadClient);
        assertEquals(true, main.findViewById(R.id.btnFive).isEnabled());
    }

    @Test
    public void aLongPressStepsEvery600Milliseconds() {
        MainActivity main = (MainActivity) AppHost.start();
        View fan = main.findViewById(R.id.imgFan);
        String command = send(main, () -> main.m_objThreadClient, () -> {
            touch(fan, MotionEvent.ACTION_DOWN, 10);
            // the long press fires, and steps at once
            for (int waited = 0; number(main).equals("0") && waited < ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout(); waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            }
            assertEquals("1", number(main));
            // 599 ms gives no step and the 600th millisecond gives one, so the repeat period is
            // exactly 600 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
            assertEquals("1", number(main));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals("2", number(main));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            touch(fan, MotionEvent.ACTION_UP, 10);
        });
        // Three steps give level 3, and the release sends 3 + 1, so F4.
        assertEquals("3", number(main));
        assertEquals("F4", command);
        // After the release no further steps occur, even after two more periods.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("3", number(main));
    }

    @Test
    public void roomsTwoAndThreeSendToTheirOwnAddressAndAllToTheBroadcastAddress() {
        for (int room = 2; room <= 3; room++) {
            // Drawer positions 1 and 2 open rooms 2 and 3, both on the same activity class told
            // apart by RoomStatus.
            Room2Activity screen = (Room2Activity) AppHost.drawer(AppHost.start(), room - 1);
            assertEquals("room" + room, screen.RoomStatus);
            Supplier<Thread> sender = () -> screen.m_objThreadClient;
            assertEquals("CH1", send(screen, sender, screen.findViewById(R.id.btnFive)::performClick));
            assertEquals("CH3", send(screen, sender, screen.findViewById(R.id.btnSix)::performClick));
            assertEquals("F2", tap(screen, sender));
            assertEquals("F1", send(screen, sender, screen.findViewById(R.id.imgF1)::performClick));
            assertEquals("F8", send(screen, sender, screen.findViewById(R.id.imgF2)::performClick));
            View all = screen.findViewById(R.id.imgAll);
            // The all-rooms control keeps its own on/off state: CH1, then CH2, then CH1 again.
            assertEquals("CH1", send(screen, sender, all::performClick));
            assertEquals("CH2", send(screen, sender, all::performClick));
            assertEquals("CH1", send(screen, sender, all::performClick));
            // the room's own commands and the address that the menu passes on stay the room's
            assertEquals("CH2", send(screen, sender, screen.findViewById(R.id.btnFive)::performClick));
            assertEquals("127.0.0.1", AppHost.menu(screen, R.id.Home).getIntent().getStringExtra("ip"));
        }
    }
}
