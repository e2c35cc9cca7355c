/*
 * Holds today, weekday, month and total rainfall readings.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class RainInfo
{
	public static final int	RAINFALL_NO_VALUE	= -1;

	public float	today_rainfall;
	public float	weekday_rainfall;
	public float	month_rainfall;
	public float	total_rainfall;
}
