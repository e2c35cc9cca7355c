/*
 * Plain holder for one soil sensor's readings; Soil.updateData fills the temperature, trend and
 * warning-level fields.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class SoilInfo {
	public float air_temp;
	public float min_air_temp;
	public float max_air_temp;
	public float soil_temp;
	public float min_soil_temp;
	public float max_soil_temp;
	public int air_temp_trend;
	public int soil_temp_trend;
	public int light_level;
	public int ph_value;
	public int ref_plant_index;
	public int soil_level;
	public int warning_level;
	
}
