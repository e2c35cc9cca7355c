package hk.com.melvavex.lib.iconnectpro;

import android.os.AsyncTask;
import android.os.Bundle;

import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

/**
 * A screen that polls the gateway for one sensor type's data while it is visible. startGetData
 * starts the background task; onUpdateInfo is called on the UI thread with the channel of each
 * sensor whose data arrived; onStop stops the task.
 */
public abstract class GetSensorDataActivity extends BaseActivity {
    private static final String TAG = "GetSensorDataActivity";
    private AsyncTask<Void, Integer, Integer> _bgTask = null;

    /**
     * Starts polling the sensors of the type, unless a task is already running.
     */
    protected void startGetData(int type) {
        // At most one task runs per screen.
        if (_bgTask == null) {
            Common.logWithTID(TAG, "start Task");
            _bgTask = new BgGetData(type);
            _bgTask.execute();
        }
    }

    /**
     * Called on the UI thread after the data of the sensor on this channel has been updated.
     */
    protected void onUpdateInfo(int channel) {}

    @Override
    protected void onStop() {
        super.onStop();
        if (_bgTask != null) {
            // cancel(true) interrupts the thread, and waitUntilOrTimeExpired returns at once on
            // interrupt.
            _bgTask.cancel(true);
            // the next startGetData creates a new task, since an AsyncTask cannot run twice
            _bgTask = null;
        }
    }

    private class BgGetData extends AsyncTask<Void, Integer, Integer> {
        private static final int STATE_USER_CANCELLED = 1;
        private final int type;

        BgGetData(int type) {
            this.type = type;
        }

        private void waitOrCancelled(long time) {
            // With a 200 ms step, a cancel is noticed within about 0.2 s during a wait.
            Common.waitUntilOrTimeExpired(time, 200, new CheckCommand() {
                @Override
                public boolean check() {
                    return isCancelled();
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            GatewayHelper helper = GatewayHelper.getInstance();
            SensorHelper sHelper = SensorHelper.getInstance();

            while (true) {
                // get sensor status when it is due
                if (sHelper.getTimeToUpdateStatus(type) == 0) {
                    helper.getSensorStatus(type);
                }
                // Checked after every blocking exchange and wait, since each can take long.
                if (isCancelled()) {
                    return STATE_USER_CANCELLED;
                }
                // a bundle with the sensor and how many milliseconds to wait for it
                Bundle result = sHelper.getSensorWhichDataNeedUpdate(type);
                if (result == null) {
                    // When no sensor is due, the loop sleeps 5 s and asks again.
                    waitOrCancelled(5000);
                    if (isCancelled()) {
                        return STATE_USER_CANCELLED;
                    }
                    continue;
                }
                long time = result.getLong("time");
                // A time of 0 or less means the sensor is due now.
                if (time > 0) {
                    waitOrCancelled(time);
                }
                if (isCancelled()) {
                    return STATE_USER_CANCELLED;
                }
                Sensor sensor = (Sensor) result.getSerializable("sensor");
                Packet reply = helper.getSensorData(sensor);
                if (isCancelled()) {
                    return STATE_USER_CANCELLED;
                }
                // Only a good reply updates the screen; a failed one is retried when that sensor
                // next comes due.
                if (reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
                    publishProgress(sensor.channel_no);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // a reply that arrives after onStop is not shown
            if (!isCancelled()) {
                onUpdateInfo(values[0]);
            }
        }
    }
}
