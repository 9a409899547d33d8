package com.callalin.ngsx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Window;

import com.callalin.ngsx.blackvari.BlackVari;
import com.callalin.ngsx.capture.CaptureInterface;
import com.callalin.ngsx.sensor.NgsXSensorMonitoring;
import com.callalin.ngsx.touchevent.TouchEvent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;


/**
 * Single entry point. Creating m_Instance during class initialisation loads the native library the
 * first time NgsX is touched, so a load failure surfaces as a class-initialisation error.
 */
public class NgsX {

    /* ======================================================================== *
     * static Instance 생성 & 객체 반환
     * ======================================================================== */
    private static NgsX             m_Instance   = new NgsX();
    private static BlackVari        m_black_vari = new BlackVari();
    private static CaptureInterface m_capture_interface = new CaptureInterface();
    /**
     * Stays null until Init reaches the window-callback step.
     */
    private static TouchEvent       m_touch_event;

    private NgsX()
    {
        // Must run before any native method is called. It runs once, because the constructor is
        // private and only m_Instance invokes it.
        System.loadLibrary("grap");
    }

    /**
     * 클래스 인스턴스 반환한다.
     *
     * @return NgsX 클래스 인스턴스.
     **/
    public static NgsX getInst() {
        return m_Instance;
    }

    /**
     * 블랙바리 정보 클래스.
     *
     * @return BlackVari 클래스 인스턴스.
     **/
    public static BlackVari getBlackVari() { return m_black_vari; }

    /**
     * 캡처 인터페이스 클래스.
     *
     * @return CaptureInterface 클래스 인스턴스.
     **/
    public CaptureInterface getCaptureInterface() { return m_capture_interface; }

    /**
     * 터치 정보.
     *
     * @return TouchEvent 클래스 인스턴스.
     **/
    public static TouchEvent getTouchEvent() { return m_touch_event; }


    /* ======================================================================== *
     * local grap native method declear
     * ======================================================================== */
    private native String  NgsXNativeVersion();
    private native void    NgsXNativeInit(Activity activity, Context context, CaptureInterface capture_interface, int game_id, int option);
    private native void    NgsXNativeRun(String guid, String cert_key);
    private native void    NgsXNativeSwitch(int switch_code, String merged_guid, String guid);
    private native void    NgsXNativeClose();


    /* ======================================================================== *
     * 내부 멤버변수
     * ======================================================================== */
    private Lock    m_kick_lock         = new ReentrantLock();
    // 탐지 다이얼로그 확인 시 앱 종료 여부
    private boolean m_b_is_kick         = false;

    // NGSX Init, Run, Switch 실행 결과값 저장을 위한 멤버변수
    private boolean m_b_is_init_complete    = false;
    private boolean m_b_is_run_complete     = false;
    private boolean m_b_is_init_success     = false;
    private boolean m_b_is_run_success      = false;
    private boolean m_b_is_switch_success   = false;

    // Activity, Context 저장을 위한 멤버변수
    private Activity m_Activity;
    private Context  m_Context;

    // JAVA 콜백 저장을 위한 멤버변수.
    private InitCallbackListener    m_init_listener;
    private RunCallbackListener     m_run_listener;
    private SwitchCallbackListener  m_switch_listener;
    private DetectCallbackListener  m_detect_listener;


    /* ======================================================================== *
     * Global method
     * ======================================================================== */
    public String GetVersion() {
        return NgsXNativeVersion();
    }

    public int Capture(){
        return m_capture_interface.Capture();
    }

    /**
     * Builds a new monitor on every call. It uses the context stored by Init, which is null before
     * Init.
     */
    public float[] getSensorValues(int info_flag) {

        NgsXSensorMonitoring ngsx_sensor = new NgsXSensorMonitoring(m_Context, info_flag);

        ngsx_sensor.requestSensorValues();
        return ngsx_sensor.getSensorValues();
    }

