package com.ixvelix.valuer;

import static org.junit.Assert.*;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Database's public calls on the app's tables. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void rowsAreStoredChangedReadAndDeleted() {
		Database db = new Database(RuntimeEnvironment.getApplication());
		ContentValues values = new ContentValues();
		values.put("make", "Nautor's Swan");
		long id = db.insertRow("bfx_makes", values);
		assertTrue(id > 10);
		assertEquals("Nautor's Swan", db.loadResult("bfx_makes", "make", "_id = " + id));

		values.put("_id", id);
		values.put("make", "Swan 48");
		db.updateRow("bfx_makes", values);
		assertEquals("Swan 48", db.loadResult("bfx_makes", "make", "_id = " + id));
		values.put("make", "Swan");
		db.updateRow("bfx_makes", values, "_id = " + id);
		assertEquals(Arrays.asList(String.valueOf(id), "Swan"), db.loadObject("bfx_makes", "_id = " + id));
		assertNull(db.loadResult("bfx_makes", "make", "make = 'Nautor''s Swan'"));

		ArrayList<ArrayList<Object>> makes = db.loadObjectList("bfx_makes", new String[] { "make" }, "make LIKE ?",
				new String[] { "S%" }, "make DESC");
		assertEquals(Arrays.asList(Arrays.asList("Swan"), Arrays.asList("Sunseeker"), Arrays.asList("Sea Ray")), makes);

		db.deleteRow("bfx_makes", id);
		assertNull(db.loadResult("bfx_makes", "make", "_id = " + id));
		db.deleteRow("bfx_makes", "make LIKE ?", new String[] { "B%" });
		assertEquals(7, db.loadObjectList("bfx_makes", new String[] { "_id" }, null).size());
		assertTrue(db.loadObject("bfx_makes", "_id = 999").isEmpty());
	}
}
