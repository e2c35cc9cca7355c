/*
 * Shows a meter's status in five tappable rows: max_power, current, voltage, power factor and
 * today's cost with a currency icon. loadViews inflates and labels the rows, and updateInfo fills
 * them from the given meter or, when it is null, from SensorHelper's logged totals. Rows one to
 * four call the callback's onPanelClick and the cost row calls onButtonClick, so addCallback must
 * precede any tap. A value of -1 marks a reading with nothing to show and is rendered as "-".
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
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.MeterInfo;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

/**
 * EMeterPanelDetail2
 * <p>
 * EMeter info panel, status
 * <p>
 *
 */
public class EMeterPanelDetail2 extends LinearLayout {
  public static final int XML_LAYOUT_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;
  public static final int XML_LAYOUT_HEIGHT = ViewGroup.LayoutParams.MATCH_PARENT;

  /**
   * Null until addCallback; the click handlers dereference it without a check.
   */
  private EMeterPanelDetail.PanelCallback callback = null;

	private TextView todayP;
	private TextView current;
	private TextView voltage;
	private TextView factor;
	private ImageView currency;
	private ImageView arrow;
	private TextView cost;

  public EMeterPanelDetail2(Context context) {
    super(context);
    loadViews();
  }

  public EMeterPanelDetail2(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadViews();
  }

  private void loadViews() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.emeter_panel_detail_2, this, true);
    Context context = getContext();

    LinearLayout r1 = (LinearLayout) findViewById(R.id.r1);
    TextView rowTitle = (TextView) r1.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.em_msg1));
		todayP = (TextView) r1.findViewById(R.id.row_subtitle);
		r1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

    LinearLayout r2 = (LinearLayout) findViewById(R.id.r2);
    rowTitle = (TextView) r2.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.current));
		current = (TextView) r2.findViewById(R.id.row_subtitle);
		r2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

    LinearLayout r3 = (LinearLayout) findViewById(R.id.r3);
    rowTitle = (TextView) r3.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.voltage));
		voltage = (TextView) r3.findViewById(R.id.row_subtitle);
		r3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

		LinearLayout r4 = (LinearLayout) findViewById(R.id.r4);
		rowTitle = (TextView) r4.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.power_factor));
		factor = (TextView) r4.findViewById(R.id.row_subtitle);
		r4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPanelClick();
			}
		});

    LinearLayout r5 = (LinearLayout) findViewById(R.id.r5);
    rowTitle = (TextView) r5.findViewById(R.id.row_title);
		rowTitle.setText(context.getString(R.string.todays_cost));
		currency = (ImageView) r5.findViewById(R.id.currency);
		// The expand arrow lives in the cost row, the same row that reports onButtonClick.
		arrow = (ImageView) r5.findViewById(R.id.arrow);
		cost = (TextView) r5.findViewById(R.id.row_subtitle);
		r5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onButtonClick();
			}
		});
	}

	public void addCallback(EMeterPanelDetail.PanelCallback callback) {
		this.callback = callback;
	}

  public void updateInfo(Meter sensor) {
		SensorHelper sh = SensorHelper.getInstance();
		float vTodayP;
		float vCurrent;
		float vVoltage;
		float vFactor;

		// With a meter, all four readings come from MeterInfo; without one, the first is set to
		// the -1 marker and the rest come from logged totals.
		if (sensor != null) {
			MeterInfo mi = sensor.meter;
			vTodayP = mi.max_power;
			vCurrent = mi.getCurrent();
			vVoltage = mi.avg_voltage;
			// The factor is stored in hundredths, e.g. 95 becomes 0.95.
			vFactor = mi.factor / 100.0f;
		} else {
			//no data from meter, try get value from previous logging
			vTodayP = -1;
			vCurrent = sh.getTotalFromEMeter(SensorHelper.EMETER_CURRENT);
			vVoltage = sh.getTotalFromEMeter(SensorHelper.EMETER_AVG_VOLTAGE);
			float power = sh.getTotalFromEMeter(SensorHelper.EMETER_CURRENT_POWER);
			float apparentPower = sh.getTotalFromEMeter(SensorHelper.EMETER_POWER_FACTOR);
			// The factor is power divided by the value logged under EMETER_POWER_FACTOR, e.g. 900
			// / 1000 = 0.90; a divisor of zero or less yields -1 instead of dividing.
			vFactor = apparentPower > 0 ? power / apparentPower : -1;
		}
		// The exact float comparison works because the marker is assigned as the literal -1.
		if (vTodayP == -1.0f) {
			todayP.setText("-");
		} else {
			todayP.setText(String.format("%.0f W", vTodayP));
		}

		// Current is shown with three decimals, e.g. 1.2345 becomes "1.235 A" under the default
		// locale's formatting.
		current.setText(String.format("%.3f A", vCurrent));

		// -1 is shown as "-".
		if (vVoltage == -1.0f) {
			voltage.setText("-");
		} else {
			// A raw voltage of 0 is shown as "< 50 V"; any other value is offset by 49, e.g. 181
			// becomes "230 V".
			if (vVoltage == 0.0f) {
				voltage.setText("< 50 V");
			} else {
				voltage.setText(String.format("%.0f V", 49.0f + vVoltage));
			}
		}

		if (vFactor == -1.0f) {
			factor.setText("-");
		} else {
			factor.setText(String.format("%.2f", vFactor));
		}

		//get currency
		int resId = Common.getCurrency();
		currency.setImageResource(resId);
		//cost is in 1/100
		float vCost = sensor != null ? sensor.meter.todayCost : sh.getTotalFromEMeter(SensorHelper.EMETER_COST_TODAY);
		cost.setText(String.format("%.2f", vCost / 100.0f));
	}

  /**
   * Shows the up arrow when expanded and the down arrow otherwise.
   */
  public void setArrow(boolean expand) {
    this.arrow.setImageResource(expand ? R.drawable.black_arrow_up : R.drawable.black_arrow_down);
  }
}
