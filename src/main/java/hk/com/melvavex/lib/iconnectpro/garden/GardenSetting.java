/*
 * Shows the garden settings menu as a list with a sensor-list entry, a spacer row and a
 * general-setting entry, and opens the matching activity when a row is tapped. On every start it
 * asks SensorHelper how many soil sensors exist. If there are none, it offers through
 * Common.alertUser to jump to the soil sensor list. Both routes into SensorListActivity pass
 * SensorHelper.TYPE_SOIL under the key from R.string.type, and only the prompt also sets the skip
 * extra.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.BaseItem;
import hk.com.melvavex.lib.iconnectpro.BaseItemAdapter;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorListActivity;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;

/**
 * list to show what you can do in garden setting
 *
 */
public class GardenSetting extends BaseActivity {
	private static final String TAG = "GardenSetting";
	/**
	 * Backing rows for the adapter; click positions index straight into this list, so its order
	 * must match the rows the ListView shows.
	 */
	private ArrayList<BaseItem> items;
	private BaseItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);
		setupTitleBar(R.string.settings);
		buildList();
	}

	private void buildList() {
		// setup the list view
		ListView list = (ListView) findViewById(R.id.base_list);
		items = new ArrayList<BaseItem>();
		
		BaseItem item;
		
		item = new BaseItem(getString(R.string.sensor_list), BaseItem.ITEM_TYPE_ONE_ARROW);
		items.add(item);
		// The spacer row is built without a title string and sits between the two tappable
		// entries.
		item = new BaseItem(BaseItem.ITEM_TYPE_SPACE);
		items.add(item);
		item = new BaseItem(getString(R.string.general_setting), BaseItem.ITEM_TYPE_ONE_ARROW);
		items.add(item);

		adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BaseItem item = items.get(position);
				// Rows are told apart by comparing their title with the string resources, so
				// changing either resource text changes which row opens which screen.
				if (item.getTitle().equals(getString(R.string.sensor_list))) {
					Intent intent = new Intent();
					intent.setClass(GardenSetting.this, SensorListActivity.class);
					intent.putExtra(getString(R.string.type), SensorHelper.TYPE_SOIL);
					startActivity(intent);
				} else if (item.getTitle().equals(getString(R.string.general_setting))) {
					Intent intent = new Intent();
					intent.setClass(GardenSetting.this, GardenSettingGeneral.class);	
					startActivity(intent);			
				}
				
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// check if there is no sensor of this type yet
		SensorHelper helper = SensorHelper.getInstance();
		// This runs on every start, not only the first, so the prompt comes back each time the
		// user returns while the soil sensor count is still zero.
		if (helper.getNoOfSensors(SensorHelper.TYPE_SOIL) == 0) {
			Common.OnReturnListener callback = new Common.OnReturnListener() {

				@Override
				public void onReturn(Object object) {
					// A button has reported back, so the dialog is over and the inherited alert
					// reference is dropped.
					alert = null;
					String button = (String) object;
					// Cancel does nothing; only the OK label opens the sensor list.
					if (!button.equals(getString(R.string.cancel))) {
						if (button.equals(getString(R.string.ok))) {
							// open the sensor list
							Intent intent = new Intent();
							intent.setClass(GardenSetting.this, SensorListActivity.class);
							intent.putExtra(getString(R.string.type), SensorHelper.TYPE_SOIL);
							intent.putExtra(getString(R.string.skip), true);
							startActivity(intent);
						}
					}
				}
				
			};
			
			alert = Common.alertUser(
					this,
					getString(R.string.no_sensor),
					getString(R.string.sensor_list_msg1),
					getString(R.string.cancel),
					getString(R.string.ok),
					callback);
		}
	}
}
