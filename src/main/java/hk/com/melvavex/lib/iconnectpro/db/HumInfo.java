/*
 * Holds one humidity reading: current, minimum and maximum humidity, heat index and dew point,
 * plus a trend code of level, up or down. The constants are the no-value humidity and the low and
 * high marker values for heat index and dew point.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class HumInfo
{
	public static final int HUMIDITY_NO_VALUE	= 0;
	public static final int HEATINDEX_L_VALUE	= -51;
	public static final int HEATINDEX_H_VALUE	= 101;
	public static final int DEWPOINT_L_VALUE	= -101;
	public static final int DEWPOINT_H_VALUE	= 71;
	public static final int TREND_LEVEL			= 0;
	public static final int TREND_UP			= 1;
	public static final int TREND_DOWN			= 2;

	public int	humidity;
	public int	heatindex;
	public int	dewpoint;
	public int	min_humidity;
	public int	min_heatindex;
	public int	min_dewpoint;
	public int	max_humidity;
	public int	max_heatindex;
	public int	max_dewpoint;
	public int	humidity_trend;	// 0 - level, 1 - up, 2 - down
}
