/*
 * Serves as a single entry point that routes sensor operations by the integer type code to the
 * matching per-type collection held by the AllSensors singleton. Additions and removals also go to
 * DBHelper for storage, and changes to the three weather types rebuild the WeatherSensorList.
 * Status frames from the device are split into a version byte and per-sensor bytes before being
 * handed to the collection. Raw device bytes are decoded into temperatures, wind speeds, rainfall
 * and meter readings, with sentinel constants for missing or out-of-range data. Field getters read
 * the decoded values back by field code, and getTotalFromEMeter sums them across all meters.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.weather.WeatherSensorList;

import java.util.ArrayList;

public class SensorHelper {
	/**
	 * Sensor types
	 */
	public static final int TYPE_NO_VALUE = -1;
	/**
	 * Type codes select the collection in every switch below; 4 has no case, so it and
	 * TYPE_NO_VALUE fall through to each method's default result.
	 */
	public static final int TYPE_TEMP_HUM = 1;
	public static final int TYPE_TEMP_HUM_WIND = 2;
	public static final int TYPE_RAINFALL = 3;
	public static final int TYPE_SOIL = 5;
	public static final int TYPE_METER = 6;
	public static final int TYPE_SOCKET = 7;
	

	private final String TAG = SensorHelper.class.getSimpleName();	
	/**
	 * Created eagerly when the class loads; the helper keeps no sensor state itself, so every
	 * caller works on the same AllSensors data through it.
	 */
	private static SensorHelper _instance = new SensorHelper();
	private static final App.Logger logger = App.logger;
	
	/**
	 * Sentinel returned by getFreeChannelNo, including when the type code matches no case.
	 */
	public static final int NO_CHANNEL = -1;
	
	public SensorHelper() {
	}
	
	public synchronized static SensorHelper getInstance() {
		return _instance;
	}
	
	public void loadList(Context ctx) {
		// Only delegates; the collections in AllSensors are filled by DBHelper.loadSensors, so
		// this must run before the lookups below find anything.
		DBHelper dbHelper = DBHelper.getInstance();
		dbHelper.loadSensors(ctx);
	}
	
	public void deleteSensor(int type, int channelNo){
		// Removes from memory first and then from storage. The storage call after the switch runs
		// for any type code, even one with no in-memory case.
		AllSensors allSensors = AllSensors.getInstance();
		WeatherSensorList weatherSensorList =WeatherSensorList.getInstance();
		switch (type) {
			case TYPE_TEMP_HUM:
				allSensors.temp_hum.remove(channelNo);
				// Only temp/hum, temp/hum/wind and rainfall feed the weather list, so only these
				// cases rebuild it after the collection changes.
				weatherSensorList.buildList();
				break;
				
			case TYPE_TEMP_HUM_WIND:
				allSensors.temp_hum_wind.remove(channelNo);
				weatherSensorList.buildList();
				break;
				
			case TYPE_RAINFALL:
				allSensors.rain.remove(channelNo);
				weatherSensorList.buildList();
				break;
				
			case TYPE_SOIL:
				allSensors.soil.remove(channelNo);
				break;
				
			case TYPE_METER:
				allSensors.meter.remove(channelNo);
				break;
				
			case TYPE_SOCKET:
				allSensors.socket.remove(channelNo);
				break;
				
		}
		
		DBHelper.getInstance().removeSensor(type, channelNo);
	}
	
	public void updateSensor(Sensor sensor) {
		// Storage only; the matching entry in AllSensors is not touched here.
		DBHelper.getInstance().updateSensor(sensor);
	}
		
	public void addSensor(Sensor sensor) {
		// Writes the given sensor to storage only, unlike the overload below, which changes only
		// memory and makes no DBHelper call.
		DBHelper.getInstance().addSensor(sensor);
	}
	
	public void addSensor(int type, int channel_no, Context context){
		// Builds a new sensor of the class matching the type for the given channel and appends it
		// to the in-memory collection. An unknown type adds nothing.
		AllSensors allSensors = AllSensors.getInstance();
		WeatherSensorList weatherSensorList =WeatherSensorList.getInstance();
		switch (type) {
			case TYPE_TEMP_HUM:
				allSensors.temp_hum.add(new TempHum(channel_no, context));
				weatherSensorList.buildList();
				break;
				
			case TYPE_TEMP_HUM_WIND:
				allSensors.temp_hum_wind.add(new TempHumWind(channel_no, context));
				weatherSensorList.buildList();
				break;
				
			case TYPE_RAINFALL:
				allSensors.rain.add(new Rainfall(channel_no, context));
				weatherSensorList.buildList();
				break;
				
			case TYPE_SOIL:
				allSensors.soil.add(new Soil(channel_no, context));
				break;
				
			case TYPE_METER:
				allSensors.meter.add(new Meter(channel_no, context));
				break;
				
			case TYPE_SOCKET:
				allSensors.socket.add(new Socket(channel_no, context));
				break;
		}
	}
	
	/**
	 * Only meter and socket have group lists, so any other type returns null. The cast is
	 * unchecked, and the caller's T must match the group's element type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Node> GroupList<T> getSensorGroupList(int type) {
		GroupList<T> ret = null;
		AllSensors allSensors = AllSensors.getInstance();
		
		if (type == TYPE_METER)
			ret = (GroupList<T>) allSensors.gMeter;
		else if (type == TYPE_SOCKET)
			ret = (GroupList<T>) allSensors.gSocket;
		return ret;
	}
    /**
     * The unchecked cast trusts the caller to pick T to match the type code, or a
     * ClassCastException appears later at the point of use. An unknown type returns null.
     */
    @SuppressWarnings("unchecked")
	public <T extends Sensor> Sensors<T> getSensorList(int type) {
    	Sensors<T> ret = null;
		AllSensors allSensors = AllSensors.getInstance();
		
		switch (type)
		{
			case TYPE_TEMP_HUM:
				ret = (Sensors<T>) allSensors.temp_hum;
				break;
			case TYPE_TEMP_HUM_WIND:
				ret = (Sensors<T>) allSensors.temp_hum_wind;
				break;
			case TYPE_RAINFALL:
				ret = (Sensors<T>) allSensors.rain;
				break;
			case TYPE_SOIL:
				ret = (Sensors<T>) allSensors.soil;
				break;
			case TYPE_METER:
				ret = (Sensors<T>) allSensors.meter;
				break;
			case TYPE_SOCKET:
				ret = (Sensors<T>) allSensors.socket;
				break;
		}
		
		return ret;
	}
	
    private <T extends Sensor> int getNoOfSensors(Sensors<T> sensors) {
    	// Checks isEmpty before reading the backing list, so an empty collection reports 0.
    	return sensors.isEmpty() ? 0 : sensors.list.size();
    }
    
	public int getNoOfSensors(int type) {
		// An unknown type code reports 0 sensors.
		int ret = 0;
		AllSensors allSensors = AllSensors.getInstance();
		
		switch (type)
		{
			case TYPE_TEMP_HUM:
				ret = getNoOfSensors(allSensors.temp_hum);
				break;
			case TYPE_TEMP_HUM_WIND:
				ret = getNoOfSensors(allSensors.temp_hum_wind);
				break;
			case TYPE_RAINFALL:
				ret = getNoOfSensors(allSensors.rain);
				break;
			case TYPE_SOIL:
				ret = getNoOfSensors(allSensors.soil);
				break;
			case TYPE_METER:
				ret = getNoOfSensors(allSensors.meter);
				break;
			case TYPE_SOCKET:
				ret = getNoOfSensors(allSensors.socket);
				break;
		}
		return ret;
	}
	
	public long getTimeToUpdateStatus(int type) {
		// An unknown type code yields 0.
		long ret = 0;
		AllSensors allSensors = AllSensors.getInstance();
		
		switch (type)
		{
			case TYPE_TEMP_HUM:
				ret = allSensors.temp_hum.getTimeToUpdateStatus();
				break;
			case TYPE_TEMP_HUM_WIND:
				ret = allSensors.temp_hum_wind.getTimeToUpdateStatus();
				break;
			case TYPE_RAINFALL:
				ret = allSensors.rain.getTimeToUpdateStatus();
				break;
			case TYPE_SOIL:
				ret = allSensors.soil.getTimeToUpdateStatus();
				break;
			case TYPE_METER:
				ret = allSensors.meter.getTimeToUpdateStatus();
				break;
			case TYPE_SOCKET:
				ret = allSensors.socket.getTimeToUpdateStatus();
				break;
		}
		return ret;
	}
	
	public Bundle getSensorWhichDataNeedUpdate(int type) {
		// An unknown type code yields null, so callers must check before reading the Bundle.
		Bundle ret = null;
		AllSensors allSensors = AllSensors.getInstance();
		switch (type)
		{
			case TYPE_TEMP_HUM:
				ret = allSensors.temp_hum.getSensorWhichDataNeedUpdate();
				break;
				
			case TYPE_TEMP_HUM_WIND:
				ret = allSensors.temp_hum_wind.getSensorWhichDataNeedUpdate();
				break;
				
			case TYPE_RAINFALL:
				ret = allSensors.rain.getSensorWhichDataNeedUpdate();
				break;
				
			case TYPE_SOIL:
				ret = allSensors.soil.getSensorWhichDataNeedUpdate();
				break;
				
			case TYPE_METER:
				ret = allSensors.meter.getSensorWhichDataNeedUpdate();
				break;
				
			case TYPE_SOCKET:
				ret = allSensors.socket.getSensorWhichDataNeedUpdate();
				break;
		}
		
		return ret; 
	}
	
	/**
	 * Get the free channel
	 * @param type
	 * @return the free channel of specified type. -1 if no free channel
	 */
	public int getFreeChannelNo(int type) {
		// Starts at NO_CHANNEL, so a type code with no case also reports that no channel is free.
		AllSensors allSensors = AllSensors.getInstance();
		int ret = NO_CHANNEL;
		
		switch (type)
		{
			case TYPE_TEMP_HUM:
				ret = allSensors.temp_hum.getFreeChannelNo();
				break;
				
			case TYPE_TEMP_HUM_WIND:
				ret = allSensors.temp_hum_wind.getFreeChannelNo();
				break;
				
			case TYPE_RAINFALL:
				ret = allSensors.rain.getFreeChannelNo();
				break;
				
			case TYPE_SOIL:
				ret = allSensors.soil.getFreeChannelNo();
				break;
				
			case TYPE_METER:
				ret = allSensors.meter.getFreeChannelNo();
				break;
				
			case TYPE_SOCKET:
				ret = allSensors.socket.getFreeChannelNo();
				break;
		}
		
		return ret;
	}
	
	/**
	 * Get the index of sensor on specified type and channel_no
	 * @param type	TYPE_xxx
	 * @param channel_no	
	 * @return	index of specified type and channel. -1 if not found
	 */
	public int getSensorIndex(int type, int channel_no) {
		// Starts at -1, so an unknown type code looks the same as a channel that was not found.
		int ret = -1;
		AllSensors allSensors = AllSensors.getInstance();
		
		switch (type)
		{
			case TYPE_TEMP_HUM:
				ret = allSensors.temp_hum.getSensorIndex(channel_no);
				break;
			case TYPE_TEMP_HUM_WIND:
				ret = allSensors.temp_hum_wind.getSensorIndex(channel_no);
				break;
			case TYPE_RAINFALL:
				ret = allSensors.rain.getSensorIndex(channel_no);
				break;

			case TYPE_SOIL:
				ret = allSensors.soil.getSensorIndex(channel_no);
				break;

			case TYPE_METER:
				ret = allSensors.meter.getSensorIndex(channel_no);
				break;
				
			case TYPE_SOCKET:
				ret = allSensors.socket.getSensorIndex(channel_no);
				break;
		}
		return ret;
	}
	
	/**
	 * Get sensor by index and type
	 * @param type TYPE_xxx
	 * @param pos	index of sensor
	 * @return sensor
	 */
	public Sensor getSensorByIndex(int type, int pos) {
		// An unknown type code returns null. The position is passed straight to the collection.
		Sensor ret = null;
		AllSensors allSensors = AllSensors.getInstance();
		
		switch (type)
		{
			case TYPE_TEMP_HUM:
				ret = allSensors.temp_hum.getSensorByIndex(pos);
				break;
			case TYPE_TEMP_HUM_WIND:
				ret = allSensors.temp_hum_wind.getSensorByIndex(pos);
				break;
			case TYPE_RAINFALL:
				ret = allSensors.rain.getSensorByIndex(pos);
				break;
				
			case TYPE_SOIL:
				ret = allSensors.soil.getSensorByIndex(pos);
				break;
				
			case TYPE_METER:
				ret = allSensors.meter.getSensorByIndex(pos);
				break;
				
			case TYPE_SOCKET:
				ret = allSensors.socket.getSensorByIndex(pos);
				break;
		}
		
		return ret;
	}
	
	public byte getSensorStatus(byte[] content, int channel_no)
	{
		// Reads the status byte at channel_no, which must be a valid index into content.
		return content[channel_no];
	}
	
	public void updateSensorStatus(int type, byte[] content) {
		AllSensors allSensors = AllSensors.getInstance();
		// The first byte is a version read as unsigned (0..255); the rest is copied one place
		// down. For example, content {0x02, 0x10, 0x20} gives ver 2 and sensor_status {0x10,
		// 0x20}. Content must hold at least the version byte, because a zero length would ask for
		// an array of size -1.
		int ver = content[0] & 0xff;
		byte[] sensor_status = new byte[content.length -1];
		for (int i = 0; i < sensor_status.length; i++) {
			sensor_status[i] = content[i+1];
		}
		
		logger.debug(TAG + "[updateSensorStatus] content = { " + Common.getHexValue(sensor_status, ',') + " }");
		// The version is stored on the collection before its status update, so the update can see
		// the new version. An unknown type only logs.
		switch (type)
		{
			case TYPE_TEMP_HUM:
				allSensors.temp_hum.version = ver;
				allSensors.temp_hum.updateSensorStatus(sensor_status);	
				break;
			case TYPE_TEMP_HUM_WIND:
				allSensors.temp_hum_wind.version = ver;
				allSensors.temp_hum_wind.updateSensorStatus(sensor_status);
				break;
			case TYPE_RAINFALL:
				allSensors.rain.version = ver;
				allSensors.rain.updateSensorStatus(sensor_status);
				break;
			case TYPE_SOIL:
				allSensors.soil.version = ver;
				allSensors.soil.updateSensorStatus(sensor_status);
				break;
			case TYPE_METER:
				allSensors.meter.version = ver;
				allSensors.meter.updateSensorStatus(sensor_status);
				break;
			case TYPE_SOCKET:
				allSensors.socket.version = ver;
				allSensors.socket.updateSensorStatus(sensor_status);
				break;
		}
		
	}
	
	public Bitmap getBitmapFromUri(Uri uri, Context ctx) {
		Bitmap ret = null;
		try {
			logger.debug(TAG + "[getBitmapFromUri] ...");
			// Decodes the image to fit an 80 dp square converted to pixels. Any exception is
			// logged and the method returns null.
			int imgSize = Common.dpToPixel(ctx, 80);
			ret = Common.loadFitImageFromUri(ctx, uri, imgSize, imgSize);
		}
		catch (Exception e) {
			logger.debug(TAG + "[getBitmapFromUri] error: " + e.getMessage());
		}
		return ret;
	}
	
	public void setImage(Bitmap bitmap, ImageView iv) {
		iv.setImageBitmap(bitmap);
	}
	
	public void setImage(Sensor sensor, ImageView iv, Context ctx) {
		iv.setImageBitmap(sensor.getImage());
	}
	
	public void setName(Sensor sensor, String name) {
		sensor.name = name;
		// Refreshes the info timestamp with the rename. The name is not written to storage here.
		sensor.updateInfoTime();
	}
	
	/**
	 * Update the data of the socket on the given channel
	 * @param channel_no
	 * @param status
	 */
	public void updateSocketData(int channel_no, byte status) {
		// Finds the socket in two steps, channel to position and then position to sensor. The
		// channel must belong to a socket in the list.
		int index = getSensorIndex(TYPE_SOCKET, channel_no);
		Socket socket = (Socket) getSensorByIndex(TYPE_SOCKET, index);
		socket.updateData(status);
	}
	
	
	/**
	 * Update the sensor data depending on the type of sensor;
	 * for sockets, every linked socket takes its byte from content
	 * @param sensor 
	 * @param content
	 */
	public void updateSensorData(Sensor sensor, byte[] content) {
		// For sockets, the given sensor only chooses this branch. Every socket in the list whose
		// status_mask is not STATUS_LOST_LINK takes its byte from content. Channels are 1-based,
		// so channel 3 reads content[2].
		if (sensor.type == TYPE_SOCKET) {
			AllSensors allSensors = AllSensors.getInstance();
			ArrayList<Socket> socketList = allSensors.socket.list;
			for (Socket socket : socketList)
			{
				if (socket.status_mask != Sensor.STATUS_LOST_LINK)
				{							
					byte status = content[socket.channel_no-1];
					socket.updateData(status);
				}
			}
		}
		else {
			sensor.updateData(content);
		}
	}

	/**
	 * Method to get the temperature 
	 * @param h	high byte data return by device
	 * @param l	low byte data return by device
	 * @return	temperature
	 */
	public float getTempFromData(byte h, byte l) {
		// Converts each signed byte to 0..255. The pair F0 00 marks no value. Otherwise the 16-bit
		// value is two's complement in tenths of a degree: 00 FB gives 251, or 25.1, and FF 38
		// gives 65336 - 65536 = -200, or -20.0.
		int _h = (h >= 0) ? h : h + 256;
		int _l = (l >= 0) ? l : l + 256;

		float ret = 0;

		if (h == (byte) 0xf0 && _l == 0)
			ret = TempInfo.TEMP_NO_VALUE;
		else {
			int temp = _h * 256 + _l;
			if (temp >= 32768)
				temp -= 65536;

			// Readings below -50.0 or above 70.0 are replaced by the low and high sentinels
			// instead of a number.
			if (temp < -500)
				ret = TempInfo.TEMP_L_VALUE;
			else if (temp > 700)
				ret = TempInfo.TEMP_H_VALUE;
			else
				ret = temp / 10.0f;
		}
		
		return ret;
	}
	
	/**
	 * Method to get the heat index
	 * @param data	heat index byte
	 * @return	heat index
	 */
	public int getHeatIndexFromData(byte data) {
		// The signed byte gives -128..127. Values below -50 become the low sentinel and above 100
		// the high sentinel; for example, byte C8 is -56 and so maps to HEATINDEX_L_VALUE.
		int temp = data;
		if (temp >= 128)
			temp = temp - 256;

		if (temp < -50)
			temp = HumInfo.HEATINDEX_L_VALUE;	
		else if (temp > 100)
			temp = HumInfo.HEATINDEX_H_VALUE;
		
		return temp;
	}
	
	/**
	 * Method to get the dew point
	 * @param data	dewpoint byte
	 * @return	dewpoint
	 */
	public int getDewpointFromData(byte data) {
		// Same signed decoding as the heat index, but with limits -100 and 70. Byte 80 (-128)
		// therefore gives the low sentinel, and 50 (80) gives the high one.
		int temp = data;
		if (temp >= 128)
			temp = temp - 256;

		if (temp < -100)
			temp = HumInfo.DEWPOINT_L_VALUE;	
		else if (temp > 70)
			temp = HumInfo.DEWPOINT_H_VALUE;
		
		return temp;
	}
	
	
	/**
	 * Method to get the trend
	 * @param data	trend byte
	 * @return	trend, 0 if the byte is not a known trend
	 */
	public int getTrendFromData(byte data) {
		// Only 0, 1 and 2 pass through. Any other byte also returns 0, so an unknown trend cannot
		// be told apart from trend 0.
		int ret = 0;

		switch (data) {
		case 0:
		case 1:
		case 2:
			ret = data;
			break;
		default:
			ret = 0;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Method to get the wind speed
	 * @param h	high byte data return by device
	 * @param l	low byte data return by device
	 * @return	wind speed
	 */
	public float getWindSpeedFromData(byte h, byte l) {
		// FF FF marks no value. Otherwise the unsigned 16-bit value is in tenths, so 01 2C gives
		// 300, or 30.0.
		int _h = (h >= 0) ? h : h + 256;
		int _l = (l >= 0) ? l : l + 256;

		float ret = 0;

		if (_h == 0xff && _l == 0xff)
			ret = WindInfo.WIND_SPEED_NO_VALUE;
		else {
			int speed = _h * 256 + _l;
			ret = speed / 10.0f;
		}
		
		return ret;
	}
	
	/**
	 * Method to get the wind chill
	 * @param data	wind chill byte
	 * @return	wind chill
	 */
	public int getWindchillFromData(byte data) {
		// Returns the byte as a signed value with no range sentinels.
		int temp = data;
		if (temp >= 128)
			temp = temp - 256;
		
		return temp;
	}
	
	/**
	 * Method to get the rainfall
	 * @param h	high byte data return by device
	 * @param l	low byte data return by device
	 * @return	rain fall.
	 */
	public float getRainfallFromData(byte h, byte l) {
		// FF FF marks no value. Otherwise each count is 0.25 (2.5 / 10), so 00 28 gives 40 counts,
		// or 10.0.
		float ret = 0;

		if (h == (byte) 0xff && l == (byte) 0xff)
			ret = RainInfo.RAINFALL_NO_VALUE;
		else {
			int _h = (h >= 0) ? h : h + 256;
			int _l = (l >= 0) ? l : l + 256;

			int rain = _h * 256 + _l;
			ret = 2.5f * rain / 10.0f;
		}
		
		return ret;
	}
	
	/**
	 * Method to get the rainfall
	 * @param f	first byte data return by device
	 * @param h	high byte data return by device
	 * @param l	low byte data return by device
	 * @return	rain fall.
	 */
	public float getRainfallFromData(byte f, byte h, byte l) {
		// This is the 24-bit form, with f as the top byte, and all three bytes FF mark no value.
		// For example, 01 00 00 gives 65536 counts, or 16384.0.
		float ret = 0;

		if (h == (byte) 0xff && l == (byte) 0xff && f == (byte) 0xff)
			ret = RainInfo.RAINFALL_NO_VALUE;
		else {
			int _f = (f >= 0) ? f : f + 256;
			int _h = (h >= 0) ? h : h + 256;
			int _l = (l >= 0) ? l : l + 256;

			int rain = _f * 0x10000 + _h * 256 + _l;
			ret = 2.5f * rain / 10.0f;
		}
		
		return ret;
	}
	
	public int getCurrentHum(Sensor sensor)
	{
		// Only the two humidity-bearing types have a HumInfo. Any other type, or a null hum field,
		// returns HUMIDITY_NO_VALUE.
		int ret = HumInfo.HUMIDITY_NO_VALUE;
		HumInfo humInfo = null;
		
		switch (sensor.type)
		{
		case TYPE_TEMP_HUM:
			TempHum t1 = (TempHum) sensor;
			humInfo = t1.hum;
			break;
		case TYPE_TEMP_HUM_WIND:
			TempHumWind t2 = (TempHumWind) sensor;
			humInfo = t2.hum;
			break;
		}
		
		if (humInfo != null)
			ret = humInfo.humidity;
		
		return ret;
	}
	
	
	public float getTempField(Sensor sensor, int field)
	{
		// The sensor type decides which info objects exist and the field code picks the value.
		// Temperature codes 0..2 and humidity codes 3..8 share one int space, so they must not
		// overlap. An unknown field returns TEMP_NO_VALUE.
		float ret = TempInfo.TEMP_NO_VALUE;
		TempInfo tempInfo = null;	
		HumInfo humInfo = null;
		WindInfo windInfo = null;
		
		switch (sensor.type)
		{
		case TYPE_TEMP_HUM:
			TempHum t1 = (TempHum) sensor;
			tempInfo = t1.temp;
			humInfo = t1.hum;
			break;
		case TYPE_TEMP_HUM_WIND:
			TempHumWind t2 = (TempHumWind) sensor;
			tempInfo = t2.temp;
			humInfo = t2.hum;
			windInfo = t2.wind;
			break;
		}
		
		switch (field)
		{
		case TEMP_FIELD_CUR:
			ret = (tempInfo == null) ? TempInfo.TEMP_NO_VALUE : tempInfo.temp;
			break;
		case TEMP_FIELD_MIN:
			ret = (tempInfo == null) ? TempInfo.TEMP_NO_VALUE : tempInfo.min_temp;
			break;
		case TEMP_FIELD_MAX:
			ret = (tempInfo == null) ? TempInfo.TEMP_NO_VALUE : tempInfo.max_temp;
			break;	
		case HUM_FIELD_CUR:
			ret = (humInfo == null) ? HumInfo.HUMIDITY_NO_VALUE : humInfo.humidity;
			break;
		case HUM_FIELD_MIN:
			ret = (humInfo == null) ? HumInfo.HUMIDITY_NO_VALUE : humInfo.min_humidity;
			break;
		case HUM_FIELD_MAX:
			ret = (humInfo == null) ? HumInfo.HUMIDITY_NO_VALUE : humInfo.max_humidity;
			break;
		case HUM_FIELD_DP:
			// Dew point, heat index and wind chill return 0, not a no-value sentinel, when their
			// info object is missing.
			ret = (humInfo == null) ? 0 : humInfo.dewpoint;
			break;
		case HUM_FIELD_HI:
			// below 26 degrees the heat index is the temperature itself
			ret = (humInfo == null) ? 0 : ((tempInfo.temp < 26.0f) ? tempInfo.temp : humInfo.heatindex);
			break;
		case HUM_FIELD_WC:
			// Only the temp/hum/wind type sets windInfo, so the temp/hum type always gets 0 here.
			ret = (windInfo == null) ? 0 : windInfo.windchill;
			break;
		}
		
		return ret;
	}
	
	public float getCurrentTemp(Sensor sensor)
	{
		return getTempField(sensor, TEMP_FIELD_CUR);
	}
	
	public float getMinTemp(Sensor sensor)
	{
		return getTempField(sensor, TEMP_FIELD_MIN);
	}
	
	public float getMaxTemp(Sensor sensor)
	{
		return getTempField(sensor, TEMP_FIELD_MAX);
	}
	
	public int getHum(Sensor sensor)
	{
		// The humidity comes back as a float from getTempField, and the cast drops any fraction;
		// the same holds for the minimum and maximum below.
		return (int)getTempField(sensor, HUM_FIELD_CUR);
	}
	
	public int getMinHum(Sensor sensor)
	{
		return (int)getTempField(sensor, HUM_FIELD_MIN);
	}
	
	public int getMaxHum(Sensor sensor)
	{
		return (int)getTempField(sensor, HUM_FIELD_MAX);
	}
	
	public float getWindSpeedField(Sensor sensor, int field) {
		// Only the temp/hum/wind type has wind data. Every other type, and any unknown field code,
		// returns 0. The direction is also returned as a float.
		float ret = 0;
		WindInfo windInfo = null;
		
		switch (sensor.type)
		{
		case TYPE_TEMP_HUM_WIND:
			TempHumWind t2 = (TempHumWind) sensor;
			windInfo = t2.wind;
			break;
		}
		
		if (windInfo != null) {
			switch (field) {
			case WIND_FIELD_AVG:
				ret = windInfo.avg_windspeed;
				break;
			case WIND_FIELD_DIRECTION:
				ret = windInfo.wind_direction;
				break;
			case WIND_FIELD_GUST_AVG:
				ret = windInfo.gust_windspeed;
				break;
			case WIND_FIELD_GUST_MAX:
				ret = windInfo.gust_max_windspeed;
				break;
			case WIND_FIELD_MAX:
				ret = windInfo.avg_max_windspeed;
				break;
			}
		}
		
		return ret;
	}
	
	public float getAvgWindSpeed(Sensor sensor) {
		return getWindSpeedField(sensor, WIND_FIELD_AVG);
	}

	public float getRainfallField(Sensor sensor, int field) {
		// Any sensor that is not the rainfall type, or an unknown field code, returns
		// RAINFALL_NO_VALUE.
		float ret = RainInfo.RAINFALL_NO_VALUE;
		RainInfo rainInfo = null;
		
		switch (sensor.type)
		{
		case TYPE_RAINFALL:
			Rainfall t = (Rainfall) sensor;
			rainInfo = t.rain;
			break;
		}
		
		if (rainInfo != null) {
			switch (field) {
			case RAIN_FIELD_TODAY:
				ret = rainInfo.today_rainfall;
				break;
			case RAIN_FIELD_WEEK:
				ret = rainInfo.weekday_rainfall;
				break;
			case RAIN_FIELD_MONTH:
				ret = rainInfo.month_rainfall;
				break;
			case RAIN_FIELD_TOTAL:
				ret = rainInfo.total_rainfall;
				break;
			}
		}
		
		return ret;
	}
	
	public float getTodayRainfall(Sensor sensor) {
		return getRainfallField(sensor, RAIN_FIELD_TODAY);
	}
	
	public int getSoilSetWarningLevel(Sensor sensor) {
		// The cast throws ClassCastException if the sensor is not a Soil; the other soil getters
		// below do the same.
		Soil soil = (Soil) sensor;
		
		// Reads the set_ field kept on the Soil object itself, not the value in its SoilInfo that
		// getSoilWarningLevel returns.
		return soil.set_warning_level;
	}
		
	public int getSoilSetRefPlant(Sensor sensor) {
		Soil s = (Soil) sensor;
		
		return s.set_ref_plant_index;
	}
	
	public int getSoilWarningLevel(Sensor sensor) {
		Soil s = (Soil) sensor;
		
		return s.soil.warning_level;
	}
	
	public int getSoilRefPlant(Sensor sensor) {
		Soil s = (Soil) sensor;
		
		return s.soil.ref_plant_index;
	}
	
	public float getSoilTempField(Sensor sensor, int field) {
		float ret = 0;
		// The air codes reuse 0..2 and the soil codes use 3..5, so both groups fit one switch
		// without clashing.
		Soil s = (Soil) sensor;
		SoilInfo soil = s.soil;
		
		// Fields 0..2 are air temperature and 3..5 soil temperature, each ordered current, min,
		// max. Other values give 0.
		switch (field) {
		case AIR_TEMP_FIELD_CUR:
			ret = soil.air_temp;
			break;
		case AIR_TEMP_FIELD_MIN:
			ret = soil.min_air_temp;
			break;
		case AIR_TEMP_FIELD_MAX:
			ret = soil.max_air_temp;
			break;
		case SOIL_TEMP_FIELD_CUR:
			ret = soil.soil_temp;
			break;
		case SOIL_TEMP_FIELD_MIN:
			ret = soil.min_soil_temp;
			break;
		case SOIL_TEMP_FIELD_MAX:
			ret = soil.max_soil_temp;
			break;
		}
		
		
		return ret;
	}
	
	
	public int getCurrentFromData(byte H, byte L)
	{
		// Unsigned 16-bit big-endian value, 0..65535; for example, 12 34 gives 4660.
		int _h = (H >= 0) ? H : H + 256;
		int _l = (L >= 0) ? L : L + 256;
		
		return _h * 256 + _l;
	}
	
	public int getPowerFromData(byte H, byte L)
	{
		// Power uses the same two-byte unsigned decoding as current.
		return getCurrentFromData(H, L);
	}
	
	public float getKwhFromData(byte f, byte H, byte L)
	{
		// Unsigned 24-bit value returned as a float. Its largest value, 16777215, is still exact
		// in a float.
		int _f = (f >= 0) ? f : f + 256;
		int _h = (H >= 0) ? H : H + 256;
		int _l = (L >= 0) ? L : L + 256;
		
		return _f * 0x10000 + _h * 256 + _l;
	}
	

	/**
	 * Sum of the given field over all meters (average for the voltage)
	 * @param fieldID EMETER_xxx
	 * @return total of the field
	 */
	public float getTotalFromEMeter(int fieldID) {
		// Adds the field from each meter in the list. An empty list or an unknown fieldID gives 0.
		float ret = 0.0f;
		AllSensors allSensors = AllSensors.getInstance();
		ArrayList<Meter> list = allSensors.meter.list;
		
		for (Meter m : list)
		{
			MeterInfo mi = m.meter;
			switch (fieldID)
			{
			case EMETER_USAGE_TODAY:
				// Usage for the day and week is the sum of the two parts each meter keeps.
				ret += (mi.today1_kwh + mi.today2_kwh);
				break;
			case EMETER_USAGE_WEEKLY:
				ret += (mi.week1_kwh + mi.week2_kwh);
				break;
			case EMETER_USAGE_MONTHLY:
				ret += mi.month_kwh;
				break;
			case EMETER_USAGE_SINCE:
				ret += mi.kwh;
				break;
			case EMETER_COST_TODAY:
				ret += mi.todayCost;
				break;
			case EMETER_COST_WEEKLY:
				ret += mi.weeklyCost;
				break;
			case EMETER_COST_MONTHLY:
				ret += mi.monthlyCost;
				break;
			case EMETER_COST_SINCE:
				ret += mi.costSince;
				break;
			case EMETER_CURRENT_POWER:
				ret += mi.power;
				break;
			case EMETER_CURRENT:
				ret += mi.getCurrent();
				break;
			case EMETER_AVG_VOLTAGE:
				ret += mi.avg_voltage;
				break;
			case EMETER_POWER_FACTOR:
				// apparent power in VA (factor is x100); a meter without a factor adds none
				if (mi.factor != 0)
					ret += mi.power * 100f / mi.factor;
				break;
			}
		}
		
		// The voltage is the only field averaged, by dividing the sum by the number of meters;
		// with no meter it stays 0.
		if (fieldID == EMETER_AVG_VOLTAGE && list.size() > 0)
		{
			// For example, meters at 220 and 230 sum to 450, and dividing by 2 gives 225.
			ret /= list.size();
		}
		
		return ret;
	}
	
	
	
	/**
	 * "Field" for temperature group
	 */
	public static final int TEMP_FIELD_CUR = 0;
	/**
	 * Used by getTempField, where these codes must stay apart from the humidity codes 3..8.
	 */
	public static final int TEMP_FIELD_MIN = 1;
	public static final int TEMP_FIELD_MAX = 2;
	
	/**
	 * "Field" for Air temperature group
	 */
	public static final int AIR_TEMP_FIELD_CUR = 0;
	/**
	 * Used only by getSoilTempField, so these share the values 0..2 with the temperature codes.
	 */
	public static final int AIR_TEMP_FIELD_MIN = 1;
	public static final int AIR_TEMP_FIELD_MAX = 2;
	
	// field for humidity group
	public static final int HUM_FIELD_CUR = 3;
	/**
	 * These start at 3 so that getTempField can hold temperature and humidity codes in one switch.
	 */
	public static final int HUM_FIELD_MIN = 4;
	public static final int HUM_FIELD_MAX = 5;
	public static final int HUM_FIELD_DP = 6;
	public static final int HUM_FIELD_HI = 7;
	
	// field for wind chill
	public static final int HUM_FIELD_WC = 8;
	
	
	/**
	 * Field for wind
	 */
	public static final int WIND_FIELD_AVG = 0;
	/**
	 * Read only by getWindSpeedField, which has its own code space starting at 0.
	 */
	public static final int WIND_FIELD_MAX = 1;
	public static final int WIND_FIELD_GUST_AVG = 2;
	public static final int WIND_FIELD_GUST_MAX = 3;
	public static final int WIND_FIELD_DIRECTION = 4;
	
	
	/**
	 * Field for soil temperature in soil sensor
	 */
	public static final int SOIL_TEMP_FIELD_CUR = 3;
	/**
	 * Used only by getSoilTempField and kept apart from the air codes 0..2. They share their
	 * numbers with the humidity codes but never meet them in the same switch.
	 */
	public static final int SOIL_TEMP_FIELD_MIN = 4;
	public static final int SOIL_TEMP_FIELD_MAX = 5;
	
	/**
	 * Field for rainfall group
	 */
	public static final int RAIN_FIELD_TODAY = 0;
	/**
	 * Read only by getRainfallField, which returns RAINFALL_NO_VALUE for any other value.
	 */
	public static final int RAIN_FIELD_WEEK = 1;
	public static final int RAIN_FIELD_MONTH = 2;
	public static final int RAIN_FIELD_TOTAL = 3;
	

	/**
	 * Field identifiers for getTotalFromEMeter, which averages only the voltage and sums every
	 * other field.
	 */
	public static final int EMETER_USAGE_TODAY = 0;
	public static final int EMETER_USAGE_WEEKLY = 1;
	public static final int EMETER_USAGE_MONTHLY = 2;
	public static final int EMETER_USAGE_SINCE = 3;
	public static final int EMETER_COST_TODAY = 4;
	public static final int EMETER_COST_WEEKLY = 5;
	public static final int EMETER_COST_MONTHLY = 6;
	public static final int EMETER_COST_SINCE = 7;
	public static final int EMETER_CURRENT_POWER = 8;
	public static final int EMETER_CURRENT = 9;
	public static final int EMETER_AVG_VOLTAGE = 10;
	public static final int EMETER_POWER_FACTOR = 11;
}
