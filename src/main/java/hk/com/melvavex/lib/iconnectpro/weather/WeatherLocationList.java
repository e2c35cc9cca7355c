/*
 * Lists the city name of each saved weather location and opens `WeatherLocation`, either to edit a
 * tapped entry or, through the title bar button, to add a new one. The list is rebuilt in every
 * `onStart`, so changes saved in `WeatherLocation` appear when this screen comes back. The add
 * button is hidden once five or more locations are saved.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.BaseItem;
import hk.com.melvavex.lib.iconnectpro.BaseItemAdapter;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;

import java.util.ArrayList;

public class WeatherLocationList extends BaseActivity {

	private static final String TAG = "WeatherLocationList";
	
	private BaseItemAdapter adapter;
    private ArrayList<BaseItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);
		setupTitleBar(R.string.location_list, R.drawable.add);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		buildList();
		LocationList locationList = LocationList.getInstance();
		ImageButton addBtn = (ImageButton) findViewById(R.id.bar_right_btn);
		// At five or more locations the add button is hidden, while existing entries can still be
		// edited or deleted.
		addBtn.setVisibility((locationList.size() >= 5) ? View.INVISIBLE : View.VISIBLE);	
	}
	
	private void buildList() {

		ListView listView = (ListView) findViewById(R.id.base_list);
        
        ArrayList<String> names = buildDataList();

        items = Common.buildBaseArrowItemList(names);
        
        adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row position is passed as the `LocationList` index; `buildDataList` adds one
				// name per location in list order, so the two match as long as each name becomes
				// one row.
				Intent intent = new Intent();
				intent.setClass(WeatherLocationList.this, WeatherLocation.class);
				intent.putExtra(getString(R.string.location), position);
				startActivity(intent);
			}
        });        
	}

	private ArrayList<String> buildDataList() {
		
		ArrayList<String> names = new ArrayList<String>();
		
		LocationList locationList = LocationList.getInstance();
		
		CountryTable ctable = CountryTable.getInstance();
		CRegionTable crtable = CRegionTable.getInstance();
		CityTable citytable = CityTable.getInstance();
		
		for (int i = 0; i < locationList.size(); i++) {
			Location loc = locationList.get(i);
			int region_count = ctable.regionCount(loc.country, loc.continent);
			int region_start = ctable.regionStartIndex(loc.country, loc.continent);
			int city_start = -1;
			// if no region available or no region selected
			if (region_count == 0 || loc.region == Location.NO_VALUE) {
				city_start = ctable.cityStartIndex(loc.country, loc.continent);
			}
			else {
				// Here the city index is relative to the chosen region's first city, found in
				// `CRegionTable` at the region's offset from the country's first region.
				city_start = crtable.getCityStart(loc.region + region_start);
			}
			// The relative `loc.city` plus the start offset gives the `CityTable` entry whose name
			// is listed.
			String city_name = citytable.getName(loc.city + city_start);
			names.add(city_name);
		}		
		return names;
	}
	
	public void barRightBtnAction(View v) {
		Intent intent = new Intent();
		intent.setClass(this, WeatherLocation.class);
		// -1 tells `WeatherLocation` to start a new, empty location and to hide its delete button.
		intent.putExtra(getString(R.string.location), -1);
		startActivity(intent);
	}
	
}
