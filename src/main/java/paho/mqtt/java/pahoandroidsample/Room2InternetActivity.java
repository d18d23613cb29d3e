/*
 * Runs a room's Internet control screen: the fan button and the toggle and image buttons send
 * short text commands to an MQTT broker, and the device's replies are shown. Each command goes
 * through sendStr, which reads the room's username and password from shared preferences and closes
 * the previous connection. It then connects a fresh client on a background thread, subscribes to a
 * receive topic, and finally subscribes and publishes on a send topic. The activity is the MQTT
 * callback, so arrivals, delivery acknowledgements and lost connections update its views and
 * dismiss the shared progress dialog. A fan level that bounces between 0 and 7 picks which of
 * eight fan commands a tap sends, while the drawer and the options menu move to other screens.
 */
package paho.mqtt.java.pahoandroidsample;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Implements MqttCallback so each client can hand its events to this activity; sendStr registers
 * it only after that client's connect succeeds.
 */
public class Room2InternetActivity extends AppCompatActivity implements MqttCallback {

    /*Layout Definitions*/
    TextView status, txtStatus, txtRCVStatus, txtNumber;
    ToggleButton btnInternet1, btnInternet2;
    ImageButton btnFan, btnFan1, btnFan2;
    /**
     * Level last shown by show_num, from 0 to 7; the fan button's release turns it into a command.
     * Being static, it is shared by every instance of this activity.
     */
    static int curr_number;
    /**
     * RoomStatus comes from the "sta" extra and suffixes the credential keys read in sendStr;
     * without extras it stays null and the keys become "userName_null" and "pass_null".
     */
    String RoomStatus, ip_add1;

    /*Internet Connection Specfic*/
    MqttConnectOptions options;
    String clientId;
    // The last command's connection, left open for the device's reply until the next command or
    // the end of this screen
    MqttAndroidClient lastClient;
    String WEB_IP = System.getProperty("WEB_IP", "203.0.113.10:1883");
    String MY_PREF = "MY_PREF";
    Thread m_objThreadClient;
    int port = 8888, flag = 1, flag_long = 1, flag_from = 2;

    private ProgressDialog progressDialog;

