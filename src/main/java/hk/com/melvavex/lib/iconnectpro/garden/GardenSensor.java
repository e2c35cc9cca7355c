/*
 * Settings screen for a soil sensor, added into the SensorActivity layout. It holds two values:
 * refPlantIndex and warningLevelIndex. onUpdateViewInfo loads both from SensorHelper, or uses the
 * defaults 2 and -1 when there is no sensor. onStart redraws them. Picking a plant in
 * GardenRefPlantList adopts that plant's warning level. The four buttons set the level directly,
 * and onSaved writes both values onto the Soil sensor.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorActivity;
import hk.com.melvavex.lib.iconnectpro.db.RefPlant;
import hk.com.melvavex.lib.iconnectpro.db.RefPlantList;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Soil;

public class GardenSensor extends SensorActivity {
	@SuppressWarnings("unused")
	private String TAG = "GardenSensor";
	
	private final static int REQUEST_SELECT_PLANT = 2;

	/**
	 * An index into RefPlantList.list, where -1 means no plant.
	 */
	private int refPlantIndex;
	/**
	 * Levels 1 to 3 are reminder levels. Level 4 means no warning, which is how
	 * GardenPanel.updateInfo treats it.
	 */
	private int warningLevelIndex;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setupView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupView() {
		LinearLayout sv1 = (LinearLayout) findViewById(R.id.sensor_sv1);
		Common.inflate(R.layout.sensor_garden, sv1, this);

		TextView label = (TextView) findViewById(R.id.label1);
		label.setText(getString(R.string.select_plant));
		
		setReminderButtons();
		setRefPlantButton();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws from the fields, so the values stay on screen when the activity comes back into
		// view.
		showRefPlant(refPlantIndex);
		showWarningLevel(warningLevelIndex);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onUpdateViewInfo() {
		super.onUpdateViewInfo();

		SensorHelper sh = SensorHelper.getInstance();
		
		// Without a sensor, the screen shows level 2 and no plant.
		if (sensor == null) {
		    warningLevelIndex = 2;
		    refPlantIndex = -1;
		} 
		else {
		    warningLevelIndex = sh.getSoilSetWarningLevel(sensor);
		    refPlantIndex = sh.getSoilSetRefPlant(sensor);
		}

		showWarningLevel(warningLevelIndex);
		showRefPlant(refPlantIndex);
	}
	
	private void showWarningLevel(int level) {
		Button btn1 = (Button) findViewById(R.id.view_rect1);
		Button btn2 = (Button) findViewById(R.id.view_rect2);
		Button btn3 = (Button) findViewById(R.id.view_rect3);
		Button btn4 = (Button) findViewById(R.id.view_rect4);
		
		// Levels 1 to 3 light buttons 1 through that level, level 4 lights only button 4, and
		// other values leave the buttons as they are.
		switch(level) {
			case 1:
				btn1.setSelected(true);
				btn2.setSelected(false);
				btn3.setSelected(false);
				btn4.setSelected(false);
				
				break;
			case 2:
				btn1.setSelected(true);
				btn2.setSelected(true);
				btn3.setSelected(false);
				btn4.setSelected(false);
				break;
			case 3:
				btn1.setSelected(true);
				btn2.setSelected(true);
				btn3.setSelected(true);
				btn4.setSelected(false);
				break;
			case 4:
				btn1.setSelected(false);
				btn2.setSelected(false);
				btn3.setSelected(false);
				btn4.setSelected(true);
				break;
		}
	}
	
	private void showRefPlant(int ref) {
		TextView nm = (TextView) findViewById(R.id.plant_name);
		RelativeLayout btn = (RelativeLayout) findViewById(R.id.reminder_color);
		TextView txt = (TextView) findViewById(R.id.reminder_value);
		
	    RefPlantList list = RefPlantList.getInstance();
	    RefPlant p = null;
	    
	    // -1 skips the lookup, so the plant level falls back to 4. The name is then blank and the
	    // reminder swatch is cleared.
	    if (ref != -1)
			p = list.list.get(ref);
	    
		int level = p != null ? p.warning_level : 4;
		
        nm.setText(p != null ? p.name : "");
        
		switch(level) {
			case 1:
				btn.setBackgroundResource(R.drawable.rect1s);
				txt.setText("1");
				
				break;
			case 2:
				btn.setBackgroundResource(R.drawable.rect2s);
				txt.setText("2");
				break;
			case 3:
				btn.setBackgroundResource(R.drawable.rect3s);
				txt.setText("3");
				break;
			case 4:
				btn.setBackgroundResource(0);
				txt.setText("");
				break;
		}
	}
	
	@Override
	protected void onSaved() {
		super.onSaved();
		
		((Soil) sensor).set_warning_level = warningLevelIndex;
		((Soil) sensor).set_ref_plant_index = refPlantIndex;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 
		if(resultCode == RESULT_OK){    
			switch(requestCode) {
				case REQUEST_SELECT_PLANT: 
					// The chosen plant replaces the stored plant, and its warning level then
					// overrides any level picked with the buttons.
					refPlantIndex = data.getIntExtra(getString(R.string.position), -1);
					
					showRefPlant(refPlantIndex);
					
					RefPlantList list = RefPlantList.getInstance();
    		        RefPlant p = list.list.get(refPlantIndex);
    		        warningLevelIndex = p.warning_level;
    		        
			        showWarningLevel(warningLevelIndex);    
			        
			        break;
			} //switch()
		}
	}		
	
	private void setRefPlantButton() {
		RelativeLayout btn = (RelativeLayout) findViewById(R.id.view_right);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until a sensor is loaded. The current index is sent so the list can
				// mark it.
				if (sensor != null) {
					Intent intent = new Intent();
					intent.setClass(GardenSensor.this, GardenRefPlantList.class);
					intent.putExtra(getString(R.string.position), refPlantIndex);
					startActivityForResult(intent, REQUEST_SELECT_PLANT);
				}
			}
		});
	}

	private void setReminderButtons() {
		Button btn1 = (Button) findViewById(R.id.view_rect1);
		Button btn2 = (Button) findViewById(R.id.view_rect2);
		Button btn3 = (Button) findViewById(R.id.view_rect3);
		Button btn4 = (Button) findViewById(R.id.view_rect4);
		
		// Each button only changes the screen's state; onSaved stores it.
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningLevelIndex = 1;
		        showWarningLevel(warningLevelIndex);		        
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningLevelIndex = 2;
		        showWarningLevel(warningLevelIndex);		        
			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningLevelIndex = 3;
		        showWarningLevel(warningLevelIndex);		        
			}
		});

		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningLevelIndex = 4;
		        showWarningLevel(warningLevelIndex);		        
			}
		});		
	}
}
