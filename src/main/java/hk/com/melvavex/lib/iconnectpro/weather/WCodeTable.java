/*
 * Maps numeric weather codes to text descriptions and to drawable resource names. One instance,
 * created when the class loads, holds three arrays: day colors, night colors and descriptions.
 * Each filename method first folds variant codes into a canonical code with mapWeatherCode, then
 * linearly searches the day or night table for a color number. It builds the name from that color
 * or from the canonical code, and uses a fixed fallback name when no color is found. getCodeDesc
 * searches descriptions with the raw code and does no mapping.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

public class WCodeTable
{
	/**
	 * Pairs a canonical weather code with a color number. The number becomes the two-digit suffix
	 * of background names and the arrow suffix of icon names.
	 */
	private class WCodeColor
	{
		public int code;
		public int color_code;
		
		public WCodeColor(int code, int color_code)
		{
			this.code=code;
			this.color_code=color_code;
		}
	}
	private class WCodeDesc
	{
		public int code;
		public String desc;
		
		public WCodeDesc(int code, String desc)
		{
			this.code=code;
			this.desc=desc;
		}
	}
	
	/**
	 * All 28 day entries use colors 1 to 3: codes 0 and 100 give 1, the 2xx codes give 2, and the
	 * 3xx and 4xx codes give 3.
	 */
	private WCodeColor[] colorDayTable = new WCodeColor[28];
	private WCodeColor[] colorNightTable;
	private WCodeDesc[] descTable;
	
	/**
	 * The instance is built when the class is first loaded, so getInstance only returns it.
	 */
	private static WCodeTable _instance = new WCodeTable();
	
	
	public static synchronized WCodeTable getInstance()
	{
		return _instance;
	}
	
	private WCodeTable()
	{
		colorDayTable[ 0] = new WCodeColor(  0, 1);
		colorDayTable[ 1] = new WCodeColor(100, 1);
		colorDayTable[ 2] = new WCodeColor(200, 2);
		colorDayTable[ 3] = new WCodeColor(210, 2);
		colorDayTable[ 4] = new WCodeColor(211, 2);
		colorDayTable[ 5] = new WCodeColor(212, 2);
		colorDayTable[ 6] = new WCodeColor(220, 2);
		colorDayTable[ 7] = new WCodeColor(221, 2);
		colorDayTable[ 8] = new WCodeColor(222, 2);
		colorDayTable[ 9] = new WCodeColor(240, 2);
		colorDayTable[10] = new WCodeColor(300, 3);
		colorDayTable[11] = new WCodeColor(310, 3);
		colorDayTable[12] = new WCodeColor(312, 3);
		colorDayTable[13] = new WCodeColor(320, 3);
		colorDayTable[14] = new WCodeColor(321, 3);
		colorDayTable[15] = new WCodeColor(322, 3);
		colorDayTable[16] = new WCodeColor(340, 3);
		colorDayTable[17] = new WCodeColor(400, 3);
		colorDayTable[18] = new WCodeColor(410, 3);
		colorDayTable[19] = new WCodeColor(411, 3);
		colorDayTable[20] = new WCodeColor(412, 3);
		colorDayTable[21] = new WCodeColor(420, 3);
		colorDayTable[22] = new WCodeColor(421, 3);
		colorDayTable[23] = new WCodeColor(422, 3);
		colorDayTable[24] = new WCodeColor(430, 3);
		colorDayTable[25] = new WCodeColor(431, 3);
		colorDayTable[26] = new WCodeColor(432, 3);
		colorDayTable[27] = new WCodeColor(440, 3);
		
		// The night table lists the same 28 codes but gives every one color 4, so at night all
		// known codes share the same background.
		colorNightTable = new WCodeColor[28];
		colorNightTable[ 0] = new WCodeColor(  0, 4);
		colorNightTable[ 1] = new WCodeColor(100, 4);
		colorNightTable[ 2] = new WCodeColor(200, 4);
		colorNightTable[ 3] = new WCodeColor(210, 4);
		colorNightTable[ 4] = new WCodeColor(211, 4);
		colorNightTable[ 5] = new WCodeColor(212, 4);
		colorNightTable[ 6] = new WCodeColor(220, 4);
		colorNightTable[ 7] = new WCodeColor(221, 4);
		colorNightTable[ 8] = new WCodeColor(222, 4);
		colorNightTable[ 9] = new WCodeColor(240, 4);
		colorNightTable[10] = new WCodeColor(300, 4);
		colorNightTable[11] = new WCodeColor(310, 4);
		colorNightTable[12] = new WCodeColor(312, 4);
		colorNightTable[13] = new WCodeColor(320, 4);
		colorNightTable[14] = new WCodeColor(321, 4);
		colorNightTable[15] = new WCodeColor(322, 4);
		colorNightTable[16] = new WCodeColor(340, 4);
		colorNightTable[17] = new WCodeColor(400, 4);
		colorNightTable[18] = new WCodeColor(410, 4);
		colorNightTable[19] = new WCodeColor(411, 4);
		colorNightTable[20] = new WCodeColor(412, 4);
		colorNightTable[21] = new WCodeColor(420, 4);
		colorNightTable[22] = new WCodeColor(421, 4);
		colorNightTable[23] = new WCodeColor(422, 4);
		colorNightTable[24] = new WCodeColor(430, 4);
		colorNightTable[25] = new WCodeColor(431, 4);
		colorNightTable[26] = new WCodeColor(432, 4);
		colorNightTable[27] = new WCodeColor(440, 4);

		// The 52 descriptions also cover raw codes such as 110 to 142, 230 to 232 and 330 to 332,
		// which mapWeatherCode folds away, because getCodeDesc looks up the unmapped code.
		descTable = new WCodeDesc[52];
		descTable[ 0] = new WCodeDesc(  0, "Clear");
		descTable[ 1] = new WCodeDesc(100, "Clear");
		descTable[ 2] = new WCodeDesc(110, "Clear");
		descTable[ 3] = new WCodeDesc(111, "Clear");
		descTable[ 4] = new WCodeDesc(112, "Clear");
		descTable[ 5] = new WCodeDesc(120, "Clear");
		descTable[ 6] = new WCodeDesc(121, "Clear");
		descTable[ 7] = new WCodeDesc(122, "Clear");
		descTable[ 8] = new WCodeDesc(130, "Clear");
		descTable[ 9] = new WCodeDesc(131, "Clear");
		descTable[10] = new WCodeDesc(132, "Clear");
		descTable[11] = new WCodeDesc(140, "Clear");
		descTable[12] = new WCodeDesc(141, "Clear");
		descTable[13] = new WCodeDesc(142, "Clear");
		descTable[14] = new WCodeDesc(200, "Partly cloudy");
		
		descTable[15] = new WCodeDesc(210, "Partly cloudy with light rain");
		descTable[16] = new WCodeDesc(211, "Partly cloudy with light sleet");
		descTable[17] = new WCodeDesc(212, "Partly cloudy with light snow");
		descTable[18] = new WCodeDesc(220, "Partly cloudy with showers");
		descTable[19] = new WCodeDesc(221, "Partly cloudy with sleet showers");
		descTable[20] = new WCodeDesc(222, "Partly cloudy with snow showers");
		descTable[21] = new WCodeDesc(240, "Partly cloudy with thunderstorms");
		descTable[22] = new WCodeDesc(241, "Partly cloudy with thunderstorms");
		descTable[23] = new WCodeDesc(242, "Partly cloudy with thunderstorms");
		
		descTable[24] = new WCodeDesc(300, "Mostly cloudy");
		descTable[25] = new WCodeDesc(310, "Mostly cloudy with light rain");
		descTable[26] = new WCodeDesc(312, "Mostly cloudy with light snow");

		descTable[27] = new WCodeDesc(320, "Mostly cloudy with showers");
		descTable[28] = new WCodeDesc(230, "Mostly cloudy with showers");
		
		descTable[29] = new WCodeDesc(321, "Mostly cloudy with sleet showers");
		descTable[30] = new WCodeDesc(231, "Mostly cloudy with sleet showers");
		
		descTable[31] = new WCodeDesc(322, "Mostly cloudy with snow showers");
		descTable[32] = new WCodeDesc(232, "Mostly cloudy with snow showers");
		
		descTable[33] = new WCodeDesc(340, "Mostly cloudy with thunderstorms");
		descTable[34] = new WCodeDesc(341, "Mostly cloudy with thunderstorms");
		descTable[35] = new WCodeDesc(342, "Mostly cloudy with thunderstorms");
		
		descTable[36] = new WCodeDesc(400, "Overcast");
		descTable[37] = new WCodeDesc(410, "Overcast with light rain");
		descTable[38] = new WCodeDesc(411, "Overcast with light sleet");
		descTable[39] = new WCodeDesc(412, "Overcast with light snow");

		descTable[40] = new WCodeDesc(420, "Overcast with showers");
		descTable[41] = new WCodeDesc(421, "Overcast with sleet showers");
		descTable[42] = new WCodeDesc(422, "Overcast with snow showers");

		descTable[43] = new WCodeDesc(430, "Overcast with rain");
		descTable[44] = new WCodeDesc(330, "Overcast with rain");
		
		descTable[45] = new WCodeDesc(431, "Overcast with sleet");
		descTable[46] = new WCodeDesc(331, "Overcast with sleet");
		
		descTable[47] = new WCodeDesc(432, "Overcast with snow");
		descTable[48] = new WCodeDesc(332, "Overcast with snow");
		
		descTable[49] = new WCodeDesc(440, "Overcast with thunderstorms");
		descTable[50] = new WCodeDesc(441, "Overcast with thunderstorms");
		descTable[51] = new WCodeDesc(442, "Overcast with thunderstorms");
	}
	
	/**
	 * Returns the first match in a linear search, and an empty string for an unknown code. For
	 * example, 241 gives "Partly cloudy with thunderstorms".
	 */
	public String getCodeDesc(int wcode)
	{
		for( WCodeDesc c : descTable )
			if( c.code == wcode )
				return c.desc;
		
		return "";
	}
	
	/**
	 * Codes not named here pass through unchanged. For example, 131 becomes 100, 242 becomes 240,
	 * 230 becomes 320 (crossing into the 3xx range), 330 becomes 430, and 210 stays 210.
	 */
	public int mapWeatherCode(int wcode)
	{
		// clear
		if( wcode == 110 || wcode == 111 || wcode == 112 ||
			wcode == 120 || wcode == 121 || wcode == 122 ||
			wcode == 130 || wcode == 131 || wcode == 132 ||
			wcode == 140 || wcode == 141 || wcode == 142 )
			wcode = 100;
		else
		// partly cloudy
		if( wcode == 241 || wcode == 242 )
			wcode = 240;
		else
		if( wcode == 230 )
			wcode = 320;
		else
		if( wcode == 231 )
			wcode = 321;
		else
		if( wcode == 232 )
			wcode = 322;
		else
		// mostly cloudy
		if( wcode == 341 || wcode == 342 )
			wcode = 340;
		else
		if( wcode == 330 )
			wcode = 430;
		else
		if( wcode == 331 )
			wcode = 431;
		else
		if( wcode == 332 )
			wcode = 432;
		else
		// overcast
		if( wcode == 441 || wcode == 442 )
			wcode = 440;
		
		return wcode;
	}
	
	/**
	 * Returns 0 when the code is absent. Neither table uses 0 as a color, so callers treat 0 as
	 * not found.
	 */
	private int getColorCode(WCodeColor[] list, int code)
	{
		for( WCodeColor c : list )
			if( c.code == code )
				return c.color_code;
		
		return 0;
	}
	
	/**
	 * Example: 131 by day maps to 100, whose color is 1, giving "bg_daily01". 320 at night gets
	 * color 4, giving "bg_daily04". An unknown 999 gets 0 and falls back to "bg_daily01".
	 */
	public String getDailyFilename(int wcode, boolean isDay)
	{
		wcode = mapWeatherCode(wcode);
		WCodeColor[] list = (isDay ? colorDayTable : colorNightTable);
		int color_code = getColorCode(list, wcode);
		
		String s;
		if( color_code == 0 )
			s = "bg_daily01";
		else
			s = String.format("bg_daily%02d", color_code);
		return s;
	}
	
	/**
	 * Works like getDailyFilename with the weekly prefix: 400 by day gets color 3, giving
	 * "bg_weekly03".
	 */
	public String getWeeklyFilename(int wcode, boolean isDay)
	{
		wcode = mapWeatherCode(wcode);
		WCodeColor[] list = (isDay ? colorDayTable : colorNightTable);
		int color_code = getColorCode(list, wcode);
		
		String s;
		if( color_code == 0 )
			s = "bg_weekly01";
		else
			s = String.format("bg_weekly%02d", color_code);
		return s;
	}
	
	/**
	 * Works like getDailyFilename with the detail prefix: 200 at night gets color 4, giving
	 * "bg_detail04".
	 */
	public String getDetailFilename(int wcode, boolean isDay)
	{
		wcode = mapWeatherCode(wcode);
		WCodeColor[] list = (isDay ? colorDayTable : colorNightTable);
		int color_code = getColorCode(list, wcode);
		
		String s;
		if( color_code == 0 )
			s = "bg_detail01";
		else
			s = String.format("bg_detail%02d", color_code);
		return s;
	}
	
	/**
	 * Unlike the background names, this name carries the canonical code padded to three digits,
	 * and the color only decides the fallback. Example: 241 at night maps to 240, giving
	 * "no_bg_d240_night". An unknown code gives "no_bg_d000_day" even at night.
	 */
	public String getWCodeFilename(int wcode, boolean isDay)
	{
		wcode = mapWeatherCode(wcode);
		WCodeColor[] list = (isDay ? colorDayTable : colorNightTable);
		int color_code = getColorCode(list, wcode);
		
		String s;
		if( color_code == 0 )
			s = "no_bg_d000_day";
		else
		{
			String dayOrNight = (isDay ? "day" : "night");
			s = String.format("no_bg_d%03d_%s", wcode, dayOrNight);
		}
		return s;
	}
	
	/**
	 * Uses the same pattern without the no_bg_ prefix. Example: 310 at night gives "d310_night",
	 * and an unknown code gives "d000_day".
	 */
	public String getWeatherCodeSmallFilename(int wcode, boolean isDay)
	{
		wcode = mapWeatherCode(wcode);
		WCodeColor[] list = (isDay ? colorDayTable : colorNightTable);
		int color_code = getColorCode(list, wcode);
		
		String s;
		if( color_code == 0 )
			s = "d000_day";
		else
		{
			String dayOrNight = (isDay ? "day" : "night");
			s = String.format("d%03d_%s", wcode, dayOrNight);
		}
		return s;
	}
	
	/**
	 * Here the color becomes the arrow suffix. Example: 310 by day gives "d310_day_arrow_3", and
	 * at night "d310_night_arrow_4". Code 0 by day gives "d000_day_arrow_1", the same name as the
	 * fallback.
	 */
	public String getWeatherCodeFilename(int wcode, boolean isDay)
	{
		wcode = mapWeatherCode(wcode);
		WCodeColor[] list = (isDay ? colorDayTable : colorNightTable);
		int color_code = getColorCode(list, wcode);
		
		String s;
		if( color_code == 0 )
			s = "d000_day_arrow_1";
		else
		{
			String dayOrNight = (isDay ? "day" : "night");
			s = String.format("d%03d_%s_arrow_%d", wcode, dayOrNight, color_code);
		}
		return s;
	}
}
