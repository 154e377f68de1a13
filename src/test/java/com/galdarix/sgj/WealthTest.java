/*
 * Tests the account screens against the backend, each test starting as a new user registered by
 * registerUser with a fresh mobile. Money arrives only through recharge, which creates an order,
 * marks it paid on the backend and confirms it; withdrawals go through RequestingServer directly
 * or through the withdrawal screens, and the record screens are then checked for totals, rows and
 * paging. pull drives the pull-to-refresh views with synthetic touch events, up at the end of a
 * list for the next page and down at the top for a reload.
 */
package com.galdarix.sgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdarix.sgj.bean.Data;
import com.galdarix.sgj.bean.GoldRecord;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** My account: balance, recharge, income and expense records, withdrawals, Alipay binding. */
public class WealthTest extends BackendTest {
	/**
	 * Static, so each test in the run gets its own mobile: the first is 137000000 followed by 11,
	 * the next by 12.
	 */
	private static int lastMobile = 10;
	private Activity screen;

	/** Each test starts as a newly registered user with no money (stored as the app does). */
	@Before
	public void registerUser() {
		// Kept as a context for the test that stores a different user.
		screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		String mobile = "137000000" + (++lastMobile);
		call((a, l) -> RequestingServer.sendValicode(a, mobile, l));
		// codeFor reads the code the previous call made the backend send, so the two calls must
		// run in this order.
		call((a, l) -> RequestingServer.regist(a, mobile, backend.codeFor(mobile), "abc123", "", l));
	}

	/** Money for the user the honest way: an order that the test, as the payer, marks paid. */
	private void recharge(String amount) {
		Data order = (Data) call((a, l) -> RequestingServer.wxRecharge(a, amount, l));
		// markPaid must find the new order; wxRechargeBack then confirms it so the balance is
		// credited.
		assertTrue(backend.markPaid(order.orderId));
		call(RequestingServer::wxRechargeBack);
	}

	/** 100 in, then 21 withdrawals of 1: one more than a page. */
	private void twentyOneWithdrawals() {
		recharge("100");
		call((a, l) -> RequestingServer.bindingAlipay(a, "me@example.com", "张三", l));
		// Withdrawals of 1 each leave 100 - 21 = 79 and 21 expense records.
		for (int i = 0; i < 21; i++) withdrawToAlipay("1");
	}

	private void withdrawToAlipay(String amount) {
		// An empty string is what a successful withdraw yields here.
		assertEquals("", call((a, l) -> RequestingServer.withdraw(a, amount, "abc123", "10", null, l)));
	}

	private static void waitForText(Activity a, int id, String expected) {
		waitFor(() -> expected.equals(text(a, id)));
	}

	private static ListAdapter rows(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter();
	}

	/** Drags a finger over the pull view: dy > 0 pulls down at the top, dy < 0 up at the end. */
	private static void pull(Activity a, int viewId, int listId, int dy) {
		ListView list = (ListView) a.findViewById(listId);
		// Selecting the first or last row puts the list at the edge where the gesture triggers a
		// refresh; the 50 ms idle lets the selection apply.
		list.setSelection(dy > 0 ? 0 : list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		View view = a.findViewById(viewId);
		long t = SystemClock.uptimeMillis();
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		// Down, a move of a tenth of dy, the full move, then up at the full offset; with dy = -400
		// the finger goes from y to y-40 to y-400, every event stamped with the same time t.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dy / 10 },
				{ MotionEvent.ACTION_MOVE, dy }, { MotionEvent.ACTION_UP, dy } };
		for (int[] m : moves) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], x, y + m[1], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theBalanceScreenShowsTheServersBalanceAndRefreshesOnReturn() {
		ActivityController<BalanceActivity> c = Robolectric.buildActivity(BalanceActivity.class).setup();
		BalanceActivity balance = c.get();
		waitForText(balance, R.id.myRmbCount, "0.00");
		assertEquals("0.00", text(balance, R.id.myJmbCount));

		recharge("12.5");
		// Pausing and resuming makes the screen ask the server again; it shows 12.50 while the
		// stored user keeps the server's 12.5.
		c.pause().resume();
		waitForText(balance, R.id.myRmbCount, "12.50");
		assertEquals("12.5", UserUtil.getUser(balance).calRmbCount);
	}

