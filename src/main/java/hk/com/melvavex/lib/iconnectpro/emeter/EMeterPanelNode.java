/*
 * Shows either one meter node or, when the node is null, the house total, as a tappable panel that
 * opens the detail screen. setNode resolves the node's channel to its Meter for the name and
 * image, then fills in the usage figures. updateInfo refreshes those figures later and ignores
 * channels that are not the node's.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.MeterNode;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class EMeterPanelNode extends LinearLayout {

	private MeterNode node;

	private TextView name;
	private ImageView image;
	private TextView value;
	private TextView title;

	public EMeterPanelNode(Context context) {
		super(context);
		loadViews();
	}

	public EMeterPanelNode(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}

	public void setNode(MeterNode nd) {
		node = nd;
		if (node != null) {
			SensorHelper helper = SensorHelper.getInstance();
			// Resolves the channel through the helper's index, the same way the group panel builds
			// its rows.
			int no = nd.getChannelForNode();
			int idx = helper.getSensorIndex(SensorHelper.TYPE_METER, no);
			Meter s = (Meter) helper.getSensorByIndex(
					SensorHelper.TYPE_METER, idx);
			name.setText(s.name);
			image.setImageBitmap(s.getImage());

			updateInfo(node.getChannelForNode());
		} else {
			// no node: show the house total
			name.setText(getContext().getString(R.string.total));
			image.setImageResource(R.drawable.house);
			title.setText(getContext().getString(R.string.total_usage));
			// The channel is not checked in the total case, so any value works here.
			updateInfo(0);
		}
	}

	public void updateInfo(int channel) {
		float total = SensorHelper.getInstance().getTotalFromEMeter(SensorHelper.EMETER_USAGE_SINCE);
		if (node != null) {
			int no = node.getChannelForNode();
			if (no == channel) {
				float usage = node.getUsage();
				// -1 means usage is unknown; otherwise the figure is shown in hundredths and as a
				// rounded percent of the house total, as in the group panel.
				if (usage != -1) {
					int t = (int) (0.5f + usage);
					float f = t;
					value.setText(String.format("%.2f", f / 100));
					float percent = 100 * usage / total;
					t = (int) (0.5f + percent);
					title.setText(String.format("%d%% %s", t, getContext()
							.getString(R.string.of_total)));
				} else {
					value.setText("?");
					title.setText(String.format("?%% %s", getContext()
							.getString(R.string.of_total)));
				}
			}
		} else {
			// The total case sets only the value, and the title keeps the total_usage text from
			// setNode. A total of 4321.7 rounds to 4322 and shows as 43.22.
			int t = (int) (0.5f + total);
			float f = t;
			value.setText(String.format("%.2f", f / 100));
		}
	}

	// private

	private void loadViews() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				infService);
		li.inflate(R.layout.emeter_panel_node, this, true);

		name = (TextView) findViewById(R.id.name);
		image = (ImageView) findViewById(R.id.sensor_image);
		value = (TextView) findViewById(R.id.value);
		title = (TextView) findViewById(R.id.title);

		LinearLayout panel = (LinearLayout) findViewById(R.id.panel);
		panel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (node == null) {
					GroupList<MeterNode> list = SensorHelper.getInstance()
							.getSensorGroupList(SensorHelper.TYPE_METER);
					// When the group list has a single entry, tapping the total panel opens
					// nothing.
					if (list.size() == 1) return;
				} 
				Intent	intent = new Intent();
				intent.setClass(getContext(), EMeterPanelDetail.class);
				intent.putExtra(getContext().getString(R.string.channel), 
						node != null ? node.getChannelForNode() : -1);
				getContext().startActivity(intent);
			}
		});
	}

}