    /**
     * Creates the dialog once, then reuses it; it cannot be cancelled by the user, so only a
     * dissPro call from a callback or failure path removes it.
     */
    public void showPro() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }


    /**
     * Does nothing when no dialog has been created yet.
     */
    public void dissPro() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    ListView mDrawerListView;
    DrawerLayout mDrawer;
    ActionBarDrawerToggle mDrawerToggle;
    /**
     * Milliseconds between automatic fan level steps while the button is held.
     */
    private final long REPEAT_DELAY = 600;
    Handler repeatUpdateHandler = new Handler();
    /**
     * True from a long click until release, a large move or a cancel; RptUpdater keeps
     * rescheduling itself only while it is true.
     */
    boolean autoIncrement = false;
    SharedPreferences sharedpreferences;
    TextView messageTextView;
    /**
     * init_number is the fan level being edited (0 to 7) and init_number_flag its direction: 1
     * counts up, 2 counts down.
     */
    int init_number = 0, init_number_flag = 1;

    // Shows the text carried by a message in the receive status view and as a toast
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            txtRCVStatus.setText(text);
            Toast.makeText(getApplicationContext(), txtRCVStatus.getText().toString(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room2_internet);
        status = (TextView) findViewById(R.id.Status);


        // Extras carry the room name under "sta" and the device address under "ip"; both are
        // passed on by the menu.
        Bundle objBData = getIntent().getExtras();
        if (objBData != null) {
            RoomStatus = objBData.getString("sta");
            status.setText("Internet Conneted " + RoomStatus);
            ip_add1 = objBData.getString("ip");
        }

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Addresses for the other rooms' local screens, falling back to the same default when not
        // stored.
        final String temp_ip_add1 = sharedpreferences.getString("ESP_IP2", "192.168.4.1");
        final String temp_ip_add2 = sharedpreferences.getString("ESP_IP3", "192.168.4.1");
        editor.commit();
        mDrawerListView = (ListView) findViewById(R.id.left_drawer);
        mDrawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 goes to the main screen; 1 and 2 open the local room screen for
                // "room2" or "room3" with that room's stored address.
                if (position == 1) {
                    Intent objIntent1 = new Intent(Room2InternetActivity.this, Room2Activity.class);
                    Bundle objBundle1 = new Bundle();
                    objBundle1.putString("sta", "room2");
                    objBundle1.putString("ip", temp_ip_add1);
                    objIntent1.putExtras(objBundle1);
                    startActivity(objIntent1);
                    finish();
                } else if (position == 2) {
                    Intent objIntent1 = new Intent(Room2InternetActivity.this, Room2Activity.class);
                    Bundle objBundle1 = new Bundle();
                    objBundle1.putString("sta", "room3");
                    objBundle1.putString("ip", temp_ip_add2);
                    objIntent1.putExtras(objBundle1);
                    startActivity(objIntent1);
                    finish();
                } else if (position == 0) {
                    Intent objIntent1 = new Intent(Room2InternetActivity.this, MainActivity.class);
                    startActivity(objIntent1);
                    finish();
                }
                // Runs after finish() as well, closing the drawer in every case.
                mDrawer.closeDrawer(Gravity.START);
            }
        });

        txtStatus = (TextView) findViewById(R.id.txtSts);
        txtRCVStatus = (TextView) findViewById(R.id.txtRCV);
        btnFan = (ImageButton) findViewById(R.id.imgFan);
        txtNumber = (TextView) findViewById(R.id.txtNumber);
        btnInternet1 = (ToggleButton) findViewById(R.id.btnOne);
        btnInternet2 = (ToggleButton) findViewById(R.id.btnTwo);

        btnFan1 = (ImageButton) findViewById(R.id.imgF1);
        btnFan2 = (ImageButton) findViewById(R.id.imgF2);

        /************Long Click for Fan*************/
        btnFan.setOnLongClickListener(
                new View.OnLongClickListener() {
                    // Posting RptUpdater steps the level at once; returning true consumes the long
                    // click so no ordinary click follows.
                    public boolean onLongClick(View arg0) {
                        autoIncrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        return true;
                    }
                }
        );
        btnFan.setOnTouchListener(new View.OnTouchListener() {
            private static final float SCROLL_THRESHOLD = 100;
            private boolean isOnClick;
            private float mDownX, mDownY;

            public boolean onTouch(View v, MotionEvent event) {
                // Undoes one step so the release step below does not add an extra one after a long
                // press: held from 2, RptUpdater reaches 4; release takes it back to 3, then the
                // next block returns it to 4 and shows it.
                if ((event.getAction() == MotionEvent.ACTION_UP) && autoIncrement) {
                    if (init_number_flag == 1) {
                        init_number = init_number - 1;
                    } else if (init_number_flag == 2) {
                        init_number = init_number + 1;
                    }

                    autoIncrement = false;
                }
                // Runs on every release, also right after the block above. From 0 counting up, a
                // tap shows 1; from 6 it shows "H" for 7 and turns the direction down, so the next
                // tap shows 6.
                if ((event.getAction() == MotionEvent.ACTION_UP) && !autoIncrement) {
                    // Stepping happens even when the gesture was cancelled by a move, so the level
                    // can change without a command being sent.
                    if(init_number_flag == 1){
                        init_number = init_number + 1;
                        show_num(init_number);
                        if (init_number == 7) {
                            init_number_flag = 2;
                        }
                    }else if(init_number_flag == 2){
                        init_number = init_number - 1;
                        show_num(init_number);
                        if (init_number == 0) {
                            init_number_flag = 1;
                        }
                    }
                }
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_UP):
                        // isOnClick turns false once the finger moves more than 100 pixels in
                        // either axis or the gesture is cancelled, and then no command is sent.
                        if (isOnClick) {
                            btnFan.setBackgroundResource(R.drawable.sw1);
                            // flag_from is reset to 2 on each press and set to 1 after sending, so
                            // a gesture sends at most one command.
                            if (flag_from == 2) {
                                showPro();
                                // The level stepped above has already updated curr_number, so a
                                // first tap from 0 shows 1 and sends "F2"; level 7 sends "F8".
                                if (curr_number == 0) {
                                    sendStr("F1");
                                } else if (curr_number == 1) {
                                    sendStr("F2");
                                } else if (curr_number == 2) {
                                    sendStr("F3");
                                } else if (curr_number == 3) {
                                    sendStr("F4");
                                } else if (curr_number == 4) {
                                    sendStr("F5");
                                } else if (curr_number == 5) {
                                    sendStr("F6");
                                } else if (curr_number == 6) {
                                    sendStr("F7");
                                } else if (curr_number == 7) {
                                    sendStr("F8");
                                }
                                flag_from = 1;
                            }
                            enable_sw(1);
                        }
                        break;
                    case (MotionEvent.ACTION_DOWN):
                        mDownX = event.getX();
                        mDownY = event.getY();
                        isOnClick = true;
                        flag_from = 2;
                        btnFan.setBackgroundResource(R.drawable.sw2);
                        // The toggles and the two image buttons stay disabled while the fan button
                        // is pressed and are enabled again on release, move or cancel.
                        disable_sw(1);
                        break;
                    case (MotionEvent.ACTION_CANCEL):
                    case (MotionEvent.ACTION_MOVE):
                        if (isOnClick && (event.getAction() == MotionEvent.ACTION_CANCEL || Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD
                                || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                            isOnClick = false;
                            btnFan.setBackgroundResource(R.drawable.sw1);
                            autoIncrement = false;
                            enable_sw(1);
                        }
                        break;
                }
                // Returning false lets the view's own long click detection keep running, which is
                // what calls onLongClick above.
                return false;
            }
        });



        btnInternet1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking sends "CH1" and unchecking sends "CH2"; each change opens its own
                // connection through sendStr.
                if (b == true) {
                    showPro();
                    sendStr("CH1");
                } else {
                    showPro();
                    sendStr("CH2");
                }
            }
        });

        btnInternet2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                    showPro();
                    sendStr("CH3");
                } else {
                    showPro();
                    sendStr("CH4");
                }
            }
        });

        // These buttons send the lowest and highest fan commands directly and leave the level
        // counter untouched.
        btnFan1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPro();
                sendStr("F1");
            }
        });

        btnFan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPro();
                sendStr("F8");
            }
        });

    }

    // Autoincrement - start
    class RptUpdater implements Runnable {
        /**
         * Each run steps the level once and, while autoIncrement holds, posts a new updater after
         * 600 ms; once it is false the next run does nothing and the chain ends.
         */
        public void run() {
            if (autoIncrement) {
                if(init_number_flag == 1){
                    init_number = init_number + 1;
                    show_num(init_number);
                    if (init_number == 7) {
                        init_number_flag = 2;
                    }
                }else if(init_number_flag == 2){
                    init_number = init_number - 1;
                    show_num(init_number);
                    if (init_number == 0) {
                        init_number_flag = 1;
                    }
                }
                repeatUpdateHandler.postDelayed(new RptUpdater(), REPEAT_DELAY);
            }
        }
    }
