/*
 * Checks the meter's general settings and how they show on the kitchen meter's detail screen: the
 * tariff rates and the hours of rate 1, the currency, and the reset of the date the energy and
 * cost figures count from. setUp gives one meter fixed readings and, when none is stored,
 * registers it as Kitchen through the settings screens. The tests type into the rate panels with
 * focus moves, as a user would, and save through the right bar button. They wait for the page to
 * finish or for a dialog, then go back to the meter page with fresh data to read costs. The
 * helpers build on next(), back() and waitForData() from EMeterScreens.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.Currencies;
import hk.com.melvavex.lib.iconnectpro.db.Currency;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tariff rates and period, currency, and the reset of the "since" figures, with one meter
 * (today 3 kWh at rate 1 and 2 kWh at rate 2, this week 20 + 10 kWh, this month 80 kWh, 600 kWh
 * in all).
 */
@RunWith(RobolectricTestRunner.class)
public class EMeterTariffTest extends EMeterScreens {
	/**
	 * Matches the month/day/year form of the "since" lines on the screens.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		meter(1, 60000, 300, 200, 2000, 1000, 8000, 1200, 5200, 230, 95);
		main = TestPhone.start();
		// The meter is registered only when no sensor of kind 6 is stored yet.
		if (SensorHelper.getInstance().getNoOfSensors(6) == 0) {
			openEMeter().findViewById(R.id.bar_right_btn).performClick();
			next();
			addMeter("Kitchen", 0);
			leaveScreens();
		}
	}

	/**
	 * From the meter page, opens the meter settings and then their General settings row, and
	 * returns the general page on top.
	 */
	private EMeterSettingGeneral openGeneral(Activity em) throws Exception {
		em.findViewById(R.id.bar_right_btn).performClick();
		Activity setting = next();
		tapRow((ListView) setting.findViewById(R.id.base_list), "General settings");
		return next();
	}

	/**
	 * The two-title row opens the currency list; the pick is confirmed with the right bar button,
	 * and back() hands the result to the general page.
	 */
	private void pickCurrency(Activity general, String name) throws Exception {
		general.findViewById(R.id.two_title_row).performClick();
		Activity list = next();
		tapRow((ListView) list.findViewById(R.id.selectList), name);
		list.findViewById(R.id.bar_right_btn).performClick();
		back();
	}

	/** Types into a field and moves on to the next one, as the soft keyboard's Next does. */
	private static void type(EditText field, String text, View next) {
		// Focus goes to the field before the text is set and then away, so that the field's leave
		// check runs on the typed text.
		field.requestFocus();
		field.setText(text);
		next.requestFocus();
	}

	private static String t(EditText e) {
		return e.getText().toString();
	}

