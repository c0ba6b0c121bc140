/*
 * Exercises the main screen's edit mode on a grid of two stored games plus the add tile. A long
 * press or menu item 4 enters edit mode, and tapping a game then opens an action mode. Its item 2
 * deletes after a confirm dialog; its item 1 broadcasts a launcher shortcut, at first behind a
 * warning that a checkbox turns off. Back leaves edit mode before it would close the screen. The
 * last test checks that a second main screen keeps the guide panel collapsed.
 */
package mobi.rennovik.gamebooster;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

	/**
	 * Racer and Notes are installed and stored, while Mail is only installed, so the grid shows
	 * three tiles and the picker has one app to offer.
	 */
	private static GameBoosterActivity mainWithTwoGames() throws Exception {
		for (String name : new String[] { "Racer", "Notes" }) {
			Apps.install("com.example." + name.toLowerCase(), name);
			Apps.store("com.example." + name.toLowerCase(), name);
		}
		Apps.install("com.example.mail", "Mail");
		final GameBoosterActivity main = Apps.mainScreen("com.example.racer", "com.example.notes", "com.example.mail");
		Apps.waitFor(() -> Apps.gridOf(main).getCount() == 3);
		return main;
	}

	@Test
	public void deleteRemovesTheSelectedGames() throws Exception {
		final GameBoosterActivity main = mainWithTwoGames();
		// Opening the picker first builds the static appListAdapter, holding only Mail, which the
		// later delete adds to.
		Apps.clickMenu(main, 5);
		AppListActivity picker = Robolectric.buildActivity(AppListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		Apps.waitFor(() -> GameBoosterActivity.appListAdapter.getCount() == 1);
		picker.findViewById(R.id.cancel).performClick();

		// A long press enters edit mode and swaps the description for the edit tip.
		Apps.gridOf(main).getOnItemLongClickListener().onItemLongClick(Apps.gridOf(main), null, 0, 0);
		TextView desc = (TextView) main.findViewById(R.id.app_desc);
		assertEquals(main.getString(R.string.editTip), desc.getText().toString());
		shadowOf(Apps.gridOf(main)).performItemClick(0);
		assertNotNull("a tap opens the action mode", main.mMode);
		// Action 2 is delete; nothing is removed until the confirm dialog's positive button is
		// clicked.
		main.mMode.getMenu().performIdentifierAction(2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Racer's tile goes, leaving Notes and the add tile.
		Apps.waitFor(() -> Apps.gridOf(main).getCount() == 2);
		assertFalse(new AppDBHelper(main).isExistAppByPkgName("com.example.racer"));
		assertEquals("Notes", ((AppInfo) Apps.gridOf(main).getItemAtPosition(0)).getAppLabel());
		assertEquals("back in the picker's list", 2, GameBoosterActivity.appListAdapter.getCount());
	}

	@Test
	public void moveToDesktopSendsShortcutsBehindAWarning() throws Exception {
		final GameBoosterActivity main = mainWithTwoGames();
		// Menu item 4 enters edit mode without a long press.
		Apps.clickMenu(main, 4);
		shadowOf(Apps.gridOf(main)).performItemClick(1);
		main.mMode.getMenu().performIdentifierAction(1, 0);
		final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking the checkbox before confirming turns the warning off for later moves.
		warning.findViewById(R.id.checkbox).performClick();
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Apps.waitFor(() -> shortcuts().size() == 1);

		Intent shortcut = shortcuts().get(0);
		assertEquals("Notes", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut opens BoostingActivity for the package rather than the game itself.
		Intent boost = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(BoostingActivity.class.getName(), boost.getComponent().getClassName());
		assertEquals("com.example.notes", boost.getStringExtra("pkgName"));
		assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);

		// The next action mode starts only once the warning is gone.
		Apps.waitFor(() -> !warning.isShowing());
		Apps.clickMenu(main, 4);
		shadowOf(Apps.gridOf(main)).performItemClick(0);
		main.mMode.getMenu().performIdentifierAction(1, 0);
		assertEquals("the warning is off: the shortcut goes at once", 2, shortcuts().size());

		// Back restores the normal start description.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.start_app_desc), ((TextView) main.findViewById(R.id.app_desc)).getText().toString());
		assertFalse("back leaves edit mode first", main.isFinishing());
	}

	@Test
	public void guidePanelCollapsesAndTheChoiceSurvivesARestart() throws Exception {
		GameBoosterActivity main = Apps.mainScreen("com.example.racer");
		// Tapping the guide collapses it into the smaller bar.
		main.findViewById(R.id.guide_layout).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.guide_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.min_layout).getVisibility());

		// A fresh main screen reads the stored choice and opens collapsed.
		GameBoosterActivity restarted = Apps.mainScreen("com.example.racer");
		assertEquals(View.VISIBLE, restarted.findViewById(R.id.min_layout).getVisibility());
		restarted.findViewById(R.id.min_layout).performClick();
		assertEquals(View.VISIBLE, restarted.findViewById(R.id.guide_layout).getVisibility());
		assertEquals(View.GONE, restarted.findViewById(R.id.min_layout).getVisibility());
	}

	/**
	 * Broadcasts the app sent with the launcher's shortcut-install action.
	 */
	private static List<Intent> shortcuts() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf((Application) Apps.context()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}
}
