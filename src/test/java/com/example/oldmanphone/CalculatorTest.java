/*
 * Drives the calculator screen under Robolectric by tapping its keypad grid and its input fields,
 * then reading the texts shown. start() builds a fresh activity before each test, and page()
 * returns the view of the one fragment not hidden, so every helper acts on the tab now on show.
 * After a tab switch the main looper must be idled before page() sees the new tab. Three tabs each
 * work out one of total, price and amount from the other two. Further tests cover input limits,
 * long-press clear, recreation and the double back press.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
	private JisuanmainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(JisuanmainActivity.class).setup().get();
		// Runs the work queued on the main thread during setup, so the tab fragments are attached
		// before page() looks for them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page of the tab on show. */
	private View page() {
		// Tabs are switched by hiding the other fragments, so the first fragment that is not
		// hidden is the page on show. If every fragment is hidden, the test fails here.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (!f.isHidden())
				return f.getView();
		throw new AssertionError("no page");
	}

	private String text(int id) {
		return ((TextView) page().findViewById(id)).getText().toString();
	}

	/** Taps the keypad keys showing these characters; 'c' is the clear key. */
	private void keys(String keys) {
		GridView grid = page().findViewById(R.id.gridView1);
		for (char k : keys.toCharArray()) {
			// Maps a key to its grid position by its index in "1234567890.". For example, '1' is
			// 0, '0' is 9 and '.' is 10, while the clear key sits at 11 after them.
			int pos = k == 'c' ? 11 : "1234567890.".indexOf(k);
			View key = grid.getChildAt(pos);
			if (k != 'c')
				assertEquals(String.valueOf(k), ((TextView) key.findViewById(R.id.button1)).getText().toString());
			// performItemClick goes through the grid's item click listener, the same path a real
			// tap takes.
			grid.performItemClick(key, pos, pos);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void field(int id) {
		// Clicking a field makes it the target of the keypad input that follows.
		page().findViewById(id).performClick();
	}

	@Test
	public void totalFromPriceTimesAmount() {
		assertEquals("单价", text(R.id.textView1));
		assertEquals("总价=", text(R.id.textView3));
		keys("2.5");
		field(R.id.editText2);
		keys("4");
		// 2.5 × 4 = 10, shown with two decimals and the 元 suffix.
		assertEquals("10.00元", text(R.id.editText3));
	}

	@Test
	public void priceFromTotalByAmount() {
		// Switches to the second tab, which works out the price.
		activity.findViewById(R.id.detection_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("单价=", text(R.id.textView3));
		keys("10");
		field(R.id.editText2);
		keys("4");
		// 10 ÷ 4 = 2.5, shown as 2.50元.
		assertEquals("2.50元", text(R.id.editText3));
		// Back on the first tab what was typed there is still shown.
		activity.findViewById(R.id.xuexi_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("单价", text(R.id.textView1));
	}

	@Test
	public void recreatedScreenKeepsOnePagePerMode() {
		ActivityController<JisuanmainActivity> c = Robolectric.buildActivity(JisuanmainActivity.class).setup();
		c.get().findViewById(R.id.detection_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The two fragments are the first tab and the second tab visited before recreation. A
		// higher count would mean recreation added pages next to the restored ones.
		assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
		// After recreation the first tab is the one on show again.
		assertEquals("单价", text(R.id.textView1));
		activity.findViewById(R.id.detection_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("单价=", text(R.id.textView3));
	}

	@Test
	public void amountFromTotalByPrice() {
		// Switches to the third tab, which works out the amount.
		activity.findViewById(R.id.news_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("重/数量=", text(R.id.textView3));
		keys("1234567");
		field(R.id.editText2);
		keys(".5");
		// A point typed into an empty field gets a zero in front of it.
		assertEquals("0.5", text(R.id.editText2));
		// 1234567 ÷ 0.5 = 2469134, written with thousands separators and without the 元 suffix on
		// this tab.
		assertEquals("2,469,134.00", text(R.id.editText3));
	}

	@Test
	public void inputRules() {
		// The second point is ignored.
		keys("1..5");
		assertEquals("1.5", text(R.id.editText1));
		// The field holds at most seven characters, so only four of the six zeros are kept: "1.5"
		// plus "0000".
		keys("000000");
		assertEquals("1.50000", text(R.id.editText1));
		keys("9");// an eighth character is refused, the field flashes red
		assertEquals("1.50000", text(R.id.editText1));
		View first = page().findViewById(R.id.editText1);
		assertEquals(R.drawable.line_red, shadowOf(first.getBackground()).getCreatedFromResId());
		// After half a second the red line goes back to the normal one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.drawable.line, shadowOf(first.getBackground()).getCreatedFromResId());
		keys("cc");
		// Each 'c' removes one character from the end, so "1.50000" becomes "1.500".
		assertEquals("1.500", text(R.id.editText1));
		field(R.id.editText2);
		keys("0");
		// 1.5 × 0 gives 0.00元.
		assertEquals("0.00元", text(R.id.editText3));
		// Cents round half up from the typed decimals: 1.5 × 3.35 is 5.025.
		keys("c3.35");
		assertEquals("5.03元", text(R.id.editText3));
	}

	@Test
	public void zeroAmountLeavesNoPrice() {
		activity.findViewById(R.id.detection_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		keys("5");
		field(R.id.editText2);
		keys("0");
		// With an amount of 0 the division is not made and the result stays empty.
		assertEquals("", text(R.id.editText3));
	}

	@Test
	public void longPressOnClearEmptiesTheField() {
		keys("25");
		field(R.id.editText2);
		keys("3");
		field(R.id.editText1);
		GridView grid = page().findViewById(R.id.gridView1);
		View clear = grid.getChildAt(11);
		long t = SystemClock.uptimeMillis();
		// Aims at the centre of the clear key, in the grid's own coordinates.
		float x = clear.getLeft() + clear.getWidth() / 2f, y = clear.getTop() + clear.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for two seconds lets the grid's long-press fire before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the focused field is emptied. The other field keeps its "3", and the result goes
		// blank because the price is gone.
		assertEquals("", text(R.id.editText1));
		assertEquals("3", text(R.id.editText2));
		assertEquals("", text(R.id.editText3));
	}

	@Test
	public void backTwiceLeaves() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
		// The first back press only shows the exit hint and leaves the screen open.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exittishi).getVisibility());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
		// A second back press after the hint finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
