/*
 * Shows a popup where the user types a key code and passes it to a Unity game object. CallAcivity
 * starts the popup with the target object name. onCreate picks a portrait or landscape layout from
 * the orientation at creation time. On the button press, the typed text is sent to that object's
 * "OnMessageKey" method, a static flag is set and the popup closes. Because the flag is static,
 * isChecked reports it through any instance, including the one from getInstance.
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

public class popupActivity extends Activity {


    /**
     * Nothing in this class sets it back to false, so once any popup is confirmed it stays true
     * for the rest of the process.
     */
    private static boolean bchecked = false;
    private Button checkButton = null;
    private EditText keycode = null;
    private String inputKeycode = "";
    private String gameObjectName = "";


    /**
     * Created with new rather than by the system; getInstance callers use it to launch the popup
     * and read the static flag.
     */
    private static popupActivity instance = new popupActivity();

    public static popupActivity getInstance()
    {
        return instance;
    }

    /**
     * The game object name rides in the intent extra "gameObject", which onCreate reads back.
     */
    public void CallAcivity(Activity activity, String gameObject) {
        Log.d("NGTP", "CallAcivity back ");
        Intent i = new Intent(activity, popupActivity.class);
        i.putExtra("gameObject", gameObject);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("NGTP", "popupActivity onCreate ");

            Intent intent = getIntent();
        gameObjectName = intent.getStringExtra("gameObject");
        // Must run before setContentView, which Android requires before any window feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_popup_portrait);

        } else {
            setContentView(R.layout.activity_popup_landscape);
        }


        checkButton = (Button) findViewById(R.id.button);
        keycode = (EditText) findViewById(R.id.editText);

        checkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputKeycode = keycode.getText().toString();
                Log.d("NGTP", "inputKeycode : " + inputKeycode);

                Log.d("NGTP", "---------------------- 2-1 ---------------- OnMessageKey in popupActivity ");
                // Sends the text exactly as typed, including an empty string, to the object's
                // "OnMessageKey" method.
                UnityPlayer.UnitySendMessage(gameObjectName, "OnMessageKey", inputKeycode);
                popupActivity.bchecked = true;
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
     * Returns the text captured by this instance's button press, or the empty string if none has
     * happened.
     */
    public String GetInputKeyData() {
        return inputKeycode;
    }

    public boolean isChecked() {
        Log.d("NGTP", "popupActivity isChecked : " + bchecked);
        return bchecked;
    }
}
