/*
 * Android screen that drives a device over UDP: its toggles and buttons send short text commands
 * (CH1 to CH4, F1 to F8) to an address read from shared preferences on port 8888, then wait up to
 * 8 seconds for a reply. The large fan button steps a shown number 0 to 7 (7 shown as "H") once
 * per tap, or every 600 ms while long-pressed, and on release sends the F command for that number.
 * The touch listener, RptUpdater and show_num share init_number, init_number_flag, curr_number and
 * autoIncrement. Replies go through a Handler that shows them in a status text and a toast. A side
 * drawer and the options menu start other screens and finish this one.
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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MainActivity extends AppCompatActivity {
    /**
     * btnDirect sends CH1 when checked and CH2 when unchecked; btnDirect2 sends CH3 and CH4.
     */
    ToggleButton btnDirect,btnDirect2;
    TextView txtRCVStatus;
    TextView txtNumber;
    Thread m_objThreadClient;
    /**
     * btnFan is the stepping button; btnFan1 always sends F1 and btnFan2 always sends F8.
     */
    ImageButton btnFan,btnFan1,btnFan2;

    String WEB_IP = "203.0.113.10:1883";
    String MY_PREF="MY_PREF";
    /**
     * Used both as the device's destination port and as the local port the reply socket binds to.
     */
    int port=8888;
    String ip_add1;
    /**
     * Preference key for the device address, read again on every send.
     */
    String ESP_IP="ESP_IP";
    /**
     * flag_from is set to 2 on each touch down and to 1 after a send, so one press sends at most
     * once.
     */
    int flag=1,flag_long=1,flag_from=2;

    /**
     * Milliseconds between auto steps while the fan button is held.
     */
    private final long REPEAT_DELAY = 600;
    Handler repeatUpdateHandler = new Handler();
    /**
     * True from a long click until release or a scroll; RptUpdater keeps rescheduling itself only
     * while it is true.
     */
    boolean autoIncrement = false;
    /**
     * Step value kept in 0 to 7; init_number_flag 1 means counting up, 2 means counting down.
     */
    int init_number=0;
    /**
     * Last value shown by show_num; picks which F command a release sends.
     */
    static int curr_number;
    int init_number_flag=1;


    private ProgressDialog progressDialog;

    /**
     * Creates one indeterminate, non-cancelable dialog on first use and reuses it for every send.
     */
    public void showPro() {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
    /**
     * Does nothing if no dialog was created yet; sendDirect calls it from its final block.
     */
    public void dissPro() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Built on the activity's thread, so handleMessage runs there; sendDirect posts each reply
     * string here, which is shown and toasted, and the two fan buttons get their idle image back.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = (String)msg.obj;
            txtRCVStatus.setText(text);
            Toast.makeText(getApplicationContext(),txtRCVStatus.getText().toString(),Toast.LENGTH_SHORT).show();
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    btnFan1.setBackgroundResource(R.drawable.sw1);
                    btnFan2.setBackgroundResource(R.drawable.sw1);
                }
            });
        }
    };

    MqttConnectOptions options ;

    DrawerLayout mDrawer;
    ActionBarDrawerToggle mDrawerToggle;
    ListView mDrawerListView;
    SharedPreferences sharedpreferences;
    String ESP_IP2="ESP_IP2";
    String temp_ip_add1;
    String clientId ;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.app_name, R.string.app_name){
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        sharedpreferences=getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);

        temp_ip_add1=sharedpreferences.getString(ESP_IP2, "192.168.4.1");
        SharedPreferences.Editor editor=sharedpreferences.edit();
        final String temp_ip_add2=sharedpreferences.getString("ESP_IP3", "192.168.4.1");
        editor.commit();






        mDrawerListView=(ListView) findViewById(R.id.left_drawer);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 restarts this screen; 1 and 2 open Room2Activity with "sta" set to
                // room2 or room3 and that room's address.
                if(position==1)
                {

                    Intent intent = new Intent(MainActivity.this, Room2Activity.class);
                    Bundle extras = new Bundle();
                    extras.putString("sta","room2");
                    extras.putString("ip",temp_ip_add1);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();




                }
                else if(position==2)
                {
                    Intent intent = new Intent(MainActivity.this, Room2Activity.class);
                    Bundle extras = new Bundle();
                    extras.putString("sta","room3");
                    extras.putString("ip",temp_ip_add2);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();

                }else if(position==0)
                {


                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                }



                // Runs after startActivity and finish, and for any other position.
                mDrawer.closeDrawer(Gravity.START);
            }
        });


        btnDirect = (ToggleButton) findViewById(R.id.btnFive);
        btnDirect2 = (ToggleButton) findViewById(R.id.btnSix);

        txtRCVStatus = (TextView) findViewById(R.id.txtRCV);
        btnFan = (ImageButton)  findViewById(R.id.imgFan);

        txtNumber=(TextView)findViewById(R.id.txtNumber);

        btnFan1=(ImageButton)findViewById(R.id.imgF1);
        btnFan2=(ImageButton)findViewById(R.id.imgF2);

        sharedpreferences=this.getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1=sharedpreferences.edit();
        // When the stored flag reads "enable", control passes to InternetActivity and this screen
        // finishes; a missing key counts as "disable".
        String internetEnable = sharedpreferences.getString("InternetEnable","disable");
        editor1.commit();

        if (internetEnable.equals("enable"))
        {
            Intent intent = new Intent(this, InternetActivity.class);
            startActivity(intent);
            finish();
        }

        // Returning true consumes the long click; the first step runs at once through the handler.
        btnFan.setOnLongClickListener(
                new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View arg0) {
                        autoIncrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        return true;
                    }

                }
        );

        // Returns false so the view keeps handling the touch and can still detect the long click
        // above.
        btnFan.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private float mDownY;
            private final float SCROLL_THRESHOLD = 100;
            private boolean isOnClick;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The block below always takes one more step on release, so this first steps back
                // to leave the count where auto-repeat stopped. Example: held upward to 4, release
                // makes it 3, then the next block makes it 4 again. At the turn (7 with flag 2) it
                // goes to 8, then back to 7.
                if ((event.getAction() == MotionEvent.ACTION_UP) && (autoIncrement)) {
                    if (init_number_flag == 1) {
                        init_number--;
                    } else if (init_number_flag == 2) {
                        init_number++;
                    }
                    autoIncrement = false;
                }

                // A tap steps once, bouncing between ends: from 6 going up it shows "H" for 7 and
                // flips to counting down; from 1 going down it reaches 0 and flips back up.
                if (event.getAction() == MotionEvent.ACTION_UP && (!autoIncrement)) {
                    if (init_number_flag == 1) {
                        ++init_number;
                        show_num(init_number);
                        if (init_number == 7) {
                            init_number_flag = 2;
                        }
                    } else if (init_number_flag == 2) {
                        --init_number;
                        show_num(init_number);
                        if (init_number == 0) {
                            init_number_flag = 1;
                        }
                    }
                }


                // A release that did not become a scroll sends F1 for 0 up to F8 for 7, then
                // clears flag_from so no second send follows.
                if (event.getAction() == MotionEvent.ACTION_UP && (isOnClick)) {

                    btnFan.setBackgroundResource(R.drawable.sw1);
                    if (flag_from == 2) {
                        showPro();
                        if (curr_number == 0) {
                            sendDirect("F1");
                        } else if (curr_number == 1) {
                            sendDirect("F2");
                        } else if (curr_number == 2) {
                            sendDirect("F3");
                        } else if (curr_number == 3) {
                            sendDirect("F4");
                        } else if (curr_number == 4) {
                            sendDirect("F5");
                        } else if (curr_number == 5) {
                            sendDirect("F6");
                        } else if (curr_number == 6) {
                            sendDirect("F7");
                        } else if (curr_number == 7) {
                            sendDirect("F8");
                        }
                        flag_from = 1;
                    }
                    // Gives back the four switches disabled on touch down, whether or not a send
                    // happened.
                    enable_sw(1);

                }

                // Records the press point for the scroll test, arms the send, shows the pressed
                // image and locks the other switches until release or scroll.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                    isOnClick = true;
                    flag_from = 2;
                    btnFan.setBackgroundResource(R.drawable.sw2);
                    disable_sw(1);
                }
                if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL) && isOnClick) {
                    // A drag of more than 100 px on either axis turns the press into a scroll; so
                    // does a cancel. It cancels the send and the auto-repeat, and gives the
                    // switches back.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD) {
                        isOnClick = false;
                        btnFan.setBackgroundResource(R.drawable.sw1);
                        autoIncrement = false;
                        enable_sw(1);
                    }
                }
                return false;
            }
        });



        // Each state change, including one set by code, shows the dialog and sends one command.
        btnDirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(  CompoundButton toggledButton, boolean isChecked) {
                if (isChecked)
                {
                    showPro();
                    sendDirect("CH1");

                }
                else{
                    showPro();

                    sendDirect("CH2");
                }
            }
        });

        btnDirect2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(  CompoundButton toggledButton, boolean isChecked) {
                if (isChecked)
                {
                    showPro();
                    sendDirect("CH3");

                }
                else{
                    showPro();

                    sendDirect("CH4");
                }
            }
        });

        btnFan1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the pressed image; sendDirect restores the idle image when it finishes.
                btnFan1.setBackgroundResource(R.drawable.sw2);
                showPro();
                sendDirect("F1");

            }
        });

        btnFan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnFan2.setBackgroundResource(R.drawable.sw2);
                showPro();


                sendDirect("F8");
            }
        });

    }


    /**
     * Stores the value in curr_number so the next release sends the matching command; only 7 is
     * shown as "H".
     */
    final void show_num(int param) {
        String d= String.valueOf(param);
        if(param==7)
        {
            d="H";
        }
        curr_number = param;
        txtNumber.setText(d);
    }



    /**
     * Param 1 re-enables the two toggles and two fan buttons; any other value re-enables only
     * btnFan.
     */
    private void enable_sw(int param)
    {
        if(param==1)
        {
            btnDirect.setEnabled(true);
            btnDirect2.setEnabled(true);
            btnFan1.setEnabled(true);
            btnFan2.setEnabled(true);
        }
        else
        {
            btnFan.setEnabled(true);
        }
    }

    /**
     * Mirror of enable_sw with the same param meaning.
     */
    private void disable_sw(int param)
    {
        if(param==1)
        {
            btnDirect.setEnabled(false);
            btnDirect2.setEnabled(false);
            btnFan1.setEnabled(false);
            btnFan2.setEnabled(false);
        }
        else
        {
            btnFan.setEnabled(false);
        }
    }


    /**
     * Reads the device address from preferences on each call, so a changed address takes effect at
     * once, then does the network work on a new thread per call.
     */
    public void sendDirect( String command)
    {
        sharedpreferences=this.getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedpreferences.edit();
        ip_add1=sharedpreferences.getString(ESP_IP,"192.168.4.1");
        editor.commit();

        m_objThreadClient = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket sender_socket =null;
                DatagramSocket rcv_socket =null;
                try {
                    // The reply socket is bound before sending so an early reply can be queued. If
                    // port 8888 is still bound, for example by an earlier send still waiting, this
                    // throws and the outer catch resets the images.
                    rcv_socket =new DatagramSocket(port);

                    try {
                        // The command text is encoded with the platform default charset.
                        InetAddress ipAddress = InetAddress.getByName(ip_add1);
                        sender_socket = new DatagramSocket();
                        byte[] message = command.getBytes();
                        DatagramPacket sender_packet =new DatagramPacket(message,message.length,ipAddress,port);
                        sender_socket.send(sender_packet);
                        Log.d("hiji","bijimiddle");

                        // Replies longer than 20 bytes are cut to 20.
                        byte[] receiveData = new byte[20];
                        //Wait a maximum of 8 seconds for a response
                        sender_socket.setSoTimeout(8000);
                        rcv_socket.setSoTimeout(8000);

                        DatagramPacket responsePacket = new DatagramPacket(receiveData, receiveData.length);
                        rcv_socket.receive(responsePacket);

                        // Keeps only the received length, dropping the unused rest of the buffer.
                        String answer = new String(responsePacket.getData()).substring(0, responsePacket.getLength());
                        Log.d("rcv", "RECEIVED: " + answer);
                        // Passes the reply to the handler so the views are changed on the
                        // activity's thread.
                        Message msg = Message.obtain();
                        msg.obj = answer;
                        msg.setTarget(handler);
                        msg.sendToTarget();
                    }catch (Exception ex) {
                        System.out.println(ex);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                btnFan.setBackgroundResource(R.drawable.sw1);
                                btnFan1.setBackgroundResource(R.drawable.sw1);
                                btnFan2.setBackgroundResource(R.drawable.sw1);
                            }
                        });
                    }finally {
                        rcv_socket.close();
                        if(sender_socket !=null) {
                            sender_socket.close();}
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            btnFan.setBackgroundResource(R.drawable.sw1);
                            btnFan1.setBackgroundResource(R.drawable.sw1);
                            btnFan2.setBackgroundResource(R.drawable.sw1);
                        }
                    });
                }finally {
                    // Runs on success and on every failure, so the dialog is always dismissed and
                    // all three buttons get their idle image back.
                    dissPro();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            btnFan.setBackgroundResource(R.drawable.sw1);
                            btnFan1.setBackgroundResource(R.drawable.sw1);
                            btnFan2.setBackgroundResource(R.drawable.sw1);
                        }
                    });

                    if(rcv_socket !=null) {
                        rcv_socket.close();}
                    if(sender_socket !=null) {
                        sender_socket.close();}
                }

            }
        });
        // Each call starts a separate thread; nothing waits for it to finish.
        m_objThreadClient.start();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item starts its screen and finishes this one; Home restarts this screen.
        switch(item.getItemId()){

            case R.id.Credentials:
                Intent i = new Intent(this, Credentials.class);
                startActivity(i);
                finish();
                break;
            case R.id.setIP:
                Intent j = new Intent(this, SetIP.class);
                startActivity(j);
                finish();
                break;

            case R.id.settings:
                Intent k = new Intent(this, Settings.class);
                startActivity(k);
                finish();
                break;

            case R.id.Home:
                Intent l = new Intent(this, MainActivity.class);
                startActivity(l);
                finish();
                break;
            default:

                break;
        }

        return true;
    }

    // Steps the fan number up to 7 and back down to 0 while the button is held
    class RptUpdater implements Runnable {
        /**
         * Takes the same bouncing step as a tap and schedules a fresh instance 600 ms later; once
         * autoIncrement is false the next run does nothing and the chain ends. Example: held from
         * 0, it shows 1 at once, then 2 after 600 ms, and so on.
         */
        public void run() {
            if( autoIncrement ){
                if (init_number_flag==1) {
                    ++init_number;
                    show_num(init_number);
                    if(init_number==7){
                        init_number_flag = 2;
                    }
                }
                else if(init_number_flag==2){
                    --init_number;
                    show_num(init_number);
                    if(init_number==0){
                        init_number_flag = 1;
                    }
                }
                repeatUpdateHandler.postDelayed( new RptUpdater(), REPEAT_DELAY );
            }
        }
    }

}
