// Stand-in for the app's backend server (not the real one): wealth endpoints (income and expense
// records, withdrawals, the WeChat recharge and its payment stand-in).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** wealth/getInList, getOutList, withdraw, withdrawList, wxRecharge, wxRechargeBack. Lists are
 *  newest first; {@code start} is a page index (a negative one counts as 0). */
final class WealthApi {
    static final String WITHDRAW_ALIPAY = "10", WITHDRAW_WEIXIN = "20";

    private final Backend b;
    private final Store s;

    private WealthApi(Backend b) { this.b = b; this.s = b.store; }

    static void register(Backend b) {
        WealthApi w = new WealthApi(b);
        b.route("wealth/getInList", r -> w.records(r, true));
        b.route("wealth/getOutList", r -> w.records(r, false));
        b.route("wealth/withdraw", w::withdraw);
        b.route("wealth/withdrawList", w::withdrawList);
        b.route("wealth/wxRecharge", w::wxRecharge);
        b.route("wealth/wxRechargeBack", w::wxRechargeBack);
    }

    private Object records(Backend.Request r, boolean in) {
        Store.User u = b.user(r);
        BigDecimal allIn = BigDecimal.ZERO, allOut = BigDecimal.ZERO;
        List<Store.LedgerEntry> mine = new ArrayList<Store.LedgerEntry>();
        for (Store.LedgerEntry e : s.ledger) {
            if (e.userId != u.id) continue;
            if (e.in()) allIn = allIn.add(e.amount);
            else allOut = allOut.add(e.amount);
            if (e.in() == in) mine.add(e);
        }
        Collections.reverse(mine);
        JsonArray records = new JsonArray();
        for (Store.LedgerEntry e : page(mine, r)) {
            JsonObject o = new JsonObject();
            o.addProperty("userRmbRecordId", e.id);
            o.addProperty("createDate", e.createdAt);
            o.addProperty("name", e.name);
            o.addProperty("detail", e.detail);
            o.addProperty("type", e.type);
            o.addProperty("rmbCount", Store.money(e.amount));
            records.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("allIncomeCount", Store.money(allIn));
        data.addProperty("allPayCount", Store.money(allOut));
        data.add("records", records);
        return data;
    }

    /** Checks the password, the method's bound account and the balance; then debits and leaves a
     *  pending withdrawal. */
    private Object withdraw(Backend.Request r) {
        Store.User u = b.user(r);
        BigDecimal amount = amount(r.get("rmbCount"), "请输入正确的提现金额");
        if (!u.password.equals(r.get("password"))) throw Backend.refuse("密码错误");
        String type = r.get("withdrawType") == null ? "" : r.get("withdrawType").trim();
        String detail;
        if (type.equals(WITHDRAW_ALIPAY)) {
            if (u.withdrawalPayEmail.isEmpty() || u.withdrawalPayName.isEmpty()) throw Backend.refuse("请先绑定支付宝账号");
            detail = "提现到支付宝 " + u.withdrawalPayEmail;
        } else if (type.equals(WITHDRAW_WEIXIN)) {
            if (u.openId.isEmpty() || !u.openId.equals(r.get("openId"))) throw Backend.refuse("请先绑定微信");
            detail = "提现到微信";
        } else {
            throw Backend.refuse("提现方式错误");
        }
        if (amount.compareTo(u.calRmb) > 0) throw Backend.refuse("余额不足");
        s.book(u, Store.OUT_WITHDRAW, "提现", detail, amount);
        s.addWithdrawal(u, Integer.parseInt(type), amount);
        return Backend.OK;
    }

    private Object withdrawList(Backend.Request r) {
        Store.User u = b.user(r);
        List<Store.Withdrawal> mine = new ArrayList<Store.Withdrawal>();
        for (Store.Withdrawal w : s.withdrawals) if (w.userId == u.id) mine.add(w);
        Collections.reverse(mine);
        JsonArray list = new JsonArray();
        for (Store.Withdrawal w : page(mine, r)) {
            JsonObject o = new JsonObject();
            o.addProperty("userRmbWithdrawId", w.id);
            o.addProperty("rmbCount", Store.money(w.amount));
            o.addProperty("withdrawType", w.type);
            o.addProperty("withdrawTypeName", w.type == 10 ? "支付宝" : "微信");
            o.addProperty("withdrawalPayEmail", w.payEmail);
            o.addProperty("wxReUserName", w.wxName);
            o.addProperty("resultTypeName", w.result);
            o.addProperty("createDate", w.createdAt);
            list.add(o);
        }
        return list;
    }

    /** Opens a pending order; the app then has it paid through the payment stand-in. */
    private Object wxRecharge(Backend.Request r) {
        Store.User u = b.user(r);
        Store.RechargeOrder o = s.addRechargeOrder(u, amount(r.get("rmbCount"), "请输入正确的充值金额"));
        System.out.println("[backend] recharge order " + o.orderId + " of " + Store.money(o.amount) + " awaits payment");
        JsonObject data = new JsonObject();
        data.addProperty("orderId", o.orderId);
        data.addProperty("prepayId", o.prepayId);
        return data;
    }

    /** Completes the user's latest open order: credits it only when the payment stand-in says paid. */
    private Object wxRechargeBack(Backend.Request r) {
        Store.User u = b.user(r);
        Store.RechargeOrder open = null;
        for (Store.RechargeOrder o : s.rechargeOrders.values()) if (o.userId == u.id && !o.credited) open = o;
        if (open == null) throw Backend.refuse("没有待支付的充值订单");
        if (!open.paid) throw Backend.refuse("订单尚未支付，余额未变");
        open.credited = true;
        s.book(u, Store.IN_RECHARGE, "充值", "微信充值 " + open.orderId, open.amount);
        return Backend.OK;
    }

    // ---- helpers ----

    private static <T> List<T> page(List<T> all, Backend.Request r) {
        int size = number(r, "size", 20);
        if (size <= 0) size = 20;
        int from = Math.max(0, number(r, "start", 0)) * size;
        return from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static int number(Backend.Request r, String key, int absent) {
        if (r.get(key) == null) return absent;
        try {
            return Integer.parseInt(r.get(key).trim());
        } catch (NumberFormatException e) {
            throw Backend.refuse("参数错误：" + key);
        }
    }

    /** A positive amount of yuan with at most two decimals. */
    private static BigDecimal amount(String value, String message) {
        try {
            BigDecimal a = new BigDecimal(value.trim());
            if (a.signum() > 0 && a.stripTrailingZeros().scale() <= 2) return a;
        } catch (RuntimeException ignored) {
        }
        throw Backend.refuse(message);
    }
}
