/*
 * Shows the energy meters as a vertical list of panels and keeps them refreshed from a background
 * AsyncTask. onStart rebuilds the panel list from SensorHelper's meter group list and starts the
 * task if none is held; onStop cancels it and drops the reference. The task first publishes one
 * progress update per listed meter. It then loops forever: it requests meter status when due, asks
 * SensorHelper which sensor needs data and how long to wait, fetches that data through
 * GatewayHelper and publishes the sensor's channel number. On the UI thread, each published
 * channel is handed to every panel, and the loop checks for cancellation between its blocking
 * steps.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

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
import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.MeterNode;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.util.ArrayList;

public class EMeter extends BaseActivity {
    /**
     * Handle of the running fetch task; null means none is running. onStart sets it and onStop
     * cancels and clears it.
     */
    private AsyncTask<Void, Integer, Integer> _bgTask = null;
    private String TAG = "EMeter";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.emeter);

        setupTitleBar(R.string.energy_meter, R.drawable.info);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The list is rebuilt on every start, so panels follow SensorHelper's current group list.
        setupView();

        // Only one task may run; an onStart that finds a task already held does not start another.
        if (_bgTask == null) {
            Common.logWithTID(TAG, "onStartCallback, start Task");
            _bgTask = new BgGetData();
            _bgTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_bgTask != null) {
            // to cancel the background task
            _bgTask.cancel(true);
            // Clearing the reference lets the next onStart build a new task, because an Android
            // AsyncTask instance can be executed only once.
            _bgTask = null;
        }
    }

    /**
     * Opens EMeterSetting through an explicit intent; the View parameter gives it the
     * click-handler signature.
     */
    public void barRightBtnAction(View v) {
        Intent intent = new Intent();
        intent.setClass(this, EMeterSetting.class);
        startActivity(intent);
    }

    /**
     * Clears the container and adds one panel per list entry, in list order: a group node gets an
     * EMeterPanelGroup, a plain node gets an EMeterPanelNode, and any other type gets an
     * EMeterPanelNode given null. onProgressUpdate relies on the container holding only these two
     * panel types.
     */
    private void setupView() {
        LinearLayout sv = (LinearLayout)findViewById(R.id.sv_view);
        sv.removeAllViews();
        
        GroupList<MeterNode> list =  SensorHelper.getInstance().getSensorGroupList(SensorHelper.TYPE_METER);
        for (int i = 0; i < list.size(); i++) {
            MeterNode node = list.get(i);
            if (node.getType() == Node.NODE_TYPE_GROUP) {
                EMeterPanelGroup grp = new EMeterPanelGroup(this);
                grp.setGroup(node);
                sv.addView(grp);
            } else if (node.getType() == Node.NODE_TYPE_NODE) {
                EMeterPanelNode item = new EMeterPanelNode(this);
                item.setNode(node);
                sv.addView(item);
            } else {
                // whole-house entry
                EMeterPanelNode myhouse = new EMeterPanelNode(this);
                myhouse.setNode(null);
                sv.addView(myhouse);
            }
        }
    }

    private class BgGetData extends AsyncTask<Void, Integer, Integer> {
        /**
         * Result codes for doInBackground; in the flow shown, the task ends only with
         * STATE_USER_CANCELLED.
         */
        private final int STATE_DONE = 0;
        private final int STATE_USER_CANCELLED = 1;
        private final int STATE_ERROR = 2;
        private final int PROGRESS_WAIT = 1;
        /** The sensor being fetched, on the background thread; each redraw gets its channel. */
        private Sensor sensor;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Triggers one redraw per listed sensor, with a 50 ms wait between them.
         */
        private <T extends Sensor> void firstTimeGetData(Sensors<T> sensors) {
            ArrayList<T> list = sensors.list;
            for (int i = 0; i < list.size(); i++) {
                sensor = list.get(i);
                // Each call queues onProgressUpdate on the UI thread with this channel, so every
                // listed meter is redrawn once at start, with the 50 ms wait between redraws.
                publishProgress(sensor.channel_no);
                Common.waitUntilTimeExpired(50, 50);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            GatewayHelper helper = GatewayHelper.getInstance();
            SensorHelper sHelper = SensorHelper.getInstance();

            Common.logWithTID(TAG, "bg task started");
            firstTimeGetData(sHelper.getSensorList(SensorHelper.TYPE_METER));

            while (true) {
                // get sensor status when it is due
                if (sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_METER) == 0) {
                    helper.getSensorStatus(SensorHelper.TYPE_METER);
                }
                if (isCancelled()) {
                    return STATE_USER_CANCELLED;
                }
                // return a bundle contains sensor object and how many milliseconds to wait
                Bundle result = sHelper.getSensorWhichDataNeedUpdate(SensorHelper.TYPE_METER);
                // A null result means no sensor needs data yet; the task waits up to 5 s, ending
                // early once the check sees cancellation, then starts the next pass.
                if (result == null) {
                    long time = 5000;   // wait 5 second before next loop
                    Common.waitUntilOrTimeExpired(time, 200, new CheckCommand() {
                        @Override
                        public boolean check() {
                            return isCancelled();
                        }
                    });
                    continue;
                } else if (isCancelled()) {
                    Common.logWithTID(TAG, "cancel bg task");
                    return STATE_USER_CANCELLED;
                }
                // Milliseconds until this sensor's data is due; 0 or less means fetch at once with
                // no wait.
                long time = result.getLong("time");
                if (time > 0) {
                    Common.logWithTID(TAG, "wait " + time + "ms ...");
                    // wait the specified time
                    Common.waitUntilOrTimeExpired(time, 200, new CheckCommand() {
                        @Override
                        public boolean check() {
                            return isCancelled();
                        }
                    });
                }
                // check again whether task is cancelled
                if (isCancelled()) {
                    Common.logWithTID(TAG, "cancel bg task");
                    return STATE_USER_CANCELLED;
                }
                // Overwrites the shared sensor field with the sensor carried in the bundle, so the
                // redraw below uses its channel.
                sensor = (Sensor) result.getSerializable("sensor");
                Common.logWithTID(TAG, "time to get sensor data");
                // get sensor data
                Packet reply = helper.getSensorData(sensor);
                if (isCancelled()) {
                    Common.logWithTID(TAG, "cancel bg task");
                    return STATE_USER_CANCELLED;
                }
                // Only a reply carrying CODE_GET_SENSOR_DATA triggers a redraw; any other reply
                // goes straight to the next pass.
                if (reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
                    Common.logWithTID(TAG, "refresh screen");
                    publishProgress(sensor.channel_no);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            LinearLayout sv = (LinearLayout)findViewById(R.id.sv_view);
            // assume there are group and meter list from the gateway
            int cnt = sv.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View v = sv.getChildAt(i);
                if (v instanceof EMeterPanelGroup) {
                    EMeterPanelGroup grp = (EMeterPanelGroup)v;
                    grp.updateInfo(values[0]);
                } else {
                    EMeterPanelNode node = (EMeterPanelNode)v;
                    node.updateInfo(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);            
            logger.debug(TAG + ": onPostExecute");
        }
    }
}