    /**
     * NGS-X 라이브러리를 Init 합니다.
     *
     * @param activity  NGS-X 라이브러리를 구동하는 기본 Activity.
     * @param game_id    게임 고유 ID.
     **/
    public void Init(Activity activity, int game_id, InitCallbackListener listener) {

        // A missing listener returns silently, because there is nobody to report the failure to.
        if (listener == null) // 콜백 listener 누락
            return;

        // Rejected ids report code 100 before any state is stored, so earlier Init state is kept.
        if(game_id < 1000) // 잘못된 게임 아이디
        {
            listener.OnInit(new ResultOnInit(100, "invalid parameters."));  // bad arguments
            return ;
        }

        m_Activity = activity;
        // A null activity throws here, after the listener check has passed.
        m_Context = m_Activity.getBaseContext();
        m_init_listener = listener;

        // The native init runs before the window callback is wrapped. Its result arrives later
        // through onInitCallback.
        NgsXNativeInit(m_Activity, m_Context, getCaptureInterface(), game_id , 0);

        Window window      = m_Activity.getWindow();
        // Each Init wraps whatever callback the window has, so calling Init twice stacks one
        // TouchEvent over another.
        Window.Callback cb = window.getCallback();
        m_touch_event = new TouchEvent(cb);
        window.setCallback(m_touch_event);
    }

    /**
     * NGS-X 라이브러리를 옵션과 함께 Init 합니다.
     *
     * @param activity  NGS-X 라이브러리를 구동하는 기본 Activity.
     * @param game_id    게임 고유 ID.
     **/
    public void Init(Activity activity, int game_id, InitCallbackListener listener, int option)
    {
        // Same steps as the other Init, except the caller's option is passed to native init
        // instead of 0.
        if (listener == null) // 콜백 listener 누락
            return;

        if(game_id < 1000) // 잘못된 게임 아이디
        {
            listener.OnInit(new ResultOnInit(100, "invalid parameters."));  // bad arguments
            return ;
        }

        m_Activity = activity;
        m_Context = m_Activity.getBaseContext();
        m_init_listener = listener;

        NgsXNativeInit(m_Activity, m_Context, getCaptureInterface(),game_id , option);

        Window window      = m_Activity.getWindow();
        Window.Callback cb = window.getCallback();
        m_touch_event = new TouchEvent(cb);
        window.setCallback(m_touch_event);

    }

    /**
     * NGS-X 라이브러리를 Run 합니다.
     *
     * @param guid      로그인 된 계정 고유 guid.
     * @param cert_key  로그인 된 계정 고유 인증키.
     **/
    public void Run(String guid, String cert_key, RunCallbackListener listener)
    {
        if (listener == null)
            return;
        // The order of checks decides the code reported: 202 means Init was never called, 201
        // means its callback has not arrived, and 200 means the guid is empty.
        if (m_init_listener == null) { // NGS-X INIT 프로세스 미호출.
            listener.OnRun(new ResultOnRun(202, "NGS-X Init Process Not Call!"));
            return;
        }
        // Only arrival of the Init callback is required; Init does not have to have succeeded.
        if (!m_b_is_init_complete) {// NGS-X INIT CallBack 미수신.
            listener.OnRun(new ResultOnRun(201, "NGS-X Init not Finished!"));
            return;
        }
        // A null guid throws here. cert_key is not checked.
        if(guid.isEmpty() == true)
        {
            listener.OnRun(new ResultOnRun(200, "invalid parameters.")); // bad arguments
            return ;
        }

        m_run_listener = listener;

        NgsXNativeRun(guid, cert_key);
    }

