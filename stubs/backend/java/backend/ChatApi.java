// Stand-in for the app's backend server (not the real one): paid chat endpoints.
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** chat/isBuys, chatStart, feedback, billingStart, chatEnd, comment. A user in a chat is busy
 *  (status 20) from chatStart to chatEnd. Chat money goes through the ledger. */
final class ChatApi {
    static final int IDLE = 10, BUSY = 20;
    static final String TEXT = "10", VOICE = "20", VIDEO = "30", TRIAL = "5";
    /** Ledger types of chat income and chat expense. */
    static final int IN_CHAT = 30, OUT_CHAT = 10030;
    /** feedback's data on a refusal: "20" warns and the chat goes on, "10" ends it. */
    static final String WARN = "20", END = "10";

    private final Backend b;
    private final Store s;

    private ChatApi(Backend b) { this.b = b; this.s = b.store; }

    static void register(Backend b) {
        ChatApi c = new ChatApi(b);
        b.route("chat/isBuys", c::isBuys);
        b.route("chat/chatStart", c::chatStart);
        b.route("chat/feedback", c::feedback);
        b.route("chat/billingStart", c::billingStart);
        b.route("chat/chatEnd", c::chatEnd);
        b.route("chat/comment", c::comment);
    }

    /** Whether the user takes this chat now: false when not selling, busy, or (trial) trials off;
     *  refused when my balance does not cover one minute (one message for text). */
    private Object isBuys(Backend.Request r) {
        Store.User me = b.user(r);
        Store.User other = userOf(r.get("userId"));
        String type = r.get("type");
        if (!other.sellSwitch || other.status != IDLE || (TRIAL.equals(type) && !other.tryChatSwitch)) return false;
        BigDecimal price = price(other, type);
        if (price != null && me.rmb.compareTo(price) < 0) throw Backend.refuse("余额不足，请先充值");
        return true;
    }

    /** The callee opens the record as slave; userId is the caller, the master. */
    private Object chatStart(Backend.Request r) {
        Store.User slave = b.user(r);
        Store.User master = userOf(r.get("userId"));
        String type = r.get("type");
        if (!TRIAL.equals(type) && !VOICE.equals(type) && !VIDEO.equals(type)) throw Backend.refuse("聊天类型错误");
        Store.ChatRecord c = s.addChatRecord(master, slave, type, r.get("groupId"));
        master.status = BUSY;
        slave.status = BUSY;
        return json(c);
    }

    /** Each minute's heartbeat of both sides; the caller's ("10") pays the minute of a paid chat. */
    private Object feedback(Backend.Request r) {
        Store.User u = b.user(r);
        Store.ChatRecord c = recordOf(r, u);
        if (c.ended) throw refusal("聊天已结束", END);
        if ("10".equals(r.get("type")) && u.id == c.masterId && !TRIAL.equals(c.type)) {
            Store.User slave = s.users.get(c.slaveId);
            BigDecimal price = price(slave, c.type);
            if (u.rmb.compareTo(price) < 0) throw refusal("余额不足，聊天结束", END);
            payMinute(c, u, slave, price);
            if (u.rmb.compareTo(price) < 0) throw refusal("余额不足一分钟，请及时充值", WARN);
        }
        return json(c);
    }

    /** The caller turns a trial into a paid voice chat and pays its first minute. */
    private Object billingStart(Backend.Request r) {
        Store.User u = b.user(r);
        Store.ChatRecord c = recordOf(r, u);
        if (c.ended || u.id != c.masterId || !TRIAL.equals(c.type)) throw Backend.refuse("不能转为付费聊天");
        Store.User slave = s.users.get(c.slaveId);
        BigDecimal price = price(slave, VOICE);
        if (u.rmb.compareTo(price) < 0) throw Backend.refuse("余额不足，请先充值");
        c.type = VOICE;
        payMinute(c, u, slave, price);
        return json(c);
    }

