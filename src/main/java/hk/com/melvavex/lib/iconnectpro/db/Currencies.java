/*
 * Provides one shared, fixed list of currencies, each with a display name, a drawable and a
 * boolean flag. The list is filled once, when the instance is built, and nothing in this class
 * adds or removes entries afterwards.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import hk.com.melvavex.lib.iconnectpro.R;

import java.util.ArrayList;

public class Currencies
{
	public ArrayList<Currency> list = new ArrayList<Currency>();
	private static Currencies _instance = new Currencies();

	public static synchronized Currencies getInstance()
	{
		return _instance;
	}

	private Currencies()
	{
    	// Entries keep the order they are added in, with Others last. Euro is the only entry whose
    	// third argument is false.
    	list.add(new Currency("Dollar", R.drawable.dollar, true));
    	list.add(new Currency("Euro", R.drawable.euro, false));
    	list.add(new Currency("Pound sterling", R.drawable.pound_sterling, true));
    	list.add(new Currency("Krones/Krona", R.drawable.krones, true));
    	list.add(new Currency("Czech koruna", R.drawable.czech_koruna, true));
    	list.add(new Currency("Polish zloty", R.drawable.polish_zloty, true));
    	list.add(new Currency("Russian ruble", R.drawable.russian_ruble, true));
    	list.add(new Currency("Hungarian forint", R.drawable.hungarian_forint, true));
    	list.add(new Currency("Bulgarian lev", R.drawable.bulgarian_lev, true));
    	list.add(new Currency("Croatian kuna", R.drawable.croatian_kuna, true));
    	list.add(new Currency("Others", R.drawable.others, true));
	}
}