    /**
     * NGS-X 라이브러리에 Switch 를 합니다.
     *
     * @param game_id      Switch 코드 (1000 이상).
     * @param merged_guid  로그인 된 계정에 따른 병합된 guid.
     * @param cert_key     로그인 된 계정 고유 인증키.
     **/
    public void Switch(int game_id, String merged_guid, String cert_key, SwitchCallbackListener listener)
    {
        if (listener == null)
            return;
        // Codes 301 to 304 report, in order, the missing Init call, the missing Init callback, the
        // missing Run call and the missing Run callback. Code 300 reports a bad id.
        if (m_init_listener == null) { // NGS-X INIT 프로세스 미호출.
            listener.OnSwitch(new ResultOnSwitch(301, "NGS-X Init Process Not Call"));
            return;
        }
        if (!m_b_is_init_complete) {// NGS-X INIT CallBack 미수신.
            listener.OnSwitch(new ResultOnSwitch(302, "NGS-X Init not Finished!"));
            return;
        }
        if (m_run_listener == null) { // NGS-X RUN 프로세스 미호출.
            listener.OnSwitch(new ResultOnSwitch(303, "NGS-X Run Process Not Call"));
            return;
        }
        if (!m_b_is_run_complete) {// NGS-X RUN CallBack 미수신.
            listener.OnSwitch(new ResultOnSwitch(304, "NGS-X Run not Finished!"));
            return;
        }
        // The id is checked last, so a bad id only reports 300 once Init and Run have both
        // completed.
        if(game_id < 1000)
        {
            listener.OnSwitch(new ResultOnSwitch(300, "invalid parameters."));  // bad arguments
            return;
        }

        m_switch_listener = listener;

        NgsXNativeSwitch(game_id, merged_guid, cert_key);
    }

    /**
     * NGS-X 라이브러리에서 비정상 프로세스가 감지 되었을 때 호출 되는 콜백을 등록한다.
     *
     * @param listener  등록할 callback 객체.
     **/
    public void RegisterDetectListener(DetectCallbackListener listener) {
        if (listener == null) return;
        m_detect_listener = listener;
    }

    public void Close() {

        // 종료할 activity 가 없으면 패스
        if (m_Activity == null) {
            Log.d("NGS-X_Java", "[NGS-X_Java] Close - activity null");
            return;
        }

        // 설정 변경으로 activity 가 재생성 중인 경우는 패스한다.
        if (!m_Activity.isChangingConfigurations()) {
            Log.d("NGS-X_Java", "[NGS-X_Java] Close Process");
            NgsXNativeClose();
        }
    }

    private class ResultOnInit extends Result {
        public ResultOnInit(int code, String in_msg) {
            m_n_callback_code = code;
            m_str_message = in_msg;
        }
    }

    /**
     * 외부 적으로 정의 된 콜백 인터페이스 리스너.
     */
    public interface InitCallbackListener {
        /**
         * @param init 모듈 로직 result 정보.
         **/
        void OnInit(Result init);
    }

    private class ResultOnRun extends Result {
        public ResultOnRun(int code, String in_msg){
            m_n_callback_code = code;
            m_str_message = in_msg;
        }
    };

    /**
     * 외부 적으로 정의 된 콜백 인터페이스 리스너.
     */
    public interface RunCallbackListener
    {
        /**
         * @param run 모듈 로직 result 정보.
         **/
        void OnRun(Result run);
    };

    private class ResultOnSwitch extends Result {
        public ResultOnSwitch(int code, String in_msg){
            m_n_callback_code = code;
            m_str_message = in_msg;
        }
    };

    /**
     * 외부 적으로 정의 된 콜백 인터페이스 리스너.
     */
    public interface SwitchCallbackListener
    {
        /**
         * @param switch_ 모듈 로직 result 정보.
         **/
        void OnSwitch(Result switch_);
    };

    private class ResultOnDetect extends Result{
        public ResultOnDetect(String in_msg){
            m_str_message = in_msg;
        }
    }

    /**
     * 외부 적으로 정의 된 콜백 인터페이스 리스너.
     */
    public interface DetectCallbackListener
    {
        /**
         * @param detect 모듈 로직 result 정보.
         **/
        void OnDetect(Result detect);
    };

    /**
     * NGS-X 라이브러리 기능 실행 결과를 담은 클래스.
     */
    public abstract class Result
    {
        /**
         * Codes 0 and 18 are both treated as OK by the final check in IsOK.
         */
        final protected int CALLBACK_SUCCESS = 0;
        final protected int CALLBACK_EMERGENCY_STOP = 18;

        protected int m_n_callback_code;
        protected String m_str_message = "SUCCESS";