// Autoincrement stop

    final void show_num(int init_number) {
        // Level 7 is shown as "H"; curr_number is set here so the display and the next fan command
        // stay in step.
        String number_value = String.valueOf(init_number);
        if (init_number == 7) {
            number_value = "H";
        }
        curr_number = init_number;
        txtNumber.setText(number_value);
    }

    /**
     * Only called with 1 in this file, which enables the four controls other than the fan button.
     */
    private void enable_sw(int flag_value) {
        if (flag_value == 1) {
            btnInternet1.setEnabled(true);
            btnInternet2.setEnabled(true);
            btnFan1.setEnabled(true);
            btnFan2.setEnabled(true);
        } else {
            btnFan.setEnabled(true);
        }
    }

    private void disable_sw(int flag_value) {
        if (flag_value == 1) {
            btnInternet1.setEnabled(false);
            btnInternet2.setEnabled(false);
            btnFan1.setEnabled(false);
            btnFan2.setEnabled(false);
        } else {
            btnFan.setEnabled(false);
        }
    }

    /**
     * Each call uses a new connection and credentials stored under the current room's keys; the
     * caller shows the progress dialog first.
     */
    public void sendStr(final String str) {
        // Cleared so an old reply is not shown; deliveryComplete and messageArrived overwrite
        // these.
        txtStatus.setText("No Response");
        txtRCVStatus.setText("No Response");
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor5 = sharedpreferences.edit();
        final String userName = sharedpreferences.getString("userName_" + RoomStatus, "empty");
        editor5.commit();

        SharedPreferences.Editor editor6 = sharedpreferences.edit();
        final String passWord = sharedpreferences.getString("pass_" + RoomStatus, "empty");
        editor6.commit();
        // For the username "abc" commands go to "abcSendTopic" and replies are expected on
        // "abcRCVTopic".
        final String topic = userName + "SendTopic";
        final String rcvtopic = userName + "RCVTopic";

        // "empty" is the default when no username is stored, so the user is sent to the
        // credentials screen and this screen closes.
        if (userName.equals("empty")) {
            Toast.makeText(getApplicationContext(), "Please enter correct username and password", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(Room2InternetActivity.this, CredentialsRoom2.class);
            Bundle bundle = new Bundle();
            bundle.putString("sta", RoomStatus);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            // Closing the previous client first keeps at most one open connection in lastClient.
            closeClient();
            options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
            options.setUserName(userName);
            options.setPassword(passWord.toCharArray());
            // A random client id per command, so each new connection has its own id.
            clientId = MqttClient.generateClientId();
            Log.d("samplemASTER", "befre tcp");
            final MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), "tcp://" + WEB_IP, clientId);
            Log.d("samplemASTER", "after tcp");
            // The connect call runs on a new thread; its outcome arrives through the token's
            // action callbacks below.
            m_objThreadClient = new Thread(new Runnable() {
                public void run() {
                    try {
                        IMqttToken token = mqttAndroidClient.connect(options);
                        token.setActionCallback(new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken iMqttToken) {
                                Log.d("samplemASTER", "onSuccess");
                                // Registered only after a successful connect, so failed attempts
                                // never deliver events to this activity.
                                mqttAndroidClient.setCallback(Room2InternetActivity.this);
                                try {
                                    // The receive topic is subscribed before publishing, so a
                                    // reply sent right after the command can still arrive.
                                    IMqttToken subToken = mqttAndroidClient.subscribe(rcvtopic, 1);
                                    subToken.setActionCallback(new IMqttActionListener() {
                                        @Override
                                        public void onSuccess(IMqttToken iMqttToken) {
                                            System.out.println("Connection Success!");
                                            try {
                                                mqttAndroidClient.subscribe(topic, 0);
                                                System.out.println("Publishing message..");

                                                // This client is also subscribed to the send topic,
                                                // so the broker can echo the command back;
                                                // messageArrived only displays payloads beginning
                                                // with "RCV".
                                                mqttAndroidClient.publish(topic, new MqttMessage(str.getBytes()));
                                                // Stored only after the publish call succeeds;
                                                // clients that fail earlier are closed on their own
                                                // or left untracked.
                                                lastClient = mqttAndroidClient;
                                            } catch (MqttException e) {
                                                dissPro();
                                            }

                                        }

                                        @Override
                                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                            Toast.makeText(Room2InternetActivity.this, "Couldn't subscribe to: " + topic, Toast.LENGTH_SHORT).show();
                                            mqttAndroidClient.close();
                                            dissPro();

                                        }
                                    });
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                    dissPro();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                // Any connect failure is reported as a credentials problem, and
                                // the failed client is closed and unregistered.
                                Toast.makeText(Room2InternetActivity.this, "Wrong Credentials. Server Access failed", Toast.LENGTH_SHORT).show();
                                mqttAndroidClient.close();
                                mqttAndroidClient.unregisterResources();
                                dissPro();
                            }


                        });
                    } catch (MqttException e) {
                        e.printStackTrace();
                        dissPro();
                    }
                }
            });
            m_objThreadClient.start();
        }
    }

    /**
     * Clearing the callback first stops any later event from the old client reaching
     * messageArrived, deliveryComplete or connectionLost; a failed disconnect is logged and
     * cleanup continues.
     */
    void closeClient() {
        if (lastClient != null) {
            lastClient.setCallback(null);
            try {
                lastClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            lastClient.unregisterResources();
            lastClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the open connection so it does not outlive the activity.
        closeClient();
        super.onDestroy();
    }

    @Override
    public void connectionLost(Throwable arg0) {
        // Any lost connection ends the whole app: the task moves to the background and the process
        // is killed.
        dissPro();

        Toast.makeText(this, "Connection LOST", Toast.LENGTH_SHORT).show();
        this.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());

        System.exit(1);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Only payloads starting with "RCV" are shown; every arrival is logged and dismisses the
        // progress dialog.
        if (new String(message.getPayload()).startsWith("RCV")) {
            txtRCVStatus.setText("Message Arrived " + new String(message.getPayload()));
        }
        System.out.println("Message Arrived!: " + topic + ": " + new String(message.getPayload()));
        dissPro();
    }


    @Override
    public void deliveryComplete(IMqttDeliveryToken arg0) {
        // Fires when the broker acknowledges the publish, so the dialog may close before any reply
        // arrives.
        txtStatus.setText("Server recieved");
        dissPro();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returns to the local room screen with the same room name and address this screen
            // received.
            case R.id.Home:
                Intent objIntent = new Intent(Room2InternetActivity.this, Room2Activity.class);
                Bundle objBundle = new Bundle();
                objBundle.putString("sta", RoomStatus);
                objBundle.putString("ip", ip_add1);
                objIntent.putExtras(objBundle);
                startActivity(objIntent);
                finish();
                return true;
            case R.id.Credentials:
                Intent i = new Intent(Room2InternetActivity.this, CredentialsRoom2.class);
                Bundle bundle = new Bundle();
                bundle.putString("sta", RoomStatus);
                i.putExtras(bundle);
                startActivity(i);
                finish();
                return true;
            case R.id.setIP:
                Intent in = new Intent(Room2InternetActivity.this, SetIP.class);
                startActivity(in);
                finish();
                return true;
            case R.id.settings:
                Intent in_settings = new Intent(Room2InternetActivity.this, Settings_Room2.class);
                Bundle objBundle_Settings = new Bundle();
                objBundle_Settings.putString("sta", RoomStatus);
                objBundle_Settings.putString("ip", ip_add1);
                in_settings.putExtras(objBundle_Settings);
                startActivity(in_settings);
                finish();
                return true;
            default:
                // Any other item is reported as handled without further action.
                return true;
        }
    }

}
