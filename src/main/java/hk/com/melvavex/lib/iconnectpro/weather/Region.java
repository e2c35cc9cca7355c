/*
 * Activity that lets the user pick a region from a list for a Location passed in, and returned,
 * through an intent extra keyed by the location string resource. onStartGetSelectedPos loads _loc,
 * so the later list hooks that read _loc depend on it running first. Selections are written into
 * _loc.region, and the right bar button sends the edited Location back with RESULT_OK.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SelectListActivity;

import java.util.ArrayList;

public class Region extends SelectListActivity {
	private Location _loc;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        updateTitleOnBar(R.string.region);
    }
	
	@Override
	protected int onStartGetSelectedPos() {
		super.onStartGetSelectedPos();
		
		Intent intent = getIntent();
		_loc = (Location) intent.getSerializableExtra(getString(R.string.location));
		// The stored region index becomes the initial selection; it may be Location.NO_VALUE.
		return _loc.region;
	}

	@Override
	protected ArrayList<String> onBuildDataList() {
		super.onBuildDataList();
		
		ArrayList<String> itemList = new ArrayList<String>();
		
		CountryTable countries = CountryTable.getInstance();
		// The region count for this country and continent sets how many names the region table
		// returns.
		int regionCount = countries.regionCount(_loc.country, _loc.continent);
		
		CRegionTable regions = CRegionTable.getInstance();
		String[] names = regions.getNames(_loc.continent, _loc.country, regionCount);			
		for (int i = 0; i < names.length; i++) {
			itemList.add(names[i]);
		}
		return itemList;
	}

	@Override
	protected void onListViewBuilt() {
		super.onListViewBuilt();

		// NO_VALUE means no region chosen yet, so no item is marked.
		if (_loc.region != Location.NO_VALUE) {
			items.get(_loc.region).selected = true;
		}		
	}

	@Override
	protected void onUpdateSelectedPos(int pos) {
		super.onUpdateSelectedPos(pos);
		
		// Only the in-memory _loc changes; the caller receives it only through barRightBtnAction.
		_loc.region = pos;
	}

	public void barRightBtnAction(View v) {
		Intent result = new Intent();
		result.putExtra(getString(R.string.location), _loc);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

}
