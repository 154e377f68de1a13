// Stand-in for the app's backend server (not the real one): the state it keeps in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All server state. Callers hold the Store's monitor (Backend does this around every request). */
final class Store {
    /** The app logs into chat as huanxinUserName+mobile with password huanxinPassword+mobile. */
    static final String HX_USER_PREFIX = "sgj";
    static final String HX_PASS_PREFIX = "hx";
    static final long CODE_LIFETIME_MS = 30L * 60 * 1000;

    static final class User {
        final int id;
        final long createdAt = System.currentTimeMillis();
        String mobile, password, name, sex = "10";
        String headImagePath = "", bannerImagePath = "", occupation = "", horoscope = "";
        String myCode, inviterId = "", imei = "", jpushId = "", openId = "";
        String withdrawalPayEmail = "", withdrawalPayName = "";
        String starLevel = "0";
        int fansCount, receivedGiftCount, allFansCount, photoFeedbackNotReadCount;
        BigDecimal rmb = BigDecimal.ZERO, jmb = BigDecimal.ZERO, calRmb = BigDecimal.ZERO, calJmb = BigDecimal.ZERO;
        /** callSwitch mirrors "online": set by login/heartbeat, cleared when the last session ends. */
        boolean callSwitch, sellSwitch, tryChatSwitch, notifySwitch = true, hideDistance;
        String priceOfTextChat = "1.00", priceOfVoiceChat = "2.00", priceOfVideoChat = "3.00";
        List<String> tags = new ArrayList<String>();
        Double longitude, latitude;
        long lastSeen;
        /** 10 idle, 20 busy (in a call). */
        int status = 10;

        User(int id) { this.id = id; }

        String userId() { return String.valueOf(id); }

