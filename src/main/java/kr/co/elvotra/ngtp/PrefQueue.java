/*
 * Keeps a first-in, first-out queue of strings in the "prefQueue" SharedPreferences file, storing
 * item i under "name" followed by i, with front, rear and size counters. put writes at rear and
 * pop reads at front, and both indices only grow. For example, two puts and one pop from empty
 * leave front 1, rear 2 and size 1.
 */
package kr.co.elvotra.ngtp;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefQueue {

    public static final String PREF_QUEUE_NAME = "prefQueue";
    public static final String KEY_NAME = "name";
    public static final String KEY_REAR = "rear";
    public static final String KEY_FRONT = "front";
    public static final String KEY_QUEUE_SIZE = "queue_size";

    private Context mContext;

    SharedPreferences mPref;
    SharedPreferences.Editor mEditor;

    public int mRear;
    public int mFront;
    public int mSize;

    /**
     * The counters are read only here, so use a fresh instance for each operation, as NGTP does.
     */
    public PrefQueue(Context context) {
        mContext = context;
        mPref = context.getSharedPreferences(PREF_QUEUE_NAME, Context.MODE_PRIVATE);

        mEditor = mPref.edit();

        mFront = mPref.getInt(KEY_FRONT, 0);
        mRear = mPref.getInt(KEY_REAR, 0);
        mSize = mPref.getInt(KEY_QUEUE_SIZE, 0);
    }

    public void put(String data) {
        mEditor.putString(KEY_NAME + mRear, data);
        mEditor.putInt(KEY_REAR, ++mRear);
        mEditor.putInt(KEY_QUEUE_SIZE, ++mSize);
        mEditor.apply();
    }

    public String pop() {
        if (mSize == 0) {
            return "";
        }

        String data = mPref.getString(KEY_NAME + mFront, "");
        mEditor.remove(KEY_NAME + mFront);
        mEditor.putInt(KEY_FRONT, ++mFront);
        mEditor.putInt(KEY_QUEUE_SIZE, --mSize);
        mEditor.apply();

        return data;
    }

    public int getSize() {
        return mSize;
    }


}
