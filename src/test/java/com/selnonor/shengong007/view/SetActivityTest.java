/*
 * Drives the settings screen in Robolectric against the stub server. openSettings logs a worker
 * in, builds the menu, clicks its two icons and builds SetActivity from the intent the menu
 * started for a result. The duty test sends location fixes through fix and counts the dyaddr
 * requests the server has logged, so it checks off-duty silence by a count that must not grow. The
 * feedback test builds FeedbackActivity from the intent SetActivity started and reads the result
 * it finishes with.
 */
package com.selnonor.shengong007.view;

import static com.selnonor.shengong007.view.LocationReportTest.dyaddr;
import static com.selnonor.shengong007.view.LocationReportTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Job 12: the settings screen as the menu opens it: on/off duty with location, feedback. */
public class SetActivityTest extends AppTestBase {

	/** The menu (which starts location reporting) and the settings screen it opens from its icons. */
	private SetActivity openSettings() {
		loggedIn("1001", "张师傅");
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
				new Intent(app, MenuActivity.class).putExtra("ver", "1").putExtra("page", "2")).setup().get();
		menu.findViewById(R.id.my_shengong).performClick();
		menu.findViewById(R.id.my_set).performClick();
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(SetActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 5 is pinned here, so a change to the code the menu uses to start the
		// settings screen fails this helper.
		assertEquals(5, started.requestCode);
		// Building from the started intent carries the menu's extras into SetActivity as the app
		// would.
		return Robolectric.buildActivity(SetActivity.class, started.intent).setup().get();
	}

	@Test
	public void dutySwitchStopsAndRestartsLocationReporting() throws Exception {
		SetActivity set = openSettings();
		long t = SystemClock.elapsedRealtime();
		fix(app, 31.2304, 121.4737, "上海市", t);
		// One report must arrive before the switch, so the later count of 1 shows the off-duty fix
		// was dropped rather than that reporting never started.
		waitFor("dyaddr while on duty", () -> dyaddr(server).size() == 1);

		set.findViewById(R.id.open_station).performClick();
		assertEquals("下班", ((TextView) set.findViewById(R.id.set_station)).getText().toString());
		// The stub sets onDuty to false on loginout, so waiting for it ensures the server has
		// handled the switch before the next fix is sent.
		waitFor("loginout", () -> !server.worker("1001").getBooleanValue("onDuty"));
		// past the scan span: a registration still running would take this fix
		fix(app, 31.2305, 121.4738, "上海市", t + 2_000_000);
		settle();
		// settle gives a late report time to arrive; the count must still be the single on-duty
		// report.
		assertEquals("no report while off duty", 1, dyaddr(server).size());

		set.findViewById(R.id.open_station).performClick();
		assertEquals("上班", ((TextView) set.findViewById(R.id.set_station)).getText().toString());
		fix(app, 31.2306, 121.4739, "上海市", t + 4_000_000);
		// The count must reach exactly 2, not 3, so the dropped fix is not sent later either.
		waitFor("dyaddr back on duty", () -> dyaddr(server).size() == 2);
		// The stub stores the fix's first coordinate as lx, so 31.2306 proves the third fix
		// arrived, not the second (31.2305).
		assertEquals(31.2306, server.worker("1001").getDoubleValue("lx"), 1e-9);
		assertTrue(server.worker("1001").getBooleanValue("onDuty"));
	}

	@Test
	public void feedbackOpensAndHandsItsCountBack() {
		SetActivity set = openSettings();
		set.findViewById(R.id.btn_feedback).performClick();
		ShadowActivity.IntentForResult started = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(FeedbackActivity.class.getName(), started.intent.getComponent().getClassName());
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started.intent).setup().get();
		feedback.findViewById(R.id.btn_back).performClick();
		assertTrue(feedback.isFinishing());
		// The back button must finish with result code 1 and return the same count extra it was
		// started with.
		assertEquals(1, shadowOf(feedback).getResultCode());
		assertEquals(started.intent.getIntExtra("count", -1), shadowOf(feedback).getResultIntent().getIntExtra("count", -1));
	}
}