	@Test
	public void aRechargeCreditsOnlyOnceTheOrderIsPaid() {
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		waitForText(balance, R.id.myRmbCount, "0.00");
		click(balance, R.id.tv_recharge);
		assertEquals(RechargeActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Built directly rather than from the started intent.
		Activity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		type(recharge, R.id.et_amount, "30");
		click(recharge, R.id.btn_recharge);
		waitFor(() -> recharge.findViewById(R.id.btn_paid).getVisibility() == View.VISIBLE);
		// The order id is read from the text on screen as WX followed by digits, so the test can
		// mark that order paid.
		Matcher order = Pattern.compile("WX\\d+").matcher(text(recharge, R.id.tv_order));
		assertTrue(order.find());

		// Before the order is paid, confirming changes nothing: the screen stays open and the
		// server balance is still 0.00.
		click(recharge, R.id.btn_paid);
		waitFor(() -> "订单尚未支付，余额未变".equals(lastToast()));
		assertFalse(recharge.isFinishing());
		assertEquals("0.00", ((User) call(RequestingServer::getMyInfo)).calRmbCount);

		assertTrue(backend.markPaid(order.group()));
		click(recharge, R.id.btn_paid);
		waitFor(recharge::isFinishing);
		assertEquals("充值成功", lastToast());
		// The broadcast makes the open balance screen ask the server again.
		waitForText(balance, R.id.myRmbCount, "30.00");
	}

	@Test
	public void incomeAndExpenseTabsShowTotalsAndRowsAndPage() {
		twentyOneWithdrawals();
		Activity records = Robolectric.buildActivity(GoldRecordActivity.class).setup().get();
		waitForText(records, R.id.grsum1, "累计收入：￥100.00元");
		GoldRecord in = (GoldRecord) rows(records, R.id.grlist1).getItem(0);
		assertEquals("充值", in.name);
		assertEquals("+100.00元", in.detail);

		// The tab widget has real tabs because RealTabHost lets Android's own TabHost run.
		tap(((TabHost) records.findViewById(R.id.tabhost)).getTabWidget(), android.R.id.title, "支出");
		assertEquals(View.GONE, records.findViewById(R.id.grcontent1).getVisibility());
		waitForText(records, R.id.grsum2, "累计支出：￥21.00元");
		// 21 expense records fill the first page of 20, newest first, each -1.00.
		assertEquals(20, rows(records, R.id.grlist2).getCount());
		GoldRecord out = (GoldRecord) rows(records, R.id.grlist2).getItem(0);
		assertEquals("提现", out.name);
		assertEquals("-1.00元", out.detail);

		// Pulling up at the end loads page two, the 21st record.
		pull(records, R.id.grRefreshView2, R.id.grlist2, -400);
		waitFor(() -> rows(records, R.id.grlist2).getCount() == 21);

		withdrawToAlipay("2");
		// After one more withdrawal of 2, the pull down reloads: the total becomes 21 + 2 = 23 and
		// the list holds 22 rows with -2.00 first.
		pull(records, R.id.grRefreshView2, R.id.grlist2, 400);
		waitForText(records, R.id.grsum2, "累计支出：￥23.00元");
		assertEquals(22, rows(records, R.id.grlist2).getCount());
		assertEquals("-2.00元", ((GoldRecord) rows(records, R.id.grlist2).getItem(0)).detail);
	}

	@Test
	public void anIncomeReplyArrivingAfterTheSwitchToExpensesStaysOutOfThem() {
		recharge("10");
		call((a, l) -> RequestingServer.bindingAlipay(a, "me@example.com", "张三", l));
		withdrawToAlipay("1");
		// Only created, not yet started, so the tab switch below comes before the screen is
		// resumed.
		ActivityController<GoldRecordActivity> c = Robolectric.buildActivity(GoldRecordActivity.class).create();
		Activity records = c.get();
		// 支出 is chosen while the income request is still out.
		((TabHost) records.findViewById(R.id.tabhost)).setCurrentTab(1);
		c.start().resume().visible();
		waitForText(records, R.id.grsum1, "累计收入：￥10.00元");
		waitForText(records, R.id.grsum2, "累计支出：￥1.00元");
		// The expense list holds just its one withdrawal, none of the income rows.
		assertEquals(1, rows(records, R.id.grlist2).getCount());
		assertEquals("-1.00元", ((GoldRecord) rows(records, R.id.grlist2).getItem(0)).detail);
	}

	@Test
	public void aPullThatFailsEndsTheRefresh() {
		recharge("10");
		Activity records = Robolectric.buildActivity(GoldRecordActivity.class).setup().get();
		waitForText(records, R.id.grsum1, "累计收入：￥10.00元");
		// The port is kept so the finally block restarts the backend at the same address.
		int port = backend.port();
		backend.stop();
		try {
			pull(records, R.id.grRefreshView1, R.id.grlist1, 400);
			waitFor(() -> "请检查网络异常".equals(lastToast()));
		} finally {
			backend = Backend.start(port);
		}
		// The header is the refresh view's first child; its label back at the idle text shows the
		// refresh ended despite the failure.
		TextView header = (TextView) ((ViewGroup) records.findViewById(R.id.grRefreshView1)).getChildAt(0);
		assertEquals("下拉刷新", header.getText().toString());
	}

	@Test
	public void withdrawalRecordsStartAtTheFirstPageAndPage() {
		twentyOneWithdrawals();
		Activity records = Robolectric.buildActivity(RmbWithdrawRecordActivity.class).setup().get();
		// The adapter stays null until the first reply; then the first page holds 20 of the 21
		// records.
		waitFor(() -> rows(records, R.id.rmbWithdrawList) != null);
		assertEquals(20, rows(records, R.id.rmbWithdrawList).getCount());

		pull(records, R.id.rmbWithdrawRefreshView, R.id.rmbWithdrawList, -400);
		waitFor(() -> rows(records, R.id.rmbWithdrawList).getCount() == 21);

		withdrawToAlipay("3");
		pull(records, R.id.rmbWithdrawRefreshView, R.id.rmbWithdrawList, 400);
		// The pull down after a third withdrawal shows 22 rows with the new 3.00 first.
		waitFor(() -> rows(records, R.id.rmbWithdrawList).getCount() == 22);
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) rows(records, R.id.rmbWithdrawList).getItem(0);
		assertEquals("3.00", row.get("rmbWithdrawCount"));
	}

