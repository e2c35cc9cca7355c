package hk.com.melvavex.lib.iconnectpro.weather;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

/**
 * Lookup over the city rows in DBHelper, addressed by absolute index.
 */
public class CityTable  {
	private static final App.Logger logger = App.logger;
	private static CityTable _instance = new CityTable();
	
	private CityTable() {
	}
	
	public synchronized static CityTable getInstance() {
		return _instance;
	}
	
	/**
	 * Get the names of several cities of the same country & region
	 * @param start : start index
	 * @param len : length of the table
	 * @return
	 */
	public String[] getName(int start, int len) {
		DBHelper db = DBHelper.getInstance();
		// Half-open range start to start+len. The result size is whatever the database returns.
		DBHelper.City[] city = db.getCityValues(start, start+len);
		String[] cityNames = new String[city.length];
		for (int i=0; i<city.length; i++) {
			cityNames[i] = city[i].name;
		}
		// If the query returns nothing, cityNames[0] throws here.
		logger.debug("CityTable.getName("+start+", "+len+") : first name = "+cityNames[0]);
		return cityNames;
	}
	
	/**
	 * Get the name of a city
	 * @param idx : index of the city
	 * @return
	 */
	public String getName(int idx) {
		// One-row read through the range version; it fails the same way when the index is past the
		// end.
		String[] n = getName(idx, 1);
		logger.debug("CityTable.getName("+idx+") : name = "+n[0]);
		return n[0];
	}
	
	
	/**
	 * Get the ID for a city
	 * @param idx : index of the city
	 * @return
	 */
	public String getId(int idx) {
		DBHelper db = DBHelper.getInstance();
		DBHelper.City city = db.getCityValues(idx, idx+1)[0];
		logger.debug("CityTable.getId("+idx+") : id = "+city.id);
		return city.id;
	}

}
