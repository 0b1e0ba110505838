package com.selnonor.shengong007.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.view.JobsActivity;
import com.selnonor.shengong007.view.ProvinceActivity;
import com.selnonor.shengong007.view.SquActivity;
import com.selnonor.shengong007.view.TransferActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The check marks of TestAdapter on the pickers: single choice unticks the others, multiple choice toggles. */
public class TestAdapterTest extends AppTestBase {

	private <T extends Activity> ListView open(Class<T> screen, Intent intent, int rows, Activity[] out) {
		out[0] = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
		ListView list = out[0].findViewById(R.id.listView);
		waitFor(rows + " rows", () -> list.getChildCount() == rows);
		return list;
	}

	/** Taps the rows in turn, as a user would. */
	private void tap(ListView list, int... rows) {
		for (int row : rows) {
			list.performItemClick(list.getChildAt(row), row, row);
		}
	}

	/** The check marks the rows show, e.g. "010". */
	private String marks(ListView list) {
		waitFor("the list to redraw", () -> !list.isLayoutRequested());
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			marks.append(((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox_jobs)).isChecked() ? '1' : '0');
		}
		return marks.toString();
	}

	private Intent confirm(Activity screen, int resultCode) {
		screen.findViewById(R.id.confirm).performClick();
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(resultCode, shadow.getResultCode());
		return shadow.getResultIntent();
	}

	@Test
	public void provinceIsSingleChoice() {
		Activity[] screen = new Activity[1];
		ListView list = open(ProvinceActivity.class, new Intent(), 2, screen);
		tap(list, 0, 1);
		assertEquals("01", marks(list));
		Intent result = confirm(screen[0], 6);
		assertEquals("江苏省", result.getStringExtra("province"));
		assertEquals("32", result.getStringExtra("proid"));
	}

	@Test
	public void transferGoesToTheOnlyTickedWorker() {
		loggedIn("1001", "张师傅");
		app.getSharedPreferences("loginUser", 0).edit().putString("pkService", "S1001").commit();
		Activity[] screen = new Activity[1];
		ListView list = open(TransferActivity.class, new Intent().putExtra("count", 1), 2, screen);
		assertEquals("王师傅(SG1003)", list.getItemAtPosition(1));
		tap(list, 1, 0);
		assertEquals("10", marks(list));
		screen[0].findViewById(R.id.confirm).performClick();
		waitFor("the transfer", screen[0]::isFinishing);
		assertEquals(5, shadowOf(screen[0]).getResultCode());
		assertEquals("1002", server.order("S1001").getString("pkPsndoc"));
	}

	@Test
	public void jobsAreMultipleChoice() {
		Activity[] screen = new Activity[1];
		ListView list = open(JobsActivity.class, new Intent(), 4, screen);
		tap(list, 0, 2, 1, 1);
		assertEquals("1010", marks(list));
		Intent result = confirm(screen[0], 5);
		assertEquals("空调安装、家具安装、", result.getStringExtra("tv"));
		assertEquals("3/7/", result.getStringExtra("num"));
	}

	@Test
	public void areasAreMultipleChoice() {
		Activity[] screen = new Activity[1];
		ListView list = open(SquActivity.class, new Intent().putExtra("cityId", "4403").putExtra("index", 1), 2, screen);
		tap(list, 0, 1, 0);
		assertEquals("01", marks(list));
		Intent result = confirm(screen[0], 8);
		assertEquals("南山区", result.getStringExtra("squ"));
		assertEquals("440305", result.getStringExtra("sid"));
	}
}
