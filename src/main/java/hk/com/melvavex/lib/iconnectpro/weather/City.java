/*
 * Lets the user pick a city for the Location passed in the launching intent and returns that
 * Location with its city updated. loc is read in onStartGetSelectedPos and used by the later list
 * hooks, so that hook must run first. The city range covers the whole country when no region is
 * chosen, otherwise only the chosen region's cities.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SelectListActivity;

import java.util.ArrayList;

public class City extends SelectListActivity {
	private Location loc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateTitleOnBar(R.string.city);
	}
	
	@Override
	protected int onStartGetSelectedPos() {
		super.onStartGetSelectedPos();
		Intent intent = getIntent();
		loc = (Location) intent.getSerializableExtra(getString(R.string.location));
		// Requires the location extra; the stored city index becomes the preselected position.
		return loc.city;
	}
	
	@Override
	protected ArrayList<String> onBuildDataList() {
		super.onBuildDataList();
		CountryTable  countryTable = CountryTable.getInstance();
		int regionStart = countryTable.regionStartIndex(loc.country, loc.continent);
		CRegionTable regionTable = CRegionTable.getInstance();
		CityTable 	cityTable = CityTable.getInstance();
		
		int len;
		int start;
		// No region chosen, so the range spans every city of the country.
		if (loc.region == Location.NO_VALUE) { 	// Any region
			len = countryTable.cityCount(loc.country, loc.continent);
			start = countryTable.cityStartIndex(loc.country, loc.continent);
		} else {
			// The region index is local to the country and is turned into an absolute region row
			// by adding regionStart.
			len	= regionTable.getCityCount(loc.region+regionStart);
			start = regionTable.getCityStart(loc.region+regionStart);
		}
		ArrayList<String> itemList = new ArrayList<String>();
		// List position i stands for the city row start + i.
		String[] cityNames = cityTable.getName(start, len);
		for (int i=0; i<cityNames.length; i++) {
			itemList.add(cityNames[i]);
		}
		
		return itemList;
	}
	
	@Override
	protected void onListViewBuilt() {
		super.onListViewBuilt();
		if (loc.city != Location.NO_VALUE) {
			// loc.city indexes this list, so it must lie within the range built for the current
			// country and region.
			items.get(loc.city).selected = true;
		}
	}
	
	@Override
	protected void onUpdateSelectedPos(int pos) {
		super.onUpdateSelectedPos(pos);
		// The stored value is a position within the range above, not an absolute city row.
		loc.city = pos;
	}
	
	public void barRightBtnAction(View v) {
		Intent intent = new Intent();
		intent.putExtra(getString(R.string.location), loc);
		setResult(RESULT_OK, intent);
		finish();
	}
}
