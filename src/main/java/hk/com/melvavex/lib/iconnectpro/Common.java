package hk.com.melvavex.lib.iconnectpro;

import hk.com.melvavex.lib.iconnectpro.db.Currencies;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Helpers shared by every screen: dialogs, waits, byte and date conversions, view sizing, image
 * loading and list building.
 */
public class Common
{
	/**
	 * Result callback. alertUser passes the pressed button's label (String), ask passes a Boolean.
	 */
	public interface OnReturnListener {
		void onReturn(Object object);
	}

	// dialogs -------------------------------------------------------------------------------

	public static AlertDialog alertUser(Context ctx, String title, String message, String button,
			OnReturnListener listener) {
		// The labels double as the results, so the listener receives the pressed button's text.
		String[] labels = { button };
		return showDialog(ctx, title, message, labels, labels, listener);
	}

	public static AlertDialog alertUser(Context ctx, String title, String message, String button1,
			String button2, OnReturnListener listener) {
		String[] labels = { button1, button2 };
		return showDialog(ctx, title, message, labels, labels, listener);
	}

	public static AlertDialog alertUser(Context ctx, String title, String message, String button1,
			String button2, String button3, OnReturnListener listener) {
		String[] labels = { button1, button2, button3 };
		return showDialog(ctx, title, message, labels, labels, listener);
	}

	/**
	 * Yes/No question; the listener gets Boolean.TRUE for yes.
	 */
	public static AlertDialog ask(Context ctx, String message, OnReturnListener listener) {
		return ask(ctx, message, ctx.getString(R.string.no), ctx.getString(R.string.yes), listener);
	}

	/**
	 * The listener gets Boolean.FALSE for label1 and Boolean.TRUE for label2.
	 */
	public static AlertDialog ask(Context ctx, String message, String label1, String label2,
			OnReturnListener listener) {
		String[] labels = { label1, label2 };
		Object[] results = { Boolean.FALSE, Boolean.TRUE };
		return showDialog(ctx, "", message, labels, results, listener);
	}

