/*
 * Checks the Info screen behind the launch screen's left title button and the remote-access list
 * it opens, and provides the helpers next, click and rows that other screen tests reuse. next
 * takes the intent a screen started and builds that activity from it; click taps a list row and
 * passes on to next; rows reads every list row as title|subtitle so that one equality check covers
 * the whole list.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.braletia.bresserconnect.MainActivity;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Info screen (launch screen's left title button) and the remote-access settings it opens. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
	}

	@Test
	public void infoShowsVersionsAndOpensRemoteAccessSettings() {
		TestPhone.gateway.setVersions('R', 10203, 3105);
		TestPhone.gateway.addSensor(1, 2);
		TestPhone.gateway.setSensorVersion(1, 212);
		TestPhone.gateway.addSensor(3, 1);
		TestPhone.gateway.setSensorVersion(3, 0);
		MainActivity a = TestPhone.start();
		// the phone knows these sensors (as loaded from its database) and has polled their status
		for (int type : new int[] {1, 3}) {
			SensorHelper.getInstance().addSensor(type, type == 1 ? 2 : 1, a);
			GatewayHelper.getInstance().getSensorStatus(type);
		}

		a.findViewById(R.id.bar_left_btn).performClick();
		Activity info = next(a, InfoActivity.class);
		assertEquals(a.getString(R.string.about), FirmwareUpdateTest.text(info, R.id.bar_title));
		// The versions set above appear as R1.2.3 for 10203, 0.31 for 3105 and 2.12 for 212, and
		// sensor version 0 shows as a dash; rows of only "|" have an empty title and subtitle.
		assertEquals(Arrays.asList(a.getString(R.string.remote_access_setting) + "|", "|",
				a.getString(R.string.version_app) + "|1.0.0", a.getString(R.string.version_gateway) + "|R1.2.3",
				a.getString(R.string.version_rf) + "|0.31", "|", a.getString(R.string.thermometer) + "|2.12",
				a.getString(R.string.rain_gauge) + "|-"), rows(info));

		Activity ra = click(info, 0, RASetting.class);
		assertEquals(Arrays.asList(a.getString(R.string.activate_remote_access) + "|",
				a.getString(R.string.deactivate_remote_access) + "|",
				a.getString(R.string.change_remote_access_password) + "|"), rows(ra));
	}

	/** The screen that the given one started, created and shown. */
	static Activity next(Activity from, Class<? extends Activity> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so its views can be read at
		// once.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Taps row pos of the screen's list and returns the screen that opens. */
	static Activity click(Activity a, int pos, Class<? extends Activity> c) {
		ListView l = (ListView) a.findViewById(R.id.base_list);
		// The row view comes from the adapter rather than from the list's children, so a row can
		// be clicked before the list lays it out; the position also serves as the row id.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		// A null class means the tap opens nothing the caller checks, as when a dialog answers
		// instead.
		return c == null ? null : next(a, c);
	}

	/** Each row of the screen's list as "title|subtitle". */
	static List<String> rows(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.base_list);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			android.view.View v = l.getAdapter().getView(i, null, l);
			r.add(((TextView) v.findViewById(R.id.row_title)).getText() + "|"
					+ ((TextView) v.findViewById(R.id.row_subtitle)).getText());
		}
		return r;
	}
}
