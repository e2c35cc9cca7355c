/*
 * Shows the socket panels built from the socket group list and keeps them in step with the
 * gateway. One background AsyncTask does this work; it is started in onStart and cancelled in
 * onStop. On each pass the task requests socket status when that is due, waits for the next sensor
 * whose data needs updating, and then either sends a pending on/off command or fetches that
 * sensor's data. setChannelsOnOff hands a command to the task through three fields shared between
 * the UI thread and the task. Results return to the UI thread as progress values, which drive a
 * progress dialog and updateOnOff on every panel.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.app.ProgressDialog;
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
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;
import hk.com.melvavex.lib.iconnectpro.db.Socket;
import hk.com.melvavex.lib.iconnectpro.db.SocketNode;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

public class SocketActivity extends BaseActivity {
    /**
     * The running task while the screen is started; set to null after onStop so the next onStart
     * creates a new one, since an AsyncTask executes only once.
     */
    private AsyncTask<Void, Integer, Integer> _bgTask = null;

    private String TAG = "SocketActivity";

    /**
     * Pending command flag: set by setChannelsOnOff and cleared by the task when it starts sending
     * the command.
     */
    private boolean bg_hasCmd;
    /**
     * Channels of the pending command; also read on the UI thread to map a progress index back to
     * a channel.
     */
    private int[] bg_channel;
    private boolean bg_onoff;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.socket);

        setupTitleBar(R.string.socket, R.drawable.info);
    }


    @Override
    protected void onStart() {
        super.onStart();

        Common.logWithTID(TAG, "onStart ...");

        // Panels are rebuilt on every start from the current group list.
        setupView();

        // Any command queued before onStop is dropped.
        bg_hasCmd = false;
        if (_bgTask == null) {
            Common.logWithTID(TAG, "onStartCallback, start Task");
            _bgTask = new BgGetData(); 
            _bgTask.execute();            
        }

    }


    /**
     * Queues an on/off command for the given channels and ends the task's current wait for a
     * sensor; a second call made before the task takes the first one replaces it.
     */
    public void setChannelsOnOff(int[] channels, boolean onoff) {
        bg_channel = channels;
        bg_onoff = onoff;
        bg_hasCmd = true;
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (_bgTask != null) {
            // cancel(true) also interrupts the task's thread; the task checks isCancelled after
            // each wait and gateway call and then returns.
            _bgTask.cancel(true);
            _bgTask = null;
        }
    }


    private void setupView() {
        LinearLayout sv = (LinearLayout) findViewById(R.id.sv_view);
        // List order decides panel order; each item is a SocketNode, and a group gets a group
        // panel, a single node gets a node panel, and any other type gets a master panel.
        sv.removeAllViews();

        GroupList list = SensorHelper.getInstance().getSensorGroupList(SensorHelper.TYPE_SOCKET);

        for (int i = 0; i < list.size(); i++) {
            SocketNode node = (SocketNode) list.get(i);

            if (node.getType() == Node.NODE_TYPE_GROUP) {
                SocketPanelGroup grp = new SocketPanelGroup(this);
                grp.setGroup(node);
                sv.addView(grp);
            } else if (node.getType() == Node.NODE_TYPE_NODE) {
                SocketPanelNode n = new SocketPanelNode(this);
                n.setNode(node);
                sv.addView(n);
            } else {
                SocketPanelMaster master = new SocketPanelMaster(this);
                sv.addView(master);
            }
        }
    }

    public void barRightBtnAction(View v) {
        Intent intent = new Intent();
        // Opens the SocketSetting screen.
        intent.setClass(this, SocketSetting.class);
        startActivity(intent);
    }


    private class BgGetData extends AsyncTask<Void, Integer, Integer> {
        private final int STATE_DONE = 0;
        private final int STATE_USER_CANCELLED = 1;
        private final int STATE_ERROR = 2;


        // apart from a command's progress: -1, then the index of each channel sent
        private final int PROGRESS_WAIT = -2;

        /**
         * Shown while a command is being sent; null otherwise.
         */
        private ProgressDialog _dialog = null;

        /**
         * Sensor taken from the latest update bundle and passed to the data request.
         */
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

            while(true) {

                // check update schedule and update
                long t = sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_SOCKET);
                
                // A schedule time of 0 means a status request is due now.
                if (t == 0) {
                    helper.getSensorStatus(SensorHelper.TYPE_SOCKET);
                }

                if (isCancelled()) {
                    return STATE_USER_CANCELLED;
                }

                // find waiting time
                Bundle b = sHelper.getSensorWhichDataNeedUpdate(SensorHelper.TYPE_SOCKET);
                // No sensor needs data: wait up to 5 s, checking every 200 ms, and end early only
                // on cancellation, because a pending command is sent only in the branch below.
                if (b == null) {
                    t = 5000;

                    Common.waitUntilOrTimeExpired(t, 200, new CheckCommand() {
                        @Override
                        public boolean check() {
                            return isCancelled();
                        }
                    });

                } else {

                    if (isCancelled()) {
                        Common.logWithTID(TAG, "cancel bg task");
                        return STATE_USER_CANCELLED;
                    }

                    // Milliseconds until this sensor's data is due; 0 or less fetches at once.
                    t = b.getLong("time");

                    // wait

                    if (t > 0) {
                        Common.logWithTID(TAG, "wait " + t + "ms ...");

                        // The wait also ends early when a command is queued, so a command goes out
                        // without waiting for the sensor's time, and the sensor is fetched on a
                        // later pass.
                        Common.waitUntilOrTimeExpired(t, 200, new CheckCommand() {
                            @Override
                            public boolean check() {
                                return isCancelled() || bg_hasCmd;
                            }
                        });
                    }

                    if (isCancelled()) {
                        Common.logWithTID(TAG, "cancel bg task");
                        return STATE_USER_CANCELLED;
                    }

                    // A queued command takes priority over the data fetch in this pass.
                    if (bg_hasCmd) {
                        // taken, so it is sent once
                        bg_hasCmd = false;
                        // display progress dialog
                        publishProgress(-1);

                        // set socket state                           
                        for (int i = 0; i < bg_channel.length; i++) {
                            // Each call waits for the gateway's reply; cancellation is checked
                            // after each one, so a stop ends the command between channels.
                            Packet reply = helper.setSocketOnOff(bg_channel[i], bg_onoff);
                            if (isCancelled()) {
                                Common.logWithTID(TAG, "cancel bg task");
                                return STATE_USER_CANCELLED;
                            }
                            if (reply.getCommand() == Codes.CODE_SET_SOCKET) {
                                Common.logWithTID(TAG, "refresh screen");
                            }
                            // Progress index i stands for bg_channel[i]; for example, channels {3,
                            // 5} publish -1, 0 and 1, which open the dialog, update channel 3,
                            // then update channel 5 and close the dialog.
                            publishProgress(i);
                        }
                            
                    } else {
                   
                        // get data
                        sensor = (Sensor) b.getSerializable("sensor");
                        Common.logWithTID(TAG, "time to get sensor data");

                        Packet reply = helper.getSensorData(sensor);
                        if (isCancelled()) {
                            Common.logWithTID(TAG, "cancel bg task");
                            return STATE_USER_CANCELLED;
                        }
                        // Only a reply carrying the sensor-data code refreshes the panels.
                        if (reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
                            Common.logWithTID(TAG, "refresh screen");
                            publishProgress(PROGRESS_WAIT);
                        }                
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int p = values[0];
            if (p != PROGRESS_WAIT) {
                if (p == -1) {
                    // The user cannot cancel this dialog (last argument false); it closes on the
                    // last channel or in onCancelled.
                    _dialog = ProgressDialog.show(SocketActivity.this,
                            getString(R.string.please_wait),
                            getString(R.string.socket_msg2), true, false);
                } else {
                    SocketActivity.this.updateOnOff(bg_channel[p]);
                    // The last channel index closes the dialog that was opened for -1.
                    if (p == bg_channel.length - 1) {
                        _dialog.dismiss();
                        _dialog = null;
                    }
                }
            } else {
                // one data reply carries the state of every socket
                Sensors<Socket> sockets = SensorHelper.getInstance().getSensorList(SensorHelper.TYPE_SOCKET);
                for (Socket s : sockets.list) {
                    SocketActivity.this.updateOnOff(s.channel_no);
                }
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            // stopped while sending: the progress dialog of the command goes too
            if (_dialog != null) {
                _dialog.dismiss();
                _dialog = null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            logger.debug(TAG + ": onPostExecute");
        }
    }

    /**
     * Passes the channel to every group and node panel so each can refresh it; master panels and
     * other children are skipped.
     */
    public void updateOnOff(int channel) {
        LinearLayout sv = (LinearLayout) findViewById(R.id.sv_view);
        int cnt = sv.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = sv.getChildAt(i);

            if (v instanceof SocketPanelGroup) {
                SocketPanelGroup grp = (SocketPanelGroup) v;
                grp.updateChannel(channel);
            }
            else if (v instanceof SocketPanelNode) {
                SocketPanelNode node = (SocketPanelNode) v;
                node.updateChannel(channel);
            }
        }

    }
}
