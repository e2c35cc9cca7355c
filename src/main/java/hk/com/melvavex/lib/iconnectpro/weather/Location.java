/*
 * Identifies a city by continent, country, region and city indices and resolves them to a flat
 * CityTable index. `idx` holds the database id and `data` the loaded forecast, and neither takes
 * part in `equal`.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import hk.com.melvavex.lib.iconnectpro.App;

import java.io.Serializable;

public class Location implements Serializable {
	private static final long serialVersionUID = -7748872249330966324L;
	private static final App.Logger logger = App.logger;
	public final static int NO_VALUE = -1;
	public int idx;
	public int continent;
	public int country;
	public int region;
	public int city;
	public ForecaData data;

	public Location(int cont, int cnty, int reg, int c) {
		this(cont, cnty, reg, c, NO_VALUE);
	}

	public Location(int cont, int cnty, int reg, int c, int index) {
		idx = index;
		continent = cont;
		country = cnty;
		region = reg;
		city = c;
		data = null;
	}

	public Location() {
		idx = NO_VALUE;
		continent = NO_VALUE;
		country = NO_VALUE;
		region = NO_VALUE;
		city = NO_VALUE;
		data = null;
	}

	public int getCityIndex() { // find the index of the selected city in the CityTable
		int ret = NO_VALUE;

		if (city != NO_VALUE) {
			CountryTable countryTable = CountryTable.getInstance();
			CRegionTable regionTable = CRegionTable.getInstance();

			int start;
			int regionCount = countryTable.regionCount(country, continent);
			int regionStart = countryTable.regionStartIndex(country, continent);
			// With no regions in the country, or no region chosen, the city counts from the
			// country's first city; otherwise it counts from the region's first city. Example:
			// regionStart 10 and region 2 read region entry 12; a city start of 500 there plus
			// city 3 gives 503.
			if (regionCount == 0 || region == NO_VALUE) {
				start = countryTable.cityStartIndex(country, continent);
			} else {
				start = regionTable.getCityStart(region + regionStart);
			}
			logger.debug("Location.getCityIndex -> start(" + start + ") + city(" + city + ")");
			ret = start + city;
		}
		return ret;
	}

	public String getCityName() {
		int index = getCityIndex();
		logger.debug("Location.getCityName -> index(" + index + ") = " +
		CityTable.getInstance().getName(index));
		// An unset city gives an empty name rather than a table lookup.
		return (index == NO_VALUE)?"":CityTable.getInstance().getName(index);
	}

	/**
	 * Compares only the four indices, so copies with different `idx` or `data` still count as the
	 * same place.
	 */
	public boolean equal(Location loc) {
		return loc.city == city && loc.region == region && loc.country == country && loc.continent == continent;
	}

	public String toString() {
		return "(" + continent + ", " + country + ", " + region + ", " + city + ")";
	}
}
