/*
 * Runs a room control screen that sends short text commands to a device over UDP and shows the
 * device's reply. onCreate takes the room name and device address from the intent extras and hands
 * over to Room2InternetActivity when the room's stored InternetEnable flag is "enable". It also
 * wires up the drawer, the toggles and the switch buttons. Every control ends in sendDirect, which
 * sends one datagram on a background thread, waits for a reply on local port 8888 and passes the
 * text to handler on the main thread. The fan button keeps a level from 0 to 7 that taps and long
 * presses step up and then back down, and releasing it sends the command for the level shown.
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
import android.view.MenuInflater;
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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class Room2Activity extends AppCompatActivity
{
    ToggleButton btnDirect, btnDirect2;
    ImageButton btnFan, btnFan1, btnFan2, btnAll;
    String ip_add1, clientId, RoomStatus;
    Thread m_objThreadClient;


    String WEB_IP="203.0.113.10:1883";

    /**
     * Shows the reply from the device and resets the switch backgrounds.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;

            txtRCVStatus.setText(text);

            Toast.makeText(getApplicationContext(), txtRCVStatus.getText().toString(), Toast.LENGTH_SHORT).show();

            // handleMessage runs on the main thread, because the handler is created in a field
            // initialiser while the activity is constructed there, so this runOnUiThread body runs
            // at once.
            runOnUiThread(new Runnable() {
                public void run() {

                    btnFan1.setBackgroundResource(R.drawable.sw1);
                    btnFan2.setBackgroundResource(R.drawable.sw1);
                    btnAll.setBackgroundResource(R.drawable.sw1);
                }
            });
        }
    };
    MqttConnectOptions options;
    String MY_PREF = "MY_PREF";
    SharedPreferences sharedpreferences;
    /**
     * Destination port of every command datagram; replies are read on a separately bound socket
     * whose local port is also 8888.
     */
    int port = 8888;
    TextView messageTextView, txtRCVStatus, txtNumber, staRoom2;
    String ESP_IP = "ESP_IP2";
    int flag = 1;
    int flag_long=1;
    /**
     * Level last shown by show_num, read on fan release to pick F1 to F8. Being static, it keeps
     * its value across new instances of this activity, while init_number starts again at 0.
     */
    static int curr_number;
    /**
     * Set to 2 on each fan press and to 1 once the fan command is sent, so a press sends at most
     * one command.
     */
    int flag_from=2;
    Handler repeatUpdateHandler = new Handler();
    /**
     * Milliseconds between level steps while the fan button is held.
     */
    private final long REPEAT_DELAY = 600;
    /**
     * True while a long press is stepping the level; RepetitiveUpdater stops reposting itself once
     * it is false.
     */
    boolean autoIncrement = false;
    /**
     * init_number is the fan level 0 to 7; init_number_flag is its direction, 1 counting up and 2
     * counting down; all_flag picks CH1 or CH2 for the next broadcast from btnAll.
     */
    int init_number=0, init_number_flag=1, all_flag=1;
    private ProgressDialog progressDialog;

    DrawerLayout mDrawer;
    ActionBarDrawerToggle mDrawerToggle;
    ListView mDrawerListView;

    /**
     * Creates the dialog once and reuses it; the user cannot cancel it, so it stays up until
     * dissPro is called from the send thread.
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
     * Does nothing if no send has shown the dialog yet.
     */
    public void dissPro() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_room2);

        staRoom2 = (TextView) findViewById(R.id.staRoom2);

        // Without extras RoomStatus and ip_add1 stay null, and the preference key read below
        // becomes "InternetEnable_null".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            RoomStatus = bundle.getString("sta");
            staRoom2.setText("Locally Conneted "+RoomStatus);
            ip_add1 = bundle.getString("ip");
        }
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawer,
                R.string.app_name,
                R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {

            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        mDrawerListView = (ListView) findViewById(R.id.left_drawer);

        // The two stored device addresses are read once here and captured by the drawer listener,
        // so later changes take effect only when the activity is created again.
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        final String temp_ip_add1 =  sharedpreferences.getString("ESP_IP2", "192.168.4.1");
        final String temp_ip_add2 =  sharedpreferences.getString("ESP_IP3", "192.168.4.1");
        editor.commit();


        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

                // Positions 1 and 2 restart this same activity for room2 or room3 with that room's
                // stored address, and position 0 returns to MainActivity; each finishes the
                // current screen so the back stack does not grow.
                if (position == 1) {
                    Intent intent = new Intent(Room2Activity.this, Room2Activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("sta", "room2");
                    bundle.putString("ip", temp_ip_add1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
                else if (position == 2) {
                    Intent intent = new Intent(Room2Activity.this, Room2Activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("sta", "room3");
                    bundle.putString("ip", temp_ip_add2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }

                else if (position == 0) {
                    Intent intent = new Intent(Room2Activity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Runs for every position, including ones not handled above.
                mDrawer.closeDrawer(Gravity.START);
            }


        });

        btnDirect = (ToggleButton) findViewById(R.id.btnFive);
        btnDirect2 = (ToggleButton) findViewById(R.id.btnSix);
        txtRCVStatus = (TextView) findViewById(R.id.txtRCV);
        btnFan = (ImageButton) findViewById(R.id.imgFan);
        txtNumber = (TextView) findViewById(R.id.txtNumber);

        btnFan1 = (ImageButton) findViewById(R.id.imgF1);
        btnFan2 = (ImageButton) findViewById(R.id.imgF2);
        btnAll = (ImageButton) findViewById(R.id.imgAll);

        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = sharedpreferences.edit();
        // Each room has its own InternetEnable_ key; any value other than "enable", including a
        // missing one, keeps this local UDP screen.
        String internets_enable =  sharedpreferences.getString("InternetEnable_"+RoomStatus, "disable");
        editor1.commit();
        // finish() does not leave onCreate, so the listeners below are still attached before this
        // instance is destroyed.
        if (internets_enable.equals("enable")) {
            Intent intent = new Intent(Room2Activity.this, Room2InternetActivity.class);
            Bundle bundle1 = new Bundle();
            bundle1.putString("sta", RoomStatus);
            bundle1.putString("ip", ip_add1);
            intent.putExtras(bundle1);
            startActivity(intent);
            finish();

        }


            btnFan.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long click; the updater steps the level at once
                    // and then every REPEAT_DELAY ms until autoIncrement is cleared.
                    autoIncrement = true;

                    repeatUpdateHandler.post(new RepetitiveUpdater());
                    return true;
                }
            });

            btnFan.setOnTouchListener(new View.OnTouchListener() {
                private float mDownX;
                private float mDownY;
                private final float SCROLL_THRESHOLD = 100;
                private boolean isOnClick;

                // Returns false for every event, so the button's own touch handling still runs and
                // can fire the long-click listener above.
                @Override
                public boolean onTouch(View v, MotionEvent event) {


                    // A release after a long press first steps once against the current direction,
                    // cancelling the step the next block makes, so the level stays where the
                    // repeater left it. Example: repeater at 3 counting up, this gives 2, the next
                    // block gives 3 again and shows it; at the top after the flip, 7 becomes 8
                    // then 7.
                    if (event.getAction() == MotionEvent.ACTION_UP && autoIncrement) {
                        if (init_number_flag==1)
                        {
                            init_number--;
                        }
                        else if (init_number_flag==2)
                        {
                            init_number++;
                        }

                        autoIncrement = false;
                    }

                    // A plain tap moves the level one step and reverses at the ends: from 0 it
                    // goes 1, 2 up to 7, shown as H, then 6 down to 0 and back up.
                    if (event.getAction() == MotionEvent.ACTION_UP && !autoIncrement) {

                        if (init_number_flag==1)
                        {
                            init_number++;
                            show_num(init_number);
                            if (init_number==7)
                            {
                                init_number_flag=2;
                            }
                        }
                        else if (init_number_flag==2)
                        {
                            init_number--;
                            show_num(init_number);
                            if (init_number==0)
                            {
                                init_number_flag=1;
                            }
                        }
                    }



                /**
                 * Touch Events
                 * **/


                    if (event.getAction() == MotionEvent.ACTION_UP && isOnClick) {

                        // Runs after the level was updated above, so the command matches the
                        // number now displayed: level 2 tapped becomes 3 and sends F4. A press
                        // that turned into a drag sends nothing.
                        btnFan.setBackgroundResource(R.drawable.sw1);

                        if (flag_from == 2) {
                            showPro();
                            // Levels 0 to 7 map to F1 to F8, so the H level sends F8.
                            if (curr_number == 0) {
                                sendDirect("F1", false);
                            } else if (curr_number == 1) {
                                sendDirect("F2", false);
                            } else if (curr_number == 2) {
                                sendDirect("F3", false);
                            } else if (curr_number == 3) {
                                sendDirect("F4", false);
                            } else if (curr_number == 4) {
                                sendDirect("F5", false);
                            } else if (curr_number == 5) {
                                sendDirect("F6", false);
                            } else if (curr_number == 6) {
                                sendDirect("F7", false);
                            } else if (curr_number == 7) {
                                sendDirect("F8", false);
                            }
                            flag_from = 1;
                        }
                        // The other controls are enabled again on release, whether or not a
                        // command was sent.
                        enable_sw(1);


                    }
                    // Pressing greys out the other switches until release, drag or cancel.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The press position is kept to measure drag distance on later ACTION_MOVE
                        // events.
                        mDownX = event.getX();
                        mDownY = event.getY();
                        isOnClick = true;
                        flag_from = 2;

                        btnFan.setBackgroundResource(R.drawable.sw2);
                        disable_sw(1);

                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Moving more than 100 px on either axis turns the press into a drag, and
                        // so does a cancel. Nothing is sent on release, auto-repeat stops and the
                        // other switches are enabled again.
                        if (isOnClick && (event.getAction() == MotionEvent.ACTION_CANCEL || Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                            isOnClick = false;

                            btnFan.setBackgroundResource(R.drawable.sw1);
                            autoIncrement = false;
                            enable_sw(1);


                        }
                    }


            /**
             * Touch End
             * **/
                    return false;
                }

            });

            //FANOFFON 1
            btnDirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    //code to be executed when the toggle is pressed.
                    if (isChecked) {
                        // Checked sends CH1 and unchecked CH2, both to the room address; the
                        // listener also fires when the checked state is changed from code.
                        showPro();
                        sendDirect("CH1", false);
                    } else {
                        showPro();
                        sendDirect("CH2", false);
                    }
                }
            });

            //FANOFFON 2
            btnDirect2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    //code to be executed when the toggle is pressed.
                    if (isChecked) {
                        // Same pattern as the first toggle, with CH3 and CH4.
                        showPro();
                        sendDirect("CH3", false);

                    } else {
                        showPro();
                        sendDirect("CH4", false);
                    }
                }
            });

            btnFan1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The pressed look is reset by handler on a reply and by the send thread when
                    // it ends.
                    btnFan1.setBackgroundResource(R.drawable.sw2);

                    showPro();
                    sendDirect("F1", false);
                }
            });

            btnFan2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    btnFan2.setBackgroundResource(R.drawable.sw2);
                    showPro();
                    // Sends F8, the same command as the fan button at level H.
                    sendDirect("F8", false);


                }
            });



            btnAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    btnAll.setBackgroundResource(R.drawable.sw2);
                    showPro();
                    // The only broadcast send; all_flag flips whether or not the device replies,
                    // so the next tap sends the other command.
                    if (all_flag == 1) {
                        sendDirect("CH1", true);
                        all_flag = 2;
                    } else {
                        sendDirect("CH2", true);
                        all_flag = 1;
                    }
                }
            });
    }

    /**
     * Each run steps the level once and, while autoIncrement holds, posts a fresh instance after
     * REPEAT_DELAY; clearing the flag ends the chain at the next run. It runs on the main thread
     * through repeatUpdateHandler, so it shares init_number with the touch listener without
     * locking.
     */
    class RepetitiveUpdater implements Runnable {



        @Override
        public void run() {
            if (autoIncrement) {
                if (init_number_flag==1)
                {
                    init_number++;
                    show_num(init_number);
                    if (init_number==7)
                    {
                        init_number_flag=2;
                    }
                }
                else if (init_number_flag==2)
                {
                    init_number--;
                    show_num(init_number);
                    if (init_number==0)
                    {
                        init_number_flag=1;
                    }
                }

                repeatUpdateHandler.postDelayed(new RepetitiveUpdater(), REPEAT_DELAY);
            }
        }
    }

    /**
     * Shows the level, with 7 written as H, and stores it in curr_number for the next fan send.
     * The parameter hides the field of the same name, so only the argument is used.
     */
    final void show_num(int init_number) {
        String curr_number_text = String.valueOf(init_number);
        if (init_number == 7) {
            curr_number_text = "H";
        }
        curr_number = init_number;
        txtNumber.setText(curr_number_text);
    }

    /**
     * Flag 1 enables the five controls other than the fan button, and any other value enables only
     * the fan button. This file only calls it with 1.
     */
    private void enable_sw(int flag) {
        if (flag == 1) {
            btnDirect.setEnabled(true);
            btnDirect2.setEnabled(true);
            btnFan1.setEnabled(true);
            btnFan2.setEnabled(true);
            btnAll.setEnabled(true);

        } else {
            btnFan.setEnabled(true);
        }
    }

    /**
     * Mirror of enable_sw with the same flag rule.
     */
    private void disable_sw(int flag) {
        if (flag == 1) {
            btnDirect.setEnabled(false);
            btnDirect2.setEnabled(false);
            btnFan1.setEnabled(false);
            btnFan2.setEnabled(false);
            btnAll.setEnabled(false);
        } else {
            btnFan.setEnabled(false);
        }
    }

    /**
     * The BROAD_IP default is used only when that preference is absent. Everything from the thread
     * on runs separately for each call, so each tap opens its own pair of sockets.
     */
    public void sendDirect(final String command, final boolean isBroadCast) {

        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        String broadcastIP = null;
        if(isBroadCast){
            broadcastIP  =  sharedpreferences.getString("BROAD_IP", "192.168.1.255");
        }
        // Only a broadcast goes to the broadcast address. ip_add1 stays the room's own, for later
        // sends and for the ip passed on by the menu.
        final String targetIP = isBroadCast ? broadcastIP : ip_add1;

        editor.commit();
        m_objThreadClient = new Thread(new Runnable() {

            @Override
            public void run() {
                InetAddress receiverAddress = null;
                DatagramSocket socket = null;
                DatagramSocket receiveSocket = null;

                try {
                    // Listen on port 8888 for the reply
                    receiveSocket = new DatagramSocket(8888);
                    try {


                        // For a broadcast this is the BROAD_IP value, otherwise the room address
                        // from the extras.
                        receiverAddress = InetAddress.getByName(targetIP);
                        socket = new DatagramSocket();
                        // The command is encoded with the platform default charset and sent as one
                        // datagram to port, with no retry.
                        byte[] sendData = command.getBytes();
                        DatagramPacket sendPack = new DatagramPacket(sendData, sendData.length, receiverAddress, port);
                        socket.send(sendPack);

                        Log.d("hiji", "bijimiddle");
                        // A reply longer than 20 bytes is cut to its first 20; getLength below
                        // gives the number of bytes actually stored.
                        byte[] buffer = new byte[20];
                        socket.setSoTimeout(8000);
                        // Only receiveSocket waits; after 8 seconds without a reply, receive
                        // throws and the inner catch resets the switch backgrounds.
                        receiveSocket.setSoTimeout(8000);
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        receiveSocket.receive(packet);

                        String answer = new String(packet.getData()).substring(0, packet.getLength());
                        Log.d("rcv", "RECEIVED: " + answer);

                        // Wrap the received text in a message
                        Message msg  = Message.obtain();
                        msg.obj      = answer;

                        // Assign the handler to the message and send it to the handler
                        msg.setTarget(handler);
                        msg.sendToTarget();


                    } catch (Exception e) {
                        // Covers lookup failure, send failure and the receive timeout; the
                        // progress dialog is still dismissed by the outer finally.
                        System.out.println(e);

                        runOnUiThread(new Runnable() {
                            public void run() {

                                btnFan.setBackgroundResource(R.drawable.sw1);

                                btnFan1.setBackgroundResource(R.drawable.sw1);
                                btnFan2.setBackgroundResource(R.drawable.sw1);
                            }
                        });
                    } finally {
                        // receiveSocket is closed here and again in the outer finally; closing an
                        // already closed DatagramSocket has no effect.
                        receiveSocket.close();
                        if (socket != null)
                            socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {

                            btnFan.setBackgroundResource(R.drawable.sw1);
                            btnFan1.setBackgroundResource(R.drawable.sw1);
                            btnFan2.setBackgroundResource(R.drawable.sw1);
                            btnAll.setBackgroundResource(R.drawable.sw1);
                        }
                    });
                } finally {
                    // Runs after every outcome, so the dialog is dismissed and all four switch
                    // backgrounds return to sw1, even after a reply was handled.
                    dissPro();
                    runOnUiThread(new Runnable() {
                        public void run() {

                            btnFan.setBackgroundResource(R.drawable.sw1);

                            btnFan1.setBackgroundResource(R.drawable.sw1);
                            btnFan2.setBackgroundResource(R.drawable.sw1);
                            btnAll.setBackgroundResource(R.drawable.sw1);
                        }
                    });

                    if (receiveSocket != null)
                        receiveSocket.close();
                    if (socket != null)
                        socket.close();
                }
            }
        });

        m_objThreadClient.start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every handled item starts a new screen and finishes this one: Home rebuilds this
        // activity with the same room and address, SetIP gets no extras, and Credentials gets only
        // the room name. The method returns true for any item, including unhandled ones.
        switch (item.getItemId()) {

            case R.id.Home:
                Intent intent = new Intent(Room2Activity.this, Room2Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sta", RoomStatus);
                bundle.putString("ip", ip_add1);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.settings:
                Intent intent1 = new Intent(Room2Activity.this, Settings_Room2.class);

                Bundle bundle1 = new Bundle();
                bundle1.putString("sta", RoomStatus);
                bundle1.putString("ip", ip_add1);
                intent1.putExtras(bundle1);
                startActivity(intent1);
                finish();
                break;
            case R.id.setIP:
                Intent
                        intent2 = new Intent(Room2Activity.this, SetIP.class);

                startActivity(intent2);
                finish();
                break;
            case R.id.Credentials:
                Intent intent3 = new Intent(Room2Activity.this, CredentialsRoom2.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("sta", RoomStatus);
                intent3.putExtras(bundle2);
                startActivity(intent3);
                finish();
                break;

            default:
                break;
        }

        return true;
    }


}
