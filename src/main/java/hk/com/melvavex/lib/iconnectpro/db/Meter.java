/*
 * Energy-meter sensor that decodes payload bytes 0 to 28 into its MeterInfo, then prices the
 * energy using the Gateway's two rates. Today's split counters are priced at their own rates, and
 * energy outside today is priced at a time-weighted average rate.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;

import java.util.Date;

public class Meter extends Sensor
{
	public MeterInfo		meter		= null;

	public Meter(int channel, Context context)
	{
		super(channel, SensorHelper.TYPE_METER);

		name = String.format("%s - %s %d", context.getString(R.string.energy_meter), context.getString(R.string.channel), channel);
		default_img_id = R.drawable.house;
		setImagePath(null, context);
		meter = new MeterInfo();
	}

	/**
	 * Moves the baseline for costSince to the current total, so cost since counts only energy
	 * reported after this call.
	 */
	public void resetSinceData()
	{
		meter.lastAccumE = meter.kwh;
	}

	@Override
	protected void updateData(byte[] data)
	{
		super.updateData(data);

		SensorHelper helper = SensorHelper.getInstance();
		meter.ac_freq = data[0];
		meter.factor = data[1];
		// Java bytes are signed, so a negative value is lifted by 256 into 0 to 255; a byte of -26
		// gives 230.
		meter.avg_voltage = data[2] < 0 ? data[2] + 256 : data[2];
		meter.setCurrentRaw(helper.getCurrentFromData(data[3], data[4]));
		meter.power = helper.getPowerFromData(data[5], data[6]);
		meter.setMaxCurrentRaw(helper.getCurrentFromData(data[7], data[8]));
		meter.max_power = helper.getPowerFromData(data[9], data[10]);
		// update since
		meter.lastUpdateDate = meter.updateDate;
		meter.updateDate = new Date();
		meter.today1_kwh_last = meter.today1_kwh;
		meter.today2_kwh_last = meter.today2_kwh;
		meter.week1_kwh_last = meter.week1_kwh;
		meter.week2_kwh_last = meter.week2_kwh;
		meter.month_kwh_last = meter.month_kwh;
		meter.lastWeeklyCost = meter.weeklyCost;
		meter.lastMonthlyCost = meter.monthlyCost;
		meter.lastAccumCost = meter.costSince;

		meter.kwh = helper.getKwhFromData(data[11], data[12], data[13]);
		meter.today1_kwh = helper.getKwhFromData(data[14], data[15], data[16]);
		meter.today2_kwh = helper.getKwhFromData(data[17], data[18], data[19]);
		meter.week1_kwh = helper.getKwhFromData(data[20], data[21], data[22]);
		meter.week2_kwh = helper.getKwhFromData(data[23], data[24], data[25]);
		meter.month_kwh = helper.getKwhFromData(data[26], data[27], data[28]);

		calculateCost();
	}

	private void calculateCost()
	{
		Gateway		gateway = Gateway.getInstance();
		float		today1E, today2E, todayE;
		float		weekly1E, weekly2E;
		float		monthlyE;
		float		sinceE;
		float		d1rate, d2rate;
		float		avgrate;				// for weekly, monthly and since cost
		float		today1percent;			// percentage
		float		today2percent;
		float		lastWeeklyCost;
		float		weeklyCost;
		float		monthlyCost;
		float		costSince;
		float		todayCost;

		today1E = meter.today1_kwh;
		today2E = meter.today2_kwh;
		todayE = today1E + today2E;
		weekly1E = meter.week1_kwh;
		weekly2E = meter.week2_kwh;
		monthlyE = meter.month_kwh;
		sinceE = meter.kwh;
		d1rate = gateway.getRate1();
		d2rate = gateway.getRate2();

		Date today = meter.updateDate;
		Date lastday = meter.lastUpdateDate;

		int rate1FromHHMM = gateway.getFromHHMM();
		int fromhh = rate1FromHHMM / 100;
		int frommm = rate1FromHHMM % 100;
		int rate1ToHHMM = gateway.getToHHMM();
		int tohh = rate1ToHHMM / 100;
		int tomm = rate1ToHHMM % 100;

		tomm = tomm - frommm;
		int rate1_minutes = (tohh - fromhh) * 60 + tomm;
		// A window that crosses midnight goes negative and wraps by one day. For 2200 to 0700,
		// (7-22)*60 = -900, plus 1440 gives 540 minutes, a fraction of 0.375, so avgrate =
		// 0.375*rate1 + 0.625*rate2. Equal start and end give 0 minutes, so everything uses rate
		// 2.
		if (rate1_minutes < 0)
			rate1_minutes += 1440;
		// share of the day billed at rate 1
		float rate_fraction = rate1_minutes / 1440f;
		avgrate = (d1rate * rate_fraction + d2rate * (1-rate_fraction));

		if (todayE != 0)
		{
			today1percent = today1E / todayE;
			today2percent = today2E / todayE;
		}
		// Today's two counters are priced at their own rates; for example, 2 kWh at 1.0 plus 3 kWh
		// at 0.5 gives 3.5.
		todayCost = today1E * d1rate + today2E * d2rate;

		float day1usage, day2usage;
		if (Common.dateEqual(today, lastday))
		{
			// calculate for the case of receving again on the same day
			day1usage = today1E - meter.today1_kwh_last;
			day2usage = todayE - today1E - meter.today2_kwh_last;
		}
		else
		{
			// calculate for the case of 1st receving of today
			day1usage = today1E;
			day2usage = todayE - today1E;
		}

		float day1percent, day2percent;
		if ((day1usage+day2usage) < 0.01)
			day1percent = 1;
		else
			day1percent = day1usage / (day1usage + day2usage);
		day2percent = 1 - day1percent;

		if (Common.dateInSameWeek(today, lastday))
		{
			float weekday1usage = weekly1E - meter.week1_kwh_last;
			float weekday2usage = weekly2E - meter.week2_kwh_last;
			lastWeeklyCost = meter.lastWeeklyCost;
		}

		// calculate for weekly and monthly and since cost
		weeklyCost = todayCost + (weekly1E+weekly2E-todayE) * avgrate;
		monthlyCost = todayCost + (monthlyE-todayE) * avgrate;
		float cUsage = sinceE - meter.lastAccumE;
		// A total below the baseline is treated as a counter that wrapped past 2^24. A baseline of
		// 16777000 and a total of 100 give -16776900 + 16777216 = 316.
		if (cUsage<0)
			cUsage =  cUsage + (float)Math.pow(2, 24);

		costSince = todayCost + (cUsage-todayE) * avgrate;

		meter.weeklyCost = weeklyCost;
		meter.monthlyCost = monthlyCost;
		meter.costSince = costSince;
		meter.todayCost = todayCost;
	}
}
