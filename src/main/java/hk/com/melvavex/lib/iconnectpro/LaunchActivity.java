/*
 * Abstract start screen of the app. In weather-only mode it switches the locale to Dutch and hands
 * straight over to WeatherSensorDetail; otherwise it shows a grid of weather, garden, meter and
 * socket panels (garden dropped when no_garden is set), sized from the screen and status bar once
 * the layout is ready. A ConnectionTasks instance connects when the activity starts unless the app
 * is already running, and is stopped on every stop; when it reports back, the page saved by the
 * last panel tap is reopened. Subclasses choose the mode through the two protected flags.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hk.com.melvavex.lib.iconnectpro.db.DBHelper;
import hk.com.melvavex.lib.iconnectpro.emeter.EMeter;
import hk.com.melvavex.lib.iconnectpro.garden.Garden;
import hk.com.melvavex.lib.iconnectpro.network.ConnectionManager;
import hk.com.melvavex.lib.iconnectpro.network.ConnectionTasks;
import hk.com.melvavex.lib.iconnectpro.socket.SocketActivity;
import hk.com.melvavex.lib.iconnectpro.weather.Weather;
import hk.com.melvavex.lib.iconnectpro.weather.WeatherSensorDetail;

import java.util.Locale;

// ======================================================================
// class definition
// ======================================================================
public abstract class LaunchActivity extends BaseActivity {

    // constants ---------------------------------------------------------
    private static final String TAG = "LaunchActivity";

    // activity stuff -------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.debug("**** "+getString(R.string.iconnect_pro)+" ****");
        logger.debug("Version: "+Common.getAppVersion(this));

        // Only logs the density bucket; densities other than these four log nothing.
        switch (getResources().getDisplayMetrics().densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            logger.debug("Density: LDPI");
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            logger.debug("Density: MDPI");
            break;
        case DisplayMetrics.DENSITY_HIGH:
            logger.debug("Density: HDPI");
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            logger.debug("Density: XDPI");
            break;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize is missing on older Android releases, where calling it throws
        // NoSuchMethodError; the deprecated getWidth and getHeight fill the point instead.
        try { display.getSize(size); } catch (java.lang.NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        int width = size.x;
        int height = size.y;
        screen_size = size;

        logger.debug(TAG+": (px) width = "+width+", height = "+height);
        // Pixels to dp is px * 160 / dpi, e.g. 480 px at 240 dpi gives 320 dp.
        logger.debug(TAG+": (dp) width = "+width*160/getResources().getDisplayMetrics().densityDpi+", height = "+height*160/getResources().getDisplayMetrics().densityDpi);

        if (weather_only) {
            // weather station - hard code the language to Dutch
            App.weather_only = true;
            // Setting both the default locale and the base context's resource configuration makes
            // the next activity load Dutch strings; this activity then finishes, so no layout or
            // connection task is created in this mode.
            Locale locale = new Locale("nl");
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            Intent intent = new Intent(this, WeatherSensorDetail.class );
            intent.putExtra(getString(R.string.position), -1); // only one WeatherStation
            startActivity(intent);
            finish();
        } else {
            // normal mode
            setContentView(no_garden ? R.layout.launch_no_garden_activity : R.layout.launch_activity);
            setupTitleBar(R.string.app_name, R.drawable.info, -1);

            // get the status bar height
            status_bar_h = 0;
            // The height comes from the platform's own dimension resource; if the identifier is
            // not found it stays 0 and the panels get that much more height.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                status_bar_h = getResources().getDimensionPixelSize(resourceId);
            }

            Common.OnReturnListener connect_cb = new Common.OnReturnListener() {
                @Override
                public void onReturn(Object result) {
                    doGotoPreviousPage();
                }
            };

            logger.debug("[LaunchActivity.onCreate] create ConnectionTasks ...");
            // This callback fires when the connection tasks return and reopens the last saved
            // page, so the user lands back where they were.
            _task = new ConnectionTasks(this, connect_cb);

            final LinearLayout r1 = (LinearLayout)findViewById(R.id.r1);
            Common.OnReturnListener cb = new Common.OnReturnListener() {
                @Override
                public void onReturn(Object result) {
                    initView();
                }
            };
            // initView runs from this callback rather than inline; it reads screen_size and
            // status_bar_h, so both must be set above first.
            Common.setupViewWhenReady(r1, cb);
        }
    }

    private void initView()
    {
        logger.debug("[LaunchActivity.initView] start ");

        int bar_h = Common.dpToPixel(getResources(), 40);
        // The area below the 40 dp title bar and the status bar is split into two equal rows; e.g.
        // an 800 px tall screen with a 60 px bar and a 38 px status bar gives rows of 351 px.
        int h = (screen_size.y - bar_h - status_bar_h)/2;

        LinearLayout r1 = (LinearLayout)findViewById(R.id.r1);
        Common.setViewHeight(r1, h);

        LinearLayout r2 = (LinearLayout)findViewById(R.id.r2);
        Common.setViewHeight(r2, h);

        // Each panel in a row takes half the screen width.
        int w = screen_size.x/2;

        if (!no_garden) {
            RelativeLayout view_rect1 = (RelativeLayout)findViewById(R.id.view_rect1);
            Common.setViewWidth(view_rect1, w);

            RelativeLayout view_rect2 = (RelativeLayout)findViewById(R.id.view_rect2);
            Common.setViewWidth(view_rect2, w);
        }

        RelativeLayout view_rect3 = (RelativeLayout)findViewById(R.id.view_rect3);
        Common.setViewWidth(view_rect3, w);

        RelativeLayout view_rect4 = (RelativeLayout)findViewById(R.id.view_rect4);
        Common.setViewWidth(view_rect4, w);

        if (no_garden)
        {
            ImageButton c1 = (ImageButton)findViewById(R.id.c1);
            // Without the garden panel, the weather image spans the full screen width of its row.
            c1.setImageBitmap(Common.loadFitImage(getResources(), R.drawable.panel_big_weather, h, screen_size.x));
        } else {
            ImageButton c1 = (ImageButton)findViewById(R.id.c1);
            c1.setImageBitmap(Common.loadFitImage(getResources(), R.drawable.panel_weather, h, w));

            ImageButton c2 = (ImageButton)findViewById(R.id.c2);
            c2.setImageBitmap(Common.loadFitImage(getResources(), R.drawable.panel_garden, h, w));
        }

        ImageButton c3 = (ImageButton)findViewById(R.id.c3);
        c3.setImageBitmap(Common.loadFitImage(getResources(), R.drawable.panel_meter, h, w));

        ImageButton c4 = (ImageButton)findViewById(R.id.c4);
        c4.setImageBitmap(Common.loadFitImage(getResources(), R.drawable.panel_socket, h, w));

        logger.debug("[LaunchActivity.initView] end ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        // The back key is consumed, and only a confirmed answer exits; declining leaves the app as
        // it is.
        if ( (keyCode == KeyEvent.KEYCODE_BACK)){
            // back button pressed - ask if user want to exit app
            alert = Common.ask(this, getString(R.string.launch_msg14), new Common.OnReturnListener() {
                @Override
                public void onReturn(Object result) {
                    alert = null;
                    Boolean answer = (Boolean) result;
                    if ( answer ) {
                        // Clearing appStarted before quitting means a later start of this activity
                        // will connect again in onStart.
                        App.appStarted = false;
                        ConnectionManager.getInstance().quit();
                        Common.exitApp(LaunchActivity.this);
                    }
                }
            });
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Connect only on a fresh app start in normal mode; weather-only mode never uses the
        // connection tasks.
        if (App.appStarted ) {
            logger.debug("[LaunchActivity.onStart] app started already. ");
        }else if ( weather_only) {
            // weather station version -
            // dont care the connection with base station
        } else {
            logger.debug("[LaunchActivity.onStart] ask connection tasks to connect server. ");
            _task.connect();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        logger.debug("[LaunchActivity.onStop] ask connection tasks to stop. ");
        // Called on every stop, including when a panel tap opens another page.
        _task.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog does not stay on a window that is going away.
        if (_dialog != null) {
            _dialog.dismiss();
        }
    }

    // no options menu on the launch page
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    // buttons action -----------------------------------------------------
    public void barLeftBtnAction(View v)
    {
        // The left title-bar button opens the about screen.
        Intent intent = new Intent();
        intent.setClass(this, InfoActivity.class);
        startActivity(intent);
    }

    /**
     * The View argument is unused in these panel handlers, which lets doGotoPreviousPage call them
     * with null; the numbers 1 to 4 are what it switches on.
     */
    public void toWeatherPage(View v)
    {
        gotoPage(Weather.class, 1);
    }

    public void gardenBtnAction(View v)
    {
        gotoPage(Garden.class, 2);
    }

    public void toEMeterPage(View v)
    {
        gotoPage(EMeter.class, 3);
    }

    public void toSocketPage(View v)
    {
        gotoPage(SocketActivity.class, 4);
    }

    // private methods -------------------------------------------------------
    private void gotoPage(Class cls, int pageNo)
    {
        // The page number is saved so doGotoPreviousPage can return here after a reconnect.
        DBHelper.getInstance().setPageNo(pageNo);

        Intent intent = new Intent();
        intent.setClass(this, cls);
        startActivity(intent);
    }

    private void doGotoPreviousPage()
    {
        // A saved number other than 1 to 4 opens nothing and leaves this screen showing.
        switch (DBHelper.getInstance().getPageNo()) {
        case 1:
            toWeatherPage(null);
            break;

        case 2:
            gardenBtnAction(null);
            break;

        case 3:
            toEMeterPage(null);
            break;

        case 4:
            toSocketPage(null);
            break;
        }
    }

    // private members -----------------------------------------------------
    private ConnectionTasks _task = null;
    /**
     * Status bar height in pixels, 0 when the platform does not report it; set in onCreate for
     * initView.
     */
    private int    status_bar_h;
    /**
     * Screen size in pixels taken in onCreate; initView reads it, so it must be set before the
     * ready callback fires.
     */
    private Point  screen_size;

    // protected members -------------------------------------------------------
    protected boolean no_garden = false; // if true, load no_garden layout
    /**
     * Both flags are read in onCreate and onStart, so a subclass must set them before
     * super.onCreate runs, for example in a field initializer or constructor.
     */
    protected boolean weather_only = false; // if true, go to Weather layout
    private ProgressDialog _dialog = null;
}
