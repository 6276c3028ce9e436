/*
 * Tests UpdateActivity's update against a stub database that install rebuilds before each test.
 * The cases cover the start screen, the first update's report and the rows it leaves, the prompt
 * on a repeat run, cancelling, recreation mid update, and two broken databases. The update runs as
 * an AsyncTask. Tests either let Launch.awaitDialog poll for its report, or hold its work with
 * ShadowPausedAsyncTask.overrideExecutor and run it at a chosen moment. query reads the results
 * through its own read-only connection.
 */
package com.solvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	private File db;

	@Before
	public void setUp() throws Exception {
		db = Launch.install(null);
	}

	/** Starts the activity and taps its button. */
	private static ActivityController<UpdateActivity> tap() {
		ActivityController<UpdateActivity> app = Robolectric.buildActivity(UpdateActivity.class).setup();
		app.get().findViewById(R.id.dlg_btn_yes).performClick();
		// After the idle, the click's work has run, so the latest dialog is the progress one when
		// tap returns.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** The rows of sql, columns joined by '|', rows by '\n'. */
	private String query(String sql) {
		// A separate read-only connection is opened and closed on each call, so it never stays
		// open alongside the app's own.
		SQLiteDatabase sdb = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = sdb.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				sb.append(i > 0 ? "|" : "").append(cursor.getString(i));
			}
			sb.append('\n');
		}
		cursor.close();
		sdb.close();
		// trim drops the final '\n', so expected strings carry none, and no rows gives "".
		return sb.toString().trim();
	}

	@Test
	public void startsWithItsButton() {
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dlg_btn_yes).getVisibility());
	}

	@Test
	public void firstUpdateRepairsTheDatabaseAndCloses() throws Exception {
		ActivityController<UpdateActivity> app = tap();
		AlertDialog dlg = Launch.awaitDialog();
		assertEquals("Update 9.23", shadowOf(dlg).getTitle().toString());
		// Each count in this report follows from the rows in stubs/levels.sql, so any change to
		// that script changes this expected string.
		assertEquals("清理状态垃圾数：3\n清理后，状态总数：2\n其中答案数：1\n\n关卡集数：2\n更新成功数：2\n\n关卡数：3\n更新成功数：3",
				shadowOf(dlg).getMessage().toString());
		Launch.press(dlg, AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.get().isFinishing());
		app.pause().stop().destroy();

		// One copy of the twice stored answer stays, the wrong answer and the orphan state are gone.
		assertEquals("1|1|579602193|1\n5|0|333|0", query("SELECT S_id, G_Solution, P_Key, P_Key_Num FROM G_State"));
		assertEquals("1|1|579602193|1|第一步|示例作者甲|向右推一下。|0|0|\n"
				+ "4|0|579602193|3|我的第一关|玩家||0|0|",
				query("SELECT L_id, L_Solved, L_Key, L_Solution, L_Title, L_Author, L_Comment, L_Locked, L_NO, L_DateTime"
						+ " FROM G_Level WHERE L_id IN (1, 4)"));
		assertEquals("示例作者乙|稍长一点的推法。", query("SELECT T_Author, T_Comment FROM G_Set WHERE T_id = 2"));
		// Recording 923 is what makes a later run ask before updating again.
		assertEquals("923", query("SELECT T_Ver FROM BoxManVer"));
	}

	@Test
	public void updatedDatabaseAsksBeforeUpdatingAgain() throws Exception {
		Robolectric.buildActivity(UpdateActivity.class).setup();
		// Marks 923 as done directly, calling GetVer before setVer in the same order MySQLiteTest
		// uses, so the next tap finds the update already made.
		mySQLite.m_SQL.GetVer(new int[] {923});
		mySQLite.m_SQL.setVer(923);

		ActivityController<UpdateActivity> app = tap();
		AlertDialog dlg = Launch.awaitDialog();
		assertEquals("关卡库已经做过最新更新！\n再次更新吗？", shadowOf(dlg).getMessage().toString());
		Launch.press(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.get().isFinishing());

		// A new activity on the same database asks again, and answering yes runs the update
		// anyway.
		tap();
		Launch.press(Launch.awaitDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Update 9.23", shadowOf(Launch.awaitDialog()).getTitle().toString());
	}

	@Test
	public void cancellingReportsAnInterruptedUpdate() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Background work is collected instead of run, so the update cannot finish before the
		// cancel.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		tap();
		((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
		AlertDialog dlg = Launch.awaitDialog();
		assertEquals("用户打断，更新可能不完整！", shadowOf(dlg).getMessage().toString());

		// The update that goes on behind it no longer reports.
		held.get(0).run();
		// Running the held work late and idling shows that its completion adds no dialog over the
		// cancel report.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(dlg, ShadowDialog.getLatestDialog());
	}

	@Test
	public void rotationDuringTheUpdateLeavesItsDatabaseOpen() throws Exception {
		final CountDownLatch rotated = new CountDownLatch(1);
		final CountDownLatch stepped = new CountDownLatch(1);
		// A first start loads mySQLite with its path, as the app does, before its instance is replaced.
		Robolectric.buildActivity(UpdateActivity.class).setup().pause().stop().destroy();
		// The update takes its first step after the old activity is gone and before the new one opens.
		mySQLite.m_SQL = new mySQLite() {
			int opened;

			@Override
			public boolean openDataBase() {
				// The first open, count 0, is the tapped activity's own. The second comes from the
				// recreated activity: it releases the waiting update, then blocks until that step
				// ends.
				if (opened++ == 1) {
					rotated.countDown();
					await(stepped);
				}
				return super.openDataBase();
			}

			@Override
			public int Updata923() {
				// Blocks the update thread until recreate reaches the second open, so the step
				// runs exactly in the gap.
				await(rotated);
				try {
					return super.Updata923();
				} finally {
					// The latch is released in finally so that recreate never hangs, even if the
					// update throws.
					stepped.countDown();
				}
			}
		};
		// The hooked instance is dropped even when the test fails, so later tests never wait on it.
		try {
			List<Runnable> held = new ArrayList<Runnable>();
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			ActivityController<UpdateActivity> app = tap();
			// The held work runs on a real thread because the main thread stays blocked inside
			// recreate until the update step ends.
			new Thread(held.get(0)).start();
			app.recreate();
			assertEquals("清理状态垃圾数：3", shadowOf(Launch.awaitDialog()).getMessage().toString().split("\n")[0]);
		} finally {
			mySQLite.m_SQL = null;
		}
	}

	/**
	 * Turns an interruption into a test failure, since the overriding methods cannot throw checked
	 * exceptions.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void databaseWithoutTheGamesTablesIsNotUpdated() throws Exception {
		// Without the file, what opens at that path lacks the game tables. The update refuses, and
		// BoxManVer is left without a row.
		assertTrue(db.delete());
		tap();
		assertEquals("不能为关卡库创建必需的字段，\n无法更新！", shadowOf(Launch.awaitDialog()).getMessage().toString());
		assertEquals("", query("SELECT T_Ver FROM BoxManVer"));
	}

	@Test
	public void databaseThatCannotBeOpenedShowsToastAndCloses() {
		// Removing the folder as well stops the database from opening at all, so the activity
		// toasts and finishes during setup.
		assertTrue(db.delete() && db.getParentFile().delete());
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertEquals("关卡库有错误，无法更新！", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
