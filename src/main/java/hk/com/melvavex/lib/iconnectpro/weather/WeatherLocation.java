/*
 * Edits one saved weather location, or creates a new one, as a chain of continent, country, region
 * and city choices. The caller passes the entry's index in `LocationList`, or -1 for a new one.
 * Each row opens a picker activity with request code 0 to 3, and `onActivityResult` stores the
 * pick and clears every level below it. `buildList` redraws the rows from loc through
 * `CountryTable`, `CRegionTable` and `CityTable`, and the save button writes loc into
 * `LocationList` only once a city is chosen.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.BaseItem;
import hk.com.melvavex.lib.iconnectpro.BaseItemAdapter;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;

import java.util.ArrayList;

public class WeatherLocation extends BaseActivity {

	private static final String TAG = "WeatherLocation";
	
	private BaseItemAdapter adapter;
    private ArrayList<BaseItem> items;
    /**
     * The location being edited; it is a separate object from the entries in `LocationList` until
     * it is saved.
     */
    private Location loc;
    /**
     * Index of the edited entry in `LocationList`, or -1 when adding; it is kept across state
     * restore so that save and delete target the same entry.
     */
    private int _pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weather_location);
		setupTitleBar(R.string.location, R.drawable.save);
		
		if (savedInstanceState != null)
			_pos = savedInstanceState.getInt(getString(R.string.location));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(getString(R.string.location), _pos);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	
		Intent intent = getIntent();
		// The extra is read once and removed, so a later `onStart`, such as on return from a
		// picker, keeps the edited loc instead of building it again from the list.
		if (intent.hasExtra(getString(R.string.location))) {
			_pos = intent.getIntExtra(getString(R.string.location), -1);
			intent.removeExtra(getString(R.string.location));
			Button deleteBtn = (Button) findViewById(R.id.btn_delete);
			// The delete button is hidden for a new location, so `deleteBtnAction` can only be
			// triggered when `_pos` names an existing entry.
			if (_pos == -1) {
				// -- add one new location
				loc = new Location();
				deleteBtn.setVisibility(View.INVISIBLE);
			}
			else {
				// A copy without the forecast: it goes to the pickers in an Intent, and the saved
				// entry stays as it is until save.
				Location l = LocationList.getInstance().get(_pos);
				loc = new Location(l.continent, l.country, l.region, l.city);
				deleteBtn.setVisibility(View.VISIBLE);
			}
		}
		buildList();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Each picker returns a choice for its own level, and the levels below it are reset to
		// `NO_VALUE` because they belonged to the previous choice. Results other than `RESULT_OK`
		// leave loc unchanged.
		switch (requestCode) {
		case 0:		// Continent
			if (resultCode == RESULT_OK) {
				// The continent picker returns only a number, which is written into the existing
				// loc; the other pickers return a whole `Location` that replaces loc.
				loc.continent = intent.getIntExtra(getString(R.string.continent), 0);
				loc.country = Location.NO_VALUE;
				loc.region = Location.NO_VALUE;
				loc.city = Location.NO_VALUE;
			}
			break;
		case 1:		// Country
			if (resultCode == RESULT_OK) {
				loc = (Location) intent.getSerializableExtra(getString(R.string.location));
				loc.region = Location.NO_VALUE;
				loc.city = Location.NO_VALUE;
				logger.debug("WeatherLocation: get back result, country = " + loc.country);
			}
			break;
		case 2:		// Region
			if (resultCode == RESULT_OK) {
				loc = (Location) intent.getSerializableExtra(getString(R.string.location));
				loc.city = Location.NO_VALUE;
			}
			break;
		case 3:		// City
			if (resultCode == RESULT_OK) {
				loc = (Location) intent.getSerializableExtra(getString(R.string.location));
			}
			break;
		}
	}

	private void buildList() {
		
		String continent_s = "", country_s = "", region_s = "", city_s = "";
		
		ListView listView = (ListView) findViewById(R.id.base_list);
        
		items = new ArrayList<BaseItem>();
		
		// A missing continent is stored as 0, which matches no case below, so the continent row
		// shows an empty value.
		if (loc.continent == Location.NO_VALUE)
			loc.continent = 0;
		switch (loc.continent) {
		case 1:
			continent_s = getString(R.string.asia_and_australia);
			break;
		case 2:
			continent_s = getString(R.string.europe);
			break;
		case 3:
			continent_s = getString(R.string.north_america);
			break;
		}
		BaseItem item = new BaseItem(getString(R.string.continent), continent_s, BaseItem.ITEM_TYPE_TOP_ARROW);
		items.add(item);

		if (loc.country == Location.NO_VALUE) {
			item = new BaseItem(getString(R.string.country), BaseItem.ITEM_TYPE_BOTTOM_ARROW);
			items.add(item);
		}
		else {
			country_s = CountryTable.getInstance().getCountryName(loc.country, loc.continent);
			item = new BaseItem(getString(R.string.country), country_s, BaseItem.ITEM_TYPE_BOTTOM_ARROW);
			items.add(item);
		}

		// Region and city rows appear only once a country is chosen, and a spacer row separates
		// them from the continent and country rows.
		if (loc.country != Location.NO_VALUE) {
			BaseItem separatorItem = new BaseItem(BaseItem.ITEM_TYPE_SPACE);
			items.add(separatorItem);
			CountryTable ctable = CountryTable.getInstance();
			int region_count = ctable.regionCount(loc.country, loc.continent);
			int region_start = ctable.regionStartIndex(loc.country, loc.continent);
			CRegionTable crtable = CRegionTable.getInstance();
			CityTable citytable = CityTable.getInstance();
			// A country with no regions goes straight to a single city row, whose index counts
			// from the country's first city.
			if (region_count == 0) {
				if (loc.city == Location.NO_VALUE) {
					item = new BaseItem(getString(R.string.city), BaseItem.ITEM_TYPE_ONE_ARROW);
					items.add(item);				
				}
				else {
					int city_start = ctable.cityStartIndex(loc.country, loc.continent);
					city_s = citytable.getName(loc.city + city_start);
					item = new BaseItem(getString(R.string.city), city_s, BaseItem.ITEM_TYPE_ONE_ARROW);
					items.add(item);
				}				
			}
			else {
				if (loc.region == Location.NO_VALUE) {
					item = new BaseItem(getString(R.string.region), BaseItem.ITEM_TYPE_TOP_ARROW);
					items.add(item);
				}
				else {
					region_s = crtable.getName(loc.region, loc.country, loc.continent);
					item = new BaseItem(getString(R.string.region), region_s, BaseItem.ITEM_TYPE_TOP_ARROW);
					items.add(item);
				}				
				if (loc.city == Location.NO_VALUE) {
					item = new BaseItem(getString(R.string.city), BaseItem.ITEM_TYPE_BOTTOM_ARROW);
					items.add(item);
				}
				else {
					// `loc.city` is an index within its region or country, not into `CityTable`,
					// and the start offset turns it into a table index. For example, with
					// `region_start` 10 and `loc.region` 2, `CRegionTable` entry 12 gives the city
					// start, say 40, and `loc.city` 3 then reads `CityTable` entry 43.
					int city_start = -1;
					if (loc.region == Location.NO_VALUE) {
						city_start = ctable.cityStartIndex(loc.country, loc.continent);
					}
					else {
						city_start = crtable.getCityStart(loc.region + region_start);
					}
					city_s = citytable.getName(loc.city + city_start);
					item = new BaseItem(getString(R.string.city), city_s, BaseItem.ITEM_TYPE_BOTTOM_ARROW);
					items.add(item);
				}			
			}
		}
				
        adapter = new BaseItemAdapter(this, R.layout.two_title_row, items);
        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				BaseItem gotItem = items.get(position);
				// Rows are told apart by their title text, so the four titles must stay distinct.
				// The continent picker receives the continent number, the other pickers receive
				// the whole loc, and the request code selects the branch in `onActivityResult`.
				if (gotItem.getTitle().equals(getString(R.string.continent))) {
					Intent intent = new Intent();
					intent.setClass(WeatherLocation.this, Continent.class);
					intent.putExtra(getString(R.string.continent), loc.continent);
					startActivityForResult(intent, 0);
				}
				else if (gotItem.getTitle().equals(getString(R.string.country))) {
					Intent intent = new Intent();
					intent.setClass(WeatherLocation.this, Country.class);
					intent.putExtra(getString(R.string.location), loc);
					startActivityForResult(intent, 1);
				}
				else if (gotItem.getTitle().equals(getString(R.string.region))) {
					Intent intent = new Intent();
					intent.setClass(WeatherLocation.this, Region.class);
					intent.putExtra(getString(R.string.location), loc);
					startActivityForResult(intent, 2);
				}
				else if (gotItem.getTitle().equals(getString(R.string.city))) {
					Intent intent = new Intent();
					intent.setClass(WeatherLocation.this, City.class);
					intent.putExtra(getString(R.string.location), loc);
					startActivityForResult(intent, 3);
				}
			}
        });        
	}

	public void barRightBtnAction(View v) {
		// Saving needs a city; without one an alert is shown and the screen stays open.
		if (loc.city == Location.NO_VALUE) {
			// -- city must be selected before return
			alert = Common.alertUser(this, getString(R.string.error), 
					getString(R.string.w_msg1), getString(R.string.ok), alert_empty_cb);			
		}
		else {
			LocationList locationList = LocationList.getInstance();
			// An edited location is removed and then added again, so it moves to the end of the
			// list.
			if (_pos != -1)
				locationList.remove(_pos);
			
			locationList.add(loc);
			finish();
		}
	}

	public void deleteBtnAction(View v) {
		LocationList locationList = LocationList.getInstance();
		// Removes by index, using the `_pos` passed in by the list screen.
		locationList.remove(_pos);
		finish();
	}
	
}
