/*
 * Immutable record of a currency's display name, drawable resource id and 24-hour-format flag.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class Currency
{
	public final String		name;
	public final int		resource;	// drawable resource id
	public final boolean	use24HrFormat;

	public Currency(String n, int id, boolean hr24)
	{
		name = n;
		resource = id;
		use24HrFormat = hr24;
	}
}
