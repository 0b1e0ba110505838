/*
 * Drives the update check against the stub server's version record. Tests set versionCode and
 * force on server.version() before opening a screen, then read the resulting dialog, started
 * intent, text views or downloaded file. menu() and openUpdate() build the two screens. download()
 * also fakes the package manager's signatures for the installed app and for the archive at the
 * download path, so the install and delete outcomes differ only in the archive's signature.
 */
package com.selnonor.shengong007.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.view.MenuActivity;
import com.selnonor.shengong007.view.UpdateActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * UpdateCheck as the app uses it: MenuActivity's resume offers a newer version, forces it, or stays
 * quiet; UpdateActivity (job 13) says there is none, or downloads the package with progress and
 * installs it only when it has the app's own signature.
 */
public class UpdateCheckTest extends AppTestBase {

	/** Opens the menu as LoginActivity does and waits until its resume's check has been handled. */
	private MenuActivity menu() {
		// loggedIn stores the worker, so the menu opens as it would for a signed-in user.
		loggedIn("1001", "张师傅");
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class).putExtra("ver", "1")).setup().get();
		// updateFlag is read by reflection; it stops being the empty string once the background
		// check has stored its answer.
		waitFor("the update check", () -> !"".equals(ReflectionHelpers.getField(menu, "updateFlag")));
		// Waiting on a clock condition makes this waitFor a pause of about 300 ms after updateFlag
		// changes.
		long t = System.currentTimeMillis() + 300; // the thread posts its message right after
		waitFor("the check's message", () -> System.currentTimeMillis() > t);
		return menu;
	}

	@Test
	public void newerVersionIsOfferedInADialog() {
		// With versionCode 2 and no force value, the menu is expected to offer the update rather
		// than force it.
		server.version().put("versionCode", 2);
		MenuActivity menu = menu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本，是否更新?", shadowOf(dialog).getMessage());
		// The positive button should start UpdateActivity while the menu stays open behind it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = waitForStarted();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("station", 0));
		assertFalse(menu.isFinishing());
	}

	@Test
	public void forcedVersionOpensUpdateAndClosesMenu() {
		server.version().put("versionCode", 2);
		// force is sent as the string "true", and the same text is expected back in the forwarded
		// updateFlag extra.
		server.version().put("force", "true");
		MenuActivity menu = menu();
		waitFor("the menu to close", menu::isFinishing);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("true", next.getStringExtra("updateFlag"));
		assertEquals("guide", next.getStringExtra("info"));
		// A null latest dialog shows that no dialog was created at all in the forced case.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sameVersionDoesNothing() {
		MenuActivity menu = menu();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(menu.isFinishing());
		// The request log must contain the version file's path, which shows the check ran even
		// though nothing followed it.
		assertTrue(server.requests().toJSONString().contains("/newapp/app_files/version.json"));
	}

	private UpdateActivity openUpdate() {
		// The screen is opened directly with a count extra of 1 rather than from the menu.
		return Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class).putExtra("count", 1)).setup().get();
	}

	@Test
	public void updateScreenSaysLatestWhenNoneIsNewer() {
		UpdateActivity update = openUpdate();
		// With the stub's default version the screen shows the latest-version text and still shows
		// the func text from the same record.
		waitFor("the check", () -> "当前为最新版本！".equals(((TextView) update.findViewById(R.id.tv_update)).getText().toString()));
		assertEquals(server.version().getString("func"), ((TextView) update.findViewById(R.id.func)).getText().toString());
	}

	/** Offers version 2, downloads it with the given archive signature and returns the saved file. */
	private File download(Signature archiveSignature) {
		server.version().put("versionCode", 2);
		// A 40 KiB body; its length is checked after the download to show the whole body was
		// written.
		byte[] apk = new byte[40 * 1024];
		server.setApk(apk);
		PackageManager pm = app.getPackageManager();
		// The installed app's signature is set on the shadow's mutable package info, so the
		// archive check has something to compare against.
		Signature own = new Signature("0102030405");
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { own };
		// The file must be at this path because the archive info is registered against it.
		File file = new File(Environment.getExternalStorageDirectory(), "updatedemo/shengong007.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		// null gives the archive the app's own signature; any other value makes the two signatures
		// differ.
		archive.signatures = new Signature[] { archiveSignature == null ? own : archiveSignature };
		shadowOf(pm).setPackageArchiveInfo(file.getAbsolutePath(), archive);

		UpdateActivity update = openUpdate();
		waitFor("the offer", () -> "有最新的软件包哦，亲快下载吧~".equals(((TextView) update.findViewById(R.id.tv_update)).getText().toString()));
		// Clicking update_img starts the download; the activity finishes when it ends, whichever
		// way the signature check goes.
		update.findViewById(R.id.update_img).performClick();
		waitFor("the download to end", update::isFinishing);
		// Progress reaches 100% whether the package is then installed or deleted.
		assertEquals("100%", ((TextView) update.findViewById(R.id.apk_jindu)).getText().toString());
		assertTrue(server.requests().toJSONString().contains("/newapp/app_files/shengong007.apk"));
		return file;
	}

	@Test
	public void downloadedPackageWithOwnSignatureIsInstalled() {
		File file = download(null);
		// The install is expected as ACTION_VIEW with the package-archive MIME type on the saved
		// file's path.
		Intent install = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getAbsolutePath(), install.getData().getPath());
		assertEquals(40 * 1024, file.length());
	}

	@Test
	public void downloadedPackageWithOtherSignatureIsDeleted() {
		File file = download(new Signature("0a0b0c0d0e"));
		// A mismatched archive starts nothing and is removed from storage.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(file.exists());
	}

	@Test
	public void backWhileDownloadingAsksBeforeStopping() throws Exception {
		server.version().put("versionCode", 2);
		server.setApk(new byte[40 * 1024]);
		UpdateActivity update = openUpdate();
		waitFor("the offer", () -> "有最新的软件包哦，亲快下载吧~".equals(((TextView) update.findViewById(R.id.tv_update)).getText().toString()));
		update.findViewById(R.id.update_img).performClick();
		// runs the main thread's tasks one at a time until the first progress report, so the rest waits
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		TextView percent = update.findViewById(R.id.apk_jindu);
		long end = System.currentTimeMillis() + 5000;
		// The loop stops at the first progress text or after 5 s; sleeping while the looper is
		// idle gives the download thread time to post more work.
		while (percent.getText().length() == 0 && System.currentTimeMillis() < end) {
			if (main.isIdle()) {
				Thread.sleep(10);
			} else {
				main.runOneTask();
			}
		}

		// Back during a download must not finish the screen; it should show a confirmation dialog
		// instead.
		update.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(update.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("退出后将停止更新！", shadowOf(ask).getTitle().toString());
	}
}
