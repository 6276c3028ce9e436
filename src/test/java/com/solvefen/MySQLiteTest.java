/*
 * Tests mySQLite's answer replay, level normalization and version records on the instance the app
 * itself opens. setUp builds the stub database and starts UpdateActivity, which assigns
 * mySQLite.m_SQL, and each test then calls that instance directly. The maps use the standard
 * Sokoban text notation, with '-' for floor.
 */
package com.solvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteTest {

	private mySQLite sql;

	@Before
	public void setUp() throws Exception {
		// The activity opens the database at the path that mySQLite builds, as in the app.
		Launch.install(null);
		Robolectric.buildActivity(UpdateActivity.class).setup();
		// m_SQL can be read only after setup, because the activity is what assigns it.
		sql = mySQLite.m_SQL;
	}

	@Test
	public void isAnsOKReplaysMovesAndPushes() {
		String map = "######\n#@-$.#\n######";
		assertTrue("a move, then a push onto the goal", sql.isAnsOK(map, "rR"));
		assertFalse("a step into a wall", sql.isAnsOK(map, "lR"));
		assertFalse("no push", sql.isAnsOK(map, "r"));
		// The extra floor cell means the same "rR" leaves the box one cell short of the goal.
		assertFalse("the box is not on the goal", sql.isAnsOK("#######\n#@-$-.#\n#######", "rR"));
		assertFalse("two players", sql.isAnsOK("######\n#@@$.#\n######", "R"));
	}

	@Test
	public void mapNormalizeGivesTurnedAndMirroredLevelsOneKey() {
		sql.mapNormalize("#####\n#.--#\n#$--#\n#@--#\n#####");
		long key = sql.key;
		assertNotEquals(0, key);
		sql.mapNormalize("#####\n#@$.#\n#---#\n#---#\n#####"); // turned a quarter
		assertEquals(key, sql.key);
		sql.mapNormalize("#####\n#--.#\n#--$#\n#--@#\n#####"); // mirrored
		assertEquals(key, sql.key);

		// This level has two boxes but one goal, so normalization yields key 0 and L_CRC_Num -1
		// instead of a key.
		sql.mapNormalize("######\n#@$$.#\n######");
		assertEquals(0, sql.key);
		assertEquals(-1, sql.L_CRC_Num);
	}

	@Test
	public void versionsAreRecordedInBoxManVer() {
		// GetVer returns the requested versions that are not yet recorded: all of them before any
		// setVer, and only 905 once 923 is stored.
		assertEquals("no table yet", Arrays.asList(923), sql.GetVer(new int[] {923}));
		sql.setVer(923);
		assertEquals(Arrays.asList(905), sql.GetVer(new int[] {905, 923}));
	}
}
