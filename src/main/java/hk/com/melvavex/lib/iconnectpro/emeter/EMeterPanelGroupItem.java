/*
 * Shows one meter as a row inside a group panel, with its name, image, usage and share of the
 * house total, and opens the meter's detail screen when the row is tapped. setMeter stores the
 * meter and fills the row, and later updateInfo calls refresh it.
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
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class EMeterPanelGroupItem extends LinearLayout {

	private Meter meter;

	private TextView name;
	private ImageView image;
	private TextView value;
	private TextView title;

	public EMeterPanelGroupItem(Context context) {
		super(context);
		loadViews();
	}

	public EMeterPanelGroupItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}

	public void setMeter(Meter m) {
		meter = m;
		name.setText(meter.name);
		image.setImageBitmap(meter.getImage());
		// Passes the meter's own channel, so the channel check in updateInfo lets this first fill
		// through.
		updateInfo(meter.channel_no, SensorHelper.getInstance().getTotalFromEMeter(SensorHelper.EMETER_USAGE_SINCE));
	}

	public void updateInfo(int channel, float total) {
		// Returns unchanged unless a meter is set and on the given channel, so the group can pass
		// the same channel to every row.
		if (meter == null || meter.channel_no != channel)
			return;
		// Only a connected meter shows figures: kwh 512.4 rounds to 512 and shows as 5.12; any
		// other status shows '?'.
		if (meter.status_mask == Sensor.STATUS_CONNECTED) {
			float usage = meter.meter.kwh;
			int t = (int) (usage + 0.5f);
			float f = t;
			value.setText(String.format("%.2f", f / 100));
			float percent = 100 * usage / total;
			t = (int) (percent + 0.5f);
			title.setText(String.format("%d%% %s", t, getContext().getString(
					R.string.of_total)));
		} else {
			value.setText("?");
			title.setText(String.format("?%% %s", getContext().getString(
					R.string.of_total)));
		}
	}

	// private

	private void loadViews() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				infService);
		li.inflate(R.layout.emeter_panel_group_row, this, true);

		name = (TextView) findViewById(R.id.name);
		image = (ImageView) findViewById(R.id.sensor_image);
		value = (TextView) findViewById(R.id.value);
		title = (TextView) findViewById(R.id.title);

		LinearLayout panel = (LinearLayout) findViewById(R.id.panel_row);
		panel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getContext(), EMeterPanelDetail.class);
				// The extra key is the channel string resource, and its value is this meter's
				// channel number.
				intent.putExtra(getContext().getString(R.string.channel),
						meter.channel_no);
				getContext().startActivity(intent);
			}
		});
	}

}
