/*
 * Keeps a list of sensors of one kind, each identified by its channel number, with channels
 * running from 1 to max_channels, and records when the last status update came in. Lookup,
 * free-channel search and removal all scan the list in order by channel_no. updateSensorStatus
 * copies each sensor's status mask out of a byte array indexed by channel minus one and then
 * stamps the time, which getTimeToUpdateStatus measures against a 30-second period.
 * getSensorWhichDataNeedUpdate picks the sensor whose data refresh is due, or due soonest, and
 * returns it in a Bundle under KEY_SENSOR with its wait under KEY_TIME.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.os.Bundle;
import android.text.format.Time;

import hk.com.melvavex.lib.iconnectpro.App;

import java.util.ArrayList;

public class Sensors<T extends Sensor> {
	
	public static final String KEY_SENSOR = "sensor";
	public static final String KEY_TIME = "time";
	
	private static final String TAG = "Sensors";
	private static final App.Logger logger = App.logger;
	private final long UPDATE_PERIOD_IN_MILLIS = 30 * 1000; // 30 sec
	
	public int max_channels;
	public ArrayList<T> list = new ArrayList<T>();
	
	public String name;
	// to refresh status update time of the sensors
	private Time statusUpdateTime; 				
	
	public int version = 0;
	
	public Sensors(int max_channels, String name) {
		this.max_channels = max_channels;
		// A new Time starts at the epoch, so getTimeToUpdateStatus returns 0 (update due) until
		// updateSensorStatus has run once.
		statusUpdateTime = new Time();
		this.name = name;
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	public long getTimeToUpdateStatus() {
		Time now = new Time();
		now.setToNow();
    	long t1 = now.toMillis(true);
    	long t2 = statusUpdateTime.toMillis(true);
    	
    	long delta = t1 - t2;
    	// Example: a status stamp 12 s old gives a delta of 12000, so this returns 18000 ms left
    	// to wait.
    	if(delta >= UPDATE_PERIOD_IN_MILLIS) {
    		return 0;
    	}
    	else {
    		return UPDATE_PERIOD_IN_MILLIS - delta;
    	}
	}
	
	/**
	 * Returns the lowest channel from 1 to max_channels that no sensor uses, 1 on an empty
	 * list, or -1 when all are taken.
	 */
	public int getFreeChannelNo() {
		if(!list.isEmpty()) {
			boolean not_found;
			// Example: channels {1, 2, 4} in use with max_channels 4 gives 3.
			for(int i = 1; i <= max_channels; i++) {
				not_found = true;
				for(T e: list) {
					if(e.channel_no == i) {
						not_found = false;
						break;
					}
				}
				if(not_found) {
					return i;
				}
			}
			
			return SensorHelper.NO_CHANNEL;
		}
		else {
			return 1;
		}
	}
	
	public void add(T sensor) {
		list.add(sensor);
	}
	
	/**
	 * Does nothing when no sensor uses the channel; if several do, only the first is removed.
	 */
	public void remove(int channel_no) {
		int pos = getSensorIndex(channel_no);
		if(pos != -1) {
			list.remove(pos);
		}
	}
	
	/**
	 * Returns the first list position whose channel_no matches, or -1, which is also the result
	 * for an empty list.
	 */
	public int getSensorIndex(int channel_no) {
		if(!list.isEmpty()) {
			for(int i = 0; i < list.size(); i++) {
				T ele = list.get(i);
				if(ele.channel_no == channel_no) {
					return i;
				}
			}
			
			return -1;
		}
		else {
			return -1;
		}
	}
	
	public Sensor getSensorByIndex(int index) {
		// Returns null when the index is at or past the end of the list.
		if(!list.isEmpty() && list.size() > index) {
			return list.get(index);
		}
		else
			return null;
	}
	
	/**
	 * Byte i-1 of status belongs to channel i, so channel 3 reads status[2]; the array must be at
	 * least as long as the highest channel_no in the list.
	 */
	public void updateSensorStatus(byte[] status) {
		logger.debug("Sensors[updateSensorStatus] ... ");
		for(final T ele: list) {
			logger.debug("Sensors[updateSensorStatus] channel = [" + ele.channel_no + "] ="
							+ status[ele.channel_no - 1]);
			ele.status_mask = status[ele.channel_no - 1];
		}
		
		// The stamp is set after all masks are written, so the next 30-second period counts from
		// the end of this update.
		statusUpdateTime.setToNow();
	}
	
	// return how long time before the sensor data update
	public Bundle getSensorWhichDataNeedUpdate() {
		// 40 s is a ceiling, so a sensor whose wait is 40 s or more is never picked. Lost-link
		// sensors are skipped. The first sensor that reports 0 is returned at once with time 0.
		// Otherwise, waits of 25000 and 10000 pick the second sensor with KEY_TIME 10000. The
		// result is null when no sensor qualifies.
		long latest_time = 40 * 1000;
		T latest_sensor = null;
		long time = 0;
		Bundle bundle = null;
		
		for(T ele: list) {
			if(ele.status_mask == Sensor.STATUS_LOST_LINK) {
				continue;
			}
			
			time = ele.getTimeToUpdateData();
			if(time != 0) {
				if(latest_time > time) {	// to find the sensor which data will update soon
					latest_time = time;
					latest_sensor = ele;
				}
			}
			else {	// need to update
				bundle = new Bundle();
				bundle.putLong(KEY_TIME, time);
				bundle.putSerializable(KEY_SENSOR, ele);
				return bundle;
			}
		}
		
		if(latest_sensor != null) {
			bundle = new Bundle();
			bundle.putLong(KEY_TIME, latest_time);
			bundle.putSerializable(KEY_SENSOR, latest_sensor);
		}
		
		return bundle;
	}
}
