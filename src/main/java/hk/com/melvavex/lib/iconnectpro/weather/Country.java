/*
 * Lets the user pick a country within the continent of the Location passed in the intent,
 * preselecting loc.country and returning the Location on the right bar button. Only the country
 * field is changed here; region and city are returned as they came in. loc is read in
 * onStartGetSelectedPos and used by the later hooks, so that hook must run first.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SelectListActivity;

import java.util.ArrayList;

public class Country extends SelectListActivity {
	private Location loc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateTitleOnBar(R.string.country);
	}
	
	@Override
	protected int onStartGetSelectedPos() {
		super.onStartGetSelectedPos();
		Intent intent = getIntent();
		loc = (Location) intent.getSerializableExtra(getString(R.string.location));
		return loc.country;
	}
	
	@Override
	protected ArrayList<String> onBuildDataList() {
		super.onBuildDataList();
		ArrayList<String> itemList = new ArrayList<String>();
		CountryTable countryTable = CountryTable.getInstance();
		// One row per country of the continent, so list position i is the country index i that
		// CountryTable uses.
		for (int i=0; i<countryTable.getSize(loc.continent); i++) {
			String name = countryTable.getCountryName(i, loc.continent);
			itemList.add(name);
		}
		return itemList;
	}
	
	@Override
	protected void onListViewBuilt() {
		super.onListViewBuilt();
		if (loc.country != Location.NO_VALUE) {
			// loc.country indexes this list, so it must be within the size for loc.continent.
			items.get(loc.country).selected = true;
		}
	}
	
	@Override
	protected void onUpdateSelectedPos(int pos) {
		super.onUpdateSelectedPos(pos);
		loc.country = pos;
	}
	
	public void barRightBtnAction(View v) {
		Intent intent = new Intent();
		intent.putExtra(getString(R.string.location), loc);
		
		setResult(RESULT_OK, intent);
		
		finish();
	}
}
