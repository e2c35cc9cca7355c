/*
 * Holds the app's single set of gateway settings: its id, password, display units for temperature,
 * soil temperature, rainfall and wind speed, energy-cost settings, and how the gateway is reached.
 * Each load method reads values from the DBHelper config store into fields. Each setter writes a
 * value back to that store only when it differs from the field, so the matching load call should
 * run before the setters and getters are used. The connection mode is set by indicateConnectViaLAN
 * or indicateConnectViaWeb, which fill via_server and server_ip.
 */
package hk.com.melvavex.lib.iconnectpro;

import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class Gateway {
	public final static int STATE_INITIAL = 0;
	public final static int STATE_SERVER_CONNECTED = 1;
	public final static int STATE_LOGINED = 2;
	public final static int STATE_CONNECTED = 3;
	
	public final static int NO_GATEWAY_ID    = -1;
	public final static int TEMP_UNIT_DEGREE_F = 0;
	public final static int TEMP_UNIT_DEGREE_C = 1;
	
	/**
	 * via_server and server_ip are written only by the two indicateConnectVia methods at the end
	 * of the class.
	 */
	public boolean	via_server = false;
	public InetAddress	server_ip = null;
	
    /**
     * Upper limits on the number of channels for each kind of sensor.
     */
    public final static int MAX_NO_OF_TEMP_HUM_CHANNELS = 10;
    public final static int MAX_NO_OF_TEMP_CHANNELS = 3;
    public final static int MAX_NO_OF_TEMP_HUM_WIND_CHANNELS = 5;
    public final static int MAX_NO_OF_RAINFALL_CHANNELS = 5;
    public final static int MAX_NO_OF_ENERGY_METER_CHANNELS = 10;
    public final static int MAX_NO_OF_WIND_CHANNELS = 5;
    public final static int MAX_NO_OF_SOCKET_CHANNELS = 20;
    public final static int MAX_NO_OF_GARDEN_CHANNELS = 30;
    
    public static final String ANSEN_SERVER_IP="relay-a.example";
    public static final String BUIENRADAR_SERVER_IP="relay-b.example";
    
    /**
     * When App.weather_only is set the second relay host is chosen, otherwise the first.
     */
    public static String serverIP() {
    	if (App.weather_only) 
    		return BUIENRADAR_SERVER_IP;
    	else
    		return ANSEN_SERVER_IP;
    }
    public final static int RAINFALL_UNIT_MM = 0;
    public final static int RAINFALL_UNIT_INCH = 1;
    
    public final static int WINDSPEED_UNIT_MPS = 0;
    public final static int WINDSPEED_UNIT_MPH = 1;
    public final static int WINDSPEED_UNIT_KMPH = 2;
    public final static int WINDSPEED_UNIT_KNOTS = 3;
    public final static int WINDSPEED_UNIT_BEAUFORT = 4;
    
    public int	gatewayVersion;
  	public int	rfVersion;
  	public byte	productID;
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null, and the private
	 * constructor keeps it the only instance.
	 */
	private static Gateway	_instance = new Gateway();
	private int gatewayID = NO_GATEWAY_ID;
	private String	password;
	private int temp_unit;
	private int soil_temp_unit;
	private int rainfall_unit;
	private int windspeed_unit;
	
	/**
	 * Holds one of the STATE_ constants; it starts at STATE_INITIAL and this class does not change
	 * it.
	 */
	public int state = STATE_INITIAL;

	private int currencyIndex;
	private float rate1;
	private float rate2;
	private int fromHHMM;
	private int toHHMM;
	private Date costDate; 

	private Gateway() {
	}

	public static synchronized Gateway getInstance() {
		return _instance;
	}
	public void loadGatewayID() {
		gatewayID = DBHelper.getInstance().getConfigInt("GATEWAY_ID");
	}
	
	public int getGatewayID() {
		return gatewayID;
	}

	public void setGatewayID(int gatewayID) {
		if (this.gatewayID != gatewayID) {
			this.gatewayID = gatewayID;
			// The id is stored as decimal text and read back with getConfigInt in loadGatewayID.
			DBHelper.getInstance().setConfigValue("GATEWAY_ID", 
					String.format("%d", gatewayID));
		}
	}
	
	public void loadPassword() {
		password = DBHelper.getInstance().getConfigString("PASSWORD");
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		// Compares against the current field, so loadPassword must have set it before this is
		// called.
		if (!this.password.equals(password)) {
			this.password = password;
			DBHelper.getInstance().setConfigValue("PASSWORD", password);
		}
	}

	public void loadUnits() {
		DBHelper helper = DBHelper.getInstance();
		temp_unit = helper.getConfigInt("TEMP_UNIT");
		rainfall_unit = helper.getConfigInt("RAINFALL_UNIT");
		windspeed_unit = helper.getConfigInt("WINDSPEED_UNIT");
		soil_temp_unit = helper.getConfigInt("SOIL_TEMP_UNIT");
		currencyIndex = helper.getConfigInt("CURRENCY_INDEX");
		// On the first run of a weather-only app, when the config store reports isNew, wind speed
		// defaults to Beaufort, and going through the setter also saves that choice.
		if (App.weather_only && helper.isNew()) {
			// first setting
			setWindspeedUnit(WINDSPEED_UNIT_BEAUFORT);
		}
	}
	
	public int getTempUnit() {
		return temp_unit;
	}
	
	public int getRainfallUnit() {
		return rainfall_unit;
	}
	
	public int getWindspeedUnit() {
		return windspeed_unit;
	}
	
	public int getSoilTempUnit() {
		return soil_temp_unit;
	}
	
	public void setTempUnit(int temp_unit) {
		if (this.temp_unit != temp_unit) {
			this.temp_unit = temp_unit;
			DBHelper.getInstance().setConfigValue("TEMP_UNIT", 
					String.format("%d", temp_unit));
		}
	}
	
	public void setRainfallUnit(int rainfall_unit) {
		if (this.rainfall_unit != rainfall_unit) {
			this.rainfall_unit = rainfall_unit;
			DBHelper.getInstance().setConfigValue("RAINFALL_UNIT", 
					String.format("%d", rainfall_unit));
		}
	}
	
	public void setWindspeedUnit(int windspeed_unit) {
		if (this.windspeed_unit != windspeed_unit) {
			this.windspeed_unit = windspeed_unit;
			DBHelper.getInstance().setConfigValue("WINDSPEED_UNIT", 
					String.format("%d", windspeed_unit));
		}
	}
	
	public void setSoilTempUnit(int soil_temp_unit) {
		if (this.soil_temp_unit != soil_temp_unit) {
			this.soil_temp_unit = soil_temp_unit;
			DBHelper.getInstance().setConfigValue("SOIL_TEMP_UNIT", 
					String.format("%d", soil_temp_unit));
		}
	}

	public void loadMeterInfo() {
		DBHelper helper = DBHelper.getInstance();
		rate1 = helper.getConfigFloat("RATE1");
		rate2 = helper.getConfigFloat("RATE2");
		fromHHMM = helper.getConfigInt("FROM_HHMM");
		toHHMM = helper.getConfigInt("TO_HHMM");
		int	n;
		// A stored COST_DATE of 0 means none was saved, so the current date is used; otherwise
		// Common decodes the integer from its YYMMDD form.
		if ((n = helper.getConfigInt("COST_DATE")) == 0)
			costDate = new Date();
		else
			costDate = Common.getDateFromYYMMDD(n);
	}
	
	public int getCurrencyIndex() {
		return currencyIndex;
	}
	
	public void setCurrencyIndex(int currencyIndex) {
		if (this.currencyIndex != currencyIndex) {
			this.currencyIndex = currencyIndex;
			DBHelper.getInstance().setConfigValue("CURRENCY_INDEX", 
					String.format("%d", currencyIndex));
		}
	}
	
	public float getRate1() {
		return rate1;
	}
	
	public float getRate2() {
		return rate2;
	}
	
	public void setRate1(float rate1) {
		if (this.rate1 != rate1) {
			this.rate1 = rate1;
			// The store keeps two decimals while the field keeps the full value, so 1.234 is saved
			// as "1.23" and reads back as 1.23 after the next loadMeterInfo.
			DBHelper.getInstance().setConfigValue("RATE1", 
					String.format("%.2f", rate1));
		}
	}
	
	public void setRate2(float rate2) {
		if (this.rate2 != rate2) {
			this.rate2 = rate2;
			DBHelper.getInstance().setConfigValue("RATE2", 
					String.format("%.2f", rate2));
		}
	}
	
	public int getFromHHMM() {
		return fromHHMM;
	}
	
	public int getToHHMM() {
		return toHHMM;
	}
	
	public void setFromHHMM(int fromHHMM) {
		if (this.fromHHMM != fromHHMM) {
			this.fromHHMM = fromHHMM;
			DBHelper.getInstance().setConfigValue("FROM_HHMM", 
					String.format("%d", fromHHMM));
		}
	}
	
	public void setToHHMM(int toHHMM) {
		if (this.toHHMM != toHHMM) {
			this.toHHMM = toHHMM;
			DBHelper.getInstance().setConfigValue("TO_HHMM", 
					String.format("%d", toHHMM));
		}
	}

	public Date getCostDate() {
		return costDate;
	}
	
	public void setCostDate(Date costDate) {
		// Compares through Common.dateEqual rather than by reference, and stores the new date as a
		// YYMMDD integer, the same form loadMeterInfo reads.
		if (!Common.dateEqual(costDate, this.costDate)) {
			this.costDate = costDate;
			DBHelper.getInstance().setConfigValue("COST_DATE", 
					String.format("%d", Common.getYYMMDD(costDate)));
		}
	}
	
	public void indicateConnectViaLAN(InetAddress	ip) {
		// In LAN mode the given address is used directly, and via_server is cleared.
		via_server = false;
		server_ip = ip;
	}
	
	public void indicateConnectViaWeb() {
		via_server = true;
		try {
			// Resolves the relay host name through DNS; if that fails, the stack trace is printed
			// and server_ip keeps its earlier value while via_server stays true.
			server_ip = InetAddress.getByName(Gateway.serverIP());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
}
