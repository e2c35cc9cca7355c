/*
 * Flattens the sensors held by AllSensors into one ordered list of pages, each naming a sensor
 * type, an index within that type's list and which reading to show. buildList puts two pages for
 * each temperature/humidity/wind sensor (temperature, then wind), then one per rainfall sensor,
 * then one per temperature/humidity sensor, and stamps timeStamp so screens can detect a rebuild.
 * getSensorWhichDataNeedUpdate scans these pages to pick the sensor whose data should be fetched
 * next. Callers share the single instance returned by getInstance.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.os.Bundle;
import android.text.format.Time;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Rainfall;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;
import hk.com.melvavex.lib.iconnectpro.db.TempHum;
import hk.com.melvavex.lib.iconnectpro.db.TempHumWind;

import java.util.ArrayList;

public class WeatherSensorList {
    public class Data {
        public static final int SHOW_TEMP = 0;
        public static final int SHOW_WIND = 1;
        public static final int SHOW_RAIN = 2;

        public int type;
        public int pos;
        public int show_type;

        public Data(int _type, int _pos, int _show_type) {
            type = _type;
            pos = _pos;
            show_type = _show_type;
        }

        /**
         * True only when type, index and shown reading all match.
         */
        public boolean equal(Data eq) {
            return (this.type == eq.type && this.pos == eq.pos && this.show_type == eq.show_type);
        }
    }

    private static WeatherSensorList _instance = new WeatherSensorList();
    private static final App.Logger logger = App.logger;

    public ArrayList<Data> items = new ArrayList<Data>();
    public Time timeStamp = new Time();

    private WeatherSensorList() {
    }

    public static synchronized WeatherSensorList getInstance() {
        return _instance;
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null instead of throwing when i is at or past the end.
     */
    public Data get(int i) {
        return (items.isEmpty() || items.size() <= i) ? null : items.get(i);
    }

    /**
     * Returns a bundle only for a sensor that exists at pos, has not lost its link, and has an
     * update time of 0 or below mtime.
     */
    private <T extends Sensor> Bundle getSensorWithDataNeedUpdateForType(Sensors<T> sensors, int pos, long mtime) {
        Bundle b = null;

        T sensor = (sensors.list.isEmpty() || sensors.list.size() <= pos) ? null : sensors.list.get(pos);

        if (sensor != null && sensor.status_mask != Sensor.STATUS_LOST_LINK) {
            long time = sensor.getTimeToUpdateData();
            if (time == 0 || mtime > time) {
                b = new Bundle();
                b.putLong("time", time);
                b.putSerializable("sensor", sensor);
            }
        }

        return b;
    }

    /**
     * mtime starts at 40000 ms, and each hit lowers it to that hit's time, so the result is the
     * sensor due soonest. For times 30000, 10000 and 25000 in list order, the third is not below
     * 10000, so the 10000 sensor is returned. An equal time does not replace, so the second page
     * of the same sensor changes nothing.
     */
    public Bundle getSensorWhichDataNeedUpdate() {
        Bundle ret = null;
        AllSensors all = AllSensors.getInstance();
        long mtime = 40 * 1000;

        for (Data d: items) {
            Bundle b = null;
            switch (d.type) {
                case SensorHelper.TYPE_TEMP_HUM:     // temperature / humidity
                    b = getSensorWithDataNeedUpdateForType(all.temp_hum, d.pos, mtime);
                    break;

                case SensorHelper.TYPE_TEMP_HUM_WIND:     // temperature / humidity / wind
                    b = getSensorWithDataNeedUpdateForType(all.temp_hum_wind, d.pos, mtime);
                    break;

                case SensorHelper.TYPE_RAINFALL:     // rainfall
                    b = getSensorWithDataNeedUpdateForType(all.rain, d.pos, mtime);
                    break;

                default:
                    break;
            }

            // A later entry with no hit keeps the earlier one.
            if (b == null)
                continue;

            ret = b;
            mtime = ret.getLong("time");
            // A sensor that is due now cannot be beaten, so the scan stops.
            if (mtime == 0)
                break;
        }

        return ret;
    }

    public void buildList() {
        AllSensors all = AllSensors.getInstance();
        int i;

        logger.debug("WeatherSensorList: buildList ...");

        // Rebuilds from scratch, so indexes always match the current AllSensors lists.
        items.clear();

        Sensors<TempHumWind> thw = all.temp_hum_wind;
        if (!thw.list.isEmpty()) {
            for (i = 0; i < thw.list.size(); i++) {
                items.add(new Data(SensorHelper.TYPE_TEMP_HUM_WIND, i, Data.SHOW_TEMP));
                items.add(new Data(SensorHelper.TYPE_TEMP_HUM_WIND, i, Data.SHOW_WIND));
            }
        }

        Sensors<Rainfall> r = all.rain;
        if (!r.list.isEmpty()) {
            for (i = 0; i < r.list.size(); i++) {
                items.add(new Data(SensorHelper.TYPE_RAINFALL, i, Data.SHOW_RAIN));
            }
        }

        Sensors<TempHum> th = all.temp_hum;
        if (!th.list.isEmpty()) {
            for (i = 0; i < th.list.size(); i++) {
                items.add(new Data(SensorHelper.TYPE_TEMP_HUM, i, Data.SHOW_TEMP));
            }
        }

        // Marks the rebuild time that WeatherSensorDetail compares against its own copy.
        timeStamp.setToNow();
    }
}
