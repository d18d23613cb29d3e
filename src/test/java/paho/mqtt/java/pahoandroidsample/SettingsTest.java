package paho.mqtt.java.pahoandroidsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of the options menu: device settings, credentials and Set IP. Device commands go to
 * 127.0.0.1 and come back as the reply; MQTT commands go through the broker, answered as in
 * InternetControlTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MqttAsyncClient device;

    /**
     * Both rooms point back at this machine so local commands come back as the reply.
     */
    @Before
    public void setAddresses() {
        AppHost.prefs().edit().putString("ESP_IP", "127.0.0.1").putString("ESP_IP2", "127.0.0.1").commit();
    }

    @After
    public void stopDevice() throws MqttException {
        // InternetControlTest.device adds to that shared static list, so it is cleared here as
        // well.
        InternetControlTest.received.clear();
        if (device != null) {
            device.disconnect().waitForCompletion();
        }
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Room 1's settings are a Settings screen and the room screens a Settings_Room2; each keeps
     * its own sender thread field.
     */
    static String press(Activity screen, int button) {
        return LocalControlTest.send(screen, R.id.serverMessage1,
                () -> screen instanceof Settings ? ((Settings) screen).m_objThreadClient : ((Settings_Room2) screen).m_objThreadClient,
                screen.findViewById(button)::performClick);
    }

    @Test
    public void roomOneSettingsSendEachDeviceCommand() {
        Activity settings = AppHost.menu(AppHost.start(), R.id.settings);
        assertEquals("getIPSta", press(settings, R.id.btnGetIP));
        assertEquals("getMacSta", press(settings, R.id.btnGetMAC));
        type(settings, R.id.edSSID, "home");
        type(settings, R.id.edPass, "secret");
        // The command joins the typed name and password as "joinAP:" + name + "?" + password.
        assertEquals("joinAP:home?secret", press(settings, R.id.btnSSSIDReg));
        // Joining both fields gives "" only when the screen cleared both after sending.
        assertEquals("", text(settings, R.id.edSSID) + text(settings, R.id.edPass));
        type(settings, R.id.edESPSSID, "dev");
        type(settings, R.id.edESPPass, "pw");
        assertEquals("setESPAP:dev?pw", press(settings, R.id.btnESPSSSIDReg));
        assertEquals("OffToInt", press(settings, R.id.btnOfflineToInternet));
        assertEquals("RouToInt", press(settings, R.id.btnRouterToInternet));
        assertEquals("OffToRou", press(settings, R.id.btnOfflineToRouter));
        // the new address is stored; the command itself still goes to the old one
        type(settings, R.id.edIP, "127.0.0.9");
        // The command carries the typed address while Settings.ip_add1 keeps the old one.
        assertEquals("setIPSta:127.0.0.9", press(settings, R.id.btnSetIP));
        assertEquals("127.0.0.1", Settings.ip_add1);
        assertEquals("127.0.0.9", AppHost.prefs().getString("ESP_IP", null));
    }

    @Test
    public void settingsSendTheInternetCommandsThroughTheBroker() throws MqttException {
        // Only these two commands need the broker, so only this test and the room 2 one connect a
        // device.
        device = InternetControlTest.device("room1", "pass1");
        AppHost.prefs().edit().putString("userName", "room1").putString("pass", "pass1").commit();
        Activity settings = AppHost.menu(AppHost.start(), R.id.settings);
        settings.findViewById(R.id.btnInternetToOffline).performClick();
        // Settings show a broker reply as "Delivery Success " plus the payload.
        AppHost.await(() -> text(settings, R.id.serverMessage1).equals("Delivery Success RCVIntToOff"));
        settings.findViewById(R.id.btnInternetToRouter).performClick();
        AppHost.await(() -> text(settings, R.id.serverMessage1).equals("Delivery Success RCVIntToRou"));
        // One copy shown means the settings screen keeps only one connection open after two
        // commands.
        assertEquals(1, InternetControlTest.repliesShown(settings, R.id.serverMessage1, device, "room1"));
    }

    @Test
    public void enableInternetSwitchesRoomOneBetweenItsScreens() {
        Activity settings = AppHost.menu(AppHost.start(), R.id.settings);
        // Each click flips the stored flag and opens the screen for the new mode.
        settings.findViewById(R.id.chkEnableInternet).performClick();
        assertEquals("enable", AppHost.prefs().getString("InternetEnable", null));
        assertTrue(AppHost.next(settings) instanceof InternetActivity);
        settings.findViewById(R.id.chkEnableInternet).performClick();
        assertEquals("disable", AppHost.prefs().getString("InternetEnable", null));
        assertTrue(AppHost.next(settings) instanceof MainActivity);
    }

    @Test
    public void roomTwoSettingsUseTheRoomsAddressAndKeys() throws MqttException {
        device = InternetControlTest.device("room2", "pass2");
        AppHost.prefs().edit().putString("userName_room2", "room2").putString("pass_room2", "pass2").commit();
        Activity settings = AppHost.menu(AppHost.drawer(AppHost.start(), 1), R.id.settings);
        // Room 2's settings carry the room in their title and use the "_room2" login keys.
        assertEquals("Settings room2", text(settings, R.id.staSettings));
        assertEquals("getIPSta", press(settings, R.id.btnGetIP));
        settings.findViewById(R.id.btnInternetToRouter).performClick();
        AppHost.await(() -> text(settings, R.id.serverMessage1).equals("Delivery Success RCVIntToRou"));
        settings.findViewById(R.id.btnInternetToOffline).performClick();
        AppHost.await(() -> text(settings, R.id.serverMessage1).equals("Delivery Success RCVIntToOff"));
        assertEquals(1, InternetControlTest.repliesShown(settings, R.id.serverMessage1, device, "room2"));

        settings.findViewById(R.id.chkEnableInternet).performClick();
        assertEquals("enable", AppHost.prefs().getString("InternetEnable_room2", null));
        Activity internet = AppHost.next(settings);
        assertTrue(internet instanceof Room2InternetActivity);
        // from the internet screen, the settings keep the room and its address
        Activity again = AppHost.menu(internet, R.id.settings);
        assertEquals("room2", again.getIntent().getStringExtra("sta"));
        assertEquals("127.0.0.1", again.getIntent().getStringExtra("ip"));
        again.findViewById(R.id.chkEnableInternet).performClick();
        assertEquals("disable", AppHost.prefs().getString("InternetEnable_room2", null));
        Activity local = AppHost.next(again);
        assertTrue(local instanceof Room2Activity);
        assertEquals("127.0.0.1", local.getIntent().getStringExtra("ip"));
    }

    @Test
    public void credentialsStoreAndShowTheUser() {
        Activity credentials = AppHost.menu(AppHost.start(), R.id.Credentials);
        // The label is "User -" followed by the stored name, empty before any submit.
        assertEquals("User -", text(credentials, R.id.tvCurrent));
        type(credentials, R.id.edUserName, "room1");
        type(credentials, R.id.edPass, "pass1");
        credentials.findViewById(R.id.btnSubmit).performClick();
        assertEquals("room1", AppHost.prefs().getString("userName", null));
        assertEquals("pass1", AppHost.prefs().getString("pass", null));
        // A submit stores both keys, shows a toast and opens the launcher screen.
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.next(credentials) instanceof MainActivity);
        // Close only clears the fields; the stored name still shows when the screen is opened
        // again.
        credentials.findViewById(R.id.btnClose).performClick();
        assertEquals("", text(credentials, R.id.edUserName) + text(credentials, R.id.edPass));
        assertEquals("User -room1", text(AppHost.menu(AppHost.start(), R.id.Credentials), R.id.tvCurrent));
    }

    @Test
    public void roomCredentialsStoreUnderTheRoomsKeys() {
        // Drawer position 2 opens room 3, whose credentials screen stores under "_room3" keys and
        // prefixes the label with the room.
        Activity credentials = AppHost.menu(AppHost.drawer(AppHost.start(), 2), R.id.Credentials);
        assertTrue(credentials instanceof CredentialsRoom2);
        type(credentials, R.id.edUserName, "room3");
        type(credentials, R.id.edPass, "pass3");
        credentials.findViewById(R.id.btnSubmit).performClick();
        SharedPreferences prefs = AppHost.prefs();
        assertEquals("room3", prefs.getString("userName_room3", null));
        assertEquals("pass3", prefs.getString("pass_room3", null));
        assertEquals("room3 User -room3", text(AppHost.menu(AppHost.drawer(AppHost.start(), 2), R.id.Credentials), R.id.tvCurrent));
    }

    @Test
    public void setIpJoinsTheFourFieldsOfEachAddress() {
        Activity setIp = AppHost.menu(AppHost.start(), R.id.setIP);
        // Each row holds one address's four fields followed by its save button.
        int[][] fields = {
                {R.id.ip1, R.id.ip2, R.id.ip3, R.id.ip4, R.id.btnSaveIP},
                {R.id.ipRom2_1, R.id.ipRom2_2, R.id.ipRom2_3, R.id.ipRom2_4, R.id.btnSaveRoom2IP},
                {R.id.ipRom3_1, R.id.ipRom3_2, R.id.ipRom3_3, R.id.ipRom3_4, R.id.btnSaveRoom3IP},
                {R.id.ipBroad_1, R.id.ipBroad_2, R.id.ipBroad_3, R.id.ipBroad_4, R.id.btnSaveipBroadIP}};
        for (int row = 0; row < 4; row++) {
            for (int part = 0; part < 4; part++) {
                type(setIp, fields[row][part], String.valueOf(10 * row + part));
            }
            setIp.findViewById(fields[row][4]).performClick();
        }
        SharedPreferences prefs = AppHost.prefs();
        assertEquals("0.1.2.3", prefs.getString("ESP_IP", null));
        assertEquals("10.11.12.13", prefs.getString("ESP_IP2", null));
        assertEquals("20.21.22.23", prefs.getString("ESP_IP3", null));
        assertEquals("30.31.32.33", prefs.getString("BROAD_IP", null));
        // Reopening Set IP shows that the saved values are read back into the labels.
        Activity shown = AppHost.menu(setIp, R.id.setIP);
        assertEquals("Room1 Set ip-0.1.2.3", text(shown, R.id.tv1));
        assertEquals("BroadCast Set ip-30.31.32.33", text(shown, R.id.tv4));
    }
}
