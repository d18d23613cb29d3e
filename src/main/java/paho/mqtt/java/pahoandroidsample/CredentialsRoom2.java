/*
 * The same credential form as Credentials, but keyed per room. The "sta" extra from the starting
 * intent is appended to each key, so with sta set to room2 the values go to userName_room2 and
 * pass_room2 in MY_PREF. Unlike Credentials, Submit stays on this screen and there is no options
 * menu.
 */
package paho.mqtt.java.pahoandroidsample;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CredentialsRoom2 extends AppCompatActivity {
    EditText edUserName,edPass;
    Button btnSubmit,btnClose;
    String RoomStatus;

    TextView tvCurrentUser;
    SharedPreferences sharedpreferences;
    String MY_PREF = "MY_PREF";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials);


        // The starting intent must carry extras, since getExtras() returns null when it has none.
        // A missing "sta" entry leaves RoomStatus null, and the keys then end in "null".
        RoomStatus = this.getIntent().getExtras().getString("sta");



        edUserName=(EditText)findViewById(R.id.edUserName);
        edPass=(EditText)findViewById(R.id.edPass);
        btnSubmit=(Button)findViewById(R.id.btnSubmit);
        btnClose=(Button)findViewById(R.id.btnClose);

        tvCurrentUser=(TextView)findViewById(R.id.tvCurrent);

        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor6 = sharedpreferences.edit();
        // Reads the room-specific key; an empty string is shown when this room has no saved name.
        String curr_user = sharedpreferences.getString("userName_"+RoomStatus, "");
        editor6.commit();
        // The label names the room first, e.g. "room2 User -" followed by the saved name.
        tvCurrentUser.setText(RoomStatus+" User -"+curr_user);





        sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharedpreferences = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();

                // Per-room keys are kept apart from the plain userName/pass pair that Credentials
                // writes.
                editor.putString("userName_"+RoomStatus, edUserName.getText().toString());
                editor.commit();

                SharedPreferences.Editor editor1 = sharedpreferences.edit();

                editor1.putString("pass_"+RoomStatus, edPass.getText().toString());
                editor1.commit();

                Toast.makeText(getApplicationContext(),"Thank you",Toast.LENGTH_SHORT).show();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the inputs are emptied; the stored per-room values stay.
                edUserName.setText("");
                edPass.setText("");
            }
        });

    }


}
