package com.solvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Before
	public void setUp() throws Exception {
		Launch.install(null);
	}

	@Test
	public void startsWithItsButton() {
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dlg_btn_yes).getVisibility());
	}
}
