package hk.com.melvavex.lib.iconnectpro.weather;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

/**
 * Lookup over the region rows in DBHelper. Each region row holds its name and the start and length
 * of its cities in the city table.
 */
public class CRegionTable {
	private static final App.Logger logger = App.logger;
	private static CRegionTable _instance = new CRegionTable();
	
	public synchronized static CRegionTable getInstance() {
		return _instance;
	}
	
	private CRegionTable() {
	}
	
	
	/**
	 * Get the name of a country region
	 * @param idx
	 * @return
	 */
	public String getName(int idx) {
		DBHelper db = DBHelper.getInstance();
		// Reads the half-open range idx to idx+1, which is one row, for example 5..6.
		DBHelper.Region[] region = db.getRegionValues(idx, idx+1);
		logger.debug("CRegionTable.getName("+idx+") = "+region[0].name);
		// The null check only runs after the log line has already used region[0], so a null result
		// throws before it is reached.
		return region==null ? "" : region[0].name;
	}
	
	
	/**
	 * Get the name of a region
	 * @param regionIdx : region index
	 * @param cidx : country index
	 * @param cont : continent
	 * @return
	 */
	public String getName(int regionIdx, int cidx, int cont) {
		CountryTable countryTable = CountryTable.getInstance();
		// Region indexes are local to a country. The absolute row is start+regionIdx, so start 40
		// and regionIdx 2 read row 42.
		int start = countryTable.regionStartIndex(cidx, cont);
		int len = countryTable.regionCount(cidx, cont);
		// An index outside 0..len-1 returns an empty string without touching the database.
		if (len>regionIdx && regionIdx>=0) {
			DBHelper db = DBHelper.getInstance();
			DBHelper.Region[] region = db.getRegionValues(start+regionIdx, start+regionIdx+1);
			logger.debug("CRegionTable.getName("+regionIdx+", "+cidx+", "+cont+") -> region:start("+
					start+"),count("+len+") = "+region[0].name);
			return region==null ? "" : region[0].name;
		} else return "";
	}
	
	/**
	 * Get the names of all region of a country
	 * @param cont : continent
	 * @param cidx : country index
	 * @param len : number of regions
	 * @return
	 */
	public String[] getNames(int cont, int cidx, int len) {
		CountryTable countryTable = CountryTable.getInstance();
		int regionStart = countryTable.regionStartIndex(cidx, cont);
		DBHelper db = DBHelper.getInstance();
		// The loop reads exactly len entries, so the query must return at least that many rows.
		DBHelper.Region[] region = db.getRegionValues(regionStart, regionStart+len);
		String[] regionNames = new String[len];
		for (int i=0; i<regionNames.length; i++) {
			regionNames[i] = region[i].name;
		}
		logger.debug("CRegionTable.getNames("+cont+", "+cidx+", "+len+
				"): -> region:start("+regionStart+"): first name = "+region[0].name);
		return regionNames;
	}
	
	
	/**
	 * Get the start index of the city in a region
	 * @param idx : start index of Region Table
	 * @return
	 */
	public int getCityStart(int idx) {
		DBHelper db = DBHelper.getInstance();
		DBHelper.Region[] region = db.getRegionValues(idx, idx+1);
		logger.debug("CRegionTable.getCityStart("+idx+") = "+region[0].cityStart);
		// -1 and 0 below are the values meant for no row, but the debug line above dereferences
		// first.
		return region==null ? -1 : region[0].cityStart;
	}
	
	
	/**
	 * Get the length of the cities in a region
	 * @param idx : start index in region table
	 * @return
	 */
	public int getCityCount(int idx) {
		DBHelper db = DBHelper.getInstance();
		DBHelper.Region[] region = db.getRegionValues(idx, idx+1);
		logger.debug("CRegionTable.getCityCount("+idx+") = "+region[0].cityLen);
		return region==null ? 0 : region[0].cityLen;
	}
}
