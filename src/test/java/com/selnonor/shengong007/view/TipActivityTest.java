/*
 * Fills the appointment screen as a user would and checks what the stub server stores. It waits
 * for the order's stored visit to load, sets the date through the DatePickerDialog, then uses pick
 * for the slot, province, city and area screens in that order. The city and area pickers depend on
 * the earlier choices, which the test checks through the extras on the intents that started them.
 * Confirming must finish the screen and write the place, slot and date into the order on the
 * server.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: an appointment whose date, slot, province, city and area come from the pickers. */
public class TipActivityTest extends AppTestBase {

	/** Opens the picker that the view starts, taps a row, confirms and hands the result back. */
	private Intent pick(Activity tip, int view, Class<? extends Activity> picker, int row) {
		tip.findViewById(view).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tip).getNextStartedActivityForResult();
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(picker, started.intent).setup().get();
		ListView list = screen.findViewById(R.id.listView);
		// Rows arrive asynchronously, so it waits until the list has more children than the index
		// before clicking that row.
		waitFor(picker.getSimpleName() + "'s rows", () -> list.getChildCount() > row);
		list.performItemClick(list.getChildAt(row), row, row);
		screen.findViewById(R.id.confirm).performClick();
		// The two activities are built separately, so the picker's result code and intent reach
		// tip only through receiveResult.
		shadowOf(tip).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Returns the intent that started the picker, so callers can check the extras tip put on
		// it from earlier picks.
		return started.intent;
	}

	@Test
	public void appointmentSendsThePickedPlace() {
		loggedIn("1001", "张师傅");
		// The appointment is sent for the pkService kept in the loginUser preferences, which is
		// the order read back from the server at the end.
		app.getSharedPreferences("loginUser", 0).edit().putString("pkService", "S1001").commit();
		Activity tip = Robolectric.buildActivity(TipActivity.class, new Intent(app, TipActivity.class).putExtra("count", 1)).setup().get();
		TextView province = tip.findViewById(R.id.pro_tip);
		waitFor("the order's visit", () -> "广东省".equals(province.getText().toString()));

		tip.findViewById(R.id.time_tip).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 2);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// %tF gives yyyy-MM-dd, the form the date field is expected to show after the dialog is
		// confirmed.
		String when = String.format("%tF", day);
		waitFor("the date", () -> when.equals(((TextView) tip.findViewById(R.id.time_tip)).getText().toString()));
		pick(tip, R.id.dur_time, DurationActivity.class, 2);
		pick(tip, R.id.pro_tip, ProvinceActivity.class, 1);
		// The province at row 1 must reach the city picker as proId 32, and the city at row 1 must
		// reach the area picker as cityId 3205.
		assertEquals("32", pick(tip, R.id.city_tip, CityActivity.class, 1).getStringExtra("proId"));
		assertEquals("3205", pick(tip, R.id.btn_squ_tip, SRadioquActivity.class, 1).getStringExtra("cityId"));
		((EditText) tip.findViewById(R.id.et_detail_address)).setText("吴中大道1号");
		tip.findViewById(R.id.btn_confirm).performClick();

		waitFor("the appointment", tip::isFinishing);
		// The screen must finish with result code 6 once the server accepts the appointment.
		assertEquals(6, shadowOf(tip).getResultCode());
		JSONObject order = server.order("S1001");
		assertEquals("江苏省", order.getString("province"));
		assertEquals("苏州市", order.getString("city"));
		assertEquals("吴中区", order.getString("county"));
		assertEquals("吴中大道1号", order.getString("addr"));
		assertEquals("10:00-12:00", order.getString("doortimers"));
		// The stub stores serviceDate with each '-' replaced by '.', so the stored doordate is the
		// shown date in dotted form.
		assertEquals(when.replace('-', '.'), order.getString("doordate"));
	}
}
