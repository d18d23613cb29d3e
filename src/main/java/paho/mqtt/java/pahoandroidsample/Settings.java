/*
 * Runs a screen that sends setup and mode-switch commands to a device in one of two ways. The
 * first is a UDP datagram to the address saved under ESP_IP (sendDirect). The second is an MQTT
 * broker publish on topics built from the saved user name (sendStr). Each button shows the
 * progress dialog and resets serverMessage1 to "No Response" before sending. A direct reply
 * reaches the main thread through handler, while a broker reply arrives in messageArrived. Both
 * close the dialog. The last broker connection stays open in lastClient until the next broker
 * command or onDestroy.
 */
package paho.mqtt.java.pahoandroidsample;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * Every client that sendStr connects registers this activity as its MqttCallback, so broker
 * replies, delivery notices and lost connections for any command all come back here.
 */
public class Settings extends AppCompatActivity implements MqttCallback {

    EditText edSSID,edPass,edIP,edESPSSID,edESPPass;
    Button btnSetSSID,btnSetIP,btnSetESPSSID,btnGetIP,btnGetMAC,btnOfflineToInternet,btnInternetToOffline,
            btnRouterToInternet, btnInternetToRouter, btnOfflineToRouter;
    CheckBox chkInternetEnable;
    private ProgressDialog progressDialog;
    /**
     * port is the device's UDP port for outgoing commands, while replies are awaited on the
     * literal local port 8888 in sendDirect. ip_add1 is reloaded from preferences at the start of
     * every direct send.
     */
    int port = 8888;static String ip_add1;
    /**
     * Holds the latest reply text, or "No Response" when a command got none.
     */
    static TextView serverMessage1;
    /**
     * ESP_IP is the preference key for the device address and MY_PREF is the preference file name.
     */
    String ESP_IP = "ESP_IP", MY_PREF= "MY_PREF";
    SharedPreferences sharedpreferences;

    // The last command's connection, left open for the device's reply until the next command or
    // the end of this screen
    MqttAndroidClient lastClient;
    /**
     * WEB_IP gives the broker as host:port, read from a system property with a default. clientId
     * and options are rebuilt on every sendStr call.
     */
    Thread m_objThreadClient;String WEB_IP = System.getProperty("WEB_IP", "203.0.113.10:1883"); String  clientId;MqttConnectOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        edSSID=(EditText)findViewById(R.id.edSSID);edPass=(EditText)findViewById(R.id.edPass);edIP=(EditText)findViewById(R.id.edIP);
        edESPSSID=(EditText)findViewById(R.id.edESPSSID);edESPPass=(EditText)findViewById(R.id.edESPPass);
        serverMessage1=(TextView)findViewById(R.id.serverMessage1);btnSetSSID=(Button)findViewById(R.id.btnSSSIDReg);
        btnSetIP=(Button)findViewById(R.id.btnSetIP);btnGetIP=(Button)findViewById(R.id.btnGetIP);
        btnGetMAC=(Button)findViewById(R.id.btnGetMAC);btnSetESPSSID=(Button)findViewById(R.id.btnESPSSSIDReg);
        btnOfflineToInternet=(Button)findViewById(R.id.btnOfflineToInternet);
        btnInternetToOffline=(Button)findViewById(R.id.btnInternetToOffline);
        btnRouterToInternet=(Button)findViewById(R.id.btnRouterToInternet);
        btnInternetToRouter=(Button)findViewById(R.id.btnInternetToRouter);
        btnOfflineToRouter=(Button)findViewById(R.id.btnOfflineToRouter);
        chkInternetEnable=(CheckBox)findViewById(R.id.chkEnableInternet);
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        // Falls back to this address until the Set IP button has stored one.
        ip_add1 = sharedpreferences.getString(ESP_IP,"192.168.4.1");
        String internetEnable=sharedpreferences.getString("InternetEnable","disable");
        editor.commit();Log.d("Settings","IP-"+ ip_add1);
        if(internetEnable.contains("enable"))
        {
            // The checkbox listener is attached only further down, so setting the state here
            // starts no activity.
            chkInternetEnable.setChecked(true);
        }
        else
        {
            chkInternetEnable.setChecked(false);
        }

