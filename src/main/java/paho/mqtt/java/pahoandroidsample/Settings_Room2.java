/*
 * Settings screen for one room's device, which sends commands over two transports and shows the
 * reply in serverMessage1. Most buttons go through sendDirect: one UDP packet goes to the device's
 * address on port 8888, and a socket bound to that same port waits up to 8 seconds for one reply,
 * which reaches the UI through handler. The IntToOff and IntToRou buttons go through sendStr,
 * which connects to an MQTT broker with credentials saved under the room's key and publishes the
 * command. The broker's answer arrives in messageArrived, and the connection is kept in lastClient
 * until the next sendStr or onDestroy. The checkbox and the options menu save settings or move to
 * another screen, passing the room status and IP along.
 */
package paho.mqtt.java.pahoandroidsample;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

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
 * Implements MqttCallback so that the client built in sendStr can hand incoming messages and
 * lost-connection events to this activity once the connection succeeds.
 */
public class Settings_Room2 extends AppCompatActivity implements MqttCallback{

    SharedPreferences sharedpreferences;
    Button btnInternetToOffline,btnOfflineToInternet, btnSetSSID,  btnGetMAC, btnGetIP, btnSetIP, btnSetESPSSID, btnInternetToRouter, btnRouterToInternet, btnOfflineToRouter;
    CheckBox chkInternetEnable;
    EditText edSSID, edPass, edIP, edESPSSID, edESPPass;
    /**
     * Static, so every instance writes to the last view assigned; both reply paths, UDP through
     * handler and MQTT through messageArrived, write their text here.
     */
    static TextView serverMessage1;
    TextView staSettings;
    /**
     * RoomStatus comes from the "sta" extra and is the suffix of every preference key read or
     * written here; ip_add1 is the device address that sendDirect sends UDP packets to.
     */
    String RoomStatus, ip_add1;
    private ProgressDialog progressDialog;
    /**
     * Used as both the device's destination port and the local port that sendDirect listens on for
     * the reply.
     */
    int port = 8888;
    String ESP_IP = "ESP_IP2";
    /**
     * Holds only the most recently started worker thread; each sendStr or sendDirect call replaces
     * it.
     */
    Thread m_objThreadClient ;
    String MY_PREF = "MY_PREF";

