package com.callalin.ngsx.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads one sensor, chosen by its Sensor.TYPE_* number (the info flag). requestSensorValues
 * registers for the default sensor of that type; the first event's values are kept and the
 * listener removed. getSensorValues returns what arrived so far, an empty array before that or
 * when the device has no such sensor.
 */
public class NgsXSensorMonitoring implements SensorEventListener {
    private SensorManager m_sensor_manager;
    private int           m_info_flag;
    private float[]       m_values = new float[0];

    public NgsXSensorMonitoring(Context context, int info_flag) {
        m_sensor_manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        m_info_flag = info_flag;
    }

    public void requestSensorValues() {
        Sensor sensor = m_sensor_manager.getDefaultSensor(m_info_flag);
        if (sensor == null)
            return;
        m_sensor_manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public synchronized float[] getSensorValues() {
        return m_values.clone();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        m_values = event.values.clone();
        m_sensor_manager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