    private Object chatEnd(Backend.Request r) {
        Store.User u = b.user(r);
        Store.ChatRecord c = recordOf(r, u);
        c.ended = true;
        s.users.get(c.masterId).status = IDLE;
        s.users.get(c.slaveId).status = IDLE;
        return json(c);
    }

    /** The caller rates the chat; the callee's star level becomes the mean of their ratings. */
    private Object comment(Backend.Request r) {
        Store.User u = b.user(r);
        Store.ChatRecord c = recordOf(r, u);
        if (u.id != c.masterId) throw Backend.refuse("只有发起聊天的一方可以评价");
        int star;
        try { star = Integer.parseInt(r.get("star").trim()); } catch (RuntimeException e) { star = 0; }
        if (star < 1 || star > 5) throw Backend.refuse("请选择星级");
        c.star = star;
        int sum = 0, n = 0;
        for (Store.ChatRecord other : s.chatRecords.values()) {
            if (other.slaveId == c.slaveId && other.star != null) { sum += other.star; n++; }
        }
        s.users.get(c.slaveId).starLevel = new BigDecimal(sum).divide(new BigDecimal(n), 1, RoundingMode.HALF_UP).toPlainString();
        return Backend.OK;
    }

    // ---- helpers ----

    private void payMinute(Store.ChatRecord c, Store.User master, Store.User slave, BigDecimal price) {
        String kind = VIDEO.equals(c.type) ? "视频聊天" : "语音聊天";
        s.book(master, OUT_CHAT, kind, "与" + slave.name + kind + "1分钟", price);
        s.book(slave, IN_CHAT, kind, "与" + master.name + kind + "1分钟", price);
        c.minutes++;
        c.amount = c.amount.add(price);
    }

    private Store.User userOf(String userId) {
        Store.User u = s.userByIdOrCode(userId);
        if (u == null) throw Backend.refuse("用户不存在");
        return u;
    }

    /** By chatChargeRecordId, else the newest record of masterUserId and slaveUserId; the caller
     *  must be one of its two users. */
    private Store.ChatRecord recordOf(Backend.Request r, Store.User u) {
        Store.ChatRecord c = null;
        if (r.get("chatChargeRecordId") != null) {
            try { c = s.chatRecords.get(Integer.valueOf(r.get("chatChargeRecordId").trim())); } catch (NumberFormatException ignored) { }
        } else {
            for (Store.ChatRecord x : s.chatRecords.values()) {
                if (String.valueOf(x.masterId).equals(r.get("masterUserId")) && String.valueOf(x.slaveId).equals(r.get("slaveUserId"))) c = x;
            }
        }
        if (c == null || (c.masterId != u.id && c.slaveId != u.id)) throw Backend.refuse("聊天记录不存在");
        return c;
    }

    /** The user's price for one minute (voice, video) or one text chat; none for a trial. */
    private static BigDecimal price(Store.User u, String type) {
        if (TEXT.equals(type)) return new BigDecimal(u.priceOfTextChat);
        if (VOICE.equals(type)) return new BigDecimal(u.priceOfVoiceChat);
        if (VIDEO.equals(type)) return new BigDecimal(u.priceOfVideoChat);
        return null;
    }

    private static Backend.Refusal refusal(String message, String data) {
        Backend.Refusal f = Backend.refuse(message);
        f.data = data;
        return f;
    }

    private static JsonObject json(Store.ChatRecord c) {
        JsonObject o = new JsonObject();
        o.addProperty("chatChargeRecordId", String.valueOf(c.id));
        o.addProperty("masterUserId", String.valueOf(c.masterId));
        o.addProperty("slaveUserId", String.valueOf(c.slaveId));
        o.addProperty("type", c.type);
        o.addProperty("groupId", c.groupId);
        o.addProperty("minutes", c.minutes);
        o.addProperty("rmbCount", Store.money(c.amount));
        return o;
    }
}
