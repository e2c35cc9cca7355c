/*
 * Singleton holding the settings file name and format version, plus helpers for object streams. A
 * string is written as an int byte count followed by its bytes, and a date as three ints.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import hk.com.melvavex.lib.iconnectpro.App;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

public class DB
{
	private static DB			_instance		= new DB();
	private static final App.Logger	logger		= App.logger;
	private boolean				_loaded			= false;
	private final byte			file_fmt_version_major	= 0;
	private final byte			file_fmt_version_minor	= 4;
	private final String		TAG				= "DB";
	private final String		FILENAME		= "iConnect.cfg";

	private DB()
	{
	}

	public static synchronized DB getInstance()
	{
		return _instance;
	}

	/**
	 * A zero length yields null, so an empty string saved earlier reads back as null.
	 */
	private String loadString(ObjectInputStream is) throws IOException
	{
		int length = is.readInt();
		String s;
		if (length == 0)
			s = null;
		else
		{
			byte[] b = new byte[length];
			is.readFully(b);
			s = new String(b);
		}
		return s;
	}

	private void saveString(ObjectOutputStream os, String str)
			throws IOException
	{
		if (str == null)
			os.writeInt(0);
		else
		{
			// The byte count is written, not the character count, using the platform default
			// charset.
			byte[] b = str.getBytes();
			os.writeInt(b.length);
			os.write(b);
		}
	}

	private void writeDate(ObjectOutputStream os, Date d) throws IOException
	{
        if (d == null)
        {
        	os.writeInt(0);
        	os.writeInt(0);
        	os.writeInt(0);
        }
        else
        {
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(d);
        	// Year is stored as an offset from 2000 and month as Calendar's zero-based value, so
        	// March is written as 2. A null date writes three zeros.
        	os.writeInt(cal.get(Calendar.YEAR) - 2000);
        	os.writeInt(cal.get(Calendar.MONTH));
        	os.writeInt(cal.get(Calendar.DAY_OF_MONTH));
        }
	}
}
