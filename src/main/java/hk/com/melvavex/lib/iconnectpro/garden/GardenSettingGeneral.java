/*
 * Lets the user pick Fahrenheit or Celsius for soil temperature with a pair of toggle buttons. The
 * choice is written to the Gateway singleton when the title bar's save button is pressed. The unit
 * is read from the Gateway on each start and held in soil_temp_unit until saved, so leaving
 * without saving drops the choice.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;

/**
 * soil temperature unit setting
 */
public class GardenSettingGeneral extends BaseActivity {
	private final static String TAG = "GardenSettingGeneral";
	
	/**
	 * Pending unit, either Gateway.TEMP_UNIT_DEGREE_F or TEMP_UNIT_DEGREE_C; the left button
	 * stands for F and the right for C.
	 */
	private int soil_temp_unit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.garden_setting_general);
		setupTitleBar(R.string.general_setting, R.drawable.save);
	}

	@Override
	protected void onStart() {
		super.onStart();
		buildAndUpdateViewWithData();
	}
	
	public void barRightBtnAction(View v) {
		Gateway gateway = Gateway.getInstance();
		
		// save data back to gateway
		gateway.setSoilTempUnit(soil_temp_unit);
		
		finish();
	}

	private void buildAndUpdateViewWithData() {
		Gateway gateway = Gateway.getInstance();
		soil_temp_unit = gateway.getSoilTempUnit();
		
		View layout;
		Button leftBtn;
		Button rightBtn;
		
		layout = findViewById(R.id.layout_temp);
		leftBtn = (Button) layout.findViewById(R.id.btn_left);
		leftBtn.setText(R.string.degreeF);
		leftBtn.setSelected(soil_temp_unit == Gateway.TEMP_UNIT_DEGREE_F);
		rightBtn = (Button) layout.findViewById(R.id.btn_right);
		rightBtn.setText(R.string.degreeC);
		rightBtn.setSelected(soil_temp_unit == Gateway.TEMP_UNIT_DEGREE_C);
	}
	
	public void msButtonAction(View v) {
		Button btn = (Button) v;
		LinearLayout layout = (LinearLayout) v.getParent();
		
		btn.setSelected(true);

		// The tapped button is identified by the label that buildAndUpdateViewWithData gave it.
		// Its sibling is then found through the shared parent layout and deselected, so only one
		// stays selected.
		if (btn.getText().toString().equals(getString(R.string.degreeF))) {
			soil_temp_unit = Gateway.TEMP_UNIT_DEGREE_F;
			btn = (Button) layout.findViewById(R.id.btn_right);
			btn.setSelected(false);
		} else if (btn.getText().toString().equals(getString(R.string.degreeC))) {
			soil_temp_unit = Gateway.TEMP_UNIT_DEGREE_C;
			btn = (Button)layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
		}
	}
}
