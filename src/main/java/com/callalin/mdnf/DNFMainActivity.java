/*
 * Hosts the Unity game as its Android activity and gives Unity-side code, which calls these
 * methods by name, access to device services: permissions, memory, battery, network type and
 * signal level, GPS state, toasts, the safe area, and game controller details and vibration.
 * Lifecycle callbacks start a crash-monitoring service and a native crash handler, then pass
 * creation, new intents, results and teardown on to NPAccount. Results that arrive later go back
 * to Unity through UnitySendMessage to the PermissionManager or GamePadManager objects, either as
 * "code/grant" strings or as Gson JSON. Key and generic motion events are filtered to keyboard and
 * controller sources and reported to Unity. For one vendor/product pair with no vibrator on API 31
 * and above, those events are rewritten to other button and axis codes before the base class sees
 * them. Shared state is mostly static: the application context and the id of the last active input
 * device.
 */
package com.callalin.mdnf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.kgvmp.notch.NotchManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kr.co.callalin.npaccount.NPAccount;

public class DNFMainActivity extends UnityPlayerActivity
{
    /**
     * Read once when the class loads from the running platform's API level; HasPermission compares
     * it with M (23).
     */
    public final static int BuildVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * Application context assigned in onCreate after super.onCreate. It is null until the first
     * instance has been created, so getAppContext and every member that reads it must not run
     * before then. Because it is static, it outlives any single activity instance.
     */
    private static Context  AppContext = null;

    private WifiManager          WifiMgr;
    public  ActivityManager      ActivityMgr;
    private TelephonyManager     TelephonyMgr;
    private ConnectivityManager  ConnectivityMgr;
    /**
     * A single MemoryInfo reused by every memory query. Each GetMemoryInfo call overwrites it in
     * place, so a reference handed out earlier shows new values after the next query.
     */
    private ActivityManager.MemoryInfo MemInfo;
    /**
     * Created on demand by GetNeoCrashPlugin, and only when the native plugin is loaded. onDestroy
     * uses its presence to decide whether to signal application quit.
     */
    private NeoCrashPlugin            NeoCrash;
    /**
     * getNetworkConnectType registers this listener with TelephonyMgr for signal strength updates
     * or removes it, and getNetworkSignalLevel reads its TelephonySignalLevel.
     */
    private MyPhoneStateListener      PhoneStateListener;
    /**
     * Stays null when the native plugin is not loaded, or when construction or Init throws inside
     * the guarded block in onCreate.
     */
    public NeoCrashExceptionHandler   ExceptionHandler = null;
    /**
     * Rewritten on every touch by dispatchTouchEvent, so it describes only the latest touch.
     */
    public boolean IsAppObscured = false;

    /**
     * Filter for the sticky battery broadcast. GetBatteryTemperature registers it with a null
     * receiver, which returns the last broadcast without subscribing to future ones.
     */
    private IntentFilter BatteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private ForcedTerminationMonitoringService FTMServiceInstance;
    /**
     * Set once onCreate has asked to bind the service, so onDestroy unbinds only what was bound.
     */
    private boolean FTMServiceBound = false;

