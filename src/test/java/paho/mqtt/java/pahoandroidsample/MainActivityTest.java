/*
 * Checks the launcher screen's action bar, its menu titles and drawer entries, and that each menu
 * item and drawer position opens the expected screen. Room addresses travel to the room screens as
 * intent extras read from preferences. An enabled internet flag makes the launcher hand over to
 * the internet screen.
 */
package paho.mqtt.java.pahoandroidsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app's start: the launcher screen, its menu and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsRoomOneWithActionBarMenuAndDrawer() {
        MainActivity main = (MainActivity) AppHost.start();
        assertNotNull(main.getSupportActionBar());
        // The menu is built by hand because Robolectric shows no action bar menu;
        // onCreateOptionsMenu fills it.
        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals("Home", menu.findItem(R.id.Home).getTitle());
        assertEquals("Settings", menu.findItem(R.id.settings).getTitle());
        assertEquals("Set IP", menu.findItem(R.id.setIP).getTitle());
        assertEquals("Credentials", menu.findItem(R.id.Credentials).getTitle());
        ListView rooms = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer entries are read through the list's adapter, so they are checked even though no
        // rows are laid out.
        assertEquals("Room 1", rooms.getItemAtPosition(0));
        assertEquals("Room 3", rooms.getItemAtPosition(2));
    }

    @Test
    public void menuOpensEveryScreen() {
        assertTrue(AppHost.menu(AppHost.start(), R.id.Home) instanceof MainActivity);
        assertTrue(AppHost.menu(AppHost.start(), R.id.settings) instanceof Settings);
        assertTrue(AppHost.menu(AppHost.start(), R.id.setIP) instanceof SetIP);
        assertTrue(AppHost.menu(AppHost.start(), R.id.Credentials) instanceof Credentials);
    }

    @Test
    public void drawerOpensEachRoomWithItsStoredAddress() {
        // Different addresses per room prove that each room gets its own value rather than a
        // shared one.
        AppHost.prefs().edit().putString("ESP_IP2", "127.0.0.2").putString("ESP_IP3", "127.0.0.3").commit();
        Activity room2 = AppHost.drawer(AppHost.start(), 1);
        assertEquals("room2", room2.getIntent().getStringExtra("sta"));
        assertEquals("127.0.0.2", room2.getIntent().getStringExtra("ip"));
        assertEquals("Locally Conneted room2", ((TextView) room2.findViewById(R.id.staRoom2)).getText().toString());
        Activity room3 = AppHost.drawer(AppHost.start(), 2);
        assertEquals("room3", room3.getIntent().getStringExtra("sta"));
        assertEquals("127.0.0.3", room3.getIntent().getStringExtra("ip"));
        // Position 0 is room 1, which opens the launcher screen again.
        assertTrue(AppHost.drawer(AppHost.start(), 0) instanceof MainActivity);
    }

    @Test
    public void internetEnabledOpensTheInternetScreen() {
        AppHost.prefs().edit().putString("InternetEnable", "enable").commit();
        Activity main = AppHost.start();
        // With internet enabled, the launcher finishes itself right after starting the internet
        // screen.
        assertTrue(main.isFinishing());
        assertTrue(AppHost.next(main) instanceof InternetActivity);
    }
}
