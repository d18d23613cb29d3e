/*
 * Remote-control screen that turns each button press into a short command string (CH1 to CH4, F1
 * to F8) and sends it over MQTT. sendStr reads the userName and pass saved by Credentials and
 * connects a new MqttAndroidClient to WEB_IP on a background thread. It then subscribes to the
 * user's RCVTopic and SendTopic and publishes the command; the client is kept in lastClient until
 * the next command or onDestroy closes it. A progress dialog is shown before each send and
 * dismissed when a message arrives or a step fails. The large fan button steps a level from 0 to 7
 * and sends it as F1 to F8 on release.
 */
package paho.mqtt.java.pahoandroidsample;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

public class InternetActivity extends AppCompatActivity implements MqttCallback{
    /**
     * Rebuilt by each sendStr call and read by the connect thread through
     * InternetActivity.this.options.
     */
    MqttConnectOptions options;
    DrawerLayout mDrawer;
    ToggleButton btnInternet1,btnInternet2;
    ListView mDrawerListView;
    ActionBarDrawerToggle mDrawerToggle;
    private ProgressDialog progressDialog;
    SharedPreferences sharedpreferences;
    /**
     * Holds the most recently started connect thread; a new thread replaces it on every command.
     */
    Thread m_objThreadClient;

    ImageButton btnFan,btnFan1,btnFan2;
    TextView txtNumber,txtStatus,messageTextView,txtRCVStatus;
    String WEB_IP = System.getProperty("WEB_IP", "203.0.113.10:1883");

    String MY_PREF = "MY_PREF";

    int port = 8888;

    String clientId;
    // The last command's connection, left open for the device's reply until the next command or
    // the end of this screen
    MqttAndroidClient lastClient;


    /**
     * Level last shown by show_num; it picks which F command the fan button sends. Being static,
     * it keeps its value across instances of this screen within one process.
     */
    static int curr_number;

    int flag = 1;
    int flag_long = 1;
    /**
     * Set to 2 on ACTION_DOWN and to 1 once a command has gone out on ACTION_UP, so one press
     * sends at most one fan command.
     */
    int flag_from = 2;

    /**
     * Milliseconds between level steps while a long press lasts.
     */
    private final long REPEAT_DELAY = 600;
    Handler repeatUpdateHandler = new Handler();
    /**
     * True from a long press until release, cancel or a large move; RepetitiveUpdater stops
     * rescheduling itself once it is false.
     */
    boolean autoIncrement = false;
    /**
     * Current fan level, kept within 0 to 7 by the direction flag below.
     */
    int init_number = 0;
    /**
     * Step direction: 1 counts up, 2 counts down. It flips at 7 and at 0, so the level bounces
     * between the two ends.
     */
    int init_number_flag = 1;

