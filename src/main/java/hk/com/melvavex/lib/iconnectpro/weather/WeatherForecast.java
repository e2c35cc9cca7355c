/*
 * Shows a three-page weather forecast for one saved location in a ViewPager, with a row of dots
 * and a title that follow the selected page. The pager adapter asks for the location index through
 * a callback, so a new location reaches the pages by storing `_loc_index` and calling
 * `notifyDataSetChanged`. `onStart` takes a location index and a page from the launching Intent
 * once. It then refreshes the pages when the saved location or the gateway's temperature unit has
 * changed since the last check.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.BaseFragmentActivity;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.DotsViewHelper;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;

public class WeatherForecast extends BaseFragmentActivity {

	private ViewPager _pager;
	private ForecastPagerAdapter _adapter;
	/**
	 * Location shown last; it is null until the first `locationChanged` call, so that call always
	 * reports a change.
	 */
	private Location _loc = null;
	private int _loc_index;
	/**
	 * Temperature unit in use when the pages were last refreshed, compared with the gateway's
	 * current unit in `onStart`.
	 */
	private int _unitUsed;
	
	/**
	 * One dot per page; `changeTitle` has a title for each of the positions 0 to 2.
	 */
	private final int NO_OF_DOTS = 3;
	/**
	 * `_pos` is the page that the dots and title currently show; `_new_pos` is the page asked for
	 * by the Intent or by restored state, and -1 when none was given.
	 */
	private int _new_pos = -1, _pos = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forecast);
		setupTitleBar(R.string.weather_forecast);
		_unitUsed = Gateway.getInstance().getTempUnit();
		setupView();
		if (savedInstanceState != null) {
			_loc_index = savedInstanceState.getInt(getString(R.string.location));
			_new_pos = savedInstanceState.getInt(getString(R.string.position));
		}
	}

	private void setupView() {
		_pager = (ViewPager) findViewById(R.id.forecast_fragment);
		
		// The callback reads the field on each call, so the adapter sees whatever index `onStart`
		// stored last rather than the value at construction.
		ForecastPagerAdapter.Callback cb = new ForecastPagerAdapter.Callback() {
			@Override
			public int getLocationIndex() {
				return _loc_index;
			}
		};
		_adapter = new ForecastPagerAdapter(getSupportFragmentManager(), cb);
		_pager.setAdapter(_adapter);
		
		_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// `DotsViewHelper.onChanged` gets the old and new page, and its return value
				// becomes the current page that sets the title.
				_pos = DotsViewHelper.onChanged(_pos, position, (ViewGroup) findViewById(R.id.dots_view));
				changeTitle(_pos);				
			}
		});
		Common.OnReturnListener onReturn = new Common.OnReturnListener() {
			@Override
			public void onReturn(Object object) {
				// setup the height for the view pager
				Point size = Common.getImageSize(getResources(), R.drawable.bg_daily01);
				int imageHeight = size.x;
				int imageWidth = size.y;
				int currentWidth = _pager.getWidth();
				// Common.getImageSize gives x = height and y = width, so the pager height is
				// currentWidth * image height / image width; for a 200x100 image and a 400 px wide
				// pager this gives 200. Runs only once the pager has been laid out, since getWidth
				// is 0 before that.
				Common.setViewHeight(_pager, currentWidth * imageHeight / imageWidth);			
			}
		};
		Common.setupViewWhenReady(_pager, onReturn);
		setupDots();
	}

	private void setupDots() {
		// The dots helper chooses the starting page and the pager is moved to match it.
		_pos = DotsViewHelper.setup(NO_OF_DOTS, (ViewGroup) findViewById(R.id.dots_view), this);
		_pager.setCurrentItem(_pos);		
	}

	public boolean locationChanged() {
		LocationList locationList = LocationList.getInstance();
		// Looks up the entry by index in the shared `LocationList` and compares it with the
		// remembered one using `Location.equal`. On a change the new entry is remembered, so a
		// second call with nothing edited returns false.
		Location loc = locationList.get(_loc_index);
		boolean changed = (_loc == null || !loc.equal(_loc));
		if (changed) {
			_loc = loc;
		}
		return changed;
	}

	private void changeTitle(int pos) {
		TextView title = (TextView) findViewById(R.id.title);
		// Positions outside 0 to 2 leave the title text as it is.
		switch (pos) {
		case 0:
			title.setText(getString(R.string.daily_forecast));
			break;
		case 1:
			title.setText(getString(R.string.weekly_forecast));
			break;
		case 2:
			title.setText(getString(R.string.detail_forecast));
			break;
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(getString(R.string.location), _loc_index);
		outState.putInt(getString(R.string.position), _new_pos);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent = getIntent();
		// Both extras are removed after reading, so a later `onStart`, such as on return from
		// another screen, does not jump back to the requested page. The location extra is read
		// only when a position extra is present, and it defaults to index 0.
		if (intent.hasExtra(getString(R.string.position))) {
			_loc_index = intent.getIntExtra(getString(R.string.location), 0);
			intent.removeExtra(getString(R.string.location));
			_new_pos = intent.getIntExtra(getString(R.string.position), 0);
			intent.removeExtra(getString(R.string.position));	
			_pos = DotsViewHelper.onChanged(_pos, _new_pos, (ViewGroup) findViewById(R.id.dots_view));
			changeTitle(_pos);
			// The adapter is refreshed before the page change, so the pages are built for the new
			// location index.
			_adapter.notifyDataSetChanged();
			_pager.setCurrentItem(_pos);
		}
		// A location change already refreshes every page. Only when the location is unchanged is a
		// new temperature unit checked, refreshed for and recorded.
		if (locationChanged()) {
			_adapter.notifyDataSetChanged();
		}
		else if (_unitUsed != Gateway.getInstance().getTempUnit()) {
			_adapter.notifyDataSetChanged();	
			_unitUsed = Gateway.getInstance().getTempUnit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
