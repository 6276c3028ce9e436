/*
 * Runs the app end to end under Robolectric and stands in for the user at the device. install
 * places a level database under SDCARD before any activity starts. run then starts UpdateActivity,
 * taps its button, and loops through awaitDialog and press until the activity finishes, printing
 * each report. The other tests reuse install, awaitDialog and press, so they all share the same
 * storage folder and database path.
 */
package com.solvefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app under Robolectric as a user would and does the device's part: puts the level
 * database in place, taps the button, answers 是 and 确定, and prints each dialog that it meets.
 * Run it with: mvn -q test -Dtest=Launch [-Ddb=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** One fixed folder, because mySQLite fixes its path when the class first loads. */
	static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

	/**
	 * Puts a database where UpdateActivity and mySQLite look for it: a copy of from, or one built
	 * from stubs/levels.sql when from is null.
	 */
	static File install(File from) throws Exception {
		// A start is a new process: a database left open by an earlier test is closed first. sRoot is
		// checked first, so mySQLite never loads, and fixes its path, before an activity has set it.
		if (UpdateActivity.sRoot != null && mySQLite.m_SQL != null) {
			mySQLite.m_SQL.closeDataBase();
		}
		// Environment's external storage root becomes SDCARD, and the database path below is
		// resolved under it.
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		File db = new File(SDCARD, "推箱快手/DataBase/BoxMan.db");
		db.getParentFile().mkdirs();
		// The old file is removed first so that a copy or a build always starts empty; otherwise
		// openOrCreateDatabase would reopen a leftover and run the stub script on top of it.
		db.delete();
		if (from != null) {
			Files.copy(from.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return db;
		}
		SQLiteDatabase sdb = SQLiteDatabase.openOrCreateDatabase(db, null);
		String sql = new String(Files.readAllBytes(new File("stubs/levels.sql").toPath()), StandardCharsets.UTF_8);
		// The script is split on every ';', so it must have none inside a string literal. Blank
		// pieces, such as the one after the last ';', are skipped.
		for (String statement : sql.split(";")) {
			if (!statement.trim().isEmpty()) {
				sdb.execSQL(statement);
			}
		}
		sdb.close();
		return db;
	}

	/** Lets the main thread and the background update run until an AlertDialog other than the progress one shows. */
	static AlertDialog awaitDialog() throws InterruptedException {
		// 1000 rounds with a 10 ms sleep give the 10 s limit; the sleep lets the background update
		// progress between idles.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dlg = ShadowDialog.getLatestDialog();
			// ProgressDialog is itself an AlertDialog, so it has to be excluded explicitly.
			// isShowing skips a dialog that an earlier press already closed.
			if (dlg instanceof AlertDialog && !(dlg instanceof ProgressDialog) && dlg.isShowing()) {
				return (AlertDialog) dlg;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog within 10 s");
	}

	/** Taps one of the dialog's buttons and lets the main thread act on it. */
	static void press(AlertDialog dlg, int button) {
		dlg.getButton(button).performClick();
		// Idling runs what the click posted, such as a dismiss or finish, before the caller checks
		// isFinishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		String file = System.getProperty("db");
		File db = install(file == null ? null : new File(file));
		ActivityController<UpdateActivity> app = Robolectric.buildActivity(UpdateActivity.class).setup();
		// An activity that is finishing right after setup refused to start, and its toast gives
		// the reason.
		if (app.get().isFinishing()) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		} else {
			app.get().findViewById(R.id.dlg_btn_yes).performClick();
			// Each positive answer may lead to another dialog, and the loop ends once a press
			// finishes the activity.
			while (!app.get().isFinishing()) {
				AlertDialog dlg = awaitDialog();
				System.out.println(shadowOf(dlg).getTitle() + "\n" + shadowOf(dlg).getMessage() + "\n");
				press(dlg, AlertDialog.BUTTON_POSITIVE);
			}
		}
		app.pause().stop().destroy();
		if (file != null) {
			// With -Ddb, the same file is both input and output, and the updated copy overwrites
			// it.
			Files.copy(db.toPath(), new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
