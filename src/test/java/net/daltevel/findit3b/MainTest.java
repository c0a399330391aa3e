/*
 * Drives the game's activity under Robolectric. Each test first stores a "passed" count in shared
 * preferences and starts the activity. It then clicks level buttons, touches the two pictures,
 * presses back and advances the main looper. Results are checked through titles, drawable ids,
 * picture pixels, the sounds in the activity's private snd pool, toasts, dialogs and the saved
 * count. The helpers all use the activity and controller fields that start sets, so start must run
 * first. Time passes only when idle is called, so the countdown tests add up idle amounts to
 * bracket each time limit.
 */
package net.daltevel.findit3b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	private main activity;
	private ActivityController<main> controller;

	/**
	 * The count is committed before the activity is built so that onCreate can read it; the
	 * preferences file is named after the main class, as in savedPassed.
	 */
	private void start(int passed) {
		RuntimeEnvironment.getApplication().getSharedPreferences(main.class.getName(), 0)
				.edit().putInt("passed", passed).commit();
		controller = Robolectric.buildActivity(main.class).setup();
		activity = controller.get();
		idle(100);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private ImageView levelButton(int i) {
		LinearLayout rows = activity.findViewById(R.id.btnLayout);
		// Buttons sit in rows of three, so level 7 is row 2, column 1.
		return (ImageView) ((LinearLayout) rows.getChildAt(i / 3)).getChildAt(i % 3);
	}

	private void choose(int level) {
		levelButton(level).performClick();
		idle(10);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(10);
	}

	private boolean listShown() {
		return activity.findViewById(R.id.btnLayout).isShown();
	}

	private int savedPassed() {
		return activity.getSharedPreferences(main.class.getName(), 0).getInt("passed", -1);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Tests compare the resource id a drawable was created from rather than its pixels.
	 */
	private int imageRes(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private ShadowSoundPool sounds() {
		// Reads the private field by reflection, so the name must match the field in main.
		SoundPool snd = ReflectionHelpers.getField(activity, "snd");
		return shadowOf(snd);
	}

	private void answer(String message, int button) {
		dialog(message).getButton(button).performClick();
		idle(10);
	}

	/**
	 * Fails unless the latest dialog is still showing and carries exactly the given message.
	 */
	private AlertDialog dialog(String message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private Bitmap picture(int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** Whether the picture's corner, outside every tagged rect, has the drawable's colour. */
	private boolean shows(int id, int drawable) {
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0) == picture(id).getPixel(0, 0);
	}

	/**
	 * The raw file holds groups of x, y, width and height; "10 20 30 40" becomes Rect(10, 20, 40,
	 * 60).
	 */
	private List<Rect> tags(int raw) {
		List<Rect> rects = new ArrayList<Rect>();
		Scanner in = new Scanner(activity.getResources().openRawResource(raw));
		while (in.hasNextInt()) {
			int x = in.nextInt(), y = in.nextInt();
			rects.add(new Rect(x, y, x + in.nextInt(), y + in.nextInt()));
		}
		return rects;
	}

	/** The tagged rects in which the right picture differs from the left one. */
	private List<Rect> kept(int raw) {
		List<Rect> rects = new ArrayList<Rect>();
		// A tag counts only where the two pictures differ at its centre pixel.
		for (Rect r : tags(raw))
			if (picture(R.id.img01).getPixel(r.centerX(), r.centerY()) != picture(R.id.img02).getPixel(r.centerX(), r.centerY()))
				rects.add(r);
		return rects;
	}

	/** Touches a picture at a point given in its 400x300 space, at the view's own scale. */
	private void touch(int id, int x, int y) {
		View view = activity.findViewById(id);
		// Maps picture coordinates to view pixels: on a view 800 wide, x = 100 becomes 200.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				x * view.getWidth() / 400f, y * view.getHeight() / 300f, 0));
	}

	private boolean boxed(int id, Rect r) {
		// Only the left edge at the vertical centre is sampled for a red box line.
		return picture(id).getPixel(r.left, r.centerY()) == Color.RED;
	}

	@Test
	public void startShowsVersionAndSavedLevels() {
		start(2);
		assertEquals("青松制作 版本:1.0", text(R.id.title));
		assertEquals(4, ((LinearLayout) activity.findViewById(R.id.btnLayout)).getChildCount());
		// With passed = 2, levels 0 to 2 show their own images d01 + i and the rest show suo; this
		// assumes the three ids are consecutive.
		for (int i = 0; i < 12; i++)
			assertEquals(i <= 2 ? R.drawable.d01 + i : R.drawable.suo, imageRes(levelButton(i)));
	}

	@Test
	public void unlockedLevelOpensItsFirstPictureWithThreeDifferences() {
		start(2);
		// Level index 3 is still locked, so the list stays on screen.
		choose(3);
		assertTrue(listShown());

		choose(2);
		assertTrue(sounds().wasResourcePlayed(R.raw.good));
		assertEquals("Level 3-1", text(R.id.findittitle));
		for (int id : new int[] {R.id.findind1, R.id.findind2, R.id.findind3})
			assertEquals(R.drawable.mzd, imageRes((ImageView) activity.findViewById(id)));
		assertTrue(shows(R.id.img01, R.drawable.c0301a) && shows(R.id.img02, R.drawable.c0301a));
		assertEquals(3, kept(R.raw.c0301).size());
	}

	@Test
	public void findingAllThreeDifferencesMovesOn() {
		start(0);
		choose(0);
		List<Rect> kept = kept(R.raw.c0101);
		// Clears the good sound played when the level was chosen, so later checks see only the
		// touches.
		sounds().clearPlayed();

		// The corner lies outside every tag, so this counts as a miss.
		touch(R.id.img01, 0, 0);
		assertTrue(sounds().wasResourcePlayed(R.raw.bad));
		assertFalse(sounds().wasResourcePlayed(R.raw.good));

		touch(R.id.img02, kept.get(0).centerX(), kept.get(0).centerY());
		assertTrue(sounds().wasResourcePlayed(R.raw.good));
		assertEquals(R.drawable.zd, imageRes((ImageView) activity.findViewById(R.id.findind1)));
		assertTrue(boxed(R.id.img01, kept.get(0)) && boxed(R.id.img02, kept.get(0)));
		assertFalse(boxed(R.id.img01, kept.get(1)));

		touch(R.id.img01, kept.get(1).centerX(), kept.get(1).centerY());
		touch(R.id.img02, kept.get(2).centerX(), kept.get(2).centerY());
		assertEquals("Level 1-1", text(R.id.findittitle));
		// The title changes only after the 1000 ms wait, not right after the third find.
		idle(1000);
		assertEquals("Level 1-2", text(R.id.findittitle));
	}

	@Test
	public void timeOutOffersRestartAndLevelList() {
		start(0);
		choose(0);
		click(R.id.btnnext);
		// The countdown ends somewhere between 58 and 61 s after the click.
		idle(58000);
		assertNull(ShadowDialog.getLatestDialog());
		idle(3000);
		// The positive button restarts the level from its first picture, even though the countdown
		// began on the second.
		answer("午时三刻已到", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Level 1-1", text(R.id.findittitle));
		assertTrue(shows(R.id.img01, R.drawable.c0101a));

		idle(61000);
		answer("午时三刻已到", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(listShown());
	}

	@Test
	public void missCostsSixSeconds() {
		start(0);
		choose(0);
		touch(R.id.img01, 0, 0);
		// Compared with the 58 to 61 s window above, the miss brings the time out before 55 s but
		// not before 52 s.
		idle(52000);
		assertNull(ShadowDialog.getLatestDialog());
		idle(3000);
		dialog("午时三刻已到");
	}

	@Test
	public void secondPictureUnlocksNextLevel() {
		start(1);
		choose(1);
		click(R.id.btnnext);
		assertEquals("Level 2-2", text(R.id.findittitle));
		click(R.id.btnnext);
		assertEquals("Level 3-1", text(R.id.findittitle));
		// Finishing level 2's second picture saves 2, shows a toast and unlocks the third button.
		assertEquals(2, savedPassed());
		assertEquals("第3关已解锁", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.d03, imageRes(levelButton(2)));
	}

	@Test
	public void replayKeepsProgressAndLastPictureWins() {
		start(11);
		choose(0);
		click(R.id.btnnext);
		click(R.id.btnnext);
		// Replaying an earlier level leaves the saved count unchanged and shows no toast.
		assertEquals(11, savedPassed());
		assertEquals(0, ShadowToast.shownToastCount());

		activity.onBackPressed();
		choose(11);
		click(R.id.btnnext);
		click(R.id.btnnext);
		// After the last level's second picture a congratulation dialog appears in place of a next
		// level.
		answer("恭喜全部过关！", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(listShown());
	}

	@Test
	public void testViewBoxesEveryTaggedRect() {
		start(0);
		choose(0);
		click(R.id.btntest);
		List<Rect> tags = tags(R.raw.c0101);
		// Test mode boxes every tag, including those where the pictures match, so there are more
		// than three.
		assertTrue(tags.size() > 3);
		for (Rect r : tags)
			assertTrue(boxed(R.id.img01, r) && boxed(R.id.img02, r));
	}

	@Test
	public void backStopsCountdownThenFinishes() {
		start(0);
		choose(0);
		// The first back press returns to the list and cancels the countdown; the second one
		// finishes the activity.
		activity.onBackPressed();
		assertTrue(listShown());
		idle(61000);
		assertNull(ShadowDialog.getLatestDialog());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A fresh activity replaces both fields, showing that destroying it also cancels the
		// countdown.
		start(0);
		choose(0);
		controller.pause().stop().destroy();
		idle(61000);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
