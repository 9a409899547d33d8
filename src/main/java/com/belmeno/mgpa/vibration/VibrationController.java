package com.belmeno.mgpa.vibration;

import android.content.Context;

import com.belmeno.mgpa.haptic.impl.DefaultVibrationController;

/**
 * Singleton entry point; the shared instance is always a DefaultVibrationController.
 */
public abstract class VibrationController {
    /**
     * volatile lets the double-checked lock below hand other threads a fully built instance.
     */
    private static volatile VibrationController instance;
    /**
     * 获取实现类实例
     */
    public static VibrationController getInstance(Context context) {
        if (instance == null) {
            synchronized (VibrationController.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new DefaultVibrationController(context);
                }
            }
        }
        return instance;
    }

    /**
     * 添加新的震动效果
     * @param name             循环震动效果名字
     * @param looper           循环次数
     * @param interval         循环之间的时间间隔
     * @param amplitude        震动效果振幅
     * @param frequency        震动效果频率
     */
    abstract public void addLooper(String name, int looper, int interval, int amplitude, int frequency);

    /**
     * 更新已有的震动效果
     * @param name             循环震动效果名字
     * @param looper           循环次数
     * @param interval         循环之间的时间间隔
     * @param amplitude        震动效果振幅
     * @param frequency        震动效果频率
     */
    abstract public void updateLooper(String name, int looper, int interval, int amplitude, int frequency);

    /**
     * 根据名字获取对应的震动效果循环ID
     * @param name             循环震动效果名字
     */
    abstract public int getLooperId(String name);

    abstract public void setVibrationParams(int looper, int interval, int amplitude);

    /**
     * Implementations decide which looper state is cleared.
     */
    abstract public void reset();
}
