/*
 * Shows the weather settings menu as a list: rows for the three sensor types, a locations row that
 * appears only when App.weather_only is false, and a general settings row, separated by space
 * rows. A tapped row is recognised by comparing its title with the localized strings, not by its
 * position, so the optional row does not shift the handling of the others. Sensor rows open
 * SensorListActivity with the matching SensorHelper type, stored under a key taken from
 * R.string.type. The locations list is started for a result, which onActivityResult only logs.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.BaseItem;
import hk.com.melvavex.lib.iconnectpro.BaseItemAdapter;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorListActivity;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;

public class WeatherSetting extends BaseActivity {
	private static final String KEY_POS = "pos";
	private static final String TAG = "WeatherSetting";
	/**
	 * Backs the adapter; list positions index it directly in the click listener.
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
		ListView list = (ListView) findViewById(R.id.base_list);
		items = new ArrayList<BaseItem>();
		
		BaseItem bi = new BaseItem(getString(R.string.temperature_humidity), BaseItem.ITEM_TYPE_TOP_ARROW);
		items.add(bi);
		
		bi = new BaseItem(getString(R.string.wind_temperature_humidity), BaseItem.ITEM_TYPE_MIDDLE_ARROW);
		items.add(bi);
		
		bi = new BaseItem(getString(R.string.rainfall), BaseItem.ITEM_TYPE_BOTTOM_ARROW);
		items.add(bi);
		
		bi = new BaseItem(BaseItem.ITEM_TYPE_SPACE);
		items.add(bi);
		
		// Omitting these two rows in weather-only mode needs no change in the click handling,
		// because rows are matched by title.
		if (!App.weather_only) {
			bi = new BaseItem(getString(R.string.locations_setting), BaseItem.ITEM_TYPE_ONE_ARROW);
			items.add(bi);
			
			bi = new BaseItem(BaseItem.ITEM_TYPE_SPACE);
			items.add(bi);
		}

		bi = new BaseItem(getString(R.string.general_setting), BaseItem.ITEM_TYPE_ONE_ARROW);
		items.add(bi);
		
		adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onItemClickListener);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BaseItem bi = items.get(position);
			
			if (bi.getTitle().equals(getString(R.string.locations_setting))) {
				Intent intent = new Intent();
				intent.setClass(WeatherSetting.this, WeatherLocationList.class);
				// Request code 0 is the one onActivityResult handles; KEY_POS 2 is passed to the
				// locations list.
				intent.putExtra(KEY_POS, 2);
				startActivityForResult(intent, 0);
			} else if (bi.getTitle().equals(getString(R.string.general_setting))) {
				Intent intent = new Intent();
				intent.setClass(WeatherSetting.this, WeatherSettingGeneral.class);
				startActivity(intent);
			} else if (bi.getTitle().equals(getString(R.string.temperature_humidity))) {
				Intent intent = new Intent();
				intent.setClass(WeatherSetting.this, SensorListActivity.class);
				intent.putExtra(getString(R.string.type), SensorHelper.TYPE_TEMP_HUM);
				startActivity(intent);
			} else if (bi.getTitle().equals(getString(R.string.wind_temperature_humidity))) {
				Intent intent = new Intent();
				intent.setClass(WeatherSetting.this, SensorListActivity.class);
				intent.putExtra(getString(R.string.type), SensorHelper.TYPE_TEMP_HUM_WIND);
				startActivity(intent);
			} else if (bi.getTitle().equals(getString(R.string.rainfall))) {
				Intent intent = new Intent();
				intent.setClass(WeatherSetting.this, SensorListActivity.class);
				intent.putExtra(getString(R.string.type), SensorHelper.TYPE_RAINFALL);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				int index = data.getIntExtra(KEY_POS, -1);
				logger.debug(TAG + ": index = " + index);
			}
			break;
		default:
			break;
		}
	}
}
