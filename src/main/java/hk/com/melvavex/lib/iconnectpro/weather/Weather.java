/*
 * Activity that shows a swipeable pager of locations from LocationList with page-indicator dots,
 * plus a sensor panel run by WeatherSensorView. onCreate clears the list's change flag and records
 * the temperature unit, and onStart compares against both to decide whether the pages and dots
 * must be rebuilt. A background task finds the first location with no data, creates a ForecaData
 * for it, waits for it, stores it and refreshes the adapter, and repeats until no location lacks
 * data. _bgTask is checked for null before each start and cleared in onStop, so a new task starts
 * only when none is held.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import hk.com.melvavex.lib.iconnectpro.BaseFragmentActivity;
import hk.com.melvavex.lib.iconnectpro.CheckCommand;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.DotsViewHelper;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;

public class Weather extends BaseFragmentActivity
{
	/**
	 * The number of dots currently drawn. It starts at 0, so the first setupDots builds dots
	 * whenever any location exists.
	 */
	private int _noOfDots = 0;

	/**
	 * The selected page index, -1 before any selection. DotsViewHelper returns the new value after
	 * each change.
	 */
	private int _pos = -1;

	private ViewPager _pager;
	private LocationPagerAdapter _adapter;
	/**
	 * The temperature unit the pages were last built with; onStart compares it to the gateway's
	 * current unit.
	 */
	private int _unitUsed;
	private WeatherSensorView _sensor_view;

	private String TAG = "Weather";

	@Override
    protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);

		setContentView( R.layout.weather);
		setupTitleBar(R.string.weather, R.drawable.info);

		LocationList locations = LocationList.getInstance();
		// Clearing the flag here makes the onStart that follows onCreate skip the rebuild, because
		// setupView has just built everything.
		locations.clearChanged();
		_unitUsed = Gateway.getInstance().getTempUnit();


		setupView();


		// The sensor view is set up after the pager, and its start and stop callbacks are
		// forwarded from onStart and onStop.
		_sensor_view = new WeatherSensorView();
		_sensor_view.setup((ViewGroup)findViewById(R.id.screen_layout), this);
	}

	private void setupView()
	{
		_pager = (ViewPager)findViewById(R.id.location_fragment);

		_adapter = new LocationPagerAdapter(getSupportFragmentManager());
		_pager.setAdapter(_adapter);

		_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int position)
			{
				ViewGroup layout = (ViewGroup)findViewById(R.id.location_panel);
				ViewGroup dotsView = (ViewGroup)layout.findViewById(R.id.dots_view);
				// onChanged gets the old and new index and returns the index that is kept in _pos.
				_pos = DotsViewHelper.onChanged(_pos, position, dotsView);
			}
		});

		Common.OnReturnListener cb = new Common.OnReturnListener()
		{
			@Override
			public void onReturn(Object object)
			{
				// The pager height follows the aspect ratio of a reference icon at the pager's
				// width. This only works once layout has given the pager a width, which is why it
				// runs in the ready callback. Common.getImageSize gives x = height, y = width: a
				// 100x50 image at width 300 gives a height of 300*50/100 = 150.
				Point size = Common.getImageSize(getResources(), R.drawable.d000_day_arrow_1);
				int imageHeight = size.x;
				int imageWidth = size.y;
				int pagerWidth = _pager.getWidth();
				Common.setViewHeight(_pager, ((pagerWidth*imageHeight)/imageWidth));
			}
		};
		Common.setupViewWhenReady(_pager, cb);


		setupDots();
	}

	private void setupDots()
	{
		LocationList locations = LocationList.getInstance();
		// Dots are rebuilt only when the number of locations differs from the number drawn.
		if( locations.size() != _noOfDots )
		{
			ViewGroup layout = (ViewGroup)findViewById(R.id.location_panel);
			ViewGroup dotsView = (ViewGroup)layout.findViewById(R.id.dots_view);
			DotsViewHelper.DotsViewCallback cb = new DotsViewHelper.DotsViewCallback()
			{
				@Override
				public void cb()
				{
					// run task to get data from foreca
					if( _bgTask == null )
					{
						Common.logWithTID(TAG, "start bg task");
						_bgTask = new BgGetData();
						_bgTask.execute();
					}
				}
			};
			// changeNo gets the old and new counts and returns the page to select. The callback
			// starts the fetch task only if none is held.
			_pos = DotsViewHelper.changeNo(_noOfDots, locations.size(), dotsView, this, cb);
			_noOfDots = locations.size();
			// setCurrentItem runs only when at least one location exists.
			if( _noOfDots > 0 )
				_pager.setCurrentItem(_pos);
		}
	}

	@Override
    protected void onStart()
    {
    	super.onStart();

    	LocationList locations = LocationList.getInstance();
    	// A changed location list rebuilds both pages and dots; otherwise a changed temperature
    	// unit only redraws the pages and records the new unit.
    	if( locations.isChanged() )
    	{
    		locations.clearChanged();
    		_adapter.notifyDataSetChanged();
    		setupDots();
    	}
    	else
    	if( _unitUsed != Gateway.getInstance().getTempUnit() )
    	{
    		_adapter.notifyDataSetChanged();
    		_unitUsed = Gateway.getInstance().getTempUnit();
    	}
    	// Fetches what still has no forecast, e.g. an edited location or one left loading at onStop.
    	if( _bgTask == null )
    	{
    		_bgTask = new BgGetData();
    		_bgTask.execute();
    	}

    	_sensor_view.onStartCallback();
    }

	@Override
    protected void onStop()
    {
    	super.onStop();

    	// The task is cancelled and cleared here, so onStart can start a fresh one.
    	if( _bgTask != null )
    	{
    		_bgTask.cancel(true);
    		_bgTask = null;
    	}

    	_sensor_view.onStopCallback();
    }

	/**
	 * Opens WeatherSetting; on return, onStart picks up any location or unit changes.
	 */
	public void barRightBtnAction(View v)
	{
		Intent intent = new Intent();
		intent.setClass(this, WeatherSetting.class);
		startActivity(intent);
	}
	
	/**
	 * Null when no fetch task is held, and tested before every start.
	 */
	private AsyncTask<Void, Integer, Integer> _bgTask=null;
    private class BgGetData extends AsyncTask<Void, Integer, Integer>
    {
    	private final int STATE_DONE=0;
    	private final int STATE_USER_CANCELLED=1;
    	private final int STATE_ERROR=2;
    	
    	@Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        
        /**
         * Returns the first index whose data is null, or -1 when the list is empty or every
         * location has data.
         */
        private int getIndexWhichNoData()
        {
        	LocationList locations = LocationList.getInstance();
        	for( int i = 0; i < locations.size(); i++ )
        	{
        		if( locations.get(i).data == null )
        			return i;
        	}
        	return -1;
        }
    	
        @Override
        protected Integer doInBackground(Void... params)
        {
        	LocationList locations = LocationList.getInstance();
        	Common.logWithTID(TAG, "bg task started");
        	
    		// Each pass fills one location, and the loop ends only when getIndexWhichNoData finds
    		// none left.
    		for(;;)
    		{
    			int i = getIndexWhichNoData();
    			if( i == -1 )
    				break;
    			
    			final ForecaData data = new ForecaData(locations.get(i));
    			// Waits on this background thread with a limit of 30*1000 and a step of 100,
    			// testing data.hasData.
    			Common.waitUntilOrTimeExpired(30*1000, 100, new CheckCommand()
    			{
					@Override
					public boolean check()
					{
						return data.hasData;
					}
    			});
    			
    			// The cancel check comes after the wait, so a task cancelled in onStop during the
    			// wait does not store its result.
    			if( isCancelled() )
    				return STATE_USER_CANCELLED;
    			
    			// The data is stored even if the wait ran out before hasData became true, so that
    			// location is no longer null and is not fetched again.
    			locations.get(i).data = data;
    			publishProgress(i);
    		}
    		
            return STATE_DONE;
        }
        
        @Override
    	protected void onProgressUpdate(Integer... values)
        {
        	super.onProgressUpdate(values);
        	// Runs on the UI thread after each stored location, so pages appear one at a time as
        	// their data arrives.
        	_adapter.notifyDataSetChanged();
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
        	super.onPostExecute(result);
        }
    }
}
