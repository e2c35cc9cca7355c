/*
 * Shows a meter's energy use in five tappable rows: today, this week, this month, energy since the
 * cost date, and current power. loadViews inflates the layout and labels the rows, and updateInfo
 * fills in the values. Those values come from the given meter, or from logged totals across all
 * meters when the meter is null. Rows one to four report taps through the callback's onPanelClick
 * and the power row through onButtonClick, so addCallback must be called before any row is tapped.
 * Energy values are in hundredths of a kWh and are scaled in setKwh.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.MeterInfo;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * EMeterPanelDetail1
 * <p>
 * EMeter info panel, energy
 * <p>
 *
 */
public class EMeterPanelDetail1 extends LinearLayout {
  public static final int XML_LAYOUT_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;
  public static final int XML_LAYOUT_HEIGHT = ViewGroup.LayoutParams.MATCH_PARENT;

  /**
   * Stays null until addCallback sets it; every row's click handler calls it directly.
   */
  private EMeterPanelDetail.PanelCallback callback = null;

	private TextView todayE;
	private TextView weekE;
	private TextView monthE;
	private TextView since;
	private TextView sinceE;
	private TextView power;
	private ImageView arrow;

  public EMeterPanelDetail1(Context context) {
    super(context);
    loadViews();
  }

  public EMeterPanelDetail1(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadViews();
  }

  private void loadViews() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.emeter_panel_detail_1, this, true);
    Context context = getContext();

    // Each row reuses the same child ids (row_title, row_subtitle), so lookups are scoped to the
    // row rather than the whole panel.
    LinearLayout r1 = (LinearLayout) findViewById(R.id.r1);
    TextView rowTitle = (TextView) r1.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.todays_energy));
		todayE = (TextView) r1.findViewById(R.id.row_subtitle);
		r1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

    LinearLayout r2 = (LinearLayout) findViewById(R.id.r2);
    rowTitle = (TextView) r2.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.this_weeks_energy));
		weekE = (TextView) r2.findViewById(R.id.row_subtitle);
		r2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				callback.onPanelClick();
			}
		});

    LinearLayout r3 = (LinearLayout) findViewById(R.id.r3);
    rowTitle = (TextView) r3.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.this_months_energy));
		monthE = (TextView) r3.findViewById(R.id.row_subtitle);
		r3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

		LinearLayout r4 = (LinearLayout) findViewById(R.id.r4);
		// This row's title is not fixed here, because updateInfo rewrites it with the cost date on
		// each update.
		since = (TextView) r4.findViewById(R.id.row_title);
		sinceE = (TextView) r4.findViewById(R.id.row_subtitle);
		r4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();

			}
		});

    LinearLayout r5 = (LinearLayout) findViewById(R.id.r5);
    rowTitle = (TextView) r5.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.current_power));
		arrow = (ImageView) r5.findViewById(R.id.arrow);
		power = (TextView) r5.findViewById(R.id.row_subtitle);
		// Unlike the other four rows, the power row, which holds the expand arrow, reports
		// onButtonClick.
		r5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				callback.onButtonClick();

			}
		});
	}

	public void addCallback(EMeterPanelDetail.PanelCallback callback) {
		this.callback = callback;
	}

  /**
   * A non-null meter supplies its own readings; null falls back to SensorHelper totals and a sum
   * over every meter in AllSensors.
   */
  public void updateInfo(Meter sensor) {
		SensorHelper sh = SensorHelper.getInstance();
		//check if meter has data
		float vTodayE;
		float vWeeklyE;
		float vMonthlyE;
		float vSinceE;

		if (sensor != null) {
			MeterInfo mi = sensor.meter;
			// Today and week are each the sum of two counters, while month is a single field.
			vTodayE = mi.today1_kwh + mi.today2_kwh;
			vWeeklyE = mi.week1_kwh + mi.week2_kwh;
			vMonthlyE = mi.month_kwh;
			// Energy since the cost date is the running total kwh minus the stored baseline
			// lastAccumE, e.g. 50000 - 42000 = 8000, shown as 80.00.
			vSinceE = mi.kwh - mi.lastAccumE;
		} else {
			//no data from meter, try get value from previous logging
			vTodayE = sh.getTotalFromEMeter(SensorHelper.EMETER_USAGE_TODAY);
			vWeeklyE = sh.getTotalFromEMeter(SensorHelper.EMETER_USAGE_WEEKLY);
			vMonthlyE = sh.getTotalFromEMeter(SensorHelper.EMETER_USAGE_MONTHLY);
			vSinceE = 0;
			// With no single meter, the since-value is that same difference summed over each
			// listed meter; an empty list leaves it 0.
			for (Meter m : AllSensors.getInstance().meter.list)
				vSinceE += m.meter.kwh - m.meter.lastAccumE;
		}

		setKwh(todayE, vTodayE);
		setKwh(weekE, vWeeklyE);
		setKwh(monthE, vMonthlyE);
		setKwh(sinceE, vSinceE);

		//update energy since date
    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		since.setText(getContext().getString(R.string.energy_since) + " " +
						df.format(Gateway.getInstance().getCostDate()));

		//current power
		float vPower;
		if (sensor != null) {
			MeterInfo mi = sensor.meter;
			vPower = mi.power;
		} else {
			vPower = sh.getTotalFromEMeter(SensorHelper.EMETER_CURRENT_POWER);
		}

		// Power is rounded to whole watts, e.g. 1234.6 becomes "1235 w".
		power.setText(String.format("%.0f w", vPower));
	}

	/**
	 * Divides by 100 and keeps two decimals, e.g. 1234 becomes "12.34" followed by the kwh string.
	 */
	private void setKwh(TextView tv, float kwh) {
		//energy is in 1/100 kwh
		tv.setText(String.format("%.2f %s", kwh / 100.0f, getContext().getString(R.string.kwh)));
	}

  /**
   * Shows the up arrow when expanded and the down arrow otherwise.
   */
  public void setArrow(boolean expand) {
    this.arrow.setImageResource(expand ? R.drawable.black_arrow_up : R.drawable.black_arrow_down);
  }
}