        /**
         * 엔진 내부 함수가 정상 처리 되었는 지 확인
         *
         * @return boolean 함수 정상 처리 여부
         **/
        public boolean IsOK()
        {
            // Each kind of result reports its own step's flag. Result is an inner class, so the
            // flag is read at call time, not when the Result was built.
            if(this instanceof ResultOnDetect)
                return true;
            else if(this instanceof ResultOnInit)
                return m_b_is_init_success;
            else if(this instanceof ResultOnRun)
                return m_b_is_run_success;
            else if(this instanceof ResultOnSwitch)
                return m_b_is_switch_success;
            return (m_n_callback_code == CALLBACK_SUCCESS ||
                    m_n_callback_code == CALLBACK_EMERGENCY_STOP) ? true : false;
        }

        /**
         * 엔진 내부 함수 콜백 결과 코드 반환.
         *
         * @return int 콜백 결과 코드.
         **/
        public int Code()
        {
            if(this instanceof ResultOnDetect)
                return CALLBACK_SUCCESS;
            return m_n_callback_code;
        }

        /**
         * 엔진 내부 함수 콜백 결과 메세지 반환.
         *
         * @return String 콜백 결과 메세지.
         **/
        public String Message() { return m_str_message; }
    };

    // JNI 콜백. NGS-X Init 결과
    public void onInitCallback(boolean b_result, int result, String pnm_result) {
        // Results are dropped if no listener is stored, and the completion flag then stays false.
        if (m_init_listener != null) {
            m_b_is_init_complete    = true;
            m_b_is_init_success     = b_result;

            m_init_listener.OnInit(new ResultOnInit(result, pnm_result));
        }
    }

    // JNI 콜백. NGS-X Run 결과
    public void onRunCallback(boolean b_result, int result, String pnm_result) {
        if (m_run_listener != null) {
            m_b_is_run_complete     = true;
            m_b_is_run_success      = b_result;

            m_run_listener.OnRun(new ResultOnRun(result, pnm_result));
        }
    }

    // JNI 콜백. NGS-X Switch 결과
    public void onSwitchCallback(boolean b_result, int result, String pnm_result) {
        if (m_switch_listener != null) {
            // Switch stores no completion flag, only the success flag.
            m_b_is_switch_success   = b_result;

            m_switch_listener.OnSwitch(new ResultOnSwitch(result, pnm_result));
        }
    }

    // JNI 콜백. NGS-X DETECT 발생
    public void onDetectCallback(String msg, boolean hasKickFlag) {

        // With a registered listener, hasKickFlag is ignored: no dialog is shown and the app is
        // not closed.
        if (m_detect_listener != null) {
            m_detect_listener.OnDetect(new ResultOnDetect(msg));
        } else {
            showDefaultDetectDialog(msg, hasKickFlag);
        }
    }

    // 탐지 리스너가 없을 때의 기본 처리 다이얼로그
    private void showDefaultDetectDialog(final String message, final boolean hasKickFlag) {

        // The flag is stored even when no dialog can be shown. OK reads it at click time, so the
        // latest detection's flag decides.
        m_b_is_kick = hasKickFlag;

        if (m_Activity == null) return;

        if (m_Activity.isDestroyed()) {
            return;
        }

        m_Activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);

                        // 메세지가 없을때의 대체 String
                        String detection = message;
                        // A null message throws here on the UI thread.
                        if (detection.length() == 0) {
                            detection = "Illegal Program(or behavior) has been detected!";
                        }

                        // The dialog is not cancelable, so only OK dismisses it.
                        builder.setMessage(detection)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (m_b_is_kick)
                                            finish_activity();

                                        try {
                                            // Releases the hold taken by tryLock. unlock throws if
                                            // the current thread holds no lock, and the catch
                                            // absorbs that.
                                            m_kick_lock.unlock();
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        // The dialog is shown only if the lock could be taken.
                        if (!m_kick_lock.tryLock()) return;
                        builder.show();
                    }
        });
    }

    private void finish_activity() {
        // Brings the home screen forward before the process is killed, so the user lands there
        // instead of on a dead activity.
        Intent home_intent = new Intent(Intent.ACTION_MAIN);
        home_intent.addCategory(Intent.CATEGORY_HOME);
        home_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_Activity.startActivity(home_intent);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Waits 300 ms so the home launch can start before the process is killed.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).start();
    }
}
