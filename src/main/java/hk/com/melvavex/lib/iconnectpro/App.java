package hk.com.melvavex.lib.iconnectpro;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

import java.io.IOException;
import java.util.logging.Level;

public class App
{
	public static GroupListCallback groupCallback = null;
						
	public static interface Logger {
		public void debug(String message);
		public void debug(Exception e);
	}	
	
	public final static boolean DemoMode			= false;
	public static boolean weather_only				= false;
	public static boolean appStarted = false;
	
	// version constants
	public final static int ASIX_NEED_VERSION_R = 10000;
	/**
	 * Required versions use the same packed decimal form as gatewayVersion; 10001 means 1.0.1.
	 */
	public final static int ASIX_NEED_VERSION_B = 10001;	
	public final static int PIC_NEED_VERSION = 2900;
	
	public final static char PRODUCT_ID_R = 'R';
	public final static char PRODUCT_ID_B = 'B';
	
	public static Logger logger = null;
	public static Logger getLogger() {
		return logger;
	}
	
	/**
	 * Weather-only installs expect the B firmware, and all others expect the R firmware.
	 */
	public static int version() { 
		return weather_only ? ASIX_NEED_VERSION_B : ASIX_NEED_VERSION_R;
	}
	
	public static Context appContext = null;
	
	/**
	 * run-once initialisation
	 * @param appCtx - this application (main activity) context 
	 * @param ctx - context of the activity (needed for DB operations)
	 */
	public static void Init(Context appCtx, Context ctx) 
	{
		// set global first
		appContext = appCtx;
		
		// init sensors storage
		AllSensors all = AllSensors.getInstance();
		// Sensor storage is set up before the database is opened. A failed open is only logged,
		// and loadInfo still runs.
		all.init(ctx);

		// init data helper
		DBHelper dbhelper = DBHelper.getInstance();
		try {
			dbhelper.open(ctx);
			
		} catch(IOException ex) {
			java.util.logging.Logger.getLogger(LaunchActivity.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		
		// force pre-loading of DB
		dbhelper.loadInfo(ctx);  
	}
}
