/*
 * Wind readings: direction as one of 16 compass points numbered clockwise from north, so each step
 * is 22.5 degrees, along with average and gust speeds, windchill and their marker constants.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class WindInfo {
	
	public static final int WIND_DIR_N = 0;
	public static final int WIND_DIR_NNE = 1;
	public static final int WIND_DIR_NE = 2;
	public static final int WIND_DIR_ENE = 3;
	public static final int WIND_DIR_E = 4;
	public static final int WIND_DIR_ESE = 5;
	public static final int WIND_DIR_SE = 6;
	public static final int WIND_DIR_SSE = 7;
	public static final int WIND_DIR_S = 8;
	public static final int WIND_DIR_SSW = 9;
	public static final int WIND_DIR_SW = 10;
	public static final int WIND_DIR_WSW = 11;
	public static final int WIND_DIR_W = 12;
	public static final int WIND_DIR_WNW = 13;
	public static final int WIND_DIR_NW = 14;
	public static final int WIND_DIR_NNW = 15;
	/**
	 * Marker for an unknown direction; TempHumWind reads the direction byte unsigned so that it
	 * can arrive as 255.
	 */
	public static final int WIND_DIR_NO_VALUE = 255;
	/**
	 * Windchill bounds held as constants alongside the readings.
	 */
	public static final int WINDCHILL_L_VALUE = -73;
	public static final int WINDCHILL_H_VALUE = 51;
	public static final int WIND_SPEED_NO_VALUE = -1;
	
	public int wind_direction;
	
	public float avg_windspeed;
	/**
	 * TempHumWind.updateData sets no min speed, so this and gust_min_windspeed keep whatever value
	 * they already hold.
	 */
	public float avg_min_windspeed;
	public float avg_max_windspeed;
	public float gust_windspeed;
	public float gust_min_windspeed;
	public float gust_max_windspeed;
	
	/**
	 * Windchill values are ints, unlike the float speeds.
	 */
	public int windchill;
	public int max_windchill;
	public int min_windchill;
	
}
