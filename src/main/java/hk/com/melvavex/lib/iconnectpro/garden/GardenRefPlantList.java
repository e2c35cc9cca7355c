/*
 * A selectable list of reference plant names, taken from RefPlantList in list order. The caller's
 * current position arrives as an intent extra and is marked once the list is built. Later taps
 * update _selectedPos. The bar's right button opens GardenNote for the chosen plant. When that
 * note returns RESULT_OK, its position is passed back to this activity's caller and this activity
 * finishes.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SelectListActivity;
import hk.com.melvavex.lib.iconnectpro.db.RefPlantList;

import java.util.ArrayList;

public class GardenRefPlantList extends SelectListActivity {
	/**
	 * -1 means no plant is selected.
	 */
	private int _selectedPos = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateTitleOnBar(R.string.select_plant);
	}
	
	@Override
	protected int onStartGetSelectedPos() {
		super.onStartGetSelectedPos();
		// The extra's key is the string resource R.string.position, the same key GardenSensor uses
		// when it starts this list.
		_selectedPos = getIntent().getIntExtra(getString(R.string.position), -1);
		return _selectedPos;
	}
	
	@Override
	protected ArrayList<String> onBuildDataList() {
		super.onBuildDataList();
		ArrayList<String> items = new ArrayList<String>();
		RefPlantList ref = RefPlantList.getInstance();
		// List positions match RefPlantList.list indices, which GardenSensor uses directly with
		// list.get.
		int no = ref.list.size();
		for (int i=0; i<no; i++)
			items.add(ref.list.get(i).name);
		return items;
	}
	
    @Override
    protected void onListViewBuilt() {
    	super.onListViewBuilt();
    	// The position must lie inside the built list; -1 marks nothing.
    	if (_selectedPos != -1)
    		items.get(_selectedPos).selected = true;
    }
	
	@Override
	protected void onUpdateSelectedPos(int pos) {
		super.onUpdateSelectedPos(pos);
		_selectedPos = pos;
	}
	
	public void barRightBtnAction(View v) {
		// no plant chosen yet: there is no note to show
		if (_selectedPos == -1)
			return;
		Intent intent = new Intent();
		intent.setClass(this, GardenNote.class);
		intent.putExtra(getString(R.string.position), _selectedPos);
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, and data must be present when it is RESULT_OK.
		if (resultCode == RESULT_OK) { //notify the caller
			Intent result = new Intent();
			// the note's position: onStart, which may run before this, resets _selectedPos
			result.putExtra(getString(R.string.position), data.getIntExtra(getString(R.string.position), -1));
			setResult(RESULT_OK, result);
			this.finish();
		}
	}	
}
