/*
 * Holds one process-wide set of sensor lists, one per kind, plus group lists for energy meters and
 * power sockets. Every field stays null until init runs with a Context. init builds each list from
 * a count and a localized label, so callers must call it before reading any field.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.R;

public class AllSensors
{
	private static AllSensors	_instance	= new AllSensors();

    public Sensors<Temp> temp = null;
    public Sensors<TempHum> temp_hum = null;
    public Sensors<TempHumWind> temp_hum_wind = null;
    public Sensors<Rainfall> rain = null;
    public Sensors<Wind> wind = null;
	public Sensors<Soil> soil = null;
	public Sensors<Meter> meter = null;
	public Sensors<Socket> socket = null;
	public GroupList<MeterNode> gMeter = null;
	public GroupList<SocketNode> gSocket = null;

	private AllSensors()
	{
	}

	public static synchronized AllSensors getInstance()
	{
		return _instance;
	}

	public void init(Context ctx)
	{
		// Temp and TempHum share the thermometer label. Calling init again replaces every list and
		// drops what the old ones held.
		temp = new Sensors<Temp>(3, ctx.getString(R.string.thermometer));
		temp_hum = new Sensors<TempHum>(10, ctx.getString(R.string.thermometer));
		temp_hum_wind = new Sensors<TempHumWind>(5, ctx.getString(R.string.thw_meter));
		rain = new Sensors<Rainfall>(5, ctx.getString(R.string.rain_gauge));
		wind = new Sensors<Wind>(5, ctx.getString(R.string.wind_meter));
		soil = new Sensors<Soil>(30, ctx.getString(R.string.soil_sensor));
		meter = new Sensors<Meter>(10, ctx.getString(R.string.energy_meter));
		socket = new Sensors<Socket>(20, ctx.getString(R.string.power_socket));
		gMeter = new GroupList<MeterNode>();
		gSocket = new GroupList<SocketNode>();
	}
}
