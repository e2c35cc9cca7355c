/*
 * Provides one LocationFragment page per LocationList entry. A page whose slot was removed or now
 * holds another city is reported as POSITION_NONE, so the pager rebuilds it.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class LocationPagerAdapter extends FragmentStatePagerAdapter {
	public LocationPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return LocationFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		LocationList locList = LocationList.getInstance();
		// Read live on each call, so the page count follows adds and removes once the adapter is
		// notified.
		return locList.size();
	}
	
	@Override
	public int getItemPosition(Object item) {
		LocationFragment fragment = (LocationFragment) item;
		boolean invalidate = fragment.locationChanged();

		return invalidate?POSITION_NONE:fragment.getPosition();
	}
}
