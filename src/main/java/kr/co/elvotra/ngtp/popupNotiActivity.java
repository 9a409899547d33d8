/*
 * Shows a popup with a device id already filled in and tells a Unity game object when the user
 * confirms it. CallAcivity clears the static confirmation flag and starts the popup with the
 * object name and device id as extras. onCreate picks a portrait or landscape layout and fills the
 * text field. The button sends the fixed string "checkDevice" to the object's "OnMessageDevice"
 * method, sets the flag and closes the popup, so isChecked reads false from each launch until the
 * user confirms.
 */
package kr.co.elvotra.ngtp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

public class popupNotiActivity extends Activity {


    /**
     * Static, so a confirmation in the popup is visible through the instance from getInstance.
     */
    private static boolean bchecked = false;
    private Button checkButton = null;
    private EditText deviceEdit = null;
    private String inputKeycode = "";
    private String gameObjectName = "";
    private String deviceId = "";

    /**
     * Created with new rather than by the system; callers use it to launch the popup and read the
     * static flag.
     */
    private static popupNotiActivity instance = new popupNotiActivity();

    public static popupNotiActivity getInstance() {
        return instance;
    }

    public void CallAcivity(Activity activity, String gameObject, String device_Id) {

        // Reset before each launch, so a confirmation from an earlier popup does not carry over.
        bchecked = false;
        Log.d("NGTP", "Call Noti Acivity back ");
        Intent i = new Intent(activity, popupNotiActivity.class);
        i.putExtra("gameObject", gameObject);
        i.putExtra("deviceId", device_Id);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("NGTP", "popupNotiActivity onCreate ");


        Intent intent = getIntent();
        gameObjectName = intent.getStringExtra("gameObject");
        deviceId = intent.getStringExtra("deviceId");
        // Must run before setContentView, which Android requires before any window feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_popup_noti_portrait);
        } else {
            setContentView(R.layout.activity_popup_noti_landscape);
        }


        checkButton = (Button) findViewById(R.id.button);
        deviceEdit = (EditText) findViewById(R.id.editText);

        // Fills the field with the passed device id; the click handler never reads it back, so
        // edits are not sent.
        deviceEdit.setText(deviceId);

        checkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d("NGTP", "---------------------- 4-1 ---------------- OnMessageDevice in popupNotiActivity ");
                // The message is always "checkDevice", whatever the field shows.
                UnityPlayer.UnitySendMessage(gameObjectName, "OnMessageDevice", "checkDevice");
                popupNotiActivity.bchecked = true;
                finish();
            }
        });

    }

    /**
     * Every key, including back, returns false without calling the superclass, so Activity's own
     * key-down handling is skipped.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d("NGTP", "key back "  );
                return false;
        }
        return false;
    }

    /**
     * Nothing in this class assigns inputKeycode, so this returns the empty string.
     */
    public String GetInputKeyData() {
        return inputKeycode;
    }

    public boolean isChecked() {
        Log.d("NGTP", "popupNotiActivity isChecked : " + bchecked);
        return bchecked;
    }
}