        // Each direct-command button leaves closing the dialog to sendDirect's thread, which
        // dismisses it after a reply, a timeout or an error.
        btnGetIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                serverMessage1.setText("No Response");
                sendDirect("getIPSta");
            }
        });
        btnGetMAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {showPro();
                serverMessage1.setText("No Response");
                sendDirect("getMacSta");
            }
        });
        btnSetSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                serverMessage1.setText("No Response");
                // Builds the payload as "joinAP:" + SSID + "?" + password. The fields are cleared
                // only after the string is built, because sendDirect keeps its own copy.
                String str="joinAP:"+edSSID.getText().toString() + "?" + edPass.getText().toString();
                sendDirect(str);
                edSSID.setText("");edPass.setText("");
            }
        });
        btnSetIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                serverMessage1.setText("No Response");
                String str=edIP.getText().toString();
                // sendDirect reads ESP_IP before the commit below. The "setIPSta:" command
                // therefore goes to the previously saved address, and only later direct commands
                // use the new one.
                sendDirect("setIPSta:"+str);edIP.setText("");
                sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(ESP_IP, str);
                editor.commit();
            }
        });




        btnSetESPSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                serverMessage1.setText("No Response");
                // Same "name?password" layout as joinAP, but it carries the device's own access
                // point settings.
                String str="setESPAP:"+edESPSSID.getText().toString() + "?" + edESPPass.getText().toString();
                sendDirect(str);
                edESPSSID.setText("");edESPPass.setText("");
            }
        });


        btnInternetToOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                // sendStr returns as soon as its thread is started, so the next line closes the
                // dialog right away. A broker reply still updates serverMessage1 through
                // messageArrived.
                sendStr("IntToOff");
                dissPro();
            }
        });

        btnOfflineToInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                serverMessage1.setText("No Response");
                sendDirect("OffToInt");
            }
        });


        btnRouterToInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                serverMessage1.setText("No Response");
                sendDirect("RouToInt");
            }
        });


        btnInternetToRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                // Broker command like IntToOff, and the dialog closes immediately for the same
                // reason.
                sendStr("IntToRou");
                dissPro();
            }
        });

        btnOfflineToRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPro();
                serverMessage1.setText("No Response");
                // Sent directly, but the dialog is dismissed at once instead of waiting for the
                // reply thread.
                sendDirect("OffToRou");
                dissPro();
            }
        });
        // Stores "enable" or "disable" under InternetEnable and then opens InternetActivity or
        // MainActivity to match.
        chkInternetEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("InternetEnable", "enable");
                    editor.commit();
                    startActivity(new Intent(Settings.this, InternetActivity.class));
                }
                else{
                    sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("InternetEnable", "disable");
                    editor.commit();
                    startActivity(new Intent(Settings.this, MainActivity.class));
                }
            }
        });


    }



    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may change views. sendDirect's worker thread hands each reply
     * to it.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //the msg parameter carries the reply received from the device in its obj field
            String data = (String) msg.obj; // you might want to check for null
            //you can use the data received to do all what you want. For example update UI or start other threads
            serverMessage1.setText(data);
            Toast.makeText(getApplicationContext(), serverMessage1.getText().toString(),Toast.LENGTH_LONG).show();
        }
    };



    /**
     * Sends a command through the broker using the saved userName and pass, which both default to
     * "empty". Topics come from the user name: "bob" gives "bobSendTopic" for commands and
     * "bobRCVTopic" for replies.
     */
    public void sendStr(final String str)
    {
        serverMessage1.setText("No Response");
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        final String  userName= sharedpreferences.getString("userName","empty");
        editor.commit();
        editor = sharedpreferences.edit();
        final String  pass= sharedpreferences.getString("pass","empty");
        editor.commit();
        final  String topic= userName + "SendTopic";
        final  String rcvtopic= userName + "RCVTopic";
        // "empty" is the default, so it matches only when no user name was ever saved. In that
        // case nothing is sent and the credentials screen opens.
        if(userName.equals("empty"))
        {
            Toast.makeText(getApplicationContext(),"Please enter correct username and password",Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, Credentials.class);
            startActivity(i);
        }
        else
        {
            // Drops the previous broker connection before opening a new one, so at most one client
            // stays open at a time.
            closeClient();
            options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
            options.setUserName(userName);
            options.setPassword(pass.toCharArray());

            // A fresh random client id per command keeps the broker from treating two connections
            // as the same session.
            clientId = MqttClient.generateClientId();

            Log.d("samplemASTER", "befre tcp--");
            final MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), "tcp://"+WEB_IP, clientId);
            Log.d( "samplemASTER", "after tcp");
            // connect and subscribe are asynchronous. The thread only issues the calls, and the
            // results come back through the listeners below.
            m_objThreadClient = new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        IMqttToken token = mqttAndroidClient.connect(options);
                        token.setActionCallback(new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.d("samplemASTER", "onSuccess");

                                // The callback is attached only once the connection is up, so
                                // replies on the subscribed topics reach messageArrived.
                                mqttAndroidClient.setCallback(Settings.this);

                                try {
                                    // Subscribes to the reply topic at QoS 1 and publishes only
                                    // after this subscription is acknowledged, so a fast device
                                    // reply is not missed.
                                    IMqttToken subToken = mqttAndroidClient.subscribe(rcvtopic, 1);
                                    subToken.setActionCallback(new IMqttActionListener() {
                                        @Override
                                        public void onSuccess(IMqttToken asyncActionToken) {
                                            System.out.println("Connection Success!");
                                            try {
                                                // Also subscribes to the send topic at QoS 0.
                                                // Because of that, the published command itself may
                                                // be delivered back to messageArrived.
                                                mqttAndroidClient.subscribe(topic,0);
                                                System.out.println("Publishing message..");
                                                mqttAndroidClient.publish(topic, new MqttMessage(str.getBytes()));
                                                // Stored only after publishing, so closeClient later
                                                // disconnects exactly this client.
                                                lastClient = mqttAndroidClient;
                                            } catch (MqttException e) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(IMqttToken asyncActionToken,
                                                              Throwable exception) {
                                            // On subscribe failure the client is closed here and
                                            // never becomes lastClient.
                                            Toast.makeText(Settings.this,"Couldn't subscribe to: " + topic, Toast.LENGTH_SHORT).show();
                                            mqttAndroidClient.close();
                                            dissPro();
                                        }
                                    });
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                // Any asynchronous connect failure, such as rejected credentials
                                // or an unreachable broker, ends here. The client is released and
                                // the dialog closed.
                                Toast.makeText(Settings.this,"Wrong Credentials. Server Access failed", Toast.LENGTH_SHORT).show();
                                mqttAndroidClient.close();
                                mqttAndroidClient.unregisterResources();
                                dissPro();
                            }
                        });

                    } catch (MqttException e) {
                        // Something went wrong e.g. connection timeout or firewall is blocking port
                        e.printStackTrace();
                        // Reached when connect throws synchronously instead of reporting through
                        // the listener.
                        dissPro();
                    }
                }
            });
            m_objThreadClient.start();

        }
    }


    /**
     * Releases lastClient if one is set and does nothing otherwise. The callback is detached first
     * so no further messages or connection events from that client reach this activity. The field
     * is then nulled so a repeat call is a no-op.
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
        // Runs on leaving the screen, including every menu choice, because each of those calls
        // finish.
        closeClient();
        super.onDestroy();
    }

    @Override
    public void connectionLost(Throwable cause) {

        // Losing the broker connection of any client that still has this callback shows a toast,
        // moves the task to the back and ends the whole process.
        Toast.makeText(this, "Connection LOST", Toast.LENGTH_SHORT).show();
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);

    }

    @Override
    public void messageArrived(String topic,
                               MqttMessage message) throws Exception {

        // The payload bytes are decoded with the platform default charset. Any message on either
        // subscribed topic closes the dialog.
        serverMessage1.setText("Delivery Success "+(new String(message.getPayload())));
        System.out.println("Message Arrived!: " + topic + ": " + new String(message.getPayload()));
        dissPro();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Sends one command as a single UDP datagram to ip_add1:port and waits for one reply datagram
     * on local port 8888. Sending and waiting happen on a new thread, and the result is handed to
     * handler.
     */
    public void sendDirect(final String command)
    {
        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Reread on each call so an address saved by Set IP applies to the next command.
        ip_add1 = sharedpreferences.getString(ESP_IP,"192.168.4.1");
        editor.commit();
        m_objThreadClient = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DatagramSocket sendSocket = null,receiveSocket = null;
                try
                {

                    // The reply socket is bound before sending so a fast reply is not lost. If
                    // port 8888 is still held, this throws, the outer catch logs it, and nothing
                    // is sent.
                    receiveSocket = new DatagramSocket(8888);
                    try
                    {
                        InetAddress client = InetAddress.getByName(ip_add1);
                        sendSocket = new DatagramSocket();
                        byte[] sendData = command.getBytes();
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, client,port);
                        sendSocket.send(sendPacket);
                        Log.d("hiji","bijimiddle");

                        // Holds at most 20 bytes; a longer reply datagram is cut to its first 20
                        // bytes.
                        byte[] receiveData = new byte[20];
                        sendSocket.setSoTimeout(8000);
                        // If no reply arrives within 8 seconds, receive throws, the inner catch
                        // prints it, and serverMessage1 keeps "No Response".
                        receiveSocket.setSoTimeout(8000);
                        DatagramPacket packet = new DatagramPacket(receiveData,receiveData.length);
                        receiveSocket.receive(packet);
                        String str = new String(packet.getData()); //you must use the length of the packet
                        // The buffer stays 20 bytes long whatever arrives, so the text is cut to
                        // the received length. A 5-byte reply drops the 15 trailing zero bytes.
                        str=str.substring(0, packet.getLength());
                        Log.d("rcv", "RECEIVED: " + str);
                        // Views may only be changed on the main thread, so the reply goes to
                        // handler instead of being set here.
                        Message msg = Message.obtain(); // Creates an new Message instance
                        msg.obj = str; // Put the string into Message, into "obj" field.
                        msg.setTarget(handler); // Set the Handler
                        msg.sendToTarget(); //Send the message
                    }
                    catch(Exception e) {
                        System.out.println(e);
                    }
                    finally {
                        try {
                            receiveSocket.close();
                            if (sendSocket != null) {
                                sendSocket.close();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                finally {
                    // Runs after a reply, a timeout or a failure to bind, so the dialog always
                    // closes once the thread ends.
                    dissPro();
                    try {
                        if(receiveSocket != null) {
                            receiveSocket.close();
                        }
                        if (sendSocket != null) {
                            sendSocket.close();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }});
        m_objThreadClient.start();


    }




    /**
     * Creates one dialog lazily and reuses it for every command. Because it cannot be cancelled,
     * the user must wait until dissPro closes it.
     */
    public void showPro()
    {
        if(progressDialog==null)
        {
            progressDialog = new ProgressDialog(Settings.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage("Sending...");
        progressDialog.show();
    }
    /**
     * The null check covers calls made before showPro has ever created the dialog.
     */
    public void dissPro()
    {
        if(progressDialog!=null)
        {
            progressDialog.dismiss();
        }
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each item opens its screen and finishes this one, which runs onDestroy and closes
        // lastClient. The settings item reopens this screen in a fresh state.
        switch (item.getItemId()) {
            case R.id.setIP:
                Intent i = new Intent(this, SetIP.class);
                startActivity(i);
                finish();
                break;

            case R.id.settings:
                i = new Intent(this, Settings.class);
                startActivity(i);
                finish();
                break;

            case R.id.Credentials:
                i = new Intent(this, Credentials.class);
                startActivity(i);
                finish();
                break;
            case R.id.Home:
                i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
                break;
            default:
                break;
        }
        return true;
    }





}