	/**
	 * Shows a dialog whose buttons, left to right, carry labels[i] and report results[i]. It can
	 * only be closed by a button, so the listener is always called.
	 */
	private static AlertDialog showDialog(Context ctx, String title, String message, String[] labels,
			Object[] results, final OnReturnListener listener) {
		// Row n-1 maps n labels onto dialog button slots. With two buttons the first label takes
		// NEGATIVE and the second POSITIVE, so ask's yes is the positive button. labels must hold
		// 1 to 3 entries and results at least as many.
		final int[][] buttons = {
				{ DialogInterface.BUTTON_POSITIVE },
				{ DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE },
				{ DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE } };
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (title != null && title.length() > 0)
			builder.setTitle(title);
		builder.setMessage(message);
		// The back key and outside taps cannot dismiss it, so a button press is the only way out.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		for (int i = 0; i < labels.length; i++) {
			// A final copy per iteration gives each click listener its own result.
			final Object result = results[i];
			dialog.setButton(buttons[labels.length - 1][i], labels[i], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					if (listener != null)
						listener.onReturn(result);
				}
			});
		}
		dialog.show();
		return dialog;
	}

	/**
	 * Closes every open screen of the app: this activity and all below it in its task. The next
	 * start is a fresh one, which connects again.
	 */
	public static void exitApp(Activity activity) {
		App.appStarted = false;
		activity.finishAffinity();
	}

	// threads -------------------------------------------------------------------------------

	public static void logWithTID(String tag, String msg) {
		App.Logger logger = App.getLogger();
		if (logger != null)
			logger.debug(tag + " [tid " + Thread.currentThread().getId() + "] " + msg);
	}

	/**
	 * Polls check every step ms until it is true or total ms have passed. Returns whether check
	 * became true; returns false at once when the thread is interrupted (the interrupt is kept).
	 */
	public static boolean waitUntilOrTimeExpired(long total, long step, CheckCommand check) {
		// The deadline is fixed once. Each sleep is clipped to the time left, e.g. total 1000 and
		// step 300 sleep 300, 300, 300, 100.
		long end = System.currentTimeMillis() + total;
		while (true) {
			// check runs before the deadline test, so it is tried at least once even when total is
			// 0. A null check makes this a plain wait.
			if (check != null && check.check())
				return true;
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			try {
				Thread.sleep(Math.min(step, left));
			} catch (InterruptedException e) {
				// Catching the exception clears the flag, so it is set again for the caller.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	public static void waitUntilTimeExpired(long total, long step) {
		waitUntilOrTimeExpired(total, step, null);
	}

	// bytes ---------------------------------------------------------------------------------

	/**
	 * Bytes as two-digit hex joined by sep, e.g. "0A,FF".
	 */
	public static String getHexValue(byte[] bytes, char sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(sep);
			// The mask turns the byte into 0..255, so -1 prints "FF" rather than "FFFFFFFF".
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	public static int byteToUnsignedInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * 4 bytes; bigEndian false puts the lowest byte first (0x12345678 gives 78 56 34 12).
	 */
	public static byte[] intToByteArray(int value, boolean bigEndian) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// i counts from the lowest byte; bigEndian mirrors the target index.
			b[bigEndian ? 3 - i : i] = (byte) ((value >> (8 * i)) & 0xFF);
		}
		return b;
	}

	/**
	 * Reads the first 4 bytes, in the order intToByteArray writes them.
	 */
	public static int byteArrayToInt(byte[] b, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The mask keeps a negative byte from sign-extending over the higher bits. b needs at
			// least 4 bytes.
			value |= (b[bigEndian ? 3 - i : i] & 0xFF) << (8 * i);
		}
		return value;
	}

	/**
	 * Parses hex bytes separated by sep, e.g. "0A FF 10"; empty fields are skipped.
	 */
	public static byte[] hexStringTobytes(String line, String sep) {
		// sep is a regular expression, so "." or "|" must be escaped. A field that is not hex
		// throws NumberFormatException, and one above FF keeps only its low byte.
		String[] parts = line.split(sep);
		// Sized for every field, then cut to the n fields actually parsed.
		byte[] tmp = new byte[parts.length];
		int n = 0;
		for (String p : parts) {
			p = p.trim();
			if (p.length() > 0)
				tmp[n++] = (byte) Integer.parseInt(p, 16);
		}
		byte[] ret = new byte[n];
		System.arraycopy(tmp, 0, ret, 0, n);
		return ret;
	}

	/**
	 * Splits bytes into chunks of at most size bytes, in order.
	 */
	public static ArrayList<byte[]> breakBytes(byte[] bytes, int size) {
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		// size must be positive. 600 bytes at size 250 give 250, 250 and 100; an empty array gives
		// an empty list.
		for (int pos = 0; pos < bytes.length; pos += size) {
			byte[] chunk = new byte[Math.min(size, bytes.length - pos)];
			System.arraycopy(bytes, pos, chunk, 0, chunk.length);
			ret.add(chunk);
		}
		return ret;
	}

	// dates ---------------------------------------------------------------------------------

	/**
	 * Inverse of getYYMMDD: (year-2000)*10000 + month(1..12)*100 + day, at local midnight.
	 * 0 stands for the unset date new Date(0).
	 */
	public static Date getDateFromYYMMDD(int yymmdd) {
		if (yymmdd == 0)
			return new Date(0);
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the time fields, giving local midnight instead of the current time.
		// 120305 gives year 2012, month 3 (Calendar index 2), day 5.
		cal.clear();
		cal.set(2000 + yymmdd / 10000, (yymmdd / 100) % 100 - 1, yymmdd % 100);
		return cal.getTime();
	}

	public static int getYYMMDD(Date date) {
		// Only the exact epoch maps back to 0.
		if (date.getTime() == 0)
			return 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar months are 0-based, hence the +1.
		return (cal.get(Calendar.YEAR) - 2000) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * True when both dates fall on the same calendar day.
	 */
	public static boolean dateEqual(Date d1, Date d2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		// Compared in the default time zone.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when both dates fall in the same calendar week (first day of week by locale).
	 */
	public static boolean dateInSameWeek(Date d1, Date d2) {
		return weekStart(d1) == weekStart(d2);
	}

	private static long weekStart(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// The time of day is dropped so two dates in one week reach the same value. This set()
		// leaves milliseconds alone, so they are cleared next.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Steps back at most six days.
		while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
			cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTimeInMillis();
	}

	/**
	 * "17:05" gives "5:05 PM"; text that is not hh:mm (such as "") is returned unchanged.
	 */
	public static String getHHMMInAMPM(Context ctx, String hhmm) {
		String[] parts = hhmm.split(":");
		if (parts.length < 2)
			return hhmm;
		int hh, mm;
		try {
			hh = Integer.parseInt(parts[0].trim());
			mm = Integer.parseInt(parts[1].trim());
		} catch (NumberFormatException e) {
			return hhmm;
		}
		// hh % 24 makes "24:00" an AM hour. 0:30 gives "12:30 AM" and 12:00 gives "12:00 PM".
		String ampm = ctx.getString((hh % 24) < 12 ? R.string.am : R.string.pm);
		int h12 = (hh % 12 == 0) ? 12 : hh % 12;
		return String.format("%d:%02d %s", h12, mm, ampm);
	}

	// views ---------------------------------------------------------------------------------

	public static int dpToPixel(Context ctx, int dp) {
		return dpToPixel(ctx.getResources(), dp);
	}

	public static int dpToPixel(Resources res, int dp) {
		// The +0.5 rounds to the nearest pixel, e.g. 3 dp at density 1.5 is 4.5 and gives 5 px.
		return (int) (dp * res.getDisplayMetrics().density + 0.5f);
	}

	public static void setViewHeight(View v, int height) {
		// The view must already have layout params.
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = height;
		v.setLayoutParams(lp);
	}

	public static void setViewWidth(View v, int width) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		v.setLayoutParams(lp);
	}

	/**
	 * Places v at top margin y with new w x h params of the parent's class (-1/-2 are
	 * MATCH_PARENT/WRAP_CONTENT).
	 */
	public static void setViewY(View v, int w, int h, int y, boolean parentIsLinearLayout) {
		// Fresh params replace the old ones, so other margins and layout rules are dropped.
		if (parentIsLinearLayout) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.topMargin = y;
			v.setLayoutParams(lp);
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			lp.topMargin = y;
			v.setLayoutParams(lp);
		}
	}

	/**
	 * Moves v from fromY to toY; callback gets each frame's time and the y just applied, which is
	 * exactly toY on the last frame.
	 */
	public static void animateMoveToY(final View v, final int width, final int height,
			final boolean parentIsLinearLayout, final int fromY, final int toY, int duration_in_ms,
			final AnimationCallback callback) {
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				int y;
				// The int cast truncates, so without this the last frame could stop short, e.g. 0
				// to 100 at 0.995 gives 99.
				if (interpolatedTime == 1)
					y = toY;
				else
					y = (int) (fromY + (toY - fromY) * interpolatedTime);
				setViewY(v, width, height, y, parentIsLinearLayout);
				v.requestLayout();
				if (callback != null)
					callback.cb(interpolatedTime, y);
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(duration_in_ms);
		v.startAnimation(a);
	}

	/**
	 * Calls listener once, as soon as v has been laid out with a size (at once if it already has).
	 */
	public static void setupViewWhenReady(final View v, final OnReturnListener listener) {
		// One nonzero dimension is enough to count as laid out.
		if (v.getWidth() > 0 || v.getHeight() > 0) {
			listener.onReturn(v);
			return;
		}
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (v.getWidth() > 0 || v.getHeight() > 0) {
					// Removed before the call so the listener runs only once.
					v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					listener.onReturn(v);
				}
			}
		});
	}

	public static void setImageAlpha(ImageView iv, int alpha) {
		iv.setAlpha(alpha);
	}

	public static void hideKeyboard(EditText edit, Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	/**
	 * Inflates the layout into parent.
	 */
	public static void inflate(int layoutId, ViewGroup parent, Context ctx) {
		LayoutInflater.from(ctx).inflate(layoutId, parent, true);
	}

	/**
	 * Parses the field; empty or invalid text gives dflt. trim strips surrounding spaces first.
	 */
	public static int editTextToInt(EditText edit, int dflt, boolean trim) {
		String s = edit.getText().toString();
		try {
			// Without trim, " 5" fails to parse and gives dflt.
			return Integer.parseInt(trim ? s.trim() : s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public static float editTextToFloat(EditText edit, float dflt, boolean trim) {
		String s = edit.getText().toString();
		try {
			return Float.parseFloat(trim ? s.trim() : s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	// images --------------------------------------------------------------------------------

	/**
	 * Decodes a drawable scaled to fit height x width (note the order); null for an unknown id.
	 */
	public static Bitmap loadFitImage(Resources res, int resId, int height, int width) {
		Bitmap b;
		try {
			b = BitmapFactory.decodeResource(res, resId);
		} catch (Resources.NotFoundException e) {
			b = null;
		}
		// width and height are swapped back here, since this method takes height first.
		return fitImage(b, width, height);
	}

	public static Bitmap loadFitImageFromUri(Context ctx, Uri uri, int width, int height)
			throws FileNotFoundException {
		InputStream is = ctx.getContentResolver().openInputStream(uri);
		Bitmap b;
		// The finally block closes the stream even when decoding throws.
		try {
			b = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
		return fitImage(b, width, height);
	}

	/**
	 * Scales b down or up to fit inside width x height, keeping its proportion; a size of 0 keeps
	 * it as it is.
	 */
	private static Bitmap fitImage(Bitmap b, int width, int height) {
		if (b == null || width <= 0 || height <= 0)
			return b;
		// The smaller ratio makes both sides fit. 200x100 into 50x50 gives a scale of 0.25, so the
		// result is 50x25.
		float scale = Math.min((float) width / b.getWidth(), (float) height / b.getHeight());
		// At least 1 pixel, so an extreme ratio still yields a valid bitmap size.
		int w = Math.max(1, Math.round(b.getWidth() * scale));
		int h = Math.max(1, Math.round(b.getHeight() * scale));
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	/**
	 * Size of a drawable with x = height and y = width, so that callers get a height as
	 * width * x / y.
	 */
	public static Point getImageSize(Resources res, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, opts);
		// Deliberately swapped. A 300-wide, 150-high image gives (150, 300), and a width of 600
		// then gives a height of 600 * 150 / 300 = 300.
		return new Point(opts.outHeight, opts.outWidth);
	}

	/**
	 * res/raw/name of the running package, scaled to fit w x h; null when there is none.
	 */
	public static Bitmap getRaw(Context ctx, String name, int w, int h) {
		return loadByName(ctx, name, "raw", w, h);
	}

	/**
	 * res/drawable/name of the running package, scaled to fit w x h; null when there is none.
	 */
	public static Bitmap getDrawable(Context ctx, String name, int w, int h) {
		return loadByName(ctx, name, "drawable", w, h);
	}

	private static Bitmap loadByName(Context ctx, String name, String type, int w, int h) {
		Resources res = ctx.getResources();
		int id = res.getIdentifier(name, type, ctx.getPackageName());
		// getIdentifier returns 0 when no such resource exists.
		if (id == 0)
			return null;
		return fitImage(BitmapFactory.decodeResource(res, id), w, h);
	}

	/**
	 * The left percent (0..100) of the drawable's width; null when nothing is left.
	 */
	public static Bitmap getPartialWidthImage(Context ctx, int resId, float percent) {
		Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), resId);
		if (b == null)
			return null;
		// percent is capped at 100: 200 px at 37.5 gives 75 px. A zero or negative percent gives
		// null.
		int w = (int) (b.getWidth() * Math.min(percent, 100) / 100);
		if (w <= 0)
			return null;
		return Bitmap.createBitmap(b, 0, 0, w, b.getHeight());
	}

	// lists ---------------------------------------------------------------------------------

	/**
	 * Row type for position i of n: one for a single row, else top, top+1 (middle), top+2 (bottom).
	 */
	private static int rowType(int i, int n, int top, int one) {
		// Checked first so a single row gets the one type and not the top type.
		if (n == 1)
			return one;
		if (i == 0)
			return top;
		// This relies on the middle and bottom types being top+1 and top+2. For n = 3 the rows get
		// top, top+1 and top+2.
		return (i == n - 1) ? top + 2 : top + 1;
	}

	public static ArrayList<IconItem> buildIconItemList(ArrayList<String> names) {
		ArrayList<IconItem> items = new ArrayList<IconItem>();
		int n = (names == null) ? 0 : names.size();
		for (int i = 0; i < n; i++)
			items.add(new IconItem(names.get(i),
					rowType(i, n, BaseItem.ITEM_TYPE_TOP_ARROW, BaseItem.ITEM_TYPE_ONE_ARROW)));
		return items;
	}

	public static ArrayList<SelectItem> buildSelectItemList(ArrayList<String> names) {
		ArrayList<SelectItem> items = new ArrayList<SelectItem>();
		int n = (names == null) ? 0 : names.size();
		for (int i = 0; i < n; i++)
			items.add(new SelectItem(names.get(i),
					rowType(i, n, BaseItem.ITEM_TYPE_TOP_SELECT, BaseItem.ITEM_TYPE_ONE_SELECT)));
		return items;
	}

	public static ArrayList<BaseItem> buildBaseArrowItemList(ArrayList<String> names) {
		ArrayList<BaseItem> items = new ArrayList<BaseItem>();
		int n = (names == null) ? 0 : names.size();
		for (int i = 0; i < n; i++)
			items.add(new BaseItem(names.get(i),
					rowType(i, n, BaseItem.ITEM_TYPE_TOP_ARROW, BaseItem.ITEM_TYPE_ONE_ARROW)));
		return items;
	}

	/**
	 * channel_no of each sensor, in list order.
	 */
	public static int[] buildChannelList(Sensors<?> sensors) {
		int[] channels = new int[sensors.list.size()];
		for (int i = 0; i < channels.length; i++)
			channels[i] = sensors.list.get(i).channel_no;
		return channels;
	}

	// others --------------------------------------------------------------------------------

	/**
	 * The manifest's versionName.
	 */
	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Drawable id of the currency chosen in the gateway settings.
	 */
	public static int getCurrency() {
		// The stored index must lie within the currency list.
		return Currencies.getInstance().list.get(Gateway.getInstance().getCurrencyIndex()).resource;
	}

	/**
	 * The phone's own address on its Wi-Fi, as WifiManager reports it (an int with the first
	 * octet in the lowest byte). Wi-Fi gives an IPv4 address only, whatever useIPv4 says.
	 */
	public static String getIPAddress(boolean useIPv4) {
		WifiManager wifi = (WifiManager) App.appContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		int ip = wifi.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
