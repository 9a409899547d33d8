/*
 * Calls the native OnUpdate over and over on a java.util.Timer background thread once start is
 * called. stop cancels that timer and drops it, and HasStarted guards both calls against repeats.
 */
package com.callalin.mdnf;

import java.util.Timer;
import java.util.TimerTask;

// 일정 주기로 네이티브 OnUpdate 를 호출하는 타이머 작업
public class NeoCrashBackgroundUpdater extends TimerTask
{
    private boolean HasStarted = false;
    private Timer TaskUpdateTimer;

    NeoCrashBackgroundUpdater()
    {
    }

    public void start(long InitDelaySec, long PeriodSec)
    {
        if(HasStarted)
            return;

        // InitDelaySec is passed unchanged as a delay in milliseconds. The period uses integer
        // division, so PeriodSec 3 gives 333 ms. PeriodSec 0 throws ArithmeticException, and above
        // 1000 it gives period 0, which Timer rejects. A TimerTask can be scheduled only once, so
        // calling start again on this instance after stop throws IllegalStateException.
        TaskUpdateTimer = new Timer();
        // 1000 을 PeriodSec 으로 나누어 호출 간격(millisecond)을 구한다.
        TaskUpdateTimer.scheduleAtFixedRate(this, InitDelaySec, 1000 / PeriodSec);
        HasStarted = true;
    }

    public void stop()
    {
        if(!HasStarted)
            return;

        NeoCrashPlugin.DevLog("Timer Stopping... : " + isRunning());

        HasStarted = false;
        if(isRunning())
            cancel();
        TaskUpdateTimer.cancel();
        TaskUpdateTimer = null;
    }

    @Override
    public void run()
    {
        OnUpdate();
    }

    public boolean isRunning() { return HasStarted; }
    /**
     * Runs on the Timer's thread, not on the thread that called start.
     */
    public native void OnUpdate();
}