	@Test
	public void anAlipayWithdrawalBindsFirstIsCheckedAndLowersTheBalance() {
		recharge("50");
		Activity select = Robolectric.buildActivity(WithdrawalsSelectActivity.class).setup().get();
		// With no account bound, the pay button starts the binding screen for a result; once
		// bound, the same button opens the withdrawal screen.
		click(select, R.id.btn_pay);
		Intent binding = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(BindingActivity.class.getName(), binding.getComponent().getClassName());

		Activity bind = Robolectric.buildActivity(BindingActivity.class).setup().get();
		type(bind, R.id.et_alipay_account, "me@example.com");
		type(bind, R.id.et_alipay_name, "张三");
		click(bind, R.id.btn_binding);
		waitFor(bind::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		assertEquals("me@example.com", UserUtil.getUser(bind).withdrawalPayEmail);

		click(select, R.id.btn_pay);
		assertEquals(WithdrawalsActivity.class.getName(), nextStarted().getComponent().getClassName());
		Activity withdraw = Robolectric.buildActivity(WithdrawalsActivity.class).setup().get();
		assertEquals("提现到支付宝：me@example.com（张三）", text(withdraw, R.id.tv_account));
		// 80 is more than the balance of 50 and wrong1 is not the password; each case waits for
		// its toast.
		String[][] refused = { { "80", "abc123", "余额不足" }, { "20", "wrong1", "密码错误" } };
		for (String[] r : refused) {
			type(withdraw, R.id.et_amount, r[0]);
			type(withdraw, R.id.et_password, r[1]);
			click(withdraw, R.id.btn_withdraw);
			waitFor(() -> r[2].equals(lastToast()));
		}
		// The amount field still holds 20 from the last refused case, so this withdrawal takes 50
		// - 20 = 30 as the balance shows next.
		type(withdraw, R.id.et_password, "abc123");
		click(withdraw, R.id.btn_withdraw);
		waitFor(withdraw::isFinishing);

		Activity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		waitForText(balance, R.id.myRmbCount, "30.00");
		Activity records = Robolectric.buildActivity(RmbWithdrawRecordActivity.class).setup().get();
		waitFor(() -> rows(records, R.id.rmbWithdrawList) != null);
		assertEquals(1, rows(records, R.id.rmbWithdrawList).getCount());
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) rows(records, R.id.rmbWithdrawList).getItem(0);
		assertEquals("20.00", row.get("rmbWithdrawCount"));
		assertEquals("支付宝，me@example.com", row.get("rmbWithdrawAccount"));
		// A new withdrawal is listed as still in process.
		assertEquals("处理中", row.get("rmbWithdrawStatus"));
	}

