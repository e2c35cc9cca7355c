/*
 * Shows one GardenPanel per soil sensor and keeps the panels refreshed while the screen is
 * visible. onStart rebuilds the panels from AllSensors and starts a background task if none is
 * running. onStop cancels and clears that task, so the next onStart begins a fresh one. The task
 * loops: it asks the gateway for soil status when SensorHelper reports it due, waits for the next
 * sensor whose data needs refreshing, fetches that data and publishes the channel number so the
 * panels update on the UI thread.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.CheckCommand;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.GatewayHelper;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;
import hk.com.melvavex.lib.iconnectpro.db.Soil;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

public class Garden extends BaseActivity {

    /**
     * This is non-null only between onStart and onStop; the null check in onStart keeps a second
     * task from being started.
     */
    private AsyncTask<Void,Integer,Integer> _bgTask = null;
    private String TAG = "Garden";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.garden);
        setupTitleBar(R.string.garden, R.drawable.info);
    }

    protected void onStart() {
        super.onStart();
        // The views are rebuilt on every start, so changes to the soil sensor list made while the
        // screen was stopped appear on return.
        setupView();

        if(_bgTask == null) {
            Common.logWithTID(TAG, "onStartCallback, start Task");
            _bgTask = new BgGetData();
            _bgTask.execute();
        }
    }

    protected void onStop() {
        super.onStop();

        if(_bgTask != null) {
            // cancel(true) also interrupts the worker thread. The loop checks isCancelled after
            // each blocking step and returns, which ends the task.
            _bgTask.cancel(true);
            _bgTask = null;
        }
    }

    public void barRightBtnAction(View v) {
        Intent intent = new Intent();
        intent.setClass(this, GardenSetting.class);
        startActivity(intent);
    }

    private void setupView() {
        LinearLayout sv = (LinearLayout)findViewById(R.id.sv_view);
        // Old panels are removed first, so repeated starts do not add duplicate panels.
        sv.removeAllViews();

        AllSensors all = AllSensors.getInstance();
        Sensors<Soil> sensors = all.soil;

        for(Soil soil : sensors.list) {
            GardenPanel panel = new GardenPanel(this);
            panel.setSensor(soil);
            sv.addView(panel);
        }
    }

    private class BgGetData extends AsyncTask<Void,Integer,Integer> {
        private final int STATE_DONE = 0;
        private final int STATE_USER_CANCELLED = 1;
        private final int STATE_ERROR = 2;

        private final int PROGRESS_WAIT = 1;
        private Sensor sensor;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            GatewayHelper helper = GatewayHelper.getInstance();
            SensorHelper sHelper = SensorHelper.getInstance();
            Common.logWithTID(TAG, "bg task started");

            // The loop exits only through the returns taken on cancellation.
            while(true) {
                // A time-to-update of zero means a soil status request is due now.
                if(sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_SOIL) == 0)
                    helper.getSensorStatus(SensorHelper.TYPE_SOIL);

                if(isCancelled()) {
                    return STATE_USER_CANCELLED;    // stop if bg task is cancelled (exit this screen)
                }

                Bundle result = sHelper.getSensorWhichDataNeedUpdate(SensorHelper.TYPE_SOIL);
                // When no sensor is due, the task waits up to 5000 ms, and the CheckCommand can
                // end the wait early once the task is cancelled; then the loop starts over.
                if(result == null) {
                    long time = 5000;
                    Common.waitUntilOrTimeExpired(time, 200, new CheckCommand() {
                        @Override
                        public boolean check() {
                            return isCancelled();
                        }
                    });
                    continue;
                }
                if(isCancelled()) {
                    Common.logWithTID(TAG, "cancel bg task");
                    return STATE_USER_CANCELLED;    // stop if bg task is cancelled (exit this screen)
                }

                // This is the delay in ms before this sensor's data should be fetched, and a value
                // of zero or less skips the wait.
                long time = result.getLong("time");

                if(time > 0) {
                    Common.logWithTID(TAG, "wait "+time+"ms ...");
                    Common.waitUntilOrTimeExpired(time, 200, new CheckCommand() {
                        @Override
                        public boolean check() {
                            return isCancelled();
                        } // stop loop if bg task is cancelled (exit this screen)
                    });
                }

                if(isCancelled()) {
                    Common.logWithTID(TAG, "cancel bg task");
                    return STATE_USER_CANCELLED;    // stop if bg task is cancelled (exit this screen)
                }

                sensor = (Sensor)result.getSerializable("sensor");
                Common.logWithTID(TAG, "time to get sensor data");

                Packet reply = helper.getSensorData(sensor);
                if(isCancelled()) {
                    Common.logWithTID(TAG, "cancel bg task");
                    return STATE_USER_CANCELLED;    // stop if bg task is cancelled (exit this screen)
                }

                // Only a reply carrying CODE_GET_SENSOR_DATA triggers a refresh; other replies are
                // passed over and the loop continues.
                if(reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
                    // update onscreen data here
                    Common.logWithTID(TAG, "refresh screen");
                    // publishProgress hands the channel number to onProgressUpdate, which runs on
                    // the UI thread where views may be changed.
                    publishProgress(sensor.channel_no);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            LinearLayout sv = (LinearLayout)findViewById(R.id.sv_view);

            int cnt = sv.getChildCount();
            // Every panel is handed the channel number, not only the matching one. The cast holds
            // because setupView adds only GardenPanel children.
            for(int i=0; i<cnt; i++) {
                GardenPanel panel = (GardenPanel)sv.getChildAt(i);
                panel.updateInfo(values[0]);    // update individual panel
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            logger.debug(TAG+": onPostExecute");
        }
    }
}
