/*
 * Pager adapter that creates one detail page per WeatherSensorList entry, choosing the fragment
 * class from the entry's show type. getItemPosition asks each existing page whether its sensor
 * changed; a changed page gets POSITION_NONE so the pager drops and recreates it, while an
 * unchanged page refreshes itself inside sensorChanged.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SensorDetailPagerAdapter extends FragmentStatePagerAdapter {
	
	public SensorDetailPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pos) {

    	Fragment fragment = null;
    	WeatherSensorList sensors = WeatherSensorList.getInstance();
		WeatherSensorList.Data data = sensors.get(pos);
		
		// A show type other than temperature, wind or rain leaves fragment null.
		switch (data.show_type) {
		case WeatherSensorList.Data.SHOW_TEMP:	// temperature
			
			fragment = TempFragment.newInstance(pos);
			break;
		case WeatherSensorList.Data.SHOW_WIND:	// wind
			
			fragment = WindFragment.newInstance(pos);
			break;
		case WeatherSensorList.Data.SHOW_RAIN:	// rain
			
			fragment = RainFragment.newInstance(pos);
			break;
		}	
		
        return fragment;
    }

    @Override
    public int getCount() {
    	WeatherSensorList sensors = WeatherSensorList.getInstance();
        return sensors.size();
    }
    
    @Override
    public int getItemPosition(Object item) {
        SensorDetailFragment fragment = (SensorDetailFragment) item;       
        boolean changed = fragment.sensorChanged();
        
    	// Unchanged pages report the index they were created with.
    	return changed ? POSITION_NONE : fragment.getPosition();
    }    
}