	/**
	 * The resource id the drawable was made from, as Robolectric records it.
	 */
	private static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private void save(final Activity general) {
		general.findViewById(R.id.bar_right_btn).performClick();
		// Waits until the page has finished after a good save, or until a dialog is up after a
		// refused one.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return general.isFinishing() || TestPhone.dialog() != null;
			}
		});
	}

	private EMeterPanelDetail kitchen(EMeter em) throws Exception {
		// Child 1 of the page is the kitchen, after the total at child 0.
		panels(em).getChildAt(1).findViewById(R.id.panel).performClick();
		EMeterPanelDetail d = next();
		animate();
		return d;
	}

	/** Back from the settings to the meter page, with the meter's data read anew. */
	private EMeter backWithNewData() {
		// t0 is taken before the clock moves on, so only replies after this point count as new.
		long t0 = System.currentTimeMillis();
		dataDue();
		EMeter em = (EMeter) back();
		waitForData(t0);
		return em;
	}

	@Test
	public void tariffSaveSendsHoursToGatewayAndStoresRates() throws Exception {
		// With the dollar, times are typed in 24-hour form and the AM/PM buttons are hidden.
		EMeterSettingGeneral g = openGeneral(openEMeter());
		pickCurrency(g, "Dollar");
		EMeterTariffRatePanel r1 = (EMeterTariffRatePanel) g.findViewById(R.id.panel1);
		EMeterTariffRatePanel r2 = (EMeterTariffRatePanel) g.findViewById(R.id.panel2);
		assertEquals(View.INVISIBLE, r1.btnFromAMPM.getVisibility());
		// Each entry moves focus to the next field; leaving r1.rate formats 0.3 as 0.30.
		type(r1.rate, "0.3", r1.fromHH);
		type(r1.fromHH, "07", r1.fromMM);
		type(r1.fromMM, "30", r1.toHH);
		type(r1.toHH, "13", r1.toMM);
		type(r1.toMM, "30", r2.rate);
		type(r2.rate, "0.1", r1.rate);
		assertEquals("0.30", t(r1.rate));
		assertEquals("07", t(r1.fromHH));
		// rate 2 takes the rest of the day
		assertEquals(View.VISIBLE, r2.getVisibility());
		// Rate 2's times are the two ends of rate 1, swapped.
		assertEquals("13:30-07:30", t(r2.fromHH) + ":" + t(r2.fromMM) + "-" + t(r2.toHH) + ":" + t(r2.toMM));
		save(g);
		assertTrue(g.isFinishing());
		// Only the hours 7 and 13 reach the gateway as the period; the minutes still show when the
		// page is opened again.
		assertArrayEquals(new int[] {7, 13}, TestPhone.gateway.getEMPeriod());

		back();
		// The save finished the general page, so after back() the meter settings are on top.
		g = openGeneralFromSetting();
		r1 = (EMeterTariffRatePanel) g.findViewById(R.id.panel1);
		r2 = (EMeterTariffRatePanel) g.findViewById(R.id.panel2);
		assertEquals("0.30 07:30-13:30 0.10", t(r1.rate) + " " + t(r1.fromHH) + ":" + t(r1.fromMM) + "-"
				+ t(r1.toHH) + ":" + t(r1.toMM) + " " + t(r2.rate));

		back();
		EMeterPanelDetail d = kitchen(backWithNewData());
		View status = d.findViewById(R.id.panel2);
		View cost = d.findViewById(R.id.panel3);
		// 3 kWh at 0.30 + 2 kWh at 0.10; the rest of the week (30 - 5) and month (80 - 5) at the
		// day's average of 6 h at 0.30 and 18 h at 0.10 = 0.15
		assertEquals("1.10", row(status, R.id.r5));
		assertEquals(R.drawable.dollar, res((ImageView) status.findViewById(R.id.r5).findViewById(R.id.currency)));
		assertEquals("4.85", row(cost, R.id.r1));
		assertEquals("12.35", row(cost, R.id.r2));
	}

	private EMeterSettingGeneral openGeneralFromSetting() throws Exception {
		tapRow((ListView) top().findViewById(R.id.base_list), "General settings");
		return next();
	}

	/** Rate 1 0.42 from 05:15 to 19:45, rate 2 0.17, typed on the page in 24-hour times. */
	private static void typeRates(EMeterTariffRatePanel r1, EMeterTariffRatePanel r2) {
		type(r1.rate, "0.42", r1.fromHH);
		type(r1.fromHH, "05", r1.fromMM);
		type(r1.fromMM, "15", r1.toHH);
		type(r1.toHH, "19", r1.toMM);
		type(r1.toMM, "45", r2.rate);
		type(r2.rate, "0.17", r1.rate);
	}

	@Test
	public void typedRatesAndTimesStayWhenTheCurrencyIsPicked() throws Exception {
		EMeterSettingGeneral g = openGeneral(openEMeter());
		pickCurrency(g, "Dollar");
		EMeterTariffRatePanel r1 = (EMeterTariffRatePanel) g.findViewById(R.id.panel1);
		EMeterTariffRatePanel r2 = (EMeterTariffRatePanel) g.findViewById(R.id.panel2);
		typeRates(r1, r2);
		pickCurrency(g, "Euro");
		// The euro keeps what was typed and shows the times in 12-hour form: 05:15 becomes 05:15
		// AM and 19:45 becomes 07:45 PM.
		assertEquals("0.42 05:15 AM-07:45 PM 0.17", t(r1.rate) + " " + t(r1.fromHH) + ":" + t(r1.fromMM) + " "
				+ r1.fromAMPM.getText() + "-" + t(r1.toHH) + ":" + t(r1.toMM) + " " + r1.toAMPM.getText() + " " + t(r2.rate));
	}

	@Test
	public void typedRatesAndTimesStayWhenThePageIsMadeAnew() throws Exception {
		EMeterSettingGeneral g = openGeneral(openEMeter());
		pickCurrency(g, "Dollar");
		typeRates((EMeterTariffRatePanel) g.findViewById(R.id.panel1), (EMeterTariffRatePanel) g.findViewById(R.id.panel2));
		// the phone is turned
		g.recreate();
		// The page is made anew and read again from top(); the typed rates and times, and rate 2's
		// swapped times, must still be there.
		idle();
		g = (EMeterSettingGeneral) top();
		EMeterTariffRatePanel r1 = (EMeterTariffRatePanel) g.findViewById(R.id.panel1);
		EMeterTariffRatePanel r2 = (EMeterTariffRatePanel) g.findViewById(R.id.panel2);
		assertEquals("0.42 05:15-19:45 0.17 19:45-05:15", t(r1.rate) + " " + t(r1.fromHH) + ":" + t(r1.fromMM) + "-"
				+ t(r1.toHH) + ":" + t(r1.toMM) + " " + t(r2.rate) + " " + t(r2.fromHH) + ":" + t(r2.fromMM) + "-"
				+ t(r2.toHH) + ":" + t(r2.toMM));
	}

	@Test
	public void refusedPeriodShowsMessageAndKeepsSettings() throws Exception {
		EMeterSettingGeneral g = openGeneral(openEMeter());
		EMeterTariffRatePanel r1 = (EMeterTariffRatePanel) g.findViewById(R.id.panel1);
		// The hour shown before typing, whatever it is.
		String hour = t(r1.fromHH);
		// an hour out of range is put back when the field is left
		type(r1.fromHH, "25", r1.fromMM);
		assertEquals(hour, t(r1.fromHH));

		// typed and saved at once, it reaches the gateway, which refuses it
		int[] period = TestPhone.gateway.getEMPeriod();
		float rate = Gateway.getInstance().getRate1();
		// Focus stays on fromHH when the page is saved, so the field's leave check never runs on
		// 25.
		r1.rate.setText("0.99");
		r1.fromHH.requestFocus();
		r1.fromHH.setText("25");
		save(g);
		// Answering the em_msg3 message with exit_app finishes the page.
		TestPhone.answer(g, R.string.em_msg3, R.string.exit_app);
		assertTrue(g.isFinishing());
		// Neither the gateway's period nor the stored rate 1 takes the new values, so 0.99 is not
		// kept.
		assertArrayEquals(period, TestPhone.gateway.getEMPeriod());
		assertEquals(rate, Gateway.getInstance().getRate1(), 0f);
	}

	@Test
	public void currencyFromElevenSetsIconAndTimeEntry() throws Exception {
		EMeterSettingGeneral g = openGeneral(openEMeter());
		g.findViewById(R.id.two_title_row).performClick();
		Activity list = next();
		ListView rows = (ListView) list.findViewById(R.id.selectList);
		// The list offers 11 currencies, in the order of Currencies.getInstance().list, each row
		// with that currency's name and icon bitmap.
		assertEquals(11, rows.getAdapter().getCount());
		for (int i = 0; i < 11; i++) {
			Currency c = Currencies.getInstance().list.get(i);
			// Rows are built from the adapter directly, so all 11 are checked even when not all of
			// them are laid out.
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(c.name, text(row, R.id.row_title));
			Bitmap icon = BitmapFactory.decodeResource(list.getResources(), c.resource);
			assertTrue(c.name, icon.sameAs(((android.graphics.drawable.BitmapDrawable) ((ImageView) row.findViewById(R.id.item)).getDrawable()).getBitmap()));
		}
		tapRow(rows, "Euro");
		list.findViewById(R.id.bar_right_btn).performClick();
		back();

		// the euro is shown on both rates, and times are entered with AM/PM
		EMeterTariffRatePanel r1 = (EMeterTariffRatePanel) g.findViewById(R.id.panel1);
		EMeterTariffRatePanel r2 = (EMeterTariffRatePanel) g.findViewById(R.id.panel2);
		assertEquals(R.drawable.euro, res(r1.currency));
		assertEquals(R.drawable.euro, res(r2.currency));
		assertEquals(View.VISIBLE, r1.btnFromAMPM.getVisibility());
		type(r1.fromHH, "07", r1.fromMM);
		type(r1.fromMM, "30", r1.toHH);
		// The AM/PM button switches the label, so it is tapped only when the label is not already
		// the one wanted.
		if (!"AM".equals(r1.fromAMPM.getText().toString())) {
			r1.btnFromAMPM.performClick();
		}
		type(r1.toHH, "01", r1.toMM);
		type(r1.toMM, "30", r1.rate);
		if (!"PM".equals(r1.toAMPM.getText().toString())) {
			r1.btnToAMPM.performClick();
		}
		// 07:30 AM to 01:30 PM is 07:30-13:30, so rate 2 runs from 01:30 PM to 07:30 AM, and the
		// gateway gets the hours 7 and 13.
		assertEquals("01:30 PM-07:30 AM", t(r2.fromHH) + ":" + t(r2.fromMM) + " " + r2.fromAMPM.getText() + "-"
				+ t(r2.toHH) + ":" + t(r2.toMM) + " " + r2.toAMPM.getText());
		save(g);
		assertArrayEquals(new int[] {7, 13}, TestPhone.gateway.getEMPeriod());
		back();

		// the dollar takes 24-hour times
		g = openGeneralFromSetting();
		r1 = (EMeterTariffRatePanel) g.findViewById(R.id.panel1);
		// The reopened page shows the saved 13:30 end as 01 PM, since the euro is the stored
		// currency.
		assertEquals("01 PM", t(r1.toHH) + " " + r1.toAMPM.getText());
		pickCurrency(g, "Dollar");
		assertEquals(R.drawable.dollar, res(r1.currency));
		assertEquals(View.INVISIBLE, r1.btnToAMPM.getVisibility());
		// Picking the dollar turns the hours to 24-hour form, 07 and 13.
		assertEquals("07-13", t(r1.fromHH) + "-" + t(r1.toHH));
		back();

		// the costs are shown in the currency saved
		EMeterPanelDetail d = kitchen(backWithNewData());
		// The dollar was picked but never saved, so the detail screen still shows the euro.
		assertEquals(R.drawable.euro, res((ImageView) d.findViewById(R.id.panel2).findViewById(R.id.r5).findViewById(R.id.currency)));
		assertEquals(R.drawable.euro, res((ImageView) d.findViewById(R.id.panel3).findViewById(R.id.r1).findViewById(R.id.currency)));
	}

	@Test
	public void resetRestartsTheSinceFiguresFromToday() throws Exception {
		// set up on an earlier day; nothing used yet today
		Gateway.getInstance().setCostDate(new GregorianCalendar(2020, 0, 15).getTime());
		meter(1, 60000, 0, 0, 2000, 1000, 8000, 1200, 5200, 230, 95);
		EMeter em = openEMeter();
		EMeterPanelDetail d = kitchen(em);
		// The "since" lines follow the stored cost date.
		assertEquals("Energy since 01/15/2020", rowTitle(d.findViewById(R.id.panel1), R.id.r4));
		assertEquals("Cost since 01/15/2020", rowTitle(d.findViewById(R.id.panel3), R.id.r3));
		back();

		EMeterSettingGeneral g = openGeneral(em);
		assertEquals("Energy and cost\nsince 01/15/2020", text(g, R.id.cost));
		Button reset = null;
		// The reset button is found by its cost_msg text among the touchable views.
		for (View v : g.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && g.getString(R.string.cost_msg).equals(((Button) v).getText().toString())) {
				reset = (Button) v;
			}
		}
		reset.performClick();
		// Cancel leaves the date as it was.
		TestPhone.answer(g, R.string.em_msg2, R.string.cancel);
		assertEquals("Energy and cost\nsince 01/15/2020", text(g, R.id.cost));
		reset.performClick();
		TestPhone.answer(g, R.string.em_msg2, R.string.ok);
		String today = DAY.format(new Date());
		// OK moves the date to today, and the page shows it at once.
		assertEquals("Energy and cost\nsince " + today, text(g, R.id.cost));

		back();
		d = kitchen(backWithNewData());
		assertEquals("Energy since " + today, rowTitle(d.findViewById(R.id.panel1), R.id.r4));
		// With nothing used yet today, figures counted from today are 0.
		assertEquals("0.00 kWh", row(d.findViewById(R.id.panel1), R.id.r4));
		assertEquals("Cost since " + today, rowTitle(d.findViewById(R.id.panel3), R.id.r3));
		assertEquals("0.00", row(d.findViewById(R.id.panel3), R.id.r3));
	}

	@Test
	public void meterWithNoEnergyYetShowsNoShareAndTotalOpens() throws Exception {
		// a meter fresh from the box, nothing switched on
		meter(1, 0, 0, 0, 0, 0, 0, 0, 0, 230, 0);
		EMeter em = openEMeter();
		// With every reading at 0, the share is still shown, as 0%.
		assertEquals("0% of total", text(panels(em).getChildAt(1), R.id.title));
		EMeterPanelDetail d = kitchen(em);
		assertEquals("0% of total", text(d, R.id.title));
		back();

		panels(em).getChildAt(0).findViewById(R.id.panel).performClick();
		d = next();
		assertEquals("Total", text(d, R.id.name));
		assertEquals("0.00 kWh", row(d.findViewById(R.id.panel1), R.id.r1));
		// The house's power-factor row shows "-" when no power is drawn.
		assertEquals("-", row(d.findViewById(R.id.panel2), R.id.r4));
	}
}
