package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.fragment.FragmentGift;
import com.galdarix.sgj.fragment.FragmentGiftDetalis;
import com.galdarix.sgj.http.RequestingServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

/** Giving a gift: the grid, a gift's page, the gift going through, and a gift above the balance. */
public class GiftActivityTest extends SignedInTest {

	/**
	 * Built as a BigDecimal so the tests compare with compareTo, which treats 5.0 and 5.00 as
	 * equal where equals would not.
	 */
	private BigDecimal balance() {
		return new BigDecimal(((User) call(RequestingServer::getMyInfo)).calRmbCount);
	}

	/**
	 * Looks the gift up in the server's gift list by exact name; the first match wins, and an
	 * absent name fails the test with that name as the message.
	 */
	private Gift gift(String name) {
		for (Gift g : (List<Gift>) call(RequestingServer::getGiftList)) if (g.getName().equals(name)) return g;
		throw new AssertionError(name);
	}

	/** The grid cell showing the gift, once the grid has laid it out. */
	/** The grid's cell (inside its row) that shows the gift's name. */
	private static View cell(final ViewGroup grid, String name) {
		// A one-slot array so the polling lambda can hand back the cell it found.
		final View[] cell = new View[1];
		waitFor(() -> {
			// Each poll lets the main looper run 20 ms, so the grid's adapter and layout passes
			// happen between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (int i = 0; i < grid.getChildCount(); i++) {
				// Cells are searched two levels down, inside the grid's row groups; other children
				// are skipped. When a name appears twice, the last cell seen wins.
				if (!(grid.getChildAt(i) instanceof ViewGroup)) continue;
				ViewGroup row = (ViewGroup) grid.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) {
					TextView tv = (TextView) row.getChildAt(j).findViewById(R.id.tv_name);
					if (tv != null && name.contentEquals(tv.getText())) cell[0] = row.getChildAt(j);
				}
			}
			// A width of zero means the cell is not laid out yet, and `tap` needs its real size to
			// hit its middle.
			return cell[0] != null && cell[0].getWidth() > 0;
		});
		return cell[0];
	}

	/** A real tap on the middle of the cell, in the grid's coordinates. */
	private static void tap(ViewGroup grid, View cell) {
		int[] g = new int[2], c = new int[2];
		grid.getLocationInWindow(g);
		cell.getLocationInWindow(c);
		// The window offsets are subtracted to get grid coordinates; e.g. grid at (0,100), cell at
		// (120,300) sized 100×80 gives x=120+50=170, y=200+40=240.
		float x = c[0] - g[0] + cell.getWidth() / 2f, y = c[1] - g[1] + cell.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Both events share down-time t and the same point, with the up 30 ms later, so the pair
		// reads as a click rather than a move. The one-second idle after it lets the click handler
		// and its posted work run.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void givesAGiftFromTheGridAndClosesBothGiftScreens() {
		logIn("13900000003");
		BigDecimal before = balance();
		// The group id is put explicitly as null, for giving to a single user.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftActivity.class)
				.putExtra("user_id", "10001").putExtra("group_id", (String) null);
		Activity gifts = open(GiftActivity.class, intent);
		ViewGroup grid = (ViewGroup) gifts.findViewById(R.id.gridView);
		assertEquals("￥：1.00", text(cell(grid, "玫瑰"), R.id.tv_price));

		tap(grid, cell(grid, "咖啡"));
		Intent next = nextStarted();
		assertEquals(GiveGiftActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10001", next.getStringExtra("user_id"));
		Activity give = open(GiveGiftActivity.class, next);
		assertEquals("5.00元", text(give.getWindow().getDecorView(), R.id.tv_price));
		assertEquals("礼物介绍：请你喝杯咖啡，聊聊天吧", text(give.getWindow().getDecorView(), R.id.tv_gift_introduction));

		click(give, R.id.btn_immediately_give_away);
		// Giving from the detail page finishes both the detail page and the grid screen underneath
		// it.
		waitFor(() -> give.isFinishing() && gifts.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> GiveGiftActivity.ACTION.equals(i.getAction())));
		// The balance must fall by exactly the 5.00 shown on the coffee's page.
		assertEquals(0, before.subtract(new BigDecimal("5.00")).compareTo(balance()));
	}

	/** The call's gift panel, on a screen that closes (the call ends) before the gift's reply. */
	@Test
	public void aGiftFromTheCallPanelIsAnnouncedWhenTheScreenClosedFirst() {
		logIn("13900000003");
		BigDecimal before = balance();
		// A bare FragmentActivity hosts the panel, standing in for the call screen.
		ActivityController<FragmentActivity> call = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentGift panel = FragmentGift.newInstance();
		Bundle args = new Bundle();
		args.putString("user_id", "10001");
		panel.setArguments(args);
		call.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commit();
		// Idling runs the committed transaction, so the panel's view and grid exist before they
		// are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup grid = (ViewGroup) call.get().findViewById(R.id.gridView);
		tap(grid, cell(grid, "玫瑰"));
		click(call.get(), R.id.btn_immediately_give_away);
		// The host is destroyed right after the give click, so the charge and the
		// FragmentGiftDetalis broadcast are checked after the screen is gone.
		call.pause().stop().destroy();
		assertEquals(0, before.subtract(new BigDecimal("1.00")).compareTo(balance()));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> FragmentGiftDetalis.ACTION.equals(i.getAction())));
	}

	@Test
	public void aGiftAboveTheBalanceIsRefusedWithTheServersMessage() {
		logIn("13900000003");
		BigDecimal before = balance();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiveGiftActivity.class)
				.putExtra("user_id", "10001").putExtra("item", gift("城堡"));
		Activity give = open(GiveGiftActivity.class, intent);
		click(give, R.id.btn_immediately_give_away);
		// The refusal appears as a toast carrying the server's text.
		waitFor(() -> "余额不足，请先充值".equals(lastToast()));
		// The screen stays open, and the balance is unchanged.
		assertFalse(give.isFinishing());
		assertEquals(0, before.compareTo(balance()));
	}
}
