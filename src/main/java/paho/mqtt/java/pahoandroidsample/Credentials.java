/*
 * Lets the user save a username and password in the private MY_PREF preferences under the keys
 * userName and pass. InternetActivity.sendStr reads these keys to log in to the MQTT broker and to
 * build its topic names. onCreate shows the saved username. Submit stores both fields and opens
 * MainActivity, and Close only empties the inputs. The options menu starts one of four screens and
 * finishes this one.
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

public class Credentials extends AppCompatActivity {
    EditText edUserName,edPass;
    Button btnSubmit,btnClose;


    TextView tvCurrentUser;
    SharedPreferences sharedpreferences;
    /**
     * Preferences file name; InternetActivity and CredentialsRoom2 open the same file by this
     * name, so the values are shared with them.
     */
    String MY_PREF = "MY_PREF";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials);


        edUserName=(EditText)findViewById(R.id.edUserName);
        edPass=(EditText)findViewById(R.id.edPass);
        btnSubmit=(Button)findViewById(R.id.btnSubmit);
        btnClose=(Button)findViewById(R.id.btnClose);

        tvCurrentUser=(TextView)findViewById(R.id.tvCurrent);

        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor6 = sharedpreferences.edit();
        // Falls back to an empty string when nothing has been saved yet, so the label then reads
        // just "User -". The editor opened above holds no changes, so its commit writes nothing.
        String curr_user = sharedpreferences.getString("userName", "");
        editor6.commit();
        tvCurrentUser.setText("User -"+curr_user);





        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each key gets its own editor and commit. commit writes synchronously, so both
                // values are stored before MainActivity starts and reads them.
                sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();

                // Text is stored exactly as typed, including empty input; nothing is trimmed or
                // checked.
                editor.putString("userName", edUserName.getText().toString());
                editor.commit();

                SharedPreferences.Editor editor1 = sharedpreferences.edit();

                editor1.putString("pass", edPass.getText().toString());
                editor1.commit();

                Toast.makeText(getApplicationContext(),"Thank you",Toast.LENGTH_SHORT).show();
                // This screen is not finished here, so it stays on the back stack under
                // MainActivity.
                Credentials.this.startActivity(new Intent( Credentials.this, MainActivity.class));
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the two inputs are emptied; the saved values and the current-user label
                // keep their old content.
                edUserName.setText("");
                edPass.setText("");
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()){
            // Every case starts its screen and then finishes this one, so Back does not return
            // here; choosing Credentials replaces this screen with a fresh copy. Any other id does
            // nothing but is still reported as handled.
            case R.id.Credentials:
                startActivity(new Intent(this, Credentials.class));
                finish();
                break;
            case R.id.Home:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.settings:
                startActivity(new Intent(this, Settings.class));
                finish();
                break;
            case R.id.setIP:
                startActivity(new Intent(this, SetIP.class));
                finish();
                break;
        }

        return true;
    }
}
