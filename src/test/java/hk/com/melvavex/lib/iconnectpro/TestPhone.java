package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import hk.com.braletia.bresserconnect.MainActivity;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.ForecastStandIn;
import standin.GatewayStandIn;
import standin.RelayStandIn;

/**
 * The phone a test runs the app on: its Wi-Fi, the gateway, relay and forecast stand-ins on loopback, and
 * waiting for the app's background work while the main looper runs.
 */
public class TestPhone {
	/**
	 * Static, so every test in this JVM shares them; the relay is built on this gateway.
	 */
	public static final GatewayStandIn gateway = new GatewayStandIn();
	public static final RelayStandIn relay = new RelayStandIn(gateway);
	public static final ForecastStandIn forecast = new ForecastStandIn();

	public interface Condition {
		boolean holds();
	}

	/** Stand-ins fresh from the box and running, the phone on Wi-Fi at 127.0.0.5. */
	public static void setUp() throws Exception {
		// no crash reports from tests: the crash shows in the test, and the address the app names
		// is never contacted
		ACRA.getErrorReporter().setEnabled(false);
		// the phone's clock at the real time (Robolectric's starts in 1970)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Reset before start, so no sensor, refusal or status from an earlier test is left.
		gateway.reset();
		relay.reset();
		gateway.start();
		relay.start();
		forecast.start();
		// A loopback address, so the app's traffic stays on this machine.
		wifi(true, "127.0.0.5");
	}

	public static void wifi(boolean connected, String ip) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// Both the connectivity service and the Wi-Fi manager are set, so the connection state and
		// the phone's address always agree.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(ip));
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(wifiInfo);
	}

	/** A phone fresh from installing: the database is copied again on the next start. */
	public static void freshApp() throws Exception {
		DBHelper db = DBHelper.getInstance();
		Field helper = DBHelper.class.getDeclaredField("dbOpenHelper");
		Field checked = DBHelper.class.getDeclaredField("checked");
		helper.setAccessible(true);
		checked.setAccessible(true);
		// Only closed when the database is open.
		if (helper.get(db) != null) {
			db.close();
		}
		// With checked false the next start copies the database again.
		checked.setBoolean(db, false);
		App.appStarted = false;
	}

	/** Starts the app from its launcher and waits until the connection has settled. */
	public static MainActivity start() {
		// setup() takes the launch page through create, start and resume.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Condition() {
			public boolean holds() {
				// Stops on either a finished start or an alert, so a failed connection does not
				// wait out the timeout.
				return App.appStarted || dialog() != null;
			}
		});
		return c.get();
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void waitFor(Condition condition) {
		// 20 s of wall-clock time, since the background threads run in real time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round runs what background threads posted to the main looper before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Gives the background threads time between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The alert dialog on screen (not a progress dialog), or null. */
	public static AlertDialog dialog() {
		// The latest dialog may already be dismissed, hence the showing check; ProgressDialog is
		// an AlertDialog and is excluded.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Waits for an alert with this message and presses the button with this label. */
	public static void answer(final Activity a, final int message, int label) {
		waitFor(new Condition() {
			public boolean holds() {
				// Waits for this message, so an earlier alert with another message is never
				// answered.
				return dialog() != null && a.getString(message).equals(shadowOf(dialog()).getMessage().toString());
			}
		});
		AlertDialog d = dialog();
		String text = a.getString(label);
		// The button is found by its label among the three, and only if it is visible.
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
			Button b = d.getButton(which);
			if (b != null && b.getVisibility() == android.view.View.VISIBLE && text.equals(b.getText().toString())) {
				b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
