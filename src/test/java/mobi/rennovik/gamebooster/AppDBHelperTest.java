/*
 * Checks how AppDBHelper stores AppInfo rows in the Robolectric database. An icon bitmap survives
 * a round trip, and a row saved without one reads back with a null icon. Inserting the same
 * package twice makes two rows, and deleting by package name removes both.
 */
package mobi.rennovik.gamebooster;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppDBHelperTest {

	@Test
	public void rowsAreStoredFoundCountedAndDeletedByPackage() {
		AppDBHelper db = new AppDBHelper(Apps.context());
		AppInfo racer = Apps.app("com.example.racer", "Racer");
		racer.setAppIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		db.insert(racer);
		// The same package twice: both rows are kept, giving three in all.
		db.insertApps(Arrays.asList(Apps.app("com.example.notes", "Notes"), Apps.app("com.example.notes", "Notes")));

		assertEquals(3, db.getAppInfoCount());
		assertTrue(db.isExistAppByPkgName("com.example.notes"));
		assertFalse(db.isExistAppByPkgName("com.example.mail"));
		List<AppInfo> rows = db.getAllAppInfo();
		// Rows come back in insertion order here, racer first.
		assertEquals("Racer", rows.get(0).getAppLabel());
		assertEquals("com.example.racer", rows.get(0).getPkgName());
		assertEquals(8, rows.get(0).getAppIcon().getWidth());
		assertNull(rows.get(1).getAppIcon());

		db.deleteAppInfoByPkgName("com.example.notes");
		assertEquals("every row of the package goes", 1, db.getAppInfoCount());
		assertFalse(db.isExistAppByPkgName("com.example.notes"));
	}
}
