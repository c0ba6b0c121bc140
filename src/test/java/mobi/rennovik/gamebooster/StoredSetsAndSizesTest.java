/*
 * Pins two helpers. SharedPreferencesHandler stores a string set under one key and reads it back
 * whole, even when the stored text contains empty pieces. An empty set reads back as the caller's
 * default, and storing null leaves the earlier value in place. Utils.formatSize moves up a unit
 * once a value reaches 800 of the smaller unit and prints two decimals.
 */
package mobi.rennovik.gamebooster;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StoredSetsAndSizesTest {

	@Test
	public void stringSetsRoundTripDropEmptyPiecesAndFallBackToTheDefault() {
		SharedPreferences sp = Apps.sp();
		Set<String> names = new HashSet<String>(Arrays.asList("com.a", "com.b"));
		SharedPreferencesHandler.putStringSet(sp, "k", names);
		assertEquals(names, SharedPreferencesHandler.getStringSet(sp, "k", null));

		// Text written straight to the key, bypassing putStringSet, must still read back as the
		// same two names, with the empty pieces dropped.
		sp.edit().putString("k", "com.a__com.b_").commit();
		assertEquals(names, SharedPreferencesHandler.getStringSet(sp, "k", null));

		SharedPreferencesHandler.putStringSet(sp, "k", new HashSet<String>());
		assertNull(SharedPreferencesHandler.getStringSet(sp, "k", null));
		assertEquals(names, SharedPreferencesHandler.getStringSet(sp, "k", names));

		// A name containing an underscore must come back intact alongside the other name.
		Set<String> underscored = new HashSet<String>(Arrays.asList("com.my_game", "com.b"));
		SharedPreferencesHandler.putStringSet(sp, "k", underscored);
		assertEquals(underscored, SharedPreferencesHandler.getStringSet(sp, "k", null));
		SharedPreferencesHandler.putStringSet(sp, "k", null);
		assertEquals("a null set leaves the stored one", underscored, SharedPreferencesHandler.getStringSet(sp, "k", null));
	}

	@Test
	public void sizesSwitchUnitsAt800() {
		assertEquals("799.00KB", Utils.formatSize(Apps.context(), 799 * 1024L));
		// 800 KB is 819200 bytes, and dividing by 1024 twice gives 0.78125, printed as 0.78MB. At
		// 799 KB the value stays in KB as 799.00KB.
		assertEquals("0.78MB", Utils.formatSize(Apps.context(), 800 * 1024L));
		assertEquals("799.00MB", Utils.formatSize(Apps.context(), 799 * 1024 * 1024L));
		assertEquals("0.78GB", Utils.formatSize(Apps.context(), 800 * 1024 * 1024L));
		// 2048 MB reaches the GB unit and divides to exactly 2, printed as 2.00GB.
		assertEquals("2.00GB", Utils.formatSize(Apps.context(), 2048 * 1024 * 1024L));
	}
}
