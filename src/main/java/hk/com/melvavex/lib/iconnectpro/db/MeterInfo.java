/*
 * Mutable record of one energy meter's latest readings, the readings from the update before it,
 * and the derived costs. Current and maximum current are kept as integer thousandths and exposed
 * as floats, so a raw 1500 reads as 1.5.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import java.util.Date;

public class MeterInfo
{
	public int		ac_freq;
	public int		factor;
    public int		avg_voltage;
    private int		current;					// value * 1000
    public int 		power;
    public int		min_avg_voltage;
    public int		max_avg_voltage;
    private int		max_current;				// value * 1000
    public int 		max_power;
    
    public float	kwh;
    public float	today1_kwh, today2_kwh;
    public float	week1_kwh, week2_kwh;
    public float	month_kwh;

    public float	todayCost, weeklyCost, monthlyCost, costSince;

    /**
     * Both dates start at the epoch, so the first update compares against it rather than against
     * null.
     */
    public Date		updateDate = new Date(0);
    public Date		lastUpdateDate = new Date(0);
    public float	today1_kwh_last, today2_kwh_last;
    public float	week1_kwh_last, week2_kwh_last;
    public float	month_kwh_last;
    public float	lastWeeklyCost, lastMonthlyCost, lastAccumCost;
    public float	lastAccumE;

    public float getCurrent()
    {
        return current / 1000f;
    }

    public void setCurrentRaw(int c)
    {
        current = c;
    }

    public float getMaxCurrent()
    {
        return max_current / 1000f;
    }

    public void setMaxCurrentRaw(int c)
    {
        max_current = c;
    }
}