    /**
     * clientId and options are rebuilt on every sendStr call and used only for the connection made
     * in that call.
     */
    String clientId;
    MqttConnectOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings__room2);

        staSettings = (TextView) findViewById(R.id.staSettings);
        Bundle extras = getIntent().getExtras();
        // The "sta" value names the room and forms keys such as "InternetEnable_" + RoomStatus, so
        // screens that share a room status share these settings.
        RoomStatus = extras.getString("sta");

        if (extras != null)
        {
            // The heading shows the room status passed in by the calling screen.
            staSettings.setText("Settings " + RoomStatus);
            ip_add1 = extras.getString("ip");
        }

        edSSID = (EditText) findViewById(R.id.edSSID);
        edPass = (EditText) findViewById(R.id.edPass);
        edIP = (EditText) findViewById(R.id.edIP);
        edESPSSID = (EditText) findViewById(R.id.edESPSSID);
        edESPPass = (EditText) findViewById(R.id.edESPPass);

        serverMessage1 = (TextView) findViewById(R.id.serverMessage1);

        btnSetSSID = (Button) findViewById(R.id.btnSSSIDReg);
        btnSetIP = (Button) findViewById(R.id.btnSetIP);
        btnGetIP = (Button) findViewById(R.id.btnGetIP);
        btnGetMAC = (Button) findViewById(R.id.btnGetMAC);
        btnSetESPSSID = (Button) findViewById(R.id.btnESPSSSIDReg);

        btnOfflineToInternet = (Button) findViewById(R.id.btnOfflineToInternet);
        btnInternetToOffline = (Button) findViewById(R.id.btnInternetToOffline);
        btnRouterToInternet = (Button) findViewById(R.id.btnRouterToInternet);
        btnInternetToRouter = (Button) findViewById(R.id.btnInternetToRouter);
        btnOfflineToRouter = (Button) findViewById(R.id.btnOfflineToRouter);

        chkInternetEnable = (CheckBox) findViewById(R.id.chkEnableInternet);
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        // Missing keys read as "disable". The editor has no pending changes, so the commit below
        // stores nothing new.
        String internetEnabled = sharedpreferences.getString("InternetEnable_"+RoomStatus, "disable");
        editor.commit();

        Log.d("Settings", "IP-" + ip_add1);

        if(internetEnabled.contains("enable")){
            chkInternetEnable.setChecked(true);
        }else{
            chkInternetEnable.setChecked(false);
        }



        btnGetIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPro();
                // Resetting the text first means that if no reply comes within the socket timeout,
                // the screen still shows "No Response" after the dialog closes.
                serverMessage1.setText("No Response");
                sendDirect("getIPSta");
            }
        });

        btnGetMAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                serverMessage1.setText("No Response");
                sendDirect("getMacSta");
            }
        });

        btnSetSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                serverMessage1.setText("No Response");
                // Packs both fields into one command, with ':' after the keyword and '?' between
                // SSID and password; SSID "home" and password "pw" give "joinAP:home?pw". The
                // string is built before the fields are cleared, so clearing does not change what
                // is sent.
                sendDirect("joinAP:" + edSSID.getText().toString() + "?" + edPass.getText().toString());

                edSSID.setText("");
                edPass.setText("");
            }
        });


        btnSetIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                serverMessage1.setText("No Response");
                String IPNumber = edIP.getText().toString();
                // The address text is sent exactly as typed.
                sendDirect("setIPSta:" + IPNumber);
            }
        });


        btnSetESPSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                serverMessage1.setText("No Response");

                // Uses the same "keyword:ssid?password" layout as joinAP, with the keyword
                // setESPAP.
                sendDirect("setESPAP:" + edESPSSID.getText().toString() + "?" + edESPPass.getText().toString());


                edESPSSID.setText("");
                edESPPass.setText("");
            }
        });


        btnInternetToOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                // sendStr only starts the connection on a worker thread and returns, so the dialog
                // is dismissed at once; a broker reply still reaches serverMessage1 through
                // messageArrived.
                sendStr("IntToOff");
                dissPro();
            }
        });


        btnOfflineToInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                serverMessage1.setText("No Response");
                // Sent directly over UDP to the device address, unlike the two commands that go
                // through the broker.
                sendDirect("OffToInt");
            }
        });

        btnRouterToInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                serverMessage1.setText("No Response");
                sendDirect("RouToInt");
            }
        });

        btnInternetToRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                sendStr("IntToRou");
                dissPro();
            }
        });



        btnOfflineToRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                showPro();
                serverMessage1.setText("No Response");
                // sendDirect returns as soon as its thread starts, so the next line closes the
                // dialog before any reply is awaited; the worker's finally block calls dissPro
                // again later.
                sendDirect("OffToRou");
                dissPro();
            }
        });


        // The listener is attached only after the box has been set from the saved value, so
        // restoring the state in onCreate does not trigger a switch to another screen.
        chkInternetEnable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                         @Override
                                                         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                             if (isChecked)
                                                             {
                                                                 sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
                                                                 SharedPreferences.Editor editor = sharedpreferences.edit();
                                                                 // Saves the choice under the room's key before
                                                                 // leaving, so the next time this screen opens the
                                                                 // box starts checked.
                                                                 editor.putString("InternetEnable_" + RoomStatus, "enable");
                                                                 editor.commit();


                                                                 // Checking the box opens the internet-mode room
                                                                 // screen with the same sta and ip, and finish()
                                                                 // removes this screen from the back stack.
                                                                 Intent i = new Intent(Settings_Room2.this, Room2InternetActivity.class);
                                                                 Bundle b = new Bundle();
                                                                 b.putString("sta", RoomStatus);
                                                                 b.putString("ip", ip_add1);
                                                                 i.putExtras(b);
                                                                 startActivity(i);
                                                                 finish();
                                                             }
                                                             else
                                                             {
                                                                 sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
                                                                 SharedPreferences.Editor editor = sharedpreferences.edit();
                                                                 editor.putString("InternetEnable_" + RoomStatus, "disable");
                                                                 editor.commit();

                                                                 // Unchecking saves "disable" and returns to the
                                                                 // local room screen with the same extras.
                                                                 Intent i = new Intent(Settings_Room2.this, Room2Activity.class);
                                                                 Bundle b = new Bundle();
                                                                 b.putString("sta", RoomStatus);
                                                                 b.putString("ip", ip_add1);
                                                                 i.putExtras(b);
                                                                 startActivity(i);
                                                                 finish();
                                                             }
                                                         }
                                                     }
        );



    }


    // The last command's connection, left open for the device's reply until the next command or
    // the end of this screen
    MqttAndroidClient lastClient;
    String WEB_IP = System.getProperty("WEB_IP", "203.0.113.10:1883");

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there;
     * this lets the UDP worker thread put text into views.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String text = (String) msg.obj;
            serverMessage1.setText(text);

            // Shows the reply that was just written into serverMessage1 as a long toast as well.
            Toast.makeText(getApplicationContext(), serverMessage1.getText().toString(), Toast.LENGTH_LONG).show();

        }
    };



    /**
     * Sends a command through the broker as an async chain: connect, then subscribe to the receive
     * topic at QoS 1, then subscribe to the send topic at QoS 0 and publish s on it. Each step
     * starts only when the previous step's token reports success.
     */
    public void sendStr(final String s)
    {
        serverMessage1.setText("No Response");
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();


        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        // Username and password are stored per room under "userName_" and "pass_" plus the room
        // status; a missing value reads as the text "empty".
        String userName = sharedpreferences.getString("userName_"+RoomStatus, "empty");
        editor.commit();

        editor = sharedpreferences.edit();
        String pass = sharedpreferences.getString("pass_"+RoomStatus, "empty");
        editor.commit();


        // Both topics come from the username: user "room1" gives "room1SendTopic" for commands and
        // "room1RCVTopic" for the device's replies.
        final String topic = userName + "SendTopic";
        final String rcvtopic = userName + "RCVTopic";


        // The "empty" default means no username has been saved for this room, so the user is sent
        // to the credentials screen and no connection is attempted.
        if(userName.equals("empty")){
            Toast.makeText(getApplicationContext(), "Please enter correct username and password",
                    Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, CredentialsRoom2.class);
            Bundle b = new Bundle();
            b.putString("sta", RoomStatus);
            i.putExtras(b);
            startActivity(i);
            finish();

        }else {
            // The previous command's client is disconnected first, so at most one broker
            // connection is kept open.
            closeClient();
            options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
            options.setUserName(userName);
            options.setPassword(pass.toCharArray());
            // A fresh random client id is generated on every call, so the broker sees each command
            // as a new client session.
            clientId = MqttClient.generateClientId();
            Log.d("samplemASTER", "befre tcp--");
            final MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), "tcp://" + WEB_IP, clientId);
            Log.d("samplemASTER", "after tcp");

            m_objThreadClient = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // connect returns at once; what happens next is decided in the token's
                        // callbacks.
                        IMqttToken token = mqttAndroidClient.connect(options);
                        token.setActionCallback(new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.d("samplemASTER", "onSuccess");
                                // The activity becomes the client's callback only after the
                                // connection succeeds, so from then on messageArrived and
                                // connectionLost receive this client's events.
                                mqttAndroidClient.setCallback(Settings_Room2.this);
                                try {
                                    // The publish happens only after this subscription succeeds,
                                    // so a reply the device publishes on rcvtopic after receiving
                                    // the command is delivered to messageArrived.
                                    IMqttToken subToken1 = mqttAndroidClient.subscribe(rcvtopic, 1);
                                    subToken1.setActionCallback(new IMqttActionListener() {
                                        @Override
                                        public void onSuccess(IMqttToken asyncActionToken) {
                                            System.out.println("Connection Success!");
                                            try {
                                                // Also subscribing to its own send topic means a
                                                // broker that forwards to every subscriber sends the
                                                // published command back to messageArrived.
                                                mqttAndroidClient.subscribe(topic, 0);
                                                System.out.println("Publishing message..");
                                                mqttAndroidClient.publish(topic, new MqttMessage(s.getBytes()));
                                                // The client is kept only after publish returns
                                                // without throwing; on the failure paths it is
                                                // closed and never stored.
                                                lastClient = mqttAndroidClient;

                                            } catch (MqttException e2) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                            Toast.makeText(Settings_Room2.this, "Couldn't subscribe to: " +topic, Toast.LENGTH_SHORT).show();

                                            // A failed subscription closes this client and clears
                                            // the dialog, because no reply can arrive without the
                                            // receive topic.
                                            mqttAndroidClient.close();
                                            dissPro();
                                        }
                                    });

                                } catch (MqttException e1) {
                                    e1.printStackTrace();
                                } catch (NullPointerException e2){
                                    e2.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                // Something went wrong e.g. connection timeout or firewall problems
                                Toast.makeText(Settings_Room2.this, "Wrong Credentials. Server Access failed", Toast.LENGTH_SHORT).show();
                                // A failed connect closes the client and unregisterResources
                                // releases its link to the MQTT service; the toast reports bad
                                // credentials for every failure cause.
                                mqttAndroidClient.close();
                                mqttAndroidClient.unregisterResources();
                                dissPro();

                            }
                        });



                    } catch (MqttException e) {
                        // connect can also throw synchronously, before any callback is registered;
                        // the dialog is still dismissed.
                        e.printStackTrace();
                        dissPro();
                    }
                }

            });

            m_objThreadClient.start();

        }

    }






    /**
     * Closes the stored connection, if there is one. The callback is cleared first so late
     * messages or loss events from the old connection stop reaching this activity. lastClient is
     * then set to null, so a second call does nothing.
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
        // Closing here ensures the connection kept for the device's reply does not outlive the
        // screen.
        closeClient();
        super.onDestroy();
    }

    @Override
    public void connectionLost(Throwable arg0) {
        Toast.makeText(this, "Connection LOST", Toast.LENGTH_SHORT).show();
        moveTaskToBack(true);
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken arg0) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String msg = new String(message.getPayload());
        serverMessage1.setText("Delivery Success " + msg);
        System.out.println("Message Arrived!: " + topic + ": " + new String(message.getPayload()));
        dissPro();

    }







    /**
     * Sends command as one UDP datagram from an ephemeral port to ip_add1:8888, then waits on
     * local port 8888 for a single reply, which handler shows. Failures are only logged, and the
     * dialog is always dismissed.
     */
    public void sendDirect(final String command)
    {

        // Shows the target address before sending.
        Toast.makeText(getApplicationContext(), ip_add1, Toast.LENGTH_LONG).show();
        m_objThreadClient = new Thread(new Runnable() {
            @Override
            public void run()
            {
                DatagramSocket ds = null;
                DatagramSocket server = null;
                try {
                    // The listening socket is bound before the command is sent, so a fast reply to
                    // port 8888 already has a socket waiting for it.
                    server = new DatagramSocket(port);
                    try {
                        // Accepts either a host name or a literal address; the lookup runs here on
                        // the worker thread.
                        InetAddress ip = InetAddress.getByName(ip_add1);
                        ds = new DatagramSocket();
                        byte[] senderPacket = command.getBytes();
                        DatagramPacket dp = new DatagramPacket(senderPacket, senderPacket.length, ip, port);
                        ds.send(dp);

                        Log.d("hiji", "bijimiddle");
                        byte[] buf = new byte[20];
                        ds.setSoTimeout(8000);
                        // The wait for the reply is limited to 8000 ms; after that receive throws,
                        // the reply text stays "No Response", and finally closes the dialog.
                        server.setSoTimeout(8000);

                        // Replies longer than 20 bytes are truncated to the buffer size.
                        DatagramPacket pack = new DatagramPacket(buf, buf.length);

                        server.receive(pack);
                        // Only the received length is kept: a reply "OK" has length 2 and becomes
                        // "OK", not "OK" followed by 18 zero characters.
                        String str = new String(pack.getData()).substring(0,pack.getLength());
                        Log.d("rcv", "RECEIVED: " + str);

                        // The text is passed as a Message so that handler updates the views on the
                        // main thread.
                        Message msg = Message.obtain();
                        msg.obj=str;
                        msg.setTarget(handler);
                        msg.sendToTarget();


                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The sockets are closed on every path, which frees local port 8888 so the
                    // next command can bind it again.
                    dissPro();
                    if (server != null)
                        server.close();
                    if (ds != null)
                        ds.close();
                }

            }
        });

        m_objThreadClient.start();
    }

    /**
     * Creates one dialog on first use and reuses it afterwards. Because it is not cancelable, the
     * back key cannot close it; only dissPro can.
     */
    public void showPro() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage("Sending...");
        progressDialog.show();
    }

    public void dissPro() {
        // Does nothing if showPro has never created the dialog.
        if (progressDialog != null)
            progressDialog.dismiss();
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

            // Home goes back to the local room screen with sta and ip, and finish() removes this
            // screen from the back stack.
            case R.id.Home:
                Intent i = new Intent(this, Room2Activity.class);
                Bundle b = new Bundle();
                b.putString("sta",RoomStatus);
                b.putString("ip",ip_add1);
                i.putExtras(b);
                startActivity(i);

                finish();
                return true;

            // The credentials screen gets only sta, the same extras sendStr passes when no
            // username is saved.
            case R.id.Credentials:
                Intent j = new Intent(this, CredentialsRoom2.class);
                Bundle c = new Bundle();
                c.putString("sta",RoomStatus);
                j.putExtras(c);
                startActivity(j);

                finish();
                return true;


            // The IP screen is opened with no extras.
            case R.id.setIP:
                Intent k = new Intent(this, SetIP.class);
                startActivity(k);



                finish();
                return true;


            // Other items are also reported as handled.
            default:
                return true;
        }
    }

}
