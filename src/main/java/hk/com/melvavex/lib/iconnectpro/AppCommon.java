/*
 * Unit conversions for displayed weather values: temperature and rainfall each between two units,
 * and wind speed from metres per second into the unit picked by a Gateway constant.
 */
package hk.com.melvavex.lib.iconnectpro;

public class AppCommon
{
	public static float convertTemp(int sourceUnit, int toUnit, float t) 
	{
		if(sourceUnit != toUnit) {
			// Returned unchanged when the units match; any source other than Celsius is taken as
			// Fahrenheit, e.g. 20 C becomes 68 F.
			if(sourceUnit == Gateway.TEMP_UNIT_DEGREE_C) {
				t = (t * 9.0f/5.0f + 32.0f);
			} else {
				t = (t - 32.0f)*5.0f/9.0f;
			}
		}
		
		return t;
	}
	
	public static float convertRain(int sourceUnit, int toUnit, float r) 
	{
		if(sourceUnit != toUnit) {
			// Any source other than inches is taken as millimetres, so 2 inches becomes 50.8 mm.
			if(sourceUnit == Gateway.RAINFALL_UNIT_INCH) {
				r *= 25.4f;
			} else {
				r /= 25.4f;
			}
		}
		
		return r;
	}

	public static float convertWindSpeedFromMPS(int toUnit, float speed) 
	{		
		// Returned unchanged for metres per second; a unit other than the three named below falls
		// to the Beaufort branch, which returns a whole force from 0 to 12 set by the first upper
		// bound the speed is under, e.g. 4.0 m/s gives 3.
		if(toUnit != Gateway.WINDSPEED_UNIT_MPS) {			
			if(toUnit == Gateway.WINDSPEED_UNIT_MPH) {
				speed *= 2.23694f;		// mile per hour
			} else if(toUnit == Gateway.WINDSPEED_UNIT_KMPH) {
				speed *= 3.60f;			// km per hour
			} else if(toUnit == Gateway.WINDSPEED_UNIT_KNOTS) {
				speed *= 1.94254f;		// knots
			} else {
				// Beaufort scale
				if(speed < 0.3)
					speed = 0;
				else if(speed < 1.5)
					speed = 1.0f;  // 0.3 to 1.5
				else if(speed < 3.4)
					speed = 2.0f; // 1.6 to 3.3
				else if(speed < 5.4)
					speed = 3.0f;  // 3.4 to 5.4
				else if(speed < 7.9)
					speed = 4.0f;  // 5.5 to 7.9
				else if(speed < 10.7)
					speed = 5.0f;  // 8.0 to 10.7
				else if(speed < 13.8)
					speed = 6.0f;  // 10.8 to 13.8
				else if(speed < 17.1)
					speed = 7.0f;  // 13.9 to 17.1
				else if(speed < 20.7)
					speed = 8.0f;  // 17.2 - 20.7
				else if(speed < 24.4)
					speed = 9.0f;  // 20.8 to 24.4
				else if(speed < 28.4)
					speed = 10.0f;  // 24.5 to 28.4
				else if(speed < 32.6)
					speed = 11.0f;  // 28.5 to 32.6
				else 
					speed = 12.0f;  // >32.6
			}
		}

		return speed;
	}
}
