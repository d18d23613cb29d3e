/*
 * An activity that shows and edits four IPv4 address strings kept in a private shared-preferences
 * file: three room addresses and one broadcast address. onCreate reads each stored value, falling
 * back to a fixed default, and shows it in one of four labels. Each of four buttons joins its own
 * four octet fields with dots and commits the result under its own key. The labels are set only in
 * onCreate, so a saved value shows up only after the screen is built again. The options menu opens
 * another screen and finishes this one.
 */
package paho.mqtt.java.pahoandroidsample;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetIP extends AppCompatActivity {

    TextView tv1,tv2,tv3,tv4;
    /**
     * Four octet fields per address, in the same order as the labels: ip1 to ip4 for room 1, then
     * room 2, room 3 and broadcast.
     */
    EditText ip1,ip2,ip3,ip4,ipRom2_1,ipRom2_2,ipRom2_3,ipRom2_4,ipRom3_1,ipRom3_2,ipRom3_3,ipRom3_4,ipbroad_1,ipbroad_2,ipbroad_3,ipbroad_4;
    Button btnSaveIP,btnSaveRoom2IP,btnSaveRoom3IP,btnSaveBroadIP;
    SharedPreferences sharedpreferences;

    /**
     * Copies of the stored strings, read once in onCreate and used only to build the label text.
     */
    String ip_add,ip_add2,ip_add3,ip_broad;

    /**
     * Preference keys, one per save button; ESP_IP, ESP_IP2 and ESP_IP3 hold the room addresses
     * and BROAD_IP holds the broadcast address.
     */
    String ESP_IP = "ESP_IP";

    String ESP_IP2 = "ESP_IP2";
    String ESP_IP3 = "ESP_IP3";
    String BROAD_IP = "BROAD_IP";
    /**
     * Name of the preferences file that every read and write here uses, so the labels and the save
     * buttons share one store.
     */
    String MY_PREF = "MY_PREF";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_ip);

        tv1   = (TextView) findViewById(R.id.tv1);
        tv2   = (TextView) findViewById(R.id.tv2);
        tv3   = (TextView) findViewById(R.id.tv3);
        tv4   = (TextView) findViewById(R.id.tv4);

        ip1   = (EditText) findViewById(R.id.ip1);
        ip2   = (EditText) findViewById(R.id.ip2);
        ip3   = (EditText) findViewById(R.id.ip3);
        ip4   = (EditText) findViewById(R.id.ip4);

        ipRom2_1 = (EditText) findViewById(R.id.ipRom2_1);
        ipRom2_2   = (EditText) findViewById(R.id.ipRom2_2);
        ipRom2_3   = (EditText) findViewById(R.id.ipRom2_3);
        ipRom2_4   = (EditText) findViewById(R.id.ipRom2_4);

        ipRom3_1 = (EditText) findViewById(R.id.ipRom3_1);
        ipRom3_2   = (EditText) findViewById(R.id.ipRom3_2);
        ipRom3_3   = (EditText) findViewById(R.id.ipRom3_3);
        ipRom3_4   = (EditText) findViewById(R.id.ipRom3_4);

        ipbroad_1   = (EditText) findViewById(R.id.ipBroad_1);
        ipbroad_2   = (EditText) findViewById(R.id.ipBroad_2);
        ipbroad_3   = (EditText) findViewById(R.id.ipBroad_3);
        ipbroad_4   = (EditText) findViewById(R.id.ipBroad_4);

        sharedpreferences= getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sharedpreferences.edit();

        ip_add  = sharedpreferences.getString(ESP_IP,"192.168.1.150");
        ip_add2 = sharedpreferences.getString(ESP_IP2,"192.168.1.151");
        ip_add3 = sharedpreferences.getString(ESP_IP3,"192.168.1.152");

        ip_broad = sharedpreferences.getString(BROAD_IP,"192.168.1.255");

        // The editor made above has had nothing put into it before this commit.
        editor.commit();
        tv1.setText("Room1 Set ip-"+ip_add);
        tv2.setText("Room2 Set ip-"+ip_add2);
        tv3.setText("Room3 Set ip-"+ip_add3);
        tv4.setText("BroadCast Set ip-"+ip_broad);


        btnSaveIP 	      = (Button) findViewById(R.id.btnSaveIP);
        btnSaveRoom2IP 	  = (Button) findViewById(R.id.btnSaveRoom2IP);
        btnSaveRoom3IP 	  = (Button) findViewById(R.id.btnSaveRoom3IP);
        btnSaveBroadIP    = (Button) findViewById(R.id.btnSaveipBroadIP);

        btnSaveIP.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Fetches the same named file again and reassigns the field before editing it.
                sharedpreferences = getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor= sharedpreferences.edit();

                editor.putString(ESP_IP,ip1.getText().toString()+"."+ip2.getText().toString()+"."+ip3.getText().toString()+"."+ip4.getText().toString());


                // commit writes synchronously and returns before the toast is shown; its boolean
                // result is not checked.
                editor.commit();
                Toast.makeText(getApplicationContext(),"Ip saved successfully",Toast.LENGTH_LONG).show();
            }
        });


        btnSaveRoom2IP.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sharedpreferences = getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor= sharedpreferences.edit();

                // Same as room 1, but reads the ipRom2 fields and writes under ESP_IP2.
                editor.putString(ESP_IP2,ipRom2_1.getText().toString()+"."+ipRom2_2.getText().toString()+"."+ipRom2_3.getText().toString()+"."+ipRom2_4.getText().toString());


                editor.commit();
                Toast.makeText(getApplicationContext(),"Room2 Ip saved successfully",Toast.LENGTH_LONG).show();
            }
        });


        btnSaveRoom3IP.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sharedpreferences = getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor= sharedpreferences.edit();

                // Same as room 1, but reads the ipRom3 fields and writes under ESP_IP3.
                editor.putString(ESP_IP3,ipRom3_1.getText().toString()+"."+ipRom3_2.getText().toString()+"."+ipRom3_3.getText().toString()+"."+ipRom3_4.getText().toString());


                editor.commit();
                Toast.makeText(getApplicationContext(),"Room3 Ip saved successfully",Toast.LENGTH_LONG).show();
            }
        });


        btnSaveBroadIP.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sharedpreferences = getSharedPreferences(MY_PREF,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor= sharedpreferences.edit();

                // Reads the broadcast fields and writes under BROAD_IP; the value is joined from
                // the four fields in the same way.
                editor.putString(BROAD_IP,ipbroad_1.getText().toString()+"."+ipbroad_2.getText().toString()+"."+ipbroad_3.getText().toString()+"."+ipbroad_4.getText().toString());


                editor.commit();
                Toast.makeText(getApplicationContext(),"BroadCast Ip saved successfully",Toast.LENGTH_LONG).show();
            }
        });



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each menu entry opens its screen and closes this one.
        int id = item.getItemId();

        // Compares the selected item's id with each menu entry in turn and acts only on the first
        // one that matches.
        if (id == R.id.Home)
        {
            Intent intent = new Intent(SetIP.this, MainActivity.class);
            startActivity(intent);
            finish();
        }else
        if (id == R.id.settings)
        {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
            finish();
        }else
        if (id == R.id.setIP)
        {
            // Starts a new instance of this same activity, which runs onCreate again and so
            // reloads the labels with the saved values.
            Intent intent = new Intent(this, SetIP.class);
            startActivity(intent);
            finish();
        }else
        if (id == R.id.Credentials)
        {
            Intent intent = new Intent(this, Credentials.class);
            startActivity(intent);
            finish();
        }

        // Returns true for every item, even one that matches none of the ids above, so each
        // selection counts as handled here.
        return true;
    }
}