    /**
     * Holds the bound service instance while the binding is live, and clears it when the
     * connection to the service is lost.
     */
    private ServiceConnection FTMServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder returned by the service is its LocalBinder; any other binder type
            // makes this cast throw ClassCastException.
            ForcedTerminationMonitoringService.LocalBinder binder = (ForcedTerminationMonitoringService.LocalBinder) service;
            FTMServiceInstance = binder.getServiceInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FTMServiceInstance = null;
        }
    };

    /**
     * Id of the input device that most recently connected, pressed or released a key, or moved a
     * joystick. It is -1 when there is none or when that device has been removed. Being static, it
     * is shared across activity instances.
     */
    public static int lastInputDeviceId = -1;

    /**
     * Returns the context captured in onCreate; null before any instance has been created.
     */
    public static Context getAppContext()
  	{
    	return AppContext;
  	}

    /**
     * Crash monitoring is set up before super.onCreate, so it is in place before the Unity player
     * base class initialises. The rest of the setup reads AppContext, which is only assigned after
     * super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 네이티브 플러그인이 로드된 경우 Breakpad 네이티브 호출
        if( NeoCrashPlugin.HasNativePluginLoaded )
        {
            // Failures while starting or binding the service, or while initialising the exception
            // handler, are swallowed here, so the Breakpad setup below still runs.
            try {
                //서비스의 onCreate()로
                startService(new Intent(this, ForcedTerminationMonitoringService.class));

                //서비스의 onBind()로 (+Activity를 ServiceConnection으로 묶음)
                bindService(new Intent(this, ForcedTerminationMonitoringService.class), FTMServiceConnection, Context.BIND_AUTO_CREATE);
                FTMServiceBound = true;

                ExceptionHandler = new NeoCrashExceptionHandler();
                ExceptionHandler.Init(this);
            }
            catch( Exception e )
            {

            }

            // Breakpad writes into the app's external cache directory, which is passed as an
            // absolute path.
            File CacheDir = getExternalCacheDir();

            String CachDirLocation = CacheDir.getAbsolutePath();
            NeoCrashPlugin.InitBreakpad(CachDirLocation);

            NeoCrashPlugin.LogI("NeoCrash has started!");
        }

        // NPAccount is told about creation only after the base class has run.
        super.onCreate(savedInstanceState);

        // >>> NPSDK
        NPAccount.getInstance(this).onActivityCreated(this, savedInstanceState);
        // <<< NPSDK

        //애플리케이션 전용 Context를  획득한다 
        AppContext = getApplicationContext();

        // 각종 서비스 획득
        WifiMgr              = (WifiManager)AppContext.getSystemService(Context.WIFI_SERVICE);
        ActivityMgr          = (ActivityManager)AppContext.getSystemService(Context.ACTIVITY_SERVICE);
        TelephonyMgr         = (TelephonyManager)AppContext.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityMgr      = (ConnectivityManager)AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Allocated once here and refilled by every GetMemoryInfo call.
        MemInfo            = new ActivityManager.MemoryInfo();

        // Signal Strength Listener 생성
        PhoneStateListener = new MyPhoneStateListener();



        // full screen
        setFullScreen();

        // Both calls read AppContext, which is assigned above, so they must stay after that
        // assignment.
        CreateNotchSupport();
        InitWindowInsetListener();

        // Registers the listener for controller connect, disconnect and change events; it also
        // reads AppContext.
        gamePadDetectInit();
    }

    /**
     * Expects "permission/requestCode"; for example, "android.permission.CAMERA/7" splits into the
     * permission and the code 7. Any input that does not split into exactly two parts is ignored,
     * with no request and no reply to Unity. The answer arrives later through
     * onRequestPermissionsResult, tagged with the same code.
     */
    public void RequestPermissionFromUnity( String _strAndroidPermission )
    {
        Activity CurrActivity = this;
        List<String> PermissionList = new ArrayList<String>();
        int         RequestCode     = 0;

        String strPermission = _strAndroidPermission;
        String[] strResult= strPermission.split("/");
        boolean bOK = strResult.length == 2;
        if( bOK )
        {
            strPermission = strResult[0];
            try {
                // A non-numeric code is logged, and the request still goes out with code 0.
                RequestCode = Integer.parseInt(strResult[1]);
            } catch (NumberFormatException e) {
                Log.e("unity", "Native RequestPermission:" +  e.getMessage());
            }

            PermissionList.add( strPermission );

            RequestPermission( CurrActivity, PermissionList, RequestCode );
        }
    }

    /**
     * Delegates to ActivityCompat, which returns true when the permission was denied before and
     * the system advises showing an explanation.
     */
    public boolean ShouldShowRequestPermissionRationale( String _strAndroidPermission )
    {
        return ActivityCompat.shouldShowRequestPermissionRationale( this, _strAndroidPermission );
    }

    public boolean HasPermission(  String _strAndroidPermission  )
    {
        // Below API 23 permissions are granted at install time, so every permission counts as
        // held.
        if( BuildVersion < Build.VERSION_CODES.M )
            return true;

        int PermissionResult = ContextCompat.checkSelfPermission(this, _strAndroidPermission);
        boolean bResult	 = ( (PermissionResult == PackageManager.PERMISSION_GRANTED) );
        return bResult;
    }

    private void RequestPermission(Activity _ParentActivity, List<String> _ListStrPermission, int _RequestCode )
    {
        // Returns silently on a null activity or a null list; null entries inside the list are
        // skipped below.
        if( _ParentActivity == null )
            return;
        if( _ListStrPermission == null )
            return;

        // 아직 부여받지 않은 권한만 요청한다
        List<String> NoPermissionList = new ArrayList<String>();
        // Permissions already granted are filtered out. When every requested permission is already
        // held, nothing is sent to the system, and Unity receives no OnRequestPermissionsResult
        // for that code.
        for( int i =0; i < _ListStrPermission.size(); i++ )
        {
            String strPermission = _ListStrPermission.get(i);
            if( strPermission == null )
                continue;
            if( false == HasPermission(strPermission) )
                NoPermissionList.add(strPermission);
        }

        // ActivityCompat.requestPermissions 을 쓰면 shouldShowRequestPermissionRationale 를 사용할수 있다
        if( NoPermissionList.size() > 0 )
            ActivityCompat.requestPermissions(_ParentActivity, NoPermissionList.toArray( new String[NoPermissionList.size()] ), _RequestCode);
    }

    /**
     * Delivers one string to method FuncName on the Unity object named PermissionManager;
     * onRequestPermissionsResult is its only caller here.
     */
    public static void SendPermissionMsgToUnity( String FuncName, String strMessage )
    {
        //유니티로 메시지를 보낼때 사용할수 있는 클래스를 특징합니다.
        //이쪽으로 보낸 메시지를 유니티의 함수를 호출 지정할수있습니다.
        UnityPlayer.UnitySendMessage("PermissionManager", FuncName, strMessage);
    }

    /**
     * Like SendPermissionMsgToUnity but targets GamePadManager. Every controller event, device
     * list refresh and input error reaches Unity this way.
     */
    public static void SendGamePadMsgToUnity( String FuncName, String strMessage )
    {
        //유니티로 메시지를 보낼때 사용할수 있는 클래스를 특징합니다.
        //이쪽으로 보낸 메시지를 유니티의 함수를 호출 지정할수있습니다.
        UnityPlayer.UnitySendMessage("GamePadManager", FuncName, strMessage);
    }

    @Override
    protected void onDestroy ()
    {
        // NeoCrash is set only if GetNeoCrashPlugin was called while the native plugin was loaded,
        // so quit is signalled only in that case.
        if( NeoCrash != null )
        {
            NeoCrashPlugin.OnApplicationQuit();
            NeoCrash = null;
        }

        // Drops the binding made in onCreate before the activity goes away.
        if( FTMServiceBound )
            unbindService(FTMServiceConnection);

        super.onDestroy();

        // >>> NPSDK
        NPAccount.getInstance(this).billingDispose();
        // <<< NPSDK
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // >>> NPSDK
        NPAccount.getInstance(this).onNewIntent(intent);
        // <<< NPSDK
    }

    @Override
    public void onRequestPermissionsResult(int RequestCode, String[] PermissionArr, int[] GrantArr)
    {
        // The base class and NPAccount get the result before Unity is messaged.
        super.onRequestPermissionsResult(RequestCode, PermissionArr, GrantArr);

        // >>> NPSDK
        NPAccount.getInstance(this).onRequestPermissionsResult(this, RequestCode, PermissionArr, GrantArr);
        // <<< NPSDK

        for(int i = 0; PermissionArr.length > i && GrantArr.length > i; i++)
        {
            // Sends one message per permission, formatted "requestCode/grantResult": for example
            // "7/0" for PERMISSION_GRANTED or "7/-1" for denied. The permission name is not
            // included, so Unity can tell requests apart only by code. The loop stops at the
            // shorter of the two arrays.
            SendPermissionMsgToUnity("OnRequestPermissionsResult", RequestCode + "/" + GrantArr[i]) ;
        }
    }

    @Override
    protected void onActivityResult(int RequestCode, int ResultCode, Intent Data)
    {
        super.onActivityResult(RequestCode, ResultCode, Data);

        // >>> NPSDK
        NPAccount.getInstance(this).onActivityResult(this, RequestCode, ResultCode, Data);
        // <<< NPSDK
    }


    /**
     * Hides the status bar through the window flag and the navigation bar through system UI flags.
     * The flags are ORed into the visibility bits already set, so none of those bits are cleared.
     */
    private void setFullScreen()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int flag = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        getWindow().getDecorView().setSystemUiVisibility(flag);

        // From API 28 the window may also lay out into display cutouts on the short edges, so
        // content can fill the area beside a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    private void CreateNotchSupport()
    {
        NotchManager.getInstance().createNotchSupport(AppContext);
    }

    private void InitWindowInsetListener()
    {
        // The inset listener is installed only on API 21 and above; below that, safeArea stays
        // null.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            return;

        final Activity activity = this;

        // Attached to the root view, so every insets dispatch refreshes safeArea. The insets are
        // returned unchanged so normal dispatch continues.
        activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                safeArea = NotchManager.getInstance().getSafeDisplay(AppContext, insets);
                return insets;
            }
        });
    }

    /**
     * Builds the plugin on the first call, but only if the native library has loaded; otherwise it
     * keeps returning null on every call.
     */
    public NeoCrashPlugin GetNeoCrashPlugin()
    {
        // null 체크 필수, 없이 접근하지 말 것
        if( NeoCrash == null )
        {
            if( NeoCrashPlugin.HasNativePluginLoaded )
                NeoCrash     = new NeoCrashPlugin(this);
        }

        return NeoCrash;
    }

    /**
     * Last safe display rectangle computed by NotchManager; null until the first insets dispatch.
     */
    Rect safeArea;

    /**
     * Returns the stored rectangle without recomputing it, so it may be null early in the
     * activity's life.
     */
    public Rect GetSafeArea()
    {
        return safeArea;
    }

    /**
     * Refills the shared MemInfo from ActivityManager and returns that same object rather than a
     * new one.
     */
    public ActivityManager.MemoryInfo GetMemoryInfo()
    {
        ActivityMgr.getMemoryInfo(MemInfo);
        return MemInfo;
    }

    public String GetMemoryInfoAsString()
    {
        ActivityManager.MemoryInfo memInfo = GetMemoryInfo();
        // Bytes are divided by 1048576 (1024 squared) using integer division; for example,
        // 3221225472 available bytes prints as 3072 MB.
        String mem = "Available Memory: "+ (memInfo.availMem / 1048576L) + " MB" + "\n" + "Total Memory: " + ( memInfo.totalMem / 1048576L  ) + " MB";

        return mem;
    }

    /**
     * Reads the last battery broadcast. It returns -9999 when no broadcast is available, -999 when
     * the broadcast carries no temperature, and otherwise degrees Celsius.
     */
    public float GetBatteryTemperature()
    {
        Intent batteryStatus = registerReceiver(null, BatteryIntentFilter);
        if (batteryStatus == null)
            return -9999.0f;

        int battTemp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -999);

        if (-999 == battTemp)
            return -999.0f;

        // The extra is in tenths of a degree Celsius, so 325 becomes 32.5.
        float battTempFloat = battTemp * 0.1f;
        return battTempFloat;
    }
    
    /**
     * Available memory in MB. The division is done on longs before widening to double, so the
     * fraction is dropped: 1610612735 bytes gives 1535.0.
     */
    public double GetAbleMemory() {
        GetMemoryInfo();

        return MemInfo.availMem / 0x100000L;
    }

    /**
     * Total memory in MB, truncated the same way as GetAbleMemory.
     */
    public double GeTotalMemory() {
        GetMemoryInfo();

        return MemInfo.totalMem / 0x100000L;
    }

    /**
     * Reads only the first line of /proc/meminfo, whose Linux form is like "MemTotal:  3870000
     * kB", and returns the number converted to MB: 3870000 / 1024 = 3779. Any read or parse
     * failure, or an empty file, returns -1.
     */
    public int getMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String str = reader.readLine();
            if (str == null)
                return -1;

            String[] fields = str.split("\\s+");
            if ((fields == null) || (fields.length < 1))
                return -1;

            return Integer.valueOf(fields[1]).intValue() / 1024;
        } catch (Exception e) {
            return -1;
        } finally {
            // The reader is closed on every path, including the early returns and the exception
            // path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Network Type을 리턴
     */
    public int getNetworkConnectType() throws InterruptedException
    {
        // Returns -1 when there is no active network or it is not connected, 0 for Wi-Fi and 1 for
        // Ethernet. For mobile it returns 2 to 5 by subtype, or 1 when the subtype is not listed
        // below.
        NetworkInfo ConnInfo = ConnectivityMgr.getActiveNetworkInfo(); 

        if( null == ConnInfo )
            return -1;

        if( false == ConnInfo.isConnected() )
            return -1;

        int iRetVal = -1;

        int iNetType = ConnInfo.getType();

        if ( ConnectivityManager.TYPE_ETHERNET == iNetType )
        {
            iRetVal = 1;
        }
        else if( ConnectivityManager.TYPE_WIFI == iNetType )
        {
            iRetVal = 0;
            // A Wi-Fi result stops signal strength updates, and a later mobile result starts them
            // again. The telephony level therefore stays current only while this method keeps
            // being called.
            TelephonyMgr.listen(PhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        else if( ConnectivityManager.TYPE_MOBILE == iNetType )
        {
            // 모바일인 경우 3G든 4G든 어쨌든 모바일이다
            iRetVal = 1;
            // Subtype groups map to 2 for the first group, 3 for the second, 5 for NR, and 4 for
            // LTE and IWLAN; for example, NETWORK_TYPE_HSPAP gives 3.
            int iConnType = ConnInfo.getSubtype();
            switch( iConnType )
            {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                {
                    iRetVal = 2;
                }break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                {
                    iRetVal = 3;
                }break;

                case TelephonyManager.NETWORK_TYPE_NR:
                {
                    iRetVal = 5;
                }break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                {
                    iRetVal = 4;
                }break;
            }

            // Subscribes the listener to signal strength changes every time a mobile network is
            // reported; getNetworkSignalLevel then reads the level the listener has recorded.
            TelephonyMgr.listen( PhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        }

        return iRetVal;

    }//getNetworkConnectType()


    /**
     * Signal Level을 리턴(Wifi인 경우는 5가지 값이 나온다)
     * @throws InterruptedException
     */
    public int getNetworkSignalLevel() throws InterruptedException
    {
        int levelRet = 0;
        // Calls getNetworkConnectType first, which also starts or stops the telephony listener as
        // a side effect.
        int net_type = getNetworkConnectType();

        if( net_type == 0 )
        {
            WifiInfo Winfo = WifiMgr.getConnectionInfo();
            // RSSI is bucketed into 5 levels, so Wi-Fi yields 0 to 4.
            levelRet = WifiManager.calculateSignalLevel( Winfo.getRssi(), 5 );
        }
        else if( 1 <= net_type )
        {
            // Ethernet also returns 1 from getNetworkConnectType, so it lands here too and reads
            // the telephony listener's level. A -1 result (no connection) keeps 0.
            levelRet = PhoneStateListener.TelephonySignalLevel;
        }

        return levelRet;

    }//getNetworkSignalLevel()

    /**
     * Runs cat as a child process and parses all of its output as one int; a file holding "42"
     * gives 42. Output lines are joined without separators, so "1" and "2" on two lines parse as
     * 12, and any spaces or an empty output make parsing fail. Every failure is rethrown wrapped
     * in a plain Exception.
     */
    public int readSystemFileAsInt(final String pSystemFile) throws Exception
    {
        try
        {
            final Process process = new ProcessBuilder("/system/bin/cat", pSystemFile).start();
            final InputStream is = process.getInputStream();
            final String content = readFully(is);
            return Integer.parseInt(content);
        }
        catch(final Exception e)
        {
            throw new Exception(e);
        }
    }
    /**
     * Concatenates every line read from the stream and drops the line terminators.
     */
    private final String readFully(final InputStream is) throws IOException
    {
        final StringBuilder sb = new StringBuilder();
        final Scanner s = new Scanner(is);
        while (s.hasNextLine())
        {
            sb.append(s.nextLine());
        }

        return sb.toString();
    }

    // GPS ON 확인
    public boolean CheckGPSOnOff()
    {
        // Only the GPS provider is checked; network-based location being enabled does not count.
        LocationManager manager = (LocationManager)AppContext.getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Inflates the correct_toast layout, puts the message in its text view, and shows it centred
     * for the long duration. It returns true whenever it finishes.
     */
    public boolean ShowToast( String _pszMessage  )
    {
        LayoutInflater inflater = getLayoutInflater();
        View ToastView = inflater.inflate( R.layout.correct_toast, findViewById(R.id.toast_layout_root) );
        TextView text = ToastView.findViewById(R.id.toast_text);
        text.setText( _pszMessage );

        // Toast...
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration( Toast.LENGTH_LONG );
        toast.setView( ToastView );
        toast.show();
        return true;
    }

    /**
     * Serialises one device as JSON with id, vendor, productId, type and an empty error, where
     * type comes from getInputDeviceType. It returns "" when the id has no device or building the
     * object throws.
     */
    public String getInputDevice(int deviceId)
    {
        JsonObject jsonObject = new JsonObject();
        InputDevice dev = InputDevice.getDevice(deviceId);
        if (dev == null)
            return "";

        try {
            jsonObject.addProperty("id", deviceId);
            jsonObject.addProperty("vendor", dev.getVendorId());
            jsonObject.addProperty("productId", dev.getProductId());
            jsonObject.addProperty("type", getInputDeviceType(dev.getSources()));
            jsonObject.addProperty("error", "");
        } catch (Exception ex) {
            return "";
        }

        return NeoCrashUtil.Json().toJson(jsonObject);
    }

    /**
     * Collects the ids of devices whose sources mark them as gamepad or joystick (type 1); the
     * contains check keeps each id only once.
     */
    public List<Integer> getGameControllerIds()
    {
        List<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds)
        {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            if (getInputDeviceType(sources) != 1)
                continue;
            if (!gameControllerDeviceIds.contains(deviceId))
                gameControllerDeviceIds.add(deviceId);

        }
        return gameControllerDeviceIds;
    }

    /**
     * Pushes the full device list to the onRefreshDeviceList method of GamePadManager.
     */
    public void RefreshDeviceList()
    {
        SendGamePadMsgToUnity("onRefreshDeviceList", getInputDeviceList());
    }

    /**
     * Uses the same per-device fields as getInputDevice for every id reported by InputDevice,
     * including keyboards and type -1 devices, wrapped as an object with a single "dataList"
     * array.
     */
    public String getInputDeviceList(){
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObjectWrapper = new JsonObject();

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            JsonObject jsonObject = new JsonObject();
            InputDevice dev = InputDevice.getDevice(deviceId);
           
            jsonObject.addProperty("id", deviceId);
            jsonObject.addProperty("vendor", dev.getVendorId());
            jsonObject.addProperty("productId", dev.getProductId());
            jsonObject.addProperty("type", getInputDeviceType(dev.getSources()));
            jsonObject.addProperty("error", "");
            jsonArray.add(jsonObject);
        }
        
        jsonObjectWrapper.add("dataList", jsonArray);
        return NeoCrashUtil.Json().toJson(jsonObjectWrapper);
    }

    public void gamePadDetectInit()
    {
        // The listener stays registered for the life of the process and uses a null handler, so
        // callbacks run on the calling thread's looper. Added and changed events carry full device
        // info, while removed events send only the id and error.
        InputManager inputManager = (InputManager) this.AppContext.getSystemService(Context.INPUT_SERVICE);
        inputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                InputDevice dev = InputDevice.getDevice(deviceId);
                if (dev == null) {
                    return;
                }

                JsonObject jsonObject = new JsonObject();

                try {
                    jsonObject.addProperty("id", deviceId);
                    jsonObject.addProperty("vendor", dev.getVendorId());
                    jsonObject.addProperty("productId", dev.getProductId());
                    jsonObject.addProperty("type", getInputDeviceType(dev.getSources()));
                    jsonObject.addProperty("error", "");
                    // A newly added device becomes the last used one.
                    lastInputDeviceId = deviceId;
                    SendGamePadMsgToUnity("onInputDeviceAdded", NeoCrashUtil.Json().toJson(jsonObject));
                } catch (Exception ex) {
                    SendGamePadMsgToUnity("onInputDeviceError", ex.toString());
                }
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {

                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("id", deviceId);
                    jsonObject.addProperty("error", "");
                    // Forgets the last device only if it is the one being removed.
                    if(lastInputDeviceId == deviceId)
                        lastInputDeviceId = -1;
                    SendGamePadMsgToUnity("onInputDeviceRemoved", NeoCrashUtil.Json().toJson(jsonObject));
                } catch (Exception ex) {
                    SendGamePadMsgToUnity("onInputDeviceError", ex.toString());
                }


                // Observer The ID is the device ID of the device that was removed
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {

                // Changed devices are reported to Unity but do not update lastInputDeviceId.
                InputDevice dev = InputDevice.getDevice(deviceId);
                if (dev == null) {
                    return;
                }

                JsonObject jsonObject = new JsonObject();

                try {
                    jsonObject.addProperty("id", deviceId);
                    jsonObject.addProperty("vendor", dev.getVendorId());
                    jsonObject.addProperty("productId", dev.getProductId());
                    jsonObject.addProperty("type", getInputDeviceType(dev.getSources()));
                    jsonObject.addProperty("error", "");
                    SendGamePadMsgToUnity("onInputDeviceChanged", NeoCrashUtil.Json().toJson(jsonObject));
                } catch (Exception ex) {
                    SendGamePadMsgToUnity("onInputDeviceError", ex.toString());
                }
            }


        }, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys from sources that are neither keyboard nor gamepad/joystick return false here and
        // never reach the base class.
        int type = getInputDeviceType(event.getSource());

        if (type == -1)
            return false;

        int keyActionDownDeviceId = event.getDeviceId();

        if (keyActionDownDeviceId != -1)
        {
            // Only the first press is reported; auto-repeats (repeat count above 0) still pass
            // through but send no message.
            if (event.getRepeatCount() == 0)
            {
                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("id", keyActionDownDeviceId);
                    jsonObject.addProperty("type", type);
                    lastInputDeviceId = keyActionDownDeviceId;
                    SendGamePadMsgToUnity("onKeyDownDevice", NeoCrashUtil.Json().toJson(jsonObject));
                } catch (Exception ex) {
                    SendGamePadMsgToUnity("onInputDeviceError", ex.toString());
                }
            }

            InputDevice device = InputDevice.getDevice(keyActionDownDeviceId);

            // For the device with product 3302 and vendor 1356 on API 31 and above, keys are
            // remapped when the device reports no vibrator. The keyCode argument passed on stays
            // the original value; only the event carries the new code.
            if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if(device.getProductId() == 3302 && device.getVendorId() == 1356 )
                {
                    boolean hasVibrator = device.getVibrator().hasVibrator();
                    event = getTransKeyCode(hasVibrator, event);
                    if (event == null)
                        return false;
                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Mirrors onKeyDown for releases: it reports onKeyUpDevice and applies the same remap, so
        // the press and release of one button arrive with the same translated code.
        int type = getInputDeviceType(event.getSource());

        if (type == -1)
            return false;

        int keyActionUpDeviceId = event.getDeviceId();


        if (keyActionUpDeviceId != -1)
        {
            if(event.getRepeatCount() == 0)
            {
                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("id", keyActionUpDeviceId);
                    jsonObject.addProperty("type", type);
                    lastInputDeviceId = keyActionUpDeviceId;
                    SendGamePadMsgToUnity("onKeyUpDevice", NeoCrashUtil.Json().toJson(jsonObject));
                } catch (Exception ex) {
                    SendGamePadMsgToUnity("onInputDeviceError", ex.toString());
                }
            }

            InputDevice device = InputDevice.getDevice(keyActionUpDeviceId);

            if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if(device.getProductId() == 3302 && device.getVendorId() == 1356 )
                {
                    boolean hasVibrator = device.getVibrator().hasVibrator();
                    event = getTransKeyCode(hasVibrator, event);
                    if (event == null)
                        return false;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds a readable description, or returns the string "null" for an unknown id; the device is
     * looked up again for each field.
     */
    public String getDeviceString(int deviceId)
    {
        if (InputDevice.getDevice(deviceId) == null)
            return "null";
        else
            return "Version : " + Build.VERSION.SDK_INT + "\nName : " + InputDevice.getDevice(deviceId).getName() + " \nVendorID(제조사) : " + InputDevice.getDevice(deviceId).getVendorId()
                    + "\nProductID(모델번호) : " + InputDevice.getDevice(deviceId).getProductId();
    }

    /**
     * Gamepad or joystick takes priority over keyboard, so a controller that also reports keyboard
     * keys is type 1. Everything else is -1, which the event handlers drop.
     */
    private int getInputDeviceType(int sources)
    {
        if (NeoCrashUtil.IsFlagged(sources, InputDevice.SOURCE_GAMEPAD) ||
                NeoCrashUtil.IsFlagged(sources, InputDevice.SOURCE_JOYSTICK)) {
            return 1;
        }

        if (NeoCrashUtil.IsFlagged(sources, InputDevice.SOURCE_KEYBOARD)) {
            return 0;
        }

        return -1;
    }

    /**
     * Rebuilds the event with new key and scan codes and injects it straight into the Unity player
     * instead of returning it.
     */
    private void AddOnKeyEvent(KeyEvent event, int keyCode, int scanCode)
    {
        event = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), scanCode, event.getFlags(), event.getSource());
        mUnityPlayer.injectEvent(event);
    }

    /**
     * Returns events from devices with a vibrator untouched. Otherwise each button moves one step
     * along the chain C, B, A, X, L1, L2, SELECT, THUMBL or the chain Z, R1, R2, START, THUMBR,
     * matching on both key code and scan code. Each branch returns at once, so an event moves
     * exactly one step: START with scan 315 becomes THUMBR with 318. Unmatched events pass through
     * unchanged.
     */
    private KeyEvent getTransKeyCode(boolean hasVibrator, KeyEvent event)
    {
        if(hasVibrator)
            return event;

        if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B && event.getScanCode() == BTN_EAST)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_A, BTN_SOUTH);
        else if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() == BTN_C)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_B, BTN_EAST);

        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && event.getScanCode() == BTN_SOUTH)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_X, BTN_WEST);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START && event.getScanCode() == BTN_START)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_THUMBR, BTN_THUMBR);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT && event.getScanCode() == BTN_SELECT)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_THUMBL, BTN_THUMBL);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X && event.getScanCode() == BTN_WEST)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_L1, BTN_TL);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 && event.getScanCode() == BTN_TL)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_L2, BTN_TL2);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() == BTN_Z)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_R1, BTN_TR);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1 && event.getScanCode() == BTN_TR)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_R2, BTN_TR2);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2 && event.getScanCode() == BTN_TR2)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_START, BTN_START);
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2 && event.getScanCode() == BTN_TL2)
            return getRemappedKeyEvent(event, KeyEvent.KEYCODE_BUTTON_SELECT, BTN_SELECT);

        return event;
    }
    /**
     * Copies every field of the event except the key and scan codes.
     */
    private KeyEvent getRemappedKeyEvent(KeyEvent event, int keyCode, int scanCode)
    {
        return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), scanCode, event.getFlags(), event.getSource());
    }

    @Override
    public void onBackPressed()
    {
      // 게임에서 anroid default back 처리를 막기 위해서 사용 합니다.
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
     // 다른 윈도우에 가려진 상태의 터치인지 기록
     IsAppObscured = (ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
      return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) 
    {

        // Motion from sources that are neither keyboard nor controller returns false and is not
        // dispatched further.
        int type = getInputDeviceType(event.getSource());

        if (type == -1)
            return false;

        int motionDeviceId = event.getDeviceId();

        if (motionDeviceId != -1)
        {                                 
            int source = event.getSource();            
            // All joystick class bits must be present. Every move event reports
            // onGenericMotionEventDevice, not only the first, so the message fires continuously
            // while an axis moves.
            if (((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE) 
            {
                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("id", motionDeviceId);
                    jsonObject.addProperty("type", type);
                    lastInputDeviceId = motionDeviceId;
                    SendGamePadMsgToUnity("onGenericMotionEventDevice", NeoCrashUtil.Json().toJson(jsonObject));
                } catch (Exception ex) {
                    SendGamePadMsgToUnity("onInputDeviceError", ex.toString());
                    }
            }


            InputDevice device = InputDevice.getDevice(motionDeviceId);

            // Applies the same device and API check as the key handlers, and rebuilds the axes
            // when the device has no vibrator.
            if (device != null && device.getProductId() == 3302 && device.getVendorId() == 1356 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {              
                boolean hasVibrator = device.getVibrator().hasVibrator();
                event = getTransMotionEvent(hasVibrator, event);                         
            }



        }

        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Returns events from devices with a vibrator untouched; otherwise it swaps the roles of the
     * Z/RZ axes and the trigger axes on every pointer.
     */
    private MotionEvent getTransMotionEvent(boolean hasVibrator, MotionEvent event) 
    {
        if(hasVibrator)
            return event;


        // Only each pointer's current values are copied, so any historical samples batched in the
        // event are not carried into the rebuilt one.
        MotionEvent.PointerCoords[] pointerCoords = getPointerCoords(event);
        MotionEvent.PointerProperties[] pointerProperties = getPointerProperties(event);

        for (int i=0;i<pointerCoords.length;i++)
        {             
            // Z and RZ in the range -1..1 become 0..1 on LTRIGGER/BRAKE and RTRIGGER/GAS, so Z = 0
            // gives 0.5. The old trigger values in the range 0..1 end up on Z and RZ as -1..1, so
            // LTRIGGER = 1 gives Z = 1.
            float LR = pointerCoords[i].getAxisValue(MotionEvent.AXIS_Z) ;
            float UD = pointerCoords[i].getAxisValue(MotionEvent.AXIS_RZ) ;
            float LT= pointerCoords[i].getAxisValue(MotionEvent.AXIS_LTRIGGER);
            float RT= pointerCoords[i].getAxisValue(MotionEvent.AXIS_RTRIGGER);

            pointerCoords[i].setAxisValue(MotionEvent.AXIS_LTRIGGER, (LR + 1f) * 0.5f);
            pointerCoords[i].setAxisValue(MotionEvent.AXIS_BRAKE, (LR + 1f) * 0.5f);
            pointerCoords[i].setAxisValue(MotionEvent.AXIS_Z, 0);

            pointerCoords[i].setAxisValue(MotionEvent.AXIS_RTRIGGER, (UD + 1f) * 0.5f);
            pointerCoords[i].setAxisValue(MotionEvent.AXIS_GAS, (UD + 1f) * 0.5f);
            pointerCoords[i].setAxisValue(MotionEvent.AXIS_RZ, 0);

            pointerCoords[i].setAxisValue( MotionEvent.AXIS_Z, (LT - 0.5f) * 2);
            pointerCoords[i].setAxisValue( MotionEvent.AXIS_RZ, (RT - 0.5f) * 2);
        }
            
        // Builds a new event from the edited copies, keeping every other field; the incoming event
        // object is left as it was.
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getPointerCount(), pointerProperties, pointerCoords, event.getMetaState()
        , event.getButtonState(),  event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags() ); 
    }

    /**
     * Allocates a fresh PointerCoords for each pointer and fills it from the event's current
     * sample.
     */
    private MotionEvent.PointerCoords[] getPointerCoords(MotionEvent event)
    {
        int PointerCount = event.getPointerCount();
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[PointerCount];

        for (int i=0; i<PointerCount; i++)            
            event.getPointerCoords(i,  pointerCoords[i] = new MotionEvent.PointerCoords()); 
        
        return pointerCoords;
    }

    /**
     * Same as getPointerCoords, but for the pointer id and tool type properties that
     * MotionEvent.obtain needs alongside the coordinates.
     */
    private MotionEvent.PointerProperties[] getPointerProperties(MotionEvent event)
    {
        int PointerCount = event.getPointerCount();
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[PointerCount];

        for (int i=0; i<PointerCount; i++)            
            event.getPointerProperties(i,  pointerProperties[i] = new MotionEvent.PointerProperties()); 
        
        return pointerProperties;
    }

    /**
     * True when the device has a vibrator or, failing that, when its vendor id is nonzero. An
     * unknown id, or vendor 0 with no vibrator, gives false.
     */
    public boolean IsVibrator(int deviceId)
    {
        boolean isVibrator = false;
        InputDevice dev = InputDevice.getDevice(deviceId);

        if(null == dev)
            return isVibrator;

        if(dev.getVibrator().hasVibrator())
            return true;

        if(dev.getVendorId() != 0)
            return true;

        return isVibrator;
    }

    /**
     * Vibrates every connected controller. Duration in seconds becomes milliseconds, and strength
     * in 0..1 becomes an amplitude out of 255: 0.5 and 0.2 give 127 for 200 ms. On API 26 and
     * above, createOneShot accepts amplitudes 1 to 255, so strength must be about 0.004 to 1.
     * Below 26 only the duration is used.
     */
    public void playHaptic(float strength, float duration)
    {
        List<Integer> Ids = getGameControllerIds();
     
        for( Integer id : Ids ) 
        {
            InputDevice dev = InputDevice.getDevice(id);      
            Vibrator vibrator = dev.getVibrator();
            if(vibrator.hasVibrator())
            {
                long time = (long)(duration * 1000.0f);
                int power = (int)(strength * 255.0f);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    VibrationEffect effect = VibrationEffect.createOneShot(time, power);                    
                    vibrator.vibrate(effect);                    
                }
                else
                {
                    vibrator.vibrate(time);
                }            
            }
            else
            {
               // Sends one error message for each controller that lacks a vibrator; the other
               // controllers still vibrate.
               SendGamePadMsgToUnity("onInputDeviceError", "no have Vibrator"); 
            }
        }
    }

    /**
     * Cancels vibration on every controller that has a vibrator; controllers without one are
     * skipped with no message.
     */
    public void stopHaptic()
    {
        List<Integer> Ids = getGameControllerIds();
     
        for( Integer id : Ids ) 
        {
            InputDevice dev = InputDevice.getDevice(id);      
            Vibrator vibrator = dev.getVibrator();
            if(vibrator.hasVibrator())      
                vibrator.cancel();       
        }
    }

    // input scancode 정의 (linux input event codes)
    private static final int BTN_SOUTH = 304;
    /**
     * getTransKeyCode matches each of these values together with a KeyEvent code, so both must
     * agree for a remap to happen.
     */
    private static final int BTN_EAST = 305;
    private static final int BTN_C = 306;
    private static final int BTN_WEST = 308;
    private static final int BTN_Z = 309;
    private static final int BTN_TL = 310;
    private static final int BTN_TR = 311;
    private static final int BTN_TL2 = 312;
    private static final int BTN_TR2 = 313;
    private static final int BTN_SELECT = 314;
    private static final int BTN_START = 315;
    private static final int BTN_THUMBL = 317;
    private static final int BTN_THUMBR = 318;


    /**
     * throw null raises a NullPointerException, so every call ends in that exception and the
     * method never returns a value.
     */
    public  boolean nullPointerExceptionTest()
    {
        throw null;
    }
}
