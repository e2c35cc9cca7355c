/*
 * Temperature readings with their trend code, plus integer marker constants and the three trend
 * codes that SensorHelper decoders are compared against.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class TempInfo {
	
	public static final int TEMP_NO_VALUE = 1500;
	public static final int TEMP_H_VALUE = 1700;
	public static final int TEMP_L_VALUE = 1600;
	
	public static final int TREND_LEVEL = 0;	// level
	public static final int TREND_UP = 1;		// up
	public static final int TREND_DOWN = 2;		// down
	
	public float temp;
	public float min_temp;
	public float max_temp;
	public int temp_trend;
	
}
