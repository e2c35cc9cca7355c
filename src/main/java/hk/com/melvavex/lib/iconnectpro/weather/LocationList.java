/*
 * Process-wide singleton holding the user's locations, with duplicates judged by `Location.equal`.
 * `add` also stores the location through DBHelper and takes its database id into `idx`, while
 * `loadList` only fills memory from an already stored array. Every real change sets a flag that
 * stays set until `clearChanged` is called.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

import java.util.ArrayList;

public class LocationList {
	private static LocationList _instance = new LocationList();
	private ArrayList<Location> items = new ArrayList<Location>();
	private boolean _changed = false;
	
	
	private LocationList() {
	}
	
	public static synchronized LocationList getInstance() {
		return _instance;
	}
	
	public void loadList(Location[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (foundInList(arr[i]) == false) {
				// Already-present locations are skipped, so loading the same array twice adds
				// nothing.
				items.add(arr[i]);
				_changed = true;
			}
		}
	}
	
	public void add(int cont, int cnty, int reg, int c) {
		add(new Location(cont, cnty, reg, c));
	}
	
	public void add(Location loc) {
		if (foundInList(loc) == false) {
			DBHelper dbHelper = DBHelper.getInstance();
			dbHelper.addLocation(loc);
			loc.idx = dbHelper.getLocationID(loc);
			items.add(loc);
			_changed = true;
		}
	}
	
	public int remove(int index) {
		// Result codes: 0 means removed, 1 means the index is out of range, and 2 means the slot
		// held null.
		int ret = 1;
		if (index >= 0 && index < items.size()) {
			Location loc = items.remove(index);
			if (loc != null) {
				DBHelper dbHelper = DBHelper.getInstance();
				dbHelper.removeLocation(loc);
				_changed = true;
				ret = 0;
			} else {
				ret = 2;
			}
		}
		return ret;
	}
	
	public Location get(int index) {
		// An out-of-range index gives null instead of throwing.
		return (index >= 0 && index < items.size())?items.get(index):null;
	}
	
	public boolean isChanged() {
		return _changed;
	}
	
	public void clearChanged() {
		_changed = false;
	}
	
	public int size() {
		return items.size();
	}
	
	private boolean foundInList(Location l) {
		boolean ret = false;
		for (int i = 0, last = items.size(); i < last; i++) {
			Location e = items.get(i);
			if (l.equal(e)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
