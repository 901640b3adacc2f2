/*
 * Reacts to accelerometer readings and posts a ShakeDetectedEvent on the default EventBus once
 * three strong movements land within 850 ms of the first. Each reading whose magnitude is at least
 * 4.5 above gravity counts as a movement. The first movement stamps the start time. A later
 * movement arriving 850 ms or more after that stamp restarts the count, and counts itself as the
 * new first. Reaching three posts the event and resets.
 */
package com.obsatro.malibu.mystory;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obsatro.logger.Logger;

import de.greenrobot.event.EventBus;

public class ShakeDetector implements SensorEventListener {

    private static final String TAG = "ShakeDetector";
    /**
     * Minimum acceleration needed to count as a shake movement
     */
    private static final float ACCELERATION_FORCE_THRESHOLD = 4.5f;

    /**
     * Minimum number of movements to register a shake
     */
    private static final int MOVES_TO_SHAKE = 3;

    /**
     * maximum number of milliseconds after the first movement to count for shake
     */
    private static final int MS_TO_SHAKE = 850;


    /**
     * The summed deltas telescope to the latest magnitude minus gravity. For example, a reading of
     * magnitude 14.4 gives about 4.6, which counts, and consecutive strong readings each count
     * separately.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    private int mShakeCounter;
    private long mFirstDetectedShakeTime;

    public ShakeDetector() {
        mAccel = 0.0f;
        // Starting both values at gravity makes the first delta equal magnitude minus gravity, so
        // a device at rest gives mAccel near 0.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            Logger.info(TAG, "Not accelerometer, return");
            return;
        }

        calculateAcceleration(sensorEvent);

        if (mAccel >= ACCELERATION_FORCE_THRESHOLD) {
            Logger.info(TAG, "Detected acceleration of " + mAccel);

            if (mShakeCounter == 0) {
                Logger.info(TAG, "Detected first shake");
                mFirstDetectedShakeTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - mFirstDetectedShakeTime < MS_TO_SHAKE) {
                Logger.info(TAG, "Shake detected correctly");

            } else {
                Logger.info(TAG, "Too long after previous, reset.");
                reset();
            }

            // Increase counter and check if all conditions are met
            mShakeCounter++;
            Logger.info(TAG, "Shake counter :" + mShakeCounter);
            if (mShakeCounter == MOVES_TO_SHAKE) {
                EventBus.getDefault().post(new ShakeDetectedEvent());
                reset();
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * Compute the vector acceleration of the devices
     *
     * @param sensorEvent
     */
    private void calculateAcceleration(final SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        mAccelLast = mAccelCurrent;
        mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
        float delta = mAccelCurrent - mAccelLast;
        mAccel += delta;
    }

    private void reset() {
        Logger.info(TAG, "Reset");
        mShakeCounter = 0;
        // The stamp is overwritten by the next first movement anyway, since the counter is zero.
        mFirstDetectedShakeTime = System.currentTimeMillis();

    }
}
