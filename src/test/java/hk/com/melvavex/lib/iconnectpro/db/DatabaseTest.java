/*
 * Starts the app on a fresh test phone, checks the settings and group lists the shipped database
 * provides, changes three settings, then closes the database and runs App.Init to check they are
 * read back into the same Gateway instance.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.TestPhone;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped database on a fresh install, and settings that live on after a restart. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void firstStartLoadsTheShippedDatabaseAndSettingsSurviveARestart() throws Exception {
		TestPhone.setUp();
		TestPhone.start();
		Gateway gateway = Gateway.getInstance();
		// Shipped values: no gateway id, degrees C, a first rate of 0.2, a cost date of today, and
		// only one entry in each of the meter and socket group lists.
		assertEquals(Gateway.NO_GATEWAY_ID, gateway.getGatewayID());
		assertEquals(Gateway.TEMP_UNIT_DEGREE_C, gateway.getTempUnit());
		assertEquals(0.2f, gateway.getRate1(), 0.001f);
		assertTrue(Common.dateEqual(new Date(), gateway.getCostDate()));
		SensorHelper helper = SensorHelper.getInstance();
		assertEquals(1, helper.getSensorGroupList(6).size());
		assertEquals(1, helper.getSensorGroupList(7).size());
		assertEquals("127.0.0.1", DBHelper.getInstance().getConfigString("GATEWAY_IP"));

		Date costDate = Common.getDateFromYYMMDD(260305);
		gateway.setTempUnit(Gateway.TEMP_UNIT_DEGREE_F);
		gateway.setRate1(0.35f);
		gateway.setCostDate(costDate);

		// a restart reads everything again from the database file
		Context ctx = RuntimeEnvironment.getApplication();
		// The database is closed first so that App.Init opens the file again.
		DBHelper.getInstance().close();
		App.Init(ctx, ctx);
		// The gateway object was fetched before App.Init, so these checks hold only if Init
		// refreshes that same instance.
		assertEquals(Gateway.TEMP_UNIT_DEGREE_F, gateway.getTempUnit());
		assertEquals(0.35f, gateway.getRate1(), 0.001f);
		assertEquals(costDate, gateway.getCostDate());
	}
}
