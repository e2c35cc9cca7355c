/*
 * Loads one city's weather from three HTTP text feeds, always in the same order: daily forecast,
 * then per-day sessions, then current conditions. The results are merged into `list`, one DData
 * per date. Each response line is split on '#' into a tag followed by '*'-separated items.
 * Forecast lines create the DData entries, and later uvi, sun and session items attach to an entry
 * with the same date, so the forecast feed must be parsed first. The current feed fixes
 * `_todayOffset` and fills the current temperature and the extra fields; network or parse failures
 * are only logged, and `hasData` is set true either way.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.AppCommon;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ForecaData {
	private static final App.Logger logger = App.logger;
	
	/**
	 * One of four sub-day slots in `DData.session`, indexed by the feed's 1-based session number
	 * minus one.
	 */
	public class DDataSession {
		public boolean isDay;
		public int	wcode;
		public float temp;
		public int precip;
	};
	
	public class DData {
		public Date date;
		public boolean isDay;
		public int wcode;
		/**
		 * The NO_VALUE defaults mark values that no feed line supplied, such as uvi for a date the
		 * uvi record skips.
		 */
		public float ctemp = WeatherHelper.NO_VALUE;
		public float htemp = WeatherHelper.NO_VALUE;
		public float ltemp = WeatherHelper.NO_VALUE;
		public float uvi = WeatherHelper.NO_VALUE;
		public int precip = WeatherHelper.NO_VALUE;
		public String sunRise = "";
		public String sunSet = "";
		
		public DDataSession[] session = new DDataSession[4];
	};
	private String _id;
	public boolean hasData = false;
	public ArrayList<DData> list = new ArrayList<DData>();
	/**
	 * 0 when the first entry is dated today, otherwise 1; `getData(int)` adds it so that day 0 is
	 * always today.
	 */
	public int _todayOffset;
	// Extra weather info...
	public float dew_point;
	public int visibility;
	public float feels_like;
	public int hum;
	
	private interface ProcessRecord {
		void process(String[] record) throws Exception;
	};
	
	public ForecaData(Location loc) {
		int index = loc.getCityIndex();
		
		String id = CityTable.getInstance().getId(index);
		// A city id starting with "500" has those three characters replaced by "1", e.g. "500123"
		// becomes "1123".
		if (id.startsWith("500"))
			_id = "1" + id.substring(3);
		else
			_id = id;
		
		logger.debug("ForecaData : loading info " + loc.getCityName() + ", id = " + _id);
		
		getData("http://forecast.example/getweather2.php?city=" + _id, new ProcessRecord() {
			@Override
			public void process(String[] record) throws Exception {
				getDataForecast(record);
			}
		});
		getData("http://forecast.example/ExtraWeather/Getsession.php?city=" + _id, new ProcessRecord() {
			@Override
			public void process(String[] record) throws Exception {
				getDataSession(record);
			}
		});
		getData("http://forecast.example/ExtraWeather/Getcurrent.php?city=" + _id, new ProcessRecord() {
			@Override
			public void process(String[] record) throws Exception {
				// `locateToday` must run before `getDataCurrent`, since `getCurrent` and the
				// offset both rely on the forecast list already being filled.
				locateToday();
				getDataCurrent(record);
			}
		});
		hasData = true;
	}
	
	/**
	 * Returns the first entry if it is dated today and the second otherwise, or null when no
	 * forecast was loaded.
	 */
	public DData getCurrent() {
		DData ret = null;
		if (list.isEmpty() == false) {
			Date today = new Date();
			ret = (Common.dateEqual(today, list.get(0).date))?list.get(0):list.get(1);
		}
		return ret;
	}

	/**
	 * Any exception from opening or reading is logged and dropped, and the connection is
	 * disconnected in every case.
	 */
	private void getData(String link, ProcessRecord process) {
		HttpURLConnection c = null;
		try {
			URL url = new URL(link);
			c = (HttpURLConnection) url.openConnection();
			processStream(c.getInputStream(), process);
		} catch (Exception e) {
			logger.debug("exception : " + e.getMessage());
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
	
	/**
	 * An exception in one record stops the rest of that stream, because the catch sits outside the
	 * read loop.
	 */
	private void processStream(InputStream in, ProcessRecord process) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(in));
			String records;
			while ((records = br.readLine()) != null) {
				logger.debug(records);
				String record[] = records.split("#");
				// Lines without '#' are skipped: "sun#A*B*C" gives ["sun","A*B*C"] and is
				// processed, but a bare "sun" yields length 1 and is not.
				if (record.length > 1) process.process(record);
				}
		} catch (Exception e) {
			logger.debug("exception : " + e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.debug("exception : " + e.getMessage());
				}
			}
		}
	}
	
	private void getDataSession(String[] record) throws Exception {
		/**
		 * part 1: date
		 * part 2: session (1-based)
		 * part 3: temp
		 * part 4: -
		 * part 5: -
		 * part 6: [dn]weathercode
		 * part 7: precip
		 */
		WeatherHelper helper = WeatherHelper.getInstance();
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Starts at 1 because `record[0]` is the tag; session items whose date has no forecast
		// entry are ignored.
		for (int i = 1; i < record.length; i++) {
			String part[] = record[i].split("\\*");
			int pos = findDDataByDate(list, fmt.parse(part[0]));

			if (pos != -1) {
				DData d = list.get(pos);
				
				// Session 1 maps to index 0, and numbers outside 1..4 throw and end this feed.
				int s = (int) helper.fromFloatString(part[1]) - 1;
				
				d.session[s] = new DDataSession();
				DDataSession ss = d.session[s];
				
				ss.temp = helper.fromFloatString(part[2]);
				// "d12" gives a day session with code 12, "n3" a night one with code 3, and an
				// empty or other prefix gives day with code 0.
				if (part[5].equals("")) {
					ss.wcode = 0;
					ss.isDay = true;
				} else if (part[5].startsWith("d")) {
					ss.isDay = true;
					ss.wcode = (int) helper.fromFloatString(part[5].substring(1));
				} else if (part[5].startsWith("n")) {
					ss.isDay = false;
					ss.wcode = (int) helper.fromFloatString(part[5].substring(1));
				} else {
					ss.wcode = 0;
					ss.isDay = true;
				}
				ss.precip = (int) helper.fromFloatString(part[6]);
			}
		}
	}
	
	private void getDataCurrent(String[] record) throws Exception {
		/**
		 * part 1: -
		 * part 2: ctemp
		 * part 3: -
		 * part 4: -
		 * part 5: - 
		 * part 6: -
		 * part 7: hum
		 * part 8: visibility
		 * part 9: feels like
		 */
		WeatherHelper helper = WeatherHelper.getInstance();
		
		// Only the first item after the tag is read.
		String part[] = record[1].split("\\*");
		DData d = getCurrent();
		d.ctemp = helper.fromFloatString(part[1]);
		
		// The last field may carry a trailing '@', which is stripped before parsing, e.g. "71@"
		// becomes "71".
		feels_like = helper.fromFloatString((part[8].endsWith("@"))?part[8].substring(0, part[8].length() - 1):part[8]);
		hum = (int)helper.fromFloatString(part[6]);
		
		// Converts ctemp from Fahrenheit to Celsius for the dew-point formula; the result goes
		// back from Celsius to Fahrenheit.
		float tv = AppCommon.convertTemp(Gateway.TEMP_UNIT_DEGREE_F, Gateway.TEMP_UNIT_DEGREE_C, d.ctemp);
		// `hum` is a percentage, so each term scales with the humidity deficit `1 - 0.01*hum`; at
		// `hum` = 100 every term is 0 and the dew point equals the temperature.
		float tdewc = (float) (tv - ((14.55 + 0.114 * tv) * (1 - (0.01 * hum)) + Math.pow(((2.5 + 0.007 * tv) * (1 - (0.01 * hum))), 3) + (15.9 + 0.117 * tv) * Math.pow((1 - (0.01 * hum)), 14)));
		float tdewf = AppCommon.convertTemp(Gateway.TEMP_UNIT_DEGREE_C, Gateway.TEMP_UNIT_DEGREE_F, tdewc);
		// Rounds the magnitude, so halves go away from zero: -2.5 becomes -3, while plain
		// `Math.round` would give -2.
		dew_point = (tdewf < 0.0f)?Math.round(-1.0f * tdewf) * -1:Math.round(tdewf);
		
		visibility = (int)helper.fromFloatString(part[7]);
	}
	
	private void getDataForecast(String[] record) throws Exception {
		/**
	     * part 1: date
	     * part 2: l temp
	     * part 3: h temp
	     * part 4: -
	     * part 5: -
	     * part 6: -
	     * part 7: -
	     * part 8: -
	     * part 9: weathercode [dn]weathercode
	     * part 10: precip
	     */
		WeatherHelper helper = WeatherHelper.getInstance();
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		// Which branch runs depends on the tag prefix; forecast items are appended in feed order,
		// which the index-0 or index-1 choice for today relies on.
		if (record[0].startsWith("forecast")) {
			for (int i = 1; i < record.length; i++) {
				String part[] = record[i].split("\\*");
				DData d = new DData();
				
				d.date = fmt.parse(part[0]);
				d.ltemp = helper.fromFloatString(part[1]);
				d.htemp = helper.fromFloatString(part[2]);
				if (part[8].equals("")) {
					d.wcode = 0;
					d.isDay = true;
				} else if (part[8].startsWith("d")) {
					d.isDay = true;
					d.wcode = (int) helper.fromFloatString(part[8].substring(1));
				} else if (part[8].startsWith("n")) {
					d.isDay = false;
					d.wcode = (int) helper.fromFloatString(part[8].substring(1));
				} else {
					d.wcode = 0;
					d.isDay = true;
				}
				// As in sessions, a "d" or "n" prefix sets day or night, and an empty or unknown
				// code falls back to 0 by day.
				d.precip = (int) helper.fromFloatString(part[9]);
				
				list.add(d);
			}
		} else if (record[0].startsWith("uvi")) {
			/**
			 * part 1: date
			 * part 2: - uv value
			 */
			for (int i = 1; i < record.length; i++) {
				String part[] = record[i].split("\\*");
				int pos = findDDataByDate(list, fmt.parse(part[0]));

				if (pos != -1) {
					DData d = list.get(pos);
					// As in the current feed, a trailing '@' on the last field is removed before
					// parsing.
					d.uvi = helper.fromFloatString((part[1].endsWith("@"))?part[1].substring(0, part[1].length() - 1):part[1]);
				}
			}
		} else if (record[0].startsWith("sun")) {
			/**
			 * part 1: date
			 * part 2: rise
			 * part 3: set
			 */
			for (int i = 1; i < record.length; i++) {
				String part[] = record[i].split("\\*");
				int pos = findDDataByDate(list, fmt.parse(part[0]));

				if (pos != -1) {
					DData d = list.get(pos);
					d.sunRise = part[1];
					d.sunSet = (part[2].endsWith("@"))?part[2].substring(0, part[2].length() - 1):part[2];
				}
			}
		}
	}
	
	/**
	 * Linear scan that returns the first entry with an equal date, or -1 when none matches.
	 */
	private int findDDataByDate(ArrayList<DData> list, Date date) {
		for (int i = 0; i < list.size(); i++) {
			DData d = list.get(i);
			if (Common.dateEqual(d.date, date)) return i;
			}
		return -1;
	}
	
	private void locateToday() {
        Date today = new Date();
        // If the list is empty this throws, and `processStream` then drops the whole current feed.
        _todayOffset = (Common.dateEqual(today, list.get(0).date))?0:1;
	}
	
	/**
	 * `day` counts from today: with offset 1, day 2 reads index 3. No bounds check is made.
	 */
	public DData getData(int day) {
		return list.get(_todayOffset + day);
	}
}
