/*
 * Turns raw weather values into display strings. Sensor and forecast values are converted to the
 * units chosen on the gateway, printed with a fixed number of decimals, and given a degree sign, a
 * percent sign or a unit label. Each kind of value has its own "no value" marker that becomes "-"
 * (or an empty string for wind direction), so callers pass raw numbers without checking the
 * markers. The class keeps no per-call state, and `getInstance` hands out one eagerly created
 * instance.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.AppCommon;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.HumInfo;
import hk.com.melvavex.lib.iconnectpro.db.RainInfo;
import hk.com.melvavex.lib.iconnectpro.db.TempInfo;
import hk.com.melvavex.lib.iconnectpro.db.WindInfo;

public class WeatherHelper {

	private static WeatherHelper _instance = new WeatherHelper();
	/**
	 * Marker for a missing value; `fromFloatString` returns it for an empty string, and the
	 * forecast formatters check for it.
	 */
	public static int NO_VALUE = -50000;
	
	public synchronized static WeatherHelper getInstance() {
		return _instance;
	}
	
	/**
	 * An empty string gives `NO_VALUE`. Any other text goes to `Float.parseFloat`, which throws
	 * `NumberFormatException` for non-numeric text, and a null str throws `NullPointerException`
	 * at `equals`.
	 */
	public float fromFloatString(String str) {
		return (str.equals("")) ? NO_VALUE : Float.parseFloat(str);
	}

	public String getSensorTempInString(Context context, float value, int decimalPlace) {
		
		// Sensor temperatures arrive in degrees C and are converted to the gateway's unit; the
		// three `TempInfo` markers are checked first, so they are never converted.
		int unitOfData = Gateway.TEMP_UNIT_DEGREE_C;
		int unitUsed = Gateway.getInstance().getTempUnit();
		String temp = null;
		
		if (value == TempInfo.TEMP_NO_VALUE)
			temp = "-";
		else if (value == TempInfo.TEMP_L_VALUE)
			temp = "-L-" ;
		else if (value == TempInfo.TEMP_H_VALUE)
			temp = "-H-";
		else {
			float converted_value = AppCommon.convertTemp(unitOfData, unitUsed, value);	
			// A `decimalPlace` of 0 gives whole numbers; any other value gives one decimal.
			String format = decimalPlace == 0 ? "%.0f" : "%.1f";
			String result = String.format(format, converted_value);
			String degree_s = context.getString(R.string.degree);
			// Rounding a small negative value such as -0.04 prints "-0.0" ("-0" with no decimals,
			// "-0,0" with a decimal comma), which is shown without the sign instead.
			temp = (result.matches("-0([.,]0)?")) ? result.substring(1) + degree_s : result + degree_s;				
		}
		
		return temp;
	}
	
	/**
	 * Defaults to one decimal place.
	 */
	public String getSensorTempInString(Context context, float value) {
		return getSensorTempInString(context, value, 1);
	}


	public String getSensorRainfallInString(float value) {
		int unitUsed = Gateway.getInstance().getRainfallUnit();
		String rain = null;
		if (value == RainInfo.RAINFALL_NO_VALUE)
			rain = "-";
		else {
			// Rainfall arrives in millimetres and is printed with one decimal in the user's unit;
			// no unit label is added here, since `getRainUnitInString` supplies it.
			int unitOfData = Gateway.RAINFALL_UNIT_MM;	// mm
			float converted_value = AppCommon.convertRain(unitOfData, unitUsed, value);	
			rain = String.format("%.1f", converted_value);
		}
		return rain;
		
	}
	
	public String getSensorWindDirectionInString(Context context, int value) {
		String wdir = null;
		// Each of the sixteen compass codes maps to a localised string; the no-value code and any
		// unknown code both give an empty string.
		switch (value) {
		case WindInfo.WIND_DIR_N: wdir = context.getString(R.string.dir_n); break;
		case WindInfo.WIND_DIR_NNE: wdir = context.getString(R.string.dir_nne); break;
		case WindInfo.WIND_DIR_NE: wdir = context.getString(R.string.dir_ne); break;
		case WindInfo.WIND_DIR_ENE: wdir = context.getString(R.string.dir_ene); break;
		case WindInfo.WIND_DIR_E: wdir = context.getString(R.string.dir_e); break;
		case WindInfo.WIND_DIR_ESE: wdir = context.getString(R.string.dir_ese); break;
		case WindInfo.WIND_DIR_SE: wdir = context.getString(R.string.dir_se); break;
		case WindInfo.WIND_DIR_SSE: wdir = context.getString(R.string.dir_sse); break;
		case WindInfo.WIND_DIR_S: wdir = context.getString(R.string.dir_s); break;
		case WindInfo.WIND_DIR_SSW: wdir = context.getString(R.string.dir_ssw); break;
		case WindInfo.WIND_DIR_SW: wdir = context.getString(R.string.dir_sw); break;
		case WindInfo.WIND_DIR_WSW: wdir = context.getString(R.string.dir_wsw); break;
		case WindInfo.WIND_DIR_W: wdir = context.getString(R.string.dir_w); break;
		case WindInfo.WIND_DIR_WNW: wdir = context.getString(R.string.dir_wnw); break;
		case WindInfo.WIND_DIR_NW: wdir = context.getString(R.string.dir_nw); break;
		case WindInfo.WIND_DIR_NNW: wdir = context.getString(R.string.dir_nnw); break;
		case WindInfo.WIND_DIR_NO_VALUE: wdir = ""; break;
		default: wdir = ""; break;
			
		}
		return wdir;
	}
	
	public String getSensorWindSpeedInString(float value) {
		String wspeed = null;
		int unitUsed = Gateway.getInstance().getWindspeedUnit();
		// Speeds are given in metres per second. Beaufort is a whole-number scale, so it is
		// printed without decimals, and the other units get one decimal.
		if (unitUsed == Gateway.WINDSPEED_UNIT_BEAUFORT)	// Beaufort...
			wspeed = String.format("%.0f", AppCommon.convertWindSpeedFromMPS(unitUsed, value));
		else
			wspeed = String.format("%.1f", AppCommon.convertWindSpeedFromMPS(unitUsed, value));
		return wspeed;
	}
		
	public String getTempInString(Context context, float value) {

		// Forecast temperatures arrive in degrees F, unlike the sensor ones, and are always shown
		// without decimals; a rounded "-0" is shown as "0".
		int unitOfData = Gateway.TEMP_UNIT_DEGREE_F;
		int unitUsed = Gateway.getInstance().getTempUnit();
		String temp = null;
		
		if (value ==  NO_VALUE)
			temp = "-";
		else {
			float converted_value = AppCommon.convertTemp(unitOfData, unitUsed, value);
			String result = String.format("%.0f", converted_value);
			String degree_s = context.getString(R.string.degree);
			temp = (result.equals("-0")) ? "0" + degree_s : result + degree_s;
		}
		
		return temp;
	}
	
	public String getSensorHumInString(int value) {
		// Humidity is already a whole percentage, so it is printed unchanged.
		return (value == HumInfo.HUMIDITY_NO_VALUE) ? "-" : String.format("%d", value) + "%";
	}
	
	public String getPercentInString(float value) {
		// Rounded to a whole percent.
		return (value == NO_VALUE) ? "-" : String.format("%.0f", value) + "%";
	}

	public String getUVIInString(float value) {
        String uvi = "";
        String level = null;
        if (value == NO_VALUE)
        	uvi = "-";
        else {
	        // Adding 0.5 before truncating rounds half up for non-negative values, so 2.4 becomes
	        // 2 and 5.5 becomes 6.
	        int iuvi = (int) (value + 0.5F);
	        // The bands on the rounded index are 0 to 2 low, 3 to 5 moderate, 6 and 7 high, 8 to
	        // 10 very high, and 11 or more extreme; 6.2 therefore gives "6 " followed by the
	        // localised word for high.
	        if (iuvi < 3)
	        	level = App.appContext.getString(R.string.low);
	        else if (iuvi < 6)
	        	level = App.appContext.getString(R.string.moderate);
	        else if (iuvi < 8)
	        	level = App.appContext.getString(R.string.high);
	        else if (iuvi < 11)
	        	level = App.appContext.getString(R.string.very_high);
	        else
	        	level = App.appContext.getString(R.string.extreme);
	        	
	        uvi = String.format("%d %s", iuvi, level);        	
        }
        return uvi;
	}
	
	public String getVisibilityInString(int value) {
		String distance = null;
		// The distance unit follows the temperature setting rather than a setting of its own:
		// Fahrenheit selects miles, and any other unit selects kilometres.
		if (value == NO_VALUE) 
			distance = "-";
        else if (Gateway.getInstance().getTempUnit() == Gateway.TEMP_UNIT_DEGREE_F) {
        	// in Miles
        	float miles = value / 1000.0F * 0.6213712F;
        	// The value divided by 1000 gives kilometres, and multiplying by 0.6213712 gives
        	// miles, rounded half up; 16093 gives about 9.9999 miles, shown as "10 miles".
        	distance = String.format("%d miles", (int) (miles + 0.5F));
        }
        else {
        	// in Km
        	float km = value / 1000.0F;
        	// Rounded half up, so 9500 gives 9.5 km, shown as "10 km".
        	distance = String.format("%d km", (int) (km + 0.5F));
        }
		return distance;
	}
	
	/**
	 * Maps a gateway wind speed unit code to its label; an unknown code gives an empty string.
	 */
	public String getWindSpeedUnitInString(int value) {
		String unit = null;
		switch (value) {
		case Gateway.WINDSPEED_UNIT_MPS: unit = "m/s"; break;
		case Gateway.WINDSPEED_UNIT_MPH: unit = "m/h"; break;
		case Gateway.WINDSPEED_UNIT_KMPH: unit = "km/h"; break;
		case Gateway.WINDSPEED_UNIT_KNOTS: unit = "knots"; break;
		case Gateway.WINDSPEED_UNIT_BEAUFORT: unit = "Bft"; break;
		default: unit = ""; break;
		}
		return unit;
		
	}
	
	/**
	 * Maps a gateway rainfall unit code to its label; only the mm and inch codes have one, and any
	 * other code gives an empty string.
	 */
	public String getRainUnitInString(int value) {
		String unit = null;
		switch (value) {
		case Gateway.RAINFALL_UNIT_MM: unit = "mm"; break;
		case Gateway.RAINFALL_UNIT_INCH: unit = "inch"; break;
		default: unit = ""; break;
		}
		return unit;
	}
	
}
