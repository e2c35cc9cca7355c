/*
 * Lets the user pick a continent from a fixed four-entry list, preselecting the int passed under
 * the continent key and returning the chosen position under the same key. -1 stands for no
 * selection.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SelectListActivity;

import java.util.ArrayList;

public class Continent extends SelectListActivity {
	/**
	 * Stays -1 if no extra was passed and the user taps nothing, and -1 is then what is returned.
	 */
	private int _selectedPos = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateTitleOnBar(R.string.continent);
	}
	
	@Override
	protected int onStartGetSelectedPos() {
		super.onStartGetSelectedPos();
		Intent intent = getIntent();
		_selectedPos = intent.getIntExtra(getString(R.string.continent), -1);
		return _selectedPos;
	}
	
	@Override
	protected ArrayList<String> onBuildDataList() {
		super.onBuildDataList();
		ArrayList<String> itemList = new ArrayList<String>();
		// Order fixes the returned value: 0 any, 1 Asia and Australia, 2 Europe, 3 North America.
		itemList.add(getString(R.string.any));
		itemList.add(getString(R.string.asia_and_australia));
		itemList.add(getString(R.string.europe));
		itemList.add(getString(R.string.north_america));
		return itemList;
	}
	
	@Override
	protected void onListViewBuilt() {
		super.onListViewBuilt();
		if (_selectedPos != -1) {
			// A passed value outside 0 to 3 other than -1 would index past this list.
			items.get(_selectedPos).selected = true;
		}
	}
	
	@Override
	protected void onUpdateSelectedPos(int pos) {
		super.onUpdateSelectedPos(pos);
		_selectedPos = pos;
	}
	
	public void barRightBtnAction(View v) {
		Intent intent = new Intent();
		intent.putExtra(getString(R.string.continent), _selectedPos);
		setResult(RESULT_OK, intent);
		finish();
	}
}