        /** The User JSON the app reads (never the password). sk may be null. */
        JsonObject toJson(String sk) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", userId());
            o.addProperty("name", name);
            o.addProperty("sex", sex);
            o.addProperty("mobile", mobile);
            o.addProperty("headImagePath", headImagePath);
            o.addProperty("bannerImagePath", bannerImagePath);
            o.addProperty("occupation", occupation);
            o.addProperty("horoscope", horoscope);
            o.addProperty("starLevel", starLevel);
            o.addProperty("fansCount", String.valueOf(fansCount));
            o.addProperty("receivedGiftCount", String.valueOf(receivedGiftCount));
            o.addProperty("allFansCount", String.valueOf(allFansCount));
            o.addProperty("photoFeedbackNotReadCount", String.valueOf(photoFeedbackNotReadCount));
            o.addProperty("rmbCount", money(rmb));
            o.addProperty("jmbCount", money(jmb));
            o.addProperty("calRmbCount", money(calRmb));
            o.addProperty("calJmbCount", money(calJmb));
            o.addProperty("callSwitch", String.valueOf(callSwitch));
            o.addProperty("sellSwitch", String.valueOf(sellSwitch));
            o.addProperty("tryChatSwitch", String.valueOf(tryChatSwitch));
            o.addProperty("notifySwitch", String.valueOf(notifySwitch));
            o.addProperty("priceOfTextChat", priceOfTextChat);
            o.addProperty("priceOfVoiceChat", priceOfVoiceChat);
            o.addProperty("priceOfVideoChat", priceOfVideoChat);
            o.addProperty("myCode", myCode);
            o.addProperty("huanxinUserName", HX_USER_PREFIX);
            o.addProperty("huanxinPassword", HX_PASS_PREFIX);
            o.addProperty("withdrawalPayEmail", withdrawalPayEmail);
            o.addProperty("withdrawalPayName", withdrawalPayName);
            o.addProperty("openId", openId);
            o.addProperty("hideDistance", hideDistance);
            JsonArray t = new JsonArray();
            for (String tag : tags) t.add(tag);
            o.add("tags", t);
            if (sk != null) o.addProperty("sk", sk);
            return o;
        }
    }

    static final class Session {
        String sk;
        final String cookie;
        final int userId;
        Session(String sk, String cookie, int userId) { this.sk = sk; this.cookie = cookie; this.userId = userId; }
    }

    static final class Code {
        final String code;
        final long sentAt = System.currentTimeMillis();
        boolean used;
        Code(String code) { this.code = code; }
    }

    static final class StoredFile {
        final String name, contentType, type;
        final byte[] bytes;
        final int ownerId;
        StoredFile(String name, String contentType, String type, byte[] bytes, int ownerId) {
            this.name = name; this.contentType = contentType; this.type = type; this.bytes = bytes; this.ownerId = ownerId;
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, Session> sessionsBySk = new HashMap<String, Session>();
    final Map<String, Session> sessionsByCookie = new HashMap<String, Session>();
    final Map<String, Code> codes = new HashMap<String, Code>();
    final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 10001;
    private int nextFileId = 1;

    Store() {
        User a = addUser("13900000001", "abc123", "小雅", "20");
        a.occupation = "设计师"; a.horoscope = "天秤座"; a.starLevel = "4.5";
        a.sellSwitch = true; a.tryChatSwitch = true; a.callSwitch = true;
        a.priceOfTextChat = "1.00"; a.priceOfVoiceChat = "2.00"; a.priceOfVideoChat = "5.00";
        a.tags.addAll(Arrays.asList("爱旅行", "声音甜"));
        a.longitude = 116.397; a.latitude = 39.909;
        User b = addUser("13900000002", "abc123", "阿杰", "10");
        b.occupation = "程序员"; b.horoscope = "狮子座"; b.starLevel = "4.0";
        b.sellSwitch = true; b.callSwitch = true;
        b.priceOfTextChat = "1.50"; b.priceOfVoiceChat = "3.00"; b.priceOfVideoChat = "6.00";
        b.tags.addAll(Arrays.asList("健身", "游戏"));
        b.longitude = 116.460; b.latitude = 39.920;
        b.openId = "oSGJwx10002"; // bound to WeChat, so withdrawals to WeChat work for him
        User c = addUser("13900000003", "abc123", "林子", "20");
        c.occupation = "学生"; c.horoscope = "双鱼座";
        c.tags.add("电影");
        c.longitude = 121.473; c.latitude = 31.230;
    }

    User addUser(String mobile, String password, String name, String sex) {
        User u = new User(nextUserId++);
        u.mobile = mobile; u.password = password; u.name = name; u.sex = sex;
        u.myCode = "SG" + u.id;
        users.put(u.id, u);
        return u;
    }

    User userByMobile(String mobile) {
        if (mobile == null) return null;
        for (User u : users.values()) if (u.mobile.equals(mobile.trim())) return u;
        return null;
    }

    /** By decimal userId or by referral code. */
    User userByIdOrCode(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        String k = key.trim();
        for (User u : users.values()) if (u.userId().equals(k) || u.myCode.equalsIgnoreCase(k)) return u;
        return null;
    }

    String token() { return String.format("%016x%016x", random.nextLong(), random.nextLong()); }

    Session openSession(User u) {
        Session s = new Session(token(), token().toUpperCase(), u.id);
        sessionsBySk.put(s.sk, s);
        sessionsByCookie.put(s.cookie, s);
        return s;
    }

    void endSession(Session s) {
        sessionsBySk.remove(s.sk);
        sessionsByCookie.remove(s.cookie);
    }

    /** Ends every session of the user except {@code keep} (may be null). */
    void endSessionsOf(int userId, Session keep) {
        for (Iterator<Session> it = sessionsBySk.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.userId == userId && s != keep) { it.remove(); sessionsByCookie.remove(s.cookie); }
        }
    }

    boolean hasSession(int userId) {
        for (Session s : sessionsBySk.values()) if (s.userId == userId) return true;
        return false;
    }

    /** Gives the session a new sk; the old one stops working. */
    String rotate(Session s) {
        sessionsBySk.remove(s.sk);
        s.sk = token();
        sessionsBySk.put(s.sk, s);
        return s.sk;
    }

    String newCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, new Code(code));
        return code;
    }

    /** True when the code is the last one sent to the mobile, unused and fresh; it is then used up. */
    boolean useCode(String mobile, String code) {
        Code c = mobile == null ? null : codes.get(mobile.trim());
        if (c == null || c.used || code == null || !c.code.equals(code.trim())
                || System.currentTimeMillis() - c.sentAt > CODE_LIFETIME_MS) return false;
        c.used = true;
        return true;
    }

    StoredFile addFile(String ext, String contentType, String type, byte[] bytes, int ownerId) {
        String name = "f" + (nextFileId++) + ext;
        StoredFile f = new StoredFile(name, contentType, type, bytes, ownerId);
        files.put(name, f);
        return f;
    }

    static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    // ---- wealth: the ledger behind the balances, withdrawals, recharge orders ----

    /** Ledger types: up to 10000 is money in, above 10000 money out (the app's rule). */
    static final int IN_RECHARGE = 10;
    static final int OUT_WITHDRAW = 10010;

    /** One booking on a user's rmb balance. */
    static final class LedgerEntry {
        final long id;
        final int userId, type;
        final String name, detail;
        final BigDecimal amount;
        final long createdAt = System.currentTimeMillis();
        LedgerEntry(long id, int userId, int type, String name, String detail, BigDecimal amount) {
            this.id = id; this.userId = userId; this.type = type; this.name = name; this.detail = detail; this.amount = amount;
        }
        boolean in() { return type <= 10000; }
    }

    /** A withdrawal: the balance is debited at once; paying it out is left pending. */
    static final class Withdrawal {
        final int id, userId, type;
        final BigDecimal amount;
        final String payEmail, wxName;
        String result = "处理中";
        final long createdAt = System.currentTimeMillis();
        Withdrawal(int id, int userId, int type, BigDecimal amount, String payEmail, String wxName) {
            this.id = id; this.userId = userId; this.type = type; this.amount = amount; this.payEmail = payEmail; this.wxName = wxName;
        }
    }

    /** A WeChat recharge order. Only the payment stand-in (Backend.markPaid) sets paid. */
    static final class RechargeOrder {
        final String orderId, prepayId;
        final int userId;
        final BigDecimal amount;
        boolean paid, credited;
        RechargeOrder(String orderId, String prepayId, int userId, BigDecimal amount) {
            this.orderId = orderId; this.prepayId = prepayId; this.userId = userId; this.amount = amount;
        }
    }

    final List<LedgerEntry> ledger = new ArrayList<LedgerEntry>();
    final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
    final Map<String, RechargeOrder> rechargeOrders = new LinkedHashMap<String, RechargeOrder>();
    private long nextLedgerId = 1;
    private int nextWithdrawalId = 1, nextOrderId = 100001;

    /** Books money in (type up to 10000) or out (above) and moves the user's rmb balances with it. */
    LedgerEntry book(User u, int type, String name, String detail, BigDecimal amount) {
        LedgerEntry e = new LedgerEntry(nextLedgerId++, u.id, type, name, detail, amount);
        BigDecimal signed = e.in() ? amount : amount.negate();
        u.rmb = u.rmb.add(signed);
        u.calRmb = u.calRmb.add(signed);
        ledger.add(e);
        return e;
    }

    Withdrawal addWithdrawal(User u, int type, BigDecimal amount) {
        Withdrawal w = new Withdrawal(nextWithdrawalId++, u.id, type, amount, u.withdrawalPayEmail, u.name);
        withdrawals.add(w);
        return w;
    }

    RechargeOrder addRechargeOrder(User u, BigDecimal amount) {
        RechargeOrder o = new RechargeOrder("WX" + (nextOrderId++), token(), u.id, amount);
        rechargeOrders.put(o.orderId, o);
        return o;
    }

    // ---- chat: charge records of voice and video chats (ChatApi) ----

    /** A chat's charge record. The caller (master) pays the callee (slave) the callee's price per
     *  minute; a trial ("5") is free until billingStart turns it into a paid voice chat ("20"). */
    static final class ChatRecord {
        final int id, masterId, slaveId;
        final String groupId;
        String type;
        int minutes;
        BigDecimal amount = BigDecimal.ZERO;
        boolean ended;
        Integer star;
        String comment;
        ChatRecord(int id, int masterId, int slaveId, String type, String groupId) {
            this.id = id; this.masterId = masterId; this.slaveId = slaveId; this.type = type; this.groupId = groupId;
        }
    }

    final Map<Integer, ChatRecord> chatRecords = new LinkedHashMap<Integer, ChatRecord>();
    private int nextChatRecordId = 1;

    ChatRecord addChatRecord(User master, User slave, String type, String groupId) {
        ChatRecord c = new ChatRecord(nextChatRecordId++, master.id, slave.id, type, groupId);
        chatRecords.put(c.id, c);
        return c;
    }
}
