/*
 * Shows one saved location as a card with city name, current, low and high temperature, and a
 * weather background image. The location comes from LocationList at the position passed as an
 * argument. Temperatures show "?" until `fillDataIfNeeded` runs, which is deferred until the
 * background view is ready because the bitmap is scaled to that view's size. The three buttons
 * open WeatherForecast at page 0, 1 or 2, but only once forecast data exists. A copy of the
 * location taken at setup lets `locationChanged` tell whether the list slot now holds another
 * city.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;

public class LocationFragment extends Fragment {
	private static final String ARGS = "args";
	private ViewGroup _root = null;
	private int _pos;
	private Location _loc = null;
	private boolean _hasData;
	
	public static LocationFragment newInstance(int position) {
        LocationFragment f = new LocationFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        // Kept in the fragment arguments, which Android restores when the fragment is recreated.
        args.putInt(ARGS, position);
        f.setArguments(args);
        
        return f;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	ViewGroup root = (ViewGroup)inflater.inflate(R.layout.location_fragment, null);
    	// Position 0 is used when no arguments were given.
    	_pos = (getArguments() != null) ? getArguments().getInt(ARGS) : 0;
    	_root = root;
    	setupView(root);
        return root;
    }
    
    private void setupView(ViewGroup root) {
    	TextView left = (TextView) root.findViewById(R.id.btn_left);
    	left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The data is looked up at click time, so a forecast loaded after the view was
				 // built is still seen.
				 ForecaData data = LocationList.getInstance().get(_pos).data;
				 if (data != null && data.hasData) {
					 Intent intent = new Intent();
					 intent.setClass(getActivity(), WeatherForecast.class);
					 // Each button differs only in this page index: left 0, middle 1, right 2.
					 intent.putExtra(LocationFragment.this.getString(R.string.position), 0);
					 intent.putExtra(LocationFragment.this.getString(R.string.location), _pos);
					 startActivity(intent);
				 }
			}
    	});
    	TextView middle = (TextView) root.findViewById(R.id.btn_middle1);
    	middle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 ForecaData data = LocationList.getInstance().get(_pos).data;
				 if (data != null && data.hasData) {
					 Intent intent = new Intent();
					 intent.setClass(getActivity(), WeatherForecast.class);
					 intent.putExtra(LocationFragment.this.getString(R.string.position), 1);
					 intent.putExtra(LocationFragment.this.getString(R.string.location), _pos);
					 startActivity(intent);
				 }
			}
    	});
    	TextView right = (TextView) root.findViewById(R.id.btn_right);
    	right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 ForecaData data = LocationList.getInstance().get(_pos).data;
				 if (data != null && data.hasData) {
					 Intent intent = new Intent();
					 intent.setClass(getActivity(), WeatherForecast.class);
					 intent.putExtra(LocationFragment.this.getString(R.string.position), 2);
					 intent.putExtra(LocationFragment.this.getString(R.string.location), _pos);
					 startActivity(intent);
				 }
			}
    	});
    	
    	LocationList locList = LocationList.getInstance();
    	Location loc = locList.get(_pos);
    	// A fresh copy with the indices only, so later list changes to that slot cannot alter the
    	// snapshot that `locationChanged` compares against.
    	_loc = new Location(loc.continent, loc.country, loc.region, loc.city);
    	_hasData = false;
    	
    	TextView name = (TextView) root.findViewById(R.id.city_name);
    	name.setText(_loc.getCityName());
    	
    	TextView curTemp = (TextView) root.findViewById(R.id.current_temp);
    	curTemp.setText("?" + getString(R.string.degree));
    	TextView lowTemp = (TextView) root.findViewById(R.id.low_temp);
    	lowTemp.setText("L: ?" + getString(R.string.degree));
    	TextView highTemp = (TextView) root.findViewById(R.id.high_temp);
    	highTemp.setText("H: ?" + getString(R.string.degree));
    		
		// Filling waits for this callback on the icon view, since the bitmap below is sized from
		// `icon.getWidth` and `icon.getHeight`, which are 0 before layout.
		Common.OnReturnListener cb = new Common.OnReturnListener() {
			@Override
			public void onReturn(Object obj) {
				fillDataIfNeeded();
			}
		};
		ImageView icon = (ImageView) _root.findViewById(R.id.view_bg);
		Common.setupViewWhenReady(icon, cb);
		
    }
    
    /**
     * Returns true, meaning the page is stale, when the position is now past the list end or the
     * slot holds a different city; as a side effect it refreshes the shown data.
     */
    public boolean locationChanged() {
    	boolean ret = true;
    	LocationList locList = LocationList.getInstance();
    	if (locList.size() > _pos) {
    		fillDataIfNeeded();
    		
    		Location loc = locList.get(_pos);
    		ret = (_loc.equal(loc) == false);
    	}

		
    	return ret;
    }
    
    public int getPosition() {
    	return _pos;
    }
    
    /**
     * Updates the views only when the location has a current-day entry; otherwise the "?"
     * placeholders remain.
     */
    private void fillDataIfNeeded() {
    	LocationList locList = LocationList.getInstance();
    	ForecaData data = locList.get(_pos).data;
    	ForecaData.DData d = (data == null)?null:data.getCurrent();
    	
    	WeatherHelper helper = WeatherHelper.getInstance();
    	
    	_hasData = (d != null);
    	if (_hasData) {
        	TextView curTemp = (TextView) _root.findViewById(R.id.current_temp);
        	curTemp.setText(helper.getTempInString(getActivity(), d.ctemp));
        	TextView lowTemp = (TextView) _root.findViewById(R.id.low_temp);
        	lowTemp.setText("L: " + helper.getTempInString(getActivity(), d.ltemp));
        	TextView highTemp = (TextView) _root.findViewById(R.id.high_temp);
        	highTemp.setText("H: " + helper.getTempInString(getActivity(), d.htemp));

        	ImageView icon = (ImageView) _root.findViewById(R.id.view_bg);
        	// The image file is chosen from the weather code together with the day or night flag.
        	Bitmap bmp = Common.getRaw(getActivity(),
			WCodeTable.getInstance().getWeatherCodeFilename(d.wcode, d.isDay),
			icon.getWidth(), icon.getHeight());
        	icon.setImageBitmap(bmp);
    	}
    }
}
