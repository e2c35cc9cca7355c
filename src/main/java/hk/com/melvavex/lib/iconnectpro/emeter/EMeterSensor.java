/*
 * Sensor edit screen for electricity meters, built on SensorActivity. onCreate sets the add-sensor
 * message and inflates the meter layout into the sensor_sv2 container. The icon handlers each pass
 * one drawable to setPhotoIcon, and the save and delete hooks keep the meter group list in step
 * with the sensor's channel.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorActivity;
import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.MeterNode;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class EMeterSensor extends SensorActivity {

	private String TAG = "EMeterSensor";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addMessageId = R.string.add_sensor_msg2;
		setupView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupView() {
		LinearLayout sv = (LinearLayout) findViewById(R.id.sensor_sv2);
		Common.inflate(R.layout.sensor_emeter, sv, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onUpdateViewInfo() {
		super.onUpdateViewInfo();
	}

	/**
	 * Each icon handler only picks a drawable and leaves storing it to setPhotoIcon.
	 */
	public void btnIcon2Action(View v) {
		setPhotoIcon(R.drawable.icon_2);
	}

	public void btnIcon3Action(View v) {
		setPhotoIcon(R.drawable.icon_3);
	}

	public void btnIcon5Action(View v) {
		setPhotoIcon(R.drawable.icon_5);
	}

	public void btnIcon6Action(View v) {
		setPhotoIcon(R.drawable.icon_6);
	}

	public void btnIcon7Action(View v) {
		setPhotoIcon(R.drawable.icon_7);
	}

	public void btnIcon8Action(View v) {
		setPhotoIcon(R.drawable.icon_8);
	}

	public void btnIcon9Action(View v) {
		setPhotoIcon(R.drawable.icon_9);
	}

	public void btnIcon10Action(View v) {
		setPhotoIcon(R.drawable.icon_10);
	}

	public void btnIcon11Action(View v) {
		setPhotoIcon(R.drawable.icon_11);
	}

	public void btnIcon12Action(View v) {
		setPhotoIcon(R.drawable.icon_12);
	}

	@Override
	protected void onSaved() {
		super.onSaved();
		// add a node for a new channel that is not yet in any group
		GroupList<MeterNode> list = SensorHelper.getInstance()
				.getSensorGroupList(SensorHelper.TYPE_METER);
		// The two checks keep a channel from being listed twice: a node is added only if the
		// channel is neither inside a group nor already a standalone node, and addAfterFirst
		// leaves the first entry in place.
		if (!list.isExistNodeInGroupForChannel(sensor.channel_no)
				&& !list.isExistNodeForChannel(sensor.channel_no)) {
			MeterNode node = new MeterNode(Node.NODE_TYPE_NODE);
			node.setChannelForNode(sensor.channel_no);
			list.addAfterFirst(node);
		}
	}

	@Override
	protected void onDeleted() {
		super.onDeleted();
		GroupList<MeterNode> list = SensorHelper.getInstance()
				.getSensorGroupList(SensorHelper.TYPE_METER);
		// Removes the deleted sensor's channel from the meter group list, after SensorActivity's
		// own delete handling has run.
		list.deleteChannel(sensor.channel_no);
	}
}