    /**
     * Creates the dialog only once and reuses it afterwards. It is not cancelable, so it stays
     * visible until dissPro is called.
     */
    public void showPro() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

        }
        progressDialog.show();
    }

    public void dissPro() {
        // Does nothing if showPro has never created a dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        getSupportActionBar().setHomeButtonEnabled(false); // disable the button
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); // remove the left caret


        // The open and close callbacks are empty; the toggle only keeps the drawer indicator in
        // step with the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
            }
        };

        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        mDrawerListView = (ListView) findViewById(R.id.left_drawer);
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = sharedpreferences.edit();
        // The room2 and room3 device addresses are read once, when the screen is created, and
        // default to 192.168.4.1. They are captured as finals, so a later change to ESP_IP2 or
        // ESP_IP3 is only seen after the screen is recreated.
        final String temp_ip_add1 = sharedpreferences.getString("ESP_IP2", "192.168.4.1");

        final String temp_ip_add2 = sharedpreferences.getString("ESP_IP3", "192.168.4.1");

        editor1.commit();

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Drawer positions: 0 opens MainActivity, while 1 and 2 open Room2Activity with
                // "sta" set to room2 or room3 plus that room's address. Each of these finishes
                // this screen.
                if (position == 1) {

                    Intent intent = new Intent(InternetActivity.this, Room2Activity.class);

                    Bundle b = new Bundle();
                    b.putString("sta", "room2");
                    b.putString("ip", temp_ip_add1);

                    intent.putExtras(b);
                    InternetActivity.this.startActivity(intent);
                    finish();

                } else if (position == 2) {

                    Intent intent = new Intent(InternetActivity.this, Room2Activity.class);
                    Bundle b = new Bundle();
                    b.putString("sta", "room3");
                    b.putString("ip", temp_ip_add2);

                    intent.putExtras(b);
                    InternetActivity.this.startActivity(intent);
                    finish();

                }
                else if (position == 0) {

                    Intent intent = new Intent(InternetActivity.this, MainActivity.class);

                    InternetActivity.this.startActivity(intent);
                    finish();

                }


                // Runs for every position, including ones that matched none of the cases above.
                mDrawer.closeDrawer(GravityCompat.START);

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

        // Steps the fan level up to 7 and back down while a long press lasts
        class RepetitiveUpdater implements Runnable {
            public void run() {
                if (autoIncrement) {


                    // Example going up from 0: the level becomes 1, 2, and so on up to 7, which
                    // shows "H" and flips the direction. The next ticks give 6, 5 … 0, and then
                    // the direction flips back to up. Each tick posts a new updater after
                    // REPEAT_DELAY.
                    if (init_number_flag == 1) {
                        init_number++;
                        show_num(init_number);
                        if (init_number == 7) init_number_flag = 2;
                    } else if (init_number_flag == 2) {
                        init_number--;
                        show_num(init_number);
                        if (init_number == 0) init_number_flag = 1;
                    }

                    repeatUpdateHandler.postDelayed(
                            new RepetitiveUpdater(), REPEAT_DELAY);
                }
            }
        }

        btnFan.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {


                        autoIncrement = true;
                        // Returning true consumes the long click, so no ordinary click follows it.
                        repeatUpdateHandler.post(new RepetitiveUpdater());
                        return true;
                    }
                }
        );


        btnFan.setOnTouchListener(new View.OnTouchListener() {
            private final float SCROLL_THRESHOLD = 100;
            private float mDownX;
            private float mDownY;
            private boolean isOnClick;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release after a long press, this block steps back one level against the
                // current direction and the next block steps forward again. As a result, the level
                // shown last is kept. Example: at 3 going up, 3 becomes 2 and then 3 again. At the
                // ends, 7 going down becomes 8 and then 7, and 0 going up becomes -1 and then 0.
                if(event.getAction() == MotionEvent.ACTION_UP && autoIncrement)
                {
                    if (init_number_flag == 1) {
                        init_number--;
                    } else if (init_number_flag == 2) {
                        init_number++;
                    }
                    autoIncrement=false;
                }

                // A plain tap moves the level one step in the current direction. Example: 0 going
                // up gives 1; 6 going up gives 7, shown as "H", and the direction becomes down.
                if(event.getAction() == MotionEvent.ACTION_UP && autoIncrement == false)
                {
                    if (init_number_flag == 1) {
                        init_number++;
                        show_num(init_number);
                        if (init_number == 7) init_number_flag = 2;
                    } else if (init_number_flag == 2) {
                        init_number--;
                        show_num(init_number);
                        if (init_number == 0) init_number_flag = 1;
                    }
                }

                // isOnClick is false if the press was cancelled or moved past the threshold, and
                // then nothing is sent. Otherwise level n sends F(n+1); for example, level 3 sends
                // F4.
                if(event.getAction() == MotionEvent.ACTION_UP&&isOnClick)
                {
                    btnFan.setBackgroundResource(R.drawable.sw1);
                    if(flag_from==2) {
                        showPro();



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
                    // Re-enables the four other controls that ACTION_DOWN disabled, so no second
                    // command can start while the fan button is held.
                    enable_sw(1);
                }

                // These ACTION_UP blocks run before this switch, which ignores ACTION_UP.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mDownX = event.getX();
                        mDownY = event.getY();
                        isOnClick = true;
                        flag_from = 2;
                        btnFan.setBackgroundResource(R.drawable.sw2);
                        disable_sw(1);

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_MOVE: {
                        // The press is aborted on cancel or on a move of more than 100 px on
                        // either axis. Auto-stepping stops but the level reached so far is kept.
                        if (isOnClick && (event.getAction() == MotionEvent.ACTION_CANCEL || Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                            isOnClick = false;
                            btnFan.setBackgroundResource(R.drawable.sw1);
                            autoIncrement = false;

                            enable_sw(1);


                        }
                        break;
                    } default:
                    break;
                }
                // Returning false lets the view keep its own click handling, which is what fires
                // the long-click listener above.
                return false;
            }
        }) ;


        // Each checked change sends one command: CH1 when turned on, CH2 when turned off.
        btnInternet1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showPro();
                    sendStr("CH1");

                } else {
                    showPro();
                    sendStr("CH2");
                }
            }
        });


        // Same as the first toggle, with CH3 for on and CH4 for off.
        btnInternet2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showPro();
                    sendStr("CH3");

                } else {
                    showPro();
                    sendStr("CH4");
                }
            }
        });

        btnFan1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                sendStr("F1");
            }
        });


        btnFan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                sendStr("F8");
            }
        });





    }

    /**
     * Level 7 is displayed as "H". Storing the value in curr_number is what ties the display to
     * the command the fan button sends.
     */
    final void show_num(int x) {
        String disp = String.valueOf(x);
        if (x == 7) disp = "H";
        curr_number = x;
        txtNumber.setText(disp);
    }

    /**
     * With 1, the two toggles and the two small fan buttons change state; any other value affects
     * only the large fan button. This class always passes 1.
     */
    private void enable_sw(int x) {
        if (x == 1) {
            btnInternet1.setEnabled(true);
            btnInternet2.setEnabled(true);
            btnFan1.setEnabled(true);
            btnFan2.setEnabled(true);
        } else
            btnFan.setEnabled(true);
    }


    private void disable_sw(int x) {
        if (x == 1) {
            btnInternet1.setEnabled(false);
            btnInternet2.setEnabled(false);
            btnFan1.setEnabled(false);
            btnFan2.setEnabled(false);
        } else
            btnFan.setEnabled(false);
    }


    /**
     * Expects msg.obj to be a String, which it copies to the receive label and shows in a long
     * toast.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str = (String) msg.obj;
            txtRCVStatus.setText(str);
            Toast.makeText(getApplicationContext(), txtRCVStatus.getText().toString(), Toast.LENGTH_LONG).show();
        }
    };

    public void sendStr(final String str) {
        // Both labels are reset so that the old state is not shown; deliveryComplete and
        // messageArrived overwrite them.
        txtStatus.setText("No Response");
        txtRCVStatus.setText("No Response");
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor6 = sharedpreferences.edit();
        // "empty" is the fallback when Credentials has saved nothing. The editors opened around
        // these reads hold no changes.
        String user_name = sharedpreferences.getString("userName", "empty");
        editor6.commit();

        SharedPreferences.Editor editor5 = sharedpreferences.edit();
        String pass = sharedpreferences.getString("pass", "empty");
        editor5.commit();

        // Topics come from the username; for example, user abc gives abcSendTopic and abcRCVTopic.
        final String topic = user_name+"SendTopic";
        final String rcvtopic = user_name+"RCVTopic";

        // With no saved username, Credentials is opened and no connection is attempted.
        if(user_name.equals("empty")){
            Toast.makeText(getApplicationContext(),"Please enter correct username and password",Toast.LENGTH_SHORT).show();
            InternetActivity.this.startActivity(new Intent( InternetActivity.this, Credentials.class));

        }else {
            // The previous command's client is closed first, so lastClient refers to at most one
            // open connection.
            closeClient();
            options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
            options.setUserName(user_name);
            options.setPassword(pass.toCharArray());
            // A generated client id is used for each command, so each send opens its own broker
            // session.
            clientId = MqttClient.generateClientId();
            Log.d("samplemASTER", "befre tcp--");
            final MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(this.getApplicationContext(), "tcp://" + WEB_IP,
                    clientId);
            Log.d("samplemASTER", "after tcp");
            this.m_objThreadClient = new Thread(new Runnable() {
                public void run() {
                    try {

                        // Chain: connect, then on success register this activity as the callback
                        // and subscribe to rcvtopic at QoS 1. Once that succeeds, subscribe to
                        // topic at QoS 0 and publish the command. Each failure step closes the
                        // client or dismisses the dialog.
                        mqttAndroidClient.connect(InternetActivity.this.options).setActionCallback(new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.d("samplemASTER", "onSuccess");
                                // The callback is set before subscribing, so replies on rcvtopic
                                // reach messageArrived.
                                mqttAndroidClient.setCallback(InternetActivity.this);
                                try {
                                    mqttAndroidClient.subscribe(rcvtopic, 1).setActionCallback(new IMqttActionListener() {
                                        @Override
                                        public void onSuccess(IMqttToken asyncActionToken) {
                                            System.out.println("Connection Success!");

                                            try {

                                                // The tokens these calls return are not waited on;
                                                // the subscribe and the publish both go ahead
                                                // asynchronously.
                                                mqttAndroidClient.subscribe(topic, 0);


                                                System.out.println("Publishing message..");
                                                mqttAndroidClient.publish(topic, new MqttMessage(str.getBytes()));

                                                // Only a client that got as far as publishing is
                                                // stored. Clients that fail earlier are closed in
                                                // their onFailure handlers and are not tracked.
                                                lastClient = mqttAndroidClient;


                                            } catch (MqttException e) {

                                                dissPro();
                                            }
                                        }

                                        @Override
                                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                            Toast.makeText(InternetActivity.this, "Couldn't subscribe to: " + topic, Toast.LENGTH_SHORT).show();
                                            mqttAndroidClient.close();
                                            InternetActivity.this.dissPro();
                                        }
                                    });
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                    InternetActivity.this.dissPro();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Reached when the broker rejects the login or cannot be reached.
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Toast.makeText(InternetActivity.this, "Wrong Credentials. Server Access failed", Toast.LENGTH_SHORT).show();
                                mqttAndroidClient.close();
                                mqttAndroidClient.unregisterResources();
                                InternetActivity.this.dissPro();
                            }
                        });
                    } catch (MqttException e) {
                        e.printStackTrace();
                        InternetActivity.this.dissPro();
                    }
                }
            });
            this.m_objThreadClient.start();
        }
    }

    void closeClient() {
        if (lastClient != null) {
            // The callback is detached first, so the old connection can no longer call into this
            // activity.
            lastClient.setCallback(null);
            try {
                lastClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            // Releases the Android service bindings held by the client. Setting the field to null
            // keeps a later call from closing it twice.
            lastClient.unregisterResources();
            lastClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps the last command's connection from outliving this screen.
        closeClient();
        super.onDestroy();
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Any loss of the current connection ends the whole app process once the dialog has been
        // dismissed.
        dissPro();
        Toast.makeText(this, "Connection LOST", Toast.LENGTH_SHORT).show();
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Only payloads that start with RCV update the label; for example, "RCV OK" shows "Message
        // Arrived RCV OK". Any arriving message dismisses the dialog.
        if ((new String(message.getPayload())).startsWith("RCV")) {
            txtRCVStatus.setText("Message Arrived " + new String(message.getPayload()));
        }
        System.out.println("Message Arrived!: " + topic + ": " + new String(message.getPayload()));
        dissPro();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Only the status label changes here; the progress dialog stays until a message arrives or
        // a step fails.
        txtStatus.setText("Server recieved");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()){
            // Unlike Credentials, this screen is not finished, so it stays on the back stack and
            // lastClient remains open until onDestroy.
            case R.id.Credentials:
                InternetActivity.this.startActivity(new Intent( InternetActivity.this, Credentials.class));
                break;
            case R.id.Home:
                InternetActivity.this.startActivity(new Intent( InternetActivity.this, MainActivity.class));
                break;
            case R.id.settings:
                InternetActivity.this.startActivity(new Intent( InternetActivity.this, Settings.class));
                break;
            case R.id.setIP:
                startActivity(new Intent( this, SetIP.class));
                break;

        }

        return true;
    }
}