	@Test
	public void aWeixinWithdrawalGoesToTheBoundWeixinAccount() {
		// 阿杰 (10002) is bound to WeChat on the server.
		UserUtil.saveUser(screen, (User) call((a, l) -> RequestingServer.login(a, "13900000002", "abc123", l)));
		// Recharged after the switch, so the 10 is there for the withdrawal below.
		recharge("10");
		Activity select = Robolectric.buildActivity(WithdrawalsSelectActivity.class).setup().get();
		// Chooses the WeChat option before pressing pay.
		click(select, R.id.ll_wxpay);
		click(select, R.id.btn_pay);
		assertEquals(WxWithdrawsActivity.class.getName(), nextStarted().getComponent().getClassName());

		Activity withdraw = Robolectric.buildActivity(WxWithdrawsActivity.class).setup().get();
		type(withdraw, R.id.et_amount, "10");
		type(withdraw, R.id.et_password, "abc123");
		click(withdraw, R.id.btn_withdraw);
		waitFor(withdraw::isFinishing);

		Activity records = Robolectric.buildActivity(RmbWithdrawRecordActivity.class).setup().get();
		waitFor(() -> rows(records, R.id.rmbWithdrawList) != null);
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) rows(records, R.id.rmbWithdrawList).getItem(0);
		assertEquals("微信，阿杰", row.get("rmbWithdrawAccount"));
	}

	@Test
	public void theAlipayScreenShowsTheBindingAndTakesANewOne() {
		call((a, l) -> RequestingServer.bindingAlipay(a, "old@example.com", "张三", l));
		AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class).setup().get();
		ListView list = (ListView) alipay.findViewById(R.id.listView);
		// populateItems lays out the list rows so getChildAt finds them: row 0 holds the account
		// and row 1 the name.
		shadowOf(list).populateItems();
		assertEquals("old@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.value_tv)).getText().toString());
		assertEquals("张三", ((TextView) list.getChildAt(1).findViewById(R.id.value_tv)).getText().toString());

		click(alipay, R.id.btn_right_text);
		Intent binding = shadowOf(alipay).getNextStartedActivityForResult().intent;
		assertEquals(BindingActivity.class.getName(), binding.getComponent().getClassName());
		Activity bind = Robolectric.buildActivity(BindingActivity.class).setup().get();
		// The binding screen starts filled with the current account.
		assertEquals("old@example.com", text(bind, R.id.et_alipay_account));
		type(bind, R.id.et_alipay_account, "new@example.com");
		click(bind, R.id.btn_binding);
		waitFor(bind::isFinishing);

		// The result is delivered by hand with no data; the rows are laid out again to see the new
		// account.
		shadowOf(alipay).receiveResult(binding, Activity.RESULT_OK, null);
		shadowOf(list).populateItems();
		assertEquals("new@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.value_tv)).getText().toString());
	}
}
