/*
 * Drives MainActivity through Robolectric lifecycles and checks what the theme screen shows and
 * sends. Each test builds a fresh activity. The helpers register a fake launcher activity in the
 * shadow package manager, press dialog buttons and drain the main looper, and check store intents.
 * Whether the launcher is registered before the activity starts decides the path. Without it, the
 * missing-launcher dialog shows on start and apply stays disabled; with it, apply broadcasts and
 * hands off to the launcher. Started activities and broadcasts are read back from the shadows, not
 * really launched.
 */
package rabbit.theme.FairyPink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Runs the theme screen in Robolectric; the launcher and the store are what its package manager and intents hold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private static final String LAUNCHER = "com.xquare.rabbitlauncher";
	/**
	 * The store link is the market scheme with the launcher package as id, so assertStorePage
	 * compares the exact string built from LAUNCHER.
	 */
	private static final String STORE_PAGE = "market://details?id=" + LAUNCHER;

	private static ActivityController<MainActivity> start() {
		// setup() runs create, start, postCreate, resume and visible in order, so the returned
		// controller already holds a shown screen.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Adds a home activity under the launcher package with a MAIN/LAUNCHER filter, so the package
	 * has a launcher entry that can be resolved. The package manager belongs to the shared
	 * application, so the entry lasts for the rest of the test, including later resumes.
	 */
	private static ComponentName installLauncher() {
		ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Home");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(home, filter);
		return home;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the dialog's posted click handling and dismissal before the
		// caller asserts. Without it, isShowing or the started-activity queue could still show the
		// state from before the click.
		shadowOf(getMainLooper()).idle();
	}

	private static void assertStorePage(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(STORE_PAGE, intent.getDataString());
	}

	/**
	 * The start command: opens the screen, runs the intro and saves what it shows to
	 * target/theme-screen.png. Robolectric's frames advance its clock, so the intro ends within visible().
	 */
	@Test
	public void opensThemeScreenWithPreviewsInConfigOrder() throws Exception {
		// Only create() runs here, so the content can be checked as INVISIBLE before the intro
		// runs.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		View content = activity.findViewById(R.id.theme_parent);
		assertEquals(View.INVISIBLE, content.getVisibility());
		controller.start().resume().visible();
		assertEquals(View.VISIBLE, content.getVisibility());

		ViewGroup previews = activity.findViewById(R.id.previewScrollLayout);
		int[] expected = {R.drawable.themepreview1, R.drawable.themepreview2};
		assertEquals(expected.length, previews.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			// Each preview sits in a container whose first child is the ImageView, so order is
			// checked against expected by child index.
			ImageView preview = (ImageView) ((ViewGroup) previews.getChildAt(i)).getChildAt(0);
			assertEquals(expected[i], shadowOf(preview.getDrawable()).getCreatedFromResId());
		}
		assertEquals(activity.getString(R.string.theme_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(activity.getString(R.string.theme_info), ((TextView) activity.findViewById(R.id.info)).getText().toString());

		View screen = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size, and native graphics mode gives it
		// real pixels. The target folder must exist, or FileOutputStream throws.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/theme-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void recreatedScreenShowsContentWithoutIntroOrDialog() {
		// Passing a Bundle restores from saved state, so the activity acts as recreated: content
		// is visible at once, the logo carries no animation and no dialog is shown.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.theme_parent).getVisibility());
		assertNull(activity.findViewById(R.id.animation_logo_view).getAnimation());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void applyButtonIsEnabledOnResumeOnlyWhileLauncherIsInstalled() {
		ActivityController<MainActivity> controller = start();
		View apply = controller.get().findViewById(R.id.theme_apply);
		// With no launcher registered the button is disabled, so performClick sends no broadcast
		// and the activity keeps running.
		assertFalse(apply.isEnabled());
		apply.performClick();
		assertTrue(shadowOf(controller.get().getApplication()).getBroadcastIntents().isEmpty());
		assertFalse(controller.get().isFinishing());
		installLauncher();
		// The enabled state is read on resume, so the test pauses and resumes after registering
		// the launcher.
		controller.pause().resume();
		assertTrue(apply.isEnabled());
	}

	@Test
	public void applyBroadcastsThemeThenFinishesAndStartsLauncher() {
		ComponentName home = installLauncher();
		MainActivity activity = start().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.findViewById(R.id.theme_apply).performClick();
		Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.xquare.rabbitlauncher.action.CHANGE_THEME", broadcast.getAction());
		assertEquals("rabbit.theme.FairyPink", broadcast.getStringExtra("themepackagename"));
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the launcher even if that app is
		// in the stopped state.
		assertTrue((broadcast.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
		assertTrue(activity.isFinishing());
		// The queued start is the home component that installLauncher registered.
		assertEquals(home, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void missingLauncherDialogOffersDownloadAndCannotBeCancelled() {
		MainActivity activity = start().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.dialog_title_download_smadeco), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.dialog_message_download_smadeco), shadowOf(dialog).getMessage().toString());
		// Not cancelable, so back or an outside tap cannot dismiss it.
		assertFalse(shadowOf(dialog).isCancelable());
		// The negative button only closes the dialog; no activity start is queued.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A second activity shows a fresh dialog, because the first one was dismissed; its
		// positive button opens the store page.
		MainActivity again = start().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertStorePage(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void downloadButtonOpensStorePage() {
		MainActivity activity = start().get();
		activity.findViewById(R.id.smadeco_download).performClick();
		assertStorePage(shadowOf(activity).getNextStartedActivity());

		// With no store to open the page, a tap or the dialog's OK leaves the screen as it was.
		shadowOf(activity.getApplication()).checkActivities(true);
		// After checkActivities(true), startActivity throws when nothing resolves the intent. The
		// test still passes only if these clicks return without throwing and queue nothing.
		activity.findViewById(R.id.smadeco_download).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
