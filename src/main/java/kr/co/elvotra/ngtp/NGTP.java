/*
 * Runs a device and login-key check against a remote HTTP service for a Unity game, and reports
 * each outcome either through an NGTPCallback or by sending a Unity message to a named GameObject.
 * Init, called on the singleton, records the context and identity, then takes one of two paths.
 * Online, it posts device info. Offline, it queues the device info in PrefQueue and decides from a
 * locally stored login key. The online chain is SendDeviceInfo, then OnMessageAuth to Unity, then
 * checkAuth, then OnMessageDevice "checkDevice", then checkDevice. Each network step runs on a new
 * thread and makes its callbacks from that thread.
 */
package kr.co.elvotra.ngtp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NGTP {

    /**
     * Values of "result_code" in the Bundle returned by HttpHelper.Request; only
     * RESULT_CODE_SUCCESS is ever compared against.
     */
    public  static final int RESULT_CODE_SUCCESS = 0;
    public  static final int RESULT_CODE_FAIL = 1;

    public static final String TAG = "NGTP";

    /**
     * Field names for the key=value pairs that every request body joins with '&'; DEVICE_INFO
     * carries the device JSON as text.
     */
    public static final String DEVICE_INFO = "deviceinfo";
    public static final String DEVICE_ID = "deviceid";
    public static final String PACKAGE_NAME = "packageName";
    public static final String RSADATA = "rsadata";
    public static final String GAMENAME = "gamename";
    public static final String LOGIN_KEY = "loginkey";

    /**
     * Longest login key checkAuth accepts; a longer key is rejected before any request is sent.
     */
    public  static final int LOGIN_KEY_MAX_SIZE = 50;

    /**
     * Paths joined to mAddress by MakeUrl: init is used for both live and queued device info,
     * authUser by checkAuth, and authDevice by checkDevice.
     */
    public  static final String GAME_INIT = "/api/company/ngtp/auth/init";
    public  static final String GAME_AUTH_USER = "/api/company/ngtp/auth/authUser";
    public  static final String GAME_AUTH_DEVICE = "/api/company/ngtp/auth/authDevice";

    private static final String DEV_SERVER_IP = "https://auth-apidev.service.example";
    private static final String REAL_SERVER_IP = "https://auth-api.service.example";
    private static final String REAL_TEST_SERVER_IP = "http://203.0.113.10:8080";

    private String mAddress;
    private String mPackageName;
    private String mVersionCode;
    public Context mContext;

    public NGTPCallback mCallback;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call made here.
     */
    public String mGameObjectName;

    private Handler mHandler;

    private static  final String NGTP_VERSION = "1.3.3.231010";

    /**
     * Must run before any other instance method, because they all read the context, device info
     * and callback set here. Online, it starts the queued-info sender and the live sender as two
     * separate threads, so their requests can arrive in either order. Offline, the callback fires
     * synchronously on the caller's thread.
     */
    public void Init(Context context, String GameObjectName, String GameName, NGTPCallback callback) {
        mAddress = REAL_SERVER_IP;

        mContext = context;
        mPackageName = context.getPackageName();
        mVersionCode = getVersionCode(mContext, mPackageName);
        mCallback = callback;

        mGameObjectName = GameObjectName;

        mGameName = GameName;

        mDeviceInfo = new DeviceInfo(mContext);

        mDeviceId = mDeviceInfo.getDeviceId();

        bCheckingAuthThread = false;

        Log.d(TAG, "[NGTP] GameObjectName: " + mGameObjectName);
        Log.d(TAG, "[NGTP] version : " + NGTP_VERSION);

        if (isNetworkConnceted(mContext)) {
            Log.d(TAG, "NetworkConnected true");
            SendOldDeviceInfo();
            Log.d(TAG, "---------------------- 1 ---------------- SendDeviceInfo in NGTP init ");
            SendDeviceInfo();
        } else {
            Log.d(TAG, "NetworkConnected false");
            // Stamps the current device JSON with local time and queues it, so that a later online
            // Init sends it through SendOldDeviceInfo.
            saveDeviceInfo(mDeviceInfo.getJson());

            // The no-key case is reported through applicationError, not dontAllow, even though the
            // code passed is SUCCESS_RESULT_AUTH_FAIL.
            if (isLocalAuth() == false){
                //로컬에 인증키가 없는 경우
                Log.d(TAG, "applicationError :" + NGTPCallback.SUCCESS_RESULT_AUTH_FAIL);
                mCallback.applicationError(NGTPCallback.SUCCESS_RESULT_AUTH_FAIL);
            } else {
                //로컬에 인증키가 있는 경우
                Log.d(TAG, "allow :" + NGTPCallback.SUCCESS_RESULT_AUTH_TRUE);
                mCallback.allow(NGTPCallback.SUCCESS_RESULT_AUTH_TRUE);
            }
        }
    }


    private DeviceInfo mDeviceInfo;

    private String mDeviceId;
    private String mGameName;

    /**
     * Set to true inside the checkAuth thread, not by the caller, so isCheckingAuthThread may
     * still report false just after checkAuth returns.
     */
    private boolean bCheckingAuthThread;

    /**
     * Created eagerly; the private constructor makes getInstance the only way to obtain it.
     */
    private static NGTP instance = new NGTP();

    private NGTP() {

    }

    public static NGTP getInstance() {
        return instance;
    }

    /**
     * Drains the offline queue one entry per iteration, posting each entry to the init path. The
     * loop stops when pop returns empty or when a response has no result_data. Each entry is
     * removed from the queue before its request is sent, so an entry whose answer is "false",
     * another value, or unparsable JSON is not retried.
     */
    public void SendOldDeviceInfo() {
        new Thread()  {
            public void run()  {


                Log.d(TAG, "SendOldDeviceInfo start ");

                String olddeviceinfo = "";

                // 오프라인 상태에서 저장된 디바이스 정보를 모두 전송
                while (true) {
                    // Each call builds a fresh PrefQueue, which re-reads the counters that the
                    // previous pop stored.
                    olddeviceinfo  = loadDeviceInfo();

                    if (olddeviceinfo == "") {
                        break;
                    }
                    Log.d(TAG, olddeviceinfo);

                    StringBuffer sb = new StringBuffer();
                    sb.append(PACKAGE_NAME);
                    sb.append("=");
                    sb.append(mPackageName);
                    sb.append("&");
                    sb.append(GAMENAME);
                    sb.append("=");
                    sb.append(mGameName);
                    sb.append("&");
                    sb.append(DEVICE_INFO);
                    sb.append("=");
                    sb.append(olddeviceinfo);

                    Log.d(TAG, sb.toString());

                    HttpHelper httpHelper = new HttpHelper();
                    Bundle bundle = httpHelper.Request(httpHelper.MakeUrl(mAddress, GAME_INIT), sb.toString(), 1);

                    Log.d(TAG, bundle.toString());

                    String resultResponse = "";
                    int resultCode = RESULT_CODE_FAIL;

                    // A failed request is only logged here; its body is still checked below.
                    resultCode = bundle.getInt("result_code");
                    if (resultCode != RESULT_CODE_SUCCESS) {
                        Log.d(TAG, "ERROR_REQUET_FAIL");
                    }

                    try {
                        JSONObject jsonObj = null;
                        resultResponse = bundle.getString("result_data");
                        if (resultResponse == null  || "".equals(resultResponse)) {
                            Log.d(TAG, "ERROR_NOT_RESULT_INIT");
                            // Ends the drain; the entry just popped is not put back, but later
                            // entries stay queued for the next online Init.
                            break;
                        }

                        jsonObj = new JSONObject(resultResponse);
                        String result = jsonObj.optString("result");
                        if (result.equals("true")) {
                            Log.d(TAG, "old device inof update sucess");
                        }
                        else if (result.equals("false")) {
                            //에러가 났다는 것이다.
                            Log.d(TAG, "old device inof update fail");
                            // The entry was already popped, so the loop moves on to the next one;
                            // any other result value falls through the same way.
                            continue;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Posts the current device JSON to the init path. A "true" answer calls allow with
     * SUCCESS_RESULT_INIT_BY_PASS. A "false" answer sends OnMessageAuth to Unity instead of making
     * a callback. Any other value, or a JSON parse error, produces no callback at all.
     */
    public void SendDeviceInfo() {

        new Thread() {
            public void run() {
                Bundle bundle = new Bundle();

                Log.d(TAG, "SendDeviceInfo start ");


                StringBuffer sb = new StringBuffer();
                JSONObject jsonObj =  mDeviceInfo.getJson();

                sb.append(PACKAGE_NAME);
                sb.append("=");
                sb.append(mPackageName);
                sb.append("&");
                sb.append(GAMENAME);
                sb.append("=");
                sb.append(mGameName);
                sb.append("&");
                sb.append(DEVICE_INFO);
                sb.append("=");
                sb.append(jsonObj.toString());

                Log.d(TAG, sb.toString());

                HttpHelper httpHelper = new HttpHelper();
                bundle = httpHelper.Request(httpHelper.MakeUrl(mAddress, GAME_INIT), sb.toString(), 1);

                Log.d(TAG, bundle.toString());

                // There is no return here, so a failed request with empty result_data reports both
                // ERROR_REQUET_FAIL and ERROR_NOT_RESULT_INIT.
                if (bundle.getInt("result_code") != RESULT_CODE_SUCCESS) {
                    Log.d(TAG, "applicationError : " + NGTPCallback.ERROR_REQUET_FAIL);
                    mCallback.applicationError(NGTPCallback.ERROR_REQUET_FAIL);
                }

                String resultResponse = "";

                try {
                    JSONObject subjsonObj = null;
                    resultResponse = bundle.getString("result_data");
                    if (resultResponse == null  || "".equals(resultResponse)) {
                        Log.d(TAG, "applicationError :" + NGTPCallback.ERROR_NOT_RESULT_INIT);
                        mCallback.applicationError(NGTPCallback.ERROR_NOT_RESULT_INIT);
                        return;
                    }

                    subjsonObj = new JSONObject(resultResponse);
                    String result = subjsonObj.optString("result");
                    if (result.equals("true")) {
                        Log.d(TAG, "allow : " + NGTPCallback.SUCCESS_RESULT_INIT_BY_PASS);

                        mCallback.allow(NGTPCallback.SUCCESS_RESULT_INIT_BY_PASS);
                    }
                    else if (result.equals("false")) {
                        Log.d(TAG, "UnitySendMessage :" + "OnMessageAuth");
                        Log.d(TAG, "---------------------- 2 ---------------- OnMessageAuth call in NGTP ");
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnMessageAuth","");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.start();

    }

    /**
     * Decides offline, with no server contact, from the "data" entry that saveAuthInfo writes
     * after the server accepts a login key.
     */
    public boolean isLocalAuth() {
        Log.d(TAG, "[isLocalAuth] start");

        SharedPreferences prefs = loadAuthInfo();
        String data = prefs.getString("data","");


        if (data != "") {
            Log.d(TAG, "local auth data found");
            return true;
        }

        return false;
    }

    /**
     * commit writes synchronously, so the key is stored before checkAuth sends OnMessageDevice to
     * Unity.
     */
    private void saveAuthInfo(String gamename, String data) {
        SharedPreferences prefs = mContext.getSharedPreferences("ngtp", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("data", data);
        editor.putString("gamename", gamename);
        editor.commit();
    }

    private SharedPreferences loadAuthInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences("ngtp", mContext.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Holds the last key given to checkAuth; checkDevice sends this value, so checkDevice relies
     * on checkAuth having run first.
     */
    private String mLoginkey;

    /**
     * Validates the key, then posts device info plus the key to authUser. For example, a
     * 51-character key fails with ERROR_LOGIN_KEY_SIZE, while a 50-character key is sent. A
     * "false" answer calls dontAllow.
     */
    public void checkAuth(final String loginkey) {
        new Thread()  {
            public void run() {

                bCheckingAuthThread = true;
                Log.d(TAG, "[checkAuth] start");

                String resultResponse = "";

                // Assigned before validation, so an empty or oversized key still replaces the key
                // that checkDevice will send.
                mLoginkey = loginkey;
                JSONObject jsonObj =  mDeviceInfo.getJson();

                Log.d(TAG, "loginkey present : " + (loginkey != null && !"".equals(loginkey)));

                if (loginkey == null || "".equals(loginkey)) {
                    Log.d(TAG, "aplicationError : " + NGTPCallback.ERROR_LOGIN_KEY_EMPTY);
                    mCallback.applicationError(NGTPCallback.ERROR_LOGIN_KEY_EMPTY);
                    return;
                }

                if (loginkey.length() > LOGIN_KEY_MAX_SIZE) {
                    Log.d(TAG, "aplicationError : " + NGTPCallback.ERROR_LOGIN_KEY_SIZE);
                    mCallback.applicationError(NGTPCallback.ERROR_LOGIN_KEY_SIZE);
                    return;
                }

                StringBuffer sb = new StringBuffer();

                sb.append(PACKAGE_NAME);
                sb.append("=");
                sb.append(mPackageName);
                sb.append("&");
                sb.append(GAMENAME);
                sb.append("=");
                sb.append(mGameName);
                sb.append("&");
                sb.append(DEVICE_INFO);
                sb.append("=");
                sb.append(jsonObj.toString());
                sb.append("&");
                sb.append(LOGIN_KEY);
                sb.append("=");
                sb.append(loginkey);

                HttpHelper httpHelper = new HttpHelper();
                Bundle bundle = httpHelper.Request(httpHelper.MakeUrl(mAddress, GAME_AUTH_USER), sb.toString(), 1);

                // No return here either; the empty-body check below can add a second
                // applicationError call.
                if (bundle.getInt("result_code") != RESULT_CODE_SUCCESS) {
                    Log.d(TAG, "aplicationError : " + NGTPCallback.ERROR_RESULT_CODE_FAIL);
                    mCallback.applicationError(NGTPCallback.ERROR_RESULT_CODE_FAIL);

                }

                try {
                    resultResponse = bundle.getString("result_data");
                    if (resultResponse == null  || "".equals(resultResponse)) {
                        Log.d(TAG, "aplicationError : " + NGTPCallback.ERROR_NOT_RESULT_AUTH);
                        mCallback.applicationError(NGTPCallback.ERROR_NOT_RESULT_AUTH);
                        return;
                    }


                    JSONObject subjsonObj = null;

                    subjsonObj = new JSONObject(resultResponse);
                    String result = subjsonObj.optString("result");
                    // On acceptance it stores the key, then asks Unity to start the device step
                    // with "checkDevice"; it does not call allow at this point.
                    if (result.equals("true")) {
                        saveAuthInfo(mGameName, mLoginkey);
                        Log.d(TAG, "allow : " + NGTPCallback.SUCCESS_RESULT_AUTH_TRUE);

                        Log.d(TAG, "---------------------- 3 ---------------- OnMessageDevice call in NGTP checkAuth");

                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnMessageDevice", "checkDevice");

                    }
                    else if (result.equals("false")) {
                        Log.d(TAG, "dontAllow : " + NGTPCallback.SUCCESS_RESULT_AUTH_FAIL);
                        mCallback.dontAllow(NGTPCallback.SUCCESS_RESULT_AUTH_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "[checkAuth] end");

                // Reached only when run does not return early.
                bCheckingAuthThread = false;

            }

        }.start();
    }

    /**
     * Posts device info plus mLoginkey to authDevice. A "true" answer is the one path that grants
     * SUCCESS_RESULT_AUTH_TRUE online. A "false" answer sends OnMessageDevice "callNotiPop" to
     * Unity and makes no dontAllow call.
     */
    public void checkDevice() {
        new Thread() {
            public void run()  {
                Bundle bundle = new Bundle();

                Log.d(TAG, "[checkDevice] start");


                StringBuffer sb = new StringBuffer();
                JSONObject jsonObj =  mDeviceInfo.getJson();

                sb.append(PACKAGE_NAME);
                sb.append("=");
                sb.append(mPackageName);
                sb.append("&");
                sb.append(GAMENAME);
                sb.append("=");
                sb.append(mGameName);
                sb.append("&");
                sb.append(DEVICE_INFO);
                sb.append("=");

                sb.append(jsonObj.toString());
                sb.append("&");
                sb.append(LOGIN_KEY);
                sb.append("=");
                sb.append(mLoginkey);

                HttpHelper httpHelper = new HttpHelper();
                bundle = httpHelper.Request(httpHelper.MakeUrl(mAddress, GAME_AUTH_DEVICE), sb.toString(), 1);

                Log.d(TAG, bundle.toString());

                if (bundle.getInt("result_code") != RESULT_CODE_SUCCESS) {
                    Log.d(TAG, "aplicationError : " + NGTPCallback.ERROR_RESULT_CODE_FAIL);
                    mCallback.applicationError(NGTPCallback.ERROR_RESULT_CODE_FAIL);
                }

                String resultResponse = "";

                try {
                    JSONObject subjsonObj = null;
                    resultResponse = bundle.getString("result_data");
                    if (resultResponse == null  || "".equals(resultResponse)) {
                        Log.d(TAG, "aplicationError : " + NGTPCallback.ERROR_NOT_RESULT_AUTH);
                        mCallback.applicationError(NGTPCallback.ERROR_NOT_RESULT_AUTH);
                        return;
                    }

                    subjsonObj = new JSONObject(resultResponse);
                    String result = subjsonObj.optString("result");
                    if (result.equals("true")) {
                        Log.d(TAG, "allow : " + NGTPCallback.SUCCESS_RESULT_AUTH_TRUE);
                        mCallback.allow(NGTPCallback.SUCCESS_RESULT_AUTH_TRUE);
                    }
                    else if (result.equals("false")) {
                        Log.d(TAG, "dontAllow : " + NGTPCallback.SUCCESS_RESULT_AUTH_FAIL);

                        Log.d(TAG, "---------------------- 4 ---------------- popupNotiActivity call in NGTP checkDevice");

                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnMessageDevice", "callNotiPop");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "[checkDevice] end");
            }
        }.start();
    }
    public boolean isCheckingAuthThread() {
        return bCheckingAuthThread;

    }

    /**
     * Returns an empty string when the package lookup throws NameNotFoundException.
     */
    private static String getVersionCode(Context context, String packageName) {
        String versionCode = "";
        PackageManager pm = context.getPackageManager();

        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName,0);
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.e(TAG, "Package not found. could not get version code.");
        }

        return versionCode;
    }

    /**
     * Returns true only when there is an active network and it reports connected; a null active
     * network counts as offline.
     */
    private boolean isNetworkConnceted(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && (networkInfo.isConnected());
    }

    /**
     * Adds a "localtime" field to the given JSON object in place and queues the object's text. If
     * put throws, the JSON is queued without the timestamp.
     */
    private void saveDeviceInfo(JSONObject deviceInfo) {

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        String localTime = simpleDate.format(date);

        try {
            deviceInfo.put("localtime",localTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PrefQueue prefQueue = new PrefQueue(mContext);
        prefQueue.put(deviceInfo.toString());

    }

    /**
     * Returns "" when the queue is empty, which SendOldDeviceInfo uses as its stop signal.
     */
    private String loadDeviceInfo() {
        PrefQueue prefQueue = new PrefQueue(mContext);

        return prefQueue.pop();

    }

    /**
     * Builds its own DeviceInfo from the given context, so it does not depend on Init.
     */
    public String GetDeviceId(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);

        return deviceInfo.getDeviceId();
    }

    /**
     * Returns "" when no key has been stored.
     */
    public String GetLoginKey() {
        SharedPreferences prefs = loadAuthInfo();
        String data = prefs.getString("data","");

        return data;
    }

}
