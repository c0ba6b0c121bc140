/*
 * Renders the running app for inspection through Robolectric's native graphics mode. It starts the
 * activity named by the package's launch intent, draws the window's decor view into an ARGB_8888
 * bitmap saved as PNG, and walks the view tree, printing what a user would see. A dialog still
 * showing at the end is walked the same way, below a "dialog:" line.
 */
package mobi.rennovik.gamebooster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: with the vendor servers' stand-in up, starts the launcher activity as
 * the device's launcher would, lets it run, writes target/screenshot.png and prints what is on
 * screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public final VendorRule vendor = new VendorRule();

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Taking the class from the launch intent follows the manifest, and asSubclass throws
		// ClassCastException if that component is not an Activity.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Thirty rounds of a 100 ms sleep followed by an idle give about three seconds. Sleeping
		// lets background threads finish, and idling runs whatever they posted to the main looper;
		// a single idle would miss work posted later.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws if the width or height is zero, so this step needs setup to
		// have laid out the decor view.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + activity.getClass().getName() + ", written to target/screenshot.png");
		print(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Depth-first walk that skips a hidden view together with its whole subtree. An action bar
	 * item prints its title, or its id when it has only an icon, marks itself when disabled and
	 * then lists its submenu titles. Any other view prints only if it is a TextView holding text.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// ActionMenuItemView is a TextView, so it must be tested first; otherwise the next branch
		// would print it as plain text and lose its id, enabled state and submenu.
		if (view instanceof ActionMenuItemView) {
			MenuItem item = ((ActionMenuItemView) view).getItemData();
			String title = item.getTitle().length() > 0 ? item.getTitle().toString() : "(icon only, id " + item.getItemId() + ")";
			System.out.println("  menu item: " + title + (item.isEnabled() ? "" : " (disabled)"));
			SubMenu sub = item.getSubMenu();
			for (int i = 0; sub != null && i < sub.size(); i++) {
				System.out.println("    overflow item: " + sub.getItem(i).getTitle());
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
