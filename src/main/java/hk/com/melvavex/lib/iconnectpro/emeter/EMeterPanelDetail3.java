/*
 * Shows a meter's costs in three tappable rows: this week, this month and cost since the cost
 * date, each with a currency icon. loadViews inflates the layout, labels the rows and sets the
 * currency icons once. updateInfo later fills the amounts from the given meter or, when it is
 * null, from SensorHelper's logged totals. Every row calls the shared callback's onPanelClick, so
 * addCallback must be called before any tap. Amounts are in hundredths and are scaled in setCost.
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

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.MeterInfo;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * EMeterPanelDetail3
 * <p>
 * EMeter info panel, cost
 * <p>
 *
 */
public class EMeterPanelDetail3 extends LinearLayout {
  public static final int XML_LAYOUT_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;
  public static final int XML_LAYOUT_HEIGHT = ViewGroup.LayoutParams.MATCH_PARENT;

  /**
   * Null until addCallback sets it; all three row handlers call it without a check.
   */
  private EMeterPanelDetail.PanelCallback callback = null;

	private TextView weekC;
	private TextView monthC;
	private TextView since;
	private TextView sinceC;

  public EMeterPanelDetail3(Context context) {
    super(context);
    loadViews();
  }

  public EMeterPanelDetail3(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadViews();
  }

  private void loadViews() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.emeter_panel_detail_3, this, true);
    // The currency is read once here, so these icons keep the currency in effect when the panel
    // was built.
    int resId = Common.getCurrency();
    Context context = getContext();

    LinearLayout r1 = (LinearLayout) findViewById(R.id.r1);
    TextView rowTitle = (TextView) r1.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.this_weeks_cost));
    ImageView currency = (ImageView) r1.findViewById(R.id.currency);
    currency.setImageResource(resId);
		weekC = (TextView) r1.findViewById(R.id.row_subtitle);
		r1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

    LinearLayout r2 = (LinearLayout) findViewById(R.id.r2);
    rowTitle = (TextView) r2.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.this_months_cost));
    currency = (ImageView) r2.findViewById(R.id.currency);
    currency.setImageResource(resId);
		monthC = (TextView) r2.findViewById(R.id.row_subtitle);
		r2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

		LinearLayout r3 = (LinearLayout) findViewById(R.id.r3);
		// The title is left blank here because updateInfo writes the "since" date into it.
		since = (TextView) r3.findViewById(R.id.row_title);
    currency = (ImageView) r3.findViewById(R.id.currency);
    currency.setImageResource(resId);
		sinceC = (TextView) r3.findViewById(R.id.row_subtitle);
		r3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});
	}

	public void addCallback(EMeterPanelDetail.PanelCallback callback) {
		this.callback = callback;
	}

  public void updateInfo(Meter sensor) {
		//check if meter has data
		float vWeeklyC;
		float vMonthlyC;
		float vSinceC;

		// A meter supplies its own stored costs; null falls back to totals logged under the three
		// cost keys.
		if (sensor != null) {
			MeterInfo mi = sensor.meter;
			vWeeklyC = mi.weeklyCost;
			vMonthlyC = mi.monthlyCost;
			vSinceC = mi.costSince;
		} else {
			//no data from meter, try get value from previous logging
			SensorHelper sh = SensorHelper.getInstance();
			vWeeklyC = sh.getTotalFromEMeter(SensorHelper.EMETER_COST_WEEKLY);
			vMonthlyC = sh.getTotalFromEMeter(SensorHelper.EMETER_COST_MONTHLY);
			vSinceC = sh.getTotalFromEMeter(SensorHelper.EMETER_COST_SINCE);
		}
		setCost(weekC, vWeeklyC);
		setCost(monthC, vMonthlyC);
		setCost(sinceC, vSinceC);
		// Uses the same month/day/year pattern and cost date as the energy-since row of
		// EMeterPanelDetail1.
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		since.setText(getContext().getString(R.string.cost_since) + " " +
						df.format(Gateway.getInstance().getCostDate()));
	}

	/**
	 * Divides by 100 and keeps two decimals, e.g. 4599 becomes "45.99"; the currency icon next to
	 * it supplies the unit.
	 */
	private void setCost(TextView tv, float cost) {
		//cost is in 1/100
		tv.setText(String.format("%.2f", cost / 100.0f));
	}

}
