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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All server state. Callers hold the Store's monitor (Backend does this around every request). */
final class Store {
    /** The app logs into chat as huanxinUserName+mobile with password huanxinPassword+mobile. */
    static final String HX_USER_PREFIX = "sgj";
    static final String HX_PASS_PREFIX = "hx";
    static final long CODE_LIFETIME_MS = 30L * 60 * 1000;

    final class User {
        final int id;
        String mobile, password, name, sex = "10";
        String headImagePath = "", bannerImagePath = "", occupation = "", horoscope = "";
        String myCode, openId = "";
        String withdrawalPayEmail = "", withdrawalPayName = "";
        String starLevel = "0";
        int fansCount, receivedGiftCount, photoFeedbackNotReadCount;
        BigDecimal rmb = BigDecimal.ZERO, jmb = BigDecimal.ZERO, calRmb = BigDecimal.ZERO, calJmb = BigDecimal.ZERO;
        /** callSwitch mirrors "online": set by login/heartbeat, cleared when the last session ends. */
        boolean callSwitch, sellSwitch, tryChatSwitch, notifySwitch = true, hideDistance;
        String priceOfTextChat = "1.00", priceOfVoiceChat = "2.00", priceOfVideoChat = "3.00";
        List<String> tags = new ArrayList<String>();
        Double longitude, latitude;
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
            o.addProperty("allFansCount", String.valueOf(followersOf(id)));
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
        book(c, IN_RECHARGE, "充值", "初始余额", new BigDecimal("100.00"));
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
    static final int OUT_GROUP_TOP = 10020;
    static final int IN_GIFT = 20;
    static final int OUT_GIFT = 10030;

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

    // ---- groups and system messages (GroupApi) ----

    /** Group catalogs (group/catalogList): {catalogId, name}. */
    static final String[][] GROUP_CATALOGS = {
            { "1", "交友" }, { "2", "游戏" }, { "3", "旅行" }, { "4", "音乐" }, { "5", "学习" } };
    /** What pinning a group costs its owner, in rmb. */
    static final String TOP_PRICE = "10.00";

    static final class Group {
        final int id;
        final String hxId;
        final int ownerId;
        String name, headImagePath = "", catalogId = "";
        boolean isPublic = true, isApproval = true, isTop;
        /** The owner first, then in joining order. */
        final List<GroupMember> members = new ArrayList<GroupMember>();
        Group(int id, int ownerId, String name) {
            this.id = id; this.ownerId = ownerId; this.name = name; this.hxId = "hxg" + id;
        }

        String groupId() { return String.valueOf(id); }

        GroupMember member(int userId) {
            for (GroupMember m : members) if (m.userId == userId) return m;
            return null;
        }
    }

    static final class GroupMember {
        final int id, groupId, userId;
        /** Empty means the user's own name. */
        String nickname = "";
        GroupMember(int id, int groupId, int userId) { this.id = id; this.groupId = groupId; this.userId = userId; }
    }

    /** Types: 10 invitation, 40 application, 60 disbanded, 70 pinned, 110 gift, 120 application approved. */
    static final class SystemMessage {
        final int id, toUserId, triggerUserId;
        final String type, remark, content;
        final long createdAt = System.currentTimeMillis();
        /** null for messages that take no answer; "0" open, "10" agreed, "20" rejected. */
        String resultStatus;
        SystemMessage(int id, int toUserId, String type, int triggerUserId, String remark, String content) {
            this.id = id; this.toUserId = toUserId; this.type = type; this.triggerUserId = triggerUserId;
            this.remark = remark; this.content = content;
        }
    }

    final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    final Map<Integer, SystemMessage> systemMessages = new LinkedHashMap<Integer, SystemMessage>();
    private int nextGroupId = 20001, nextGroupMemberId = 1, nextSystemMessageId = 1;

    {
        // Two public groups of the seeded users, so that discovering groups finds something.
        Group travel = addGroup(10002, "周末去旅行");
        travel.catalogId = "3";
        join(travel, 10003);
        Group music = addGroup(10003, "一起听歌");
        music.catalogId = "4";
        music.isApproval = false;
    }

    /** A new group whose owner is its first member. */
    Group addGroup(int ownerId, String name) {
        Group g = new Group(nextGroupId++, ownerId, name);
        groups.put(g.id, g);
        join(g, ownerId);
        return g;
    }

    /** Adds the user to the group unless already a member; returns the membership. */
    GroupMember join(Group g, int userId) {
        GroupMember m = g.member(userId);
        if (m == null) g.members.add(m = new GroupMember(nextGroupMemberId++, g.id, userId));
        return m;
    }

    /** Leaves a system message for a user; remark is the group id (gift record id for type 110). */
    SystemMessage addSystemMessage(int toUserId, String type, int triggerUserId, String remark, String content) {
        SystemMessage m = new SystemMessage(nextSystemMessageId++, toUserId, type, triggerUserId, remark, content);
        systemMessages.put(m.id, m);
        return m;
    }

    // ---- gifts, follows, reports (GiftApi) ----

    static final class Gift {
        final int id;
        final String name, description, price, image;
        Gift(int id, String name, String price, String description, String image) {
            this.id = id; this.name = name; this.price = price; this.description = description; this.image = image;
        }
    }

    static final class GiftRecord {
        final int id, fromUserId, toUserId, giftId;
        final String groupId;
        GiftRecord(int id, int fromUserId, int toUserId, int giftId, String groupId) {
            this.id = id; this.fromUserId = fromUserId; this.toUserId = toUserId; this.giftId = giftId; this.groupId = groupId;
        }
    }

    final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
    final Map<Integer, GiftRecord> giftRecords = new LinkedHashMap<Integer, GiftRecord>();
    final Map<Integer, String> accusationTypes = new LinkedHashMap<Integer, String>();

    /** The moments and their feedback. */
    final Photos photos = new Photos();
    /** Follows: a follower's id to the ids of the users they follow, in the order followed. */
    final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();

    /** The ids the user follows (user/watch adds to them). */
    Set<Integer> followsOf(User u) {
        Set<Integer> f = follows.get(u.id);
        if (f == null) follows.put(u.id, f = new LinkedHashSet<Integer>());
        return f;
    }

    /** How many users follow the user. */
    int followersOf(int userId) {
        int n = 0;
        for (Set<Integer> f : follows.values()) if (f.contains(userId)) n++;
        return n;
    }
    // ---- main screen: catalogs, the catalog of each user, search keywords (BasicApi) ----

    /** catalogId -> name, in the order the main screen shows them. */
    final Map<String, String> catalogs = new LinkedHashMap<String, String>();
    /** userId -> catalogId; users without one are in no catalog. */
    final Map<Integer, String> catalogOf = new HashMap<Integer, String>();
    /** Hot search keywords of type "10" (user search). */
    final List<String> keywords = new ArrayList<String>();

    /** Seeds the catalogs, the keywords and more people (mobiles 13900000004 on, password abc123). */
    void seedCatalogs() {
        catalogs.put("1", "情感倾诉");
        catalogs.put("2", "游戏陪玩");
        catalogs.put("3", "唱歌");
        catalogs.put("4", "外语陪练");
        keywords.addAll(Arrays.asList("声音甜", "游戏", "健身", "电影", "唱歌", "学生", "旅行", "程序员"));
        catalogOf.put(10001, "1");
        catalogOf.put(10002, "2");
        catalogOf.put(10003, "1");
        // name, sex, catalog, voice price, star level, occupation, tag, longitude, latitude, selling
        Object[][] people = {
            {"晓晴", "20", "1", "1.00", "5.0", "护士", "声音甜", 116.398, 39.910, true},
            {"木木", "20", "1", "1.50", "3.5", "学生", "旅行", 116.420, 39.915, true},
            {"大海", "10", "1", "2.50", "4.0", "教师", "电影", 116.500, 39.950, true},
            {"安安", "20", "1", "3.00", "2.0", "学生", "声音甜", 121.470, 31.230, false},
            {"小北", "10", "1", "4.00", "4.8", "医生", "健身", 116.399, 39.908, true},
            {"七七", "20", "1", "5.00", "3.0", "主播", "唱歌", 113.260, 23.130, true},
            {"阿宁", "20", "1", "6.00", "1.5", "白领", "旅行", 116.300, 39.900, true},
            {"可乐", "10", "1", "1.20", "4.2", "学生", "游戏", 116.410, 39.905, true},
            {"糖糖", "20", "1", "2.00", "0", "学生", "电影", 116.390, 39.920, false},
            {"子墨", "10", "1", "8.00", "5.0", "律师", "电影", 116.450, 39.930, true},
            {"阿飞", "10", "2", "2.00", "4.1", "电竞选手", "游戏", 116.460, 39.921, true},
            {"菲菲", "20", "2", "3.50", "3.9", "学生", "游戏", 104.070, 30.670, true},
            {"小鹿", "20", "3", "2.20", "4.6", "歌手", "唱歌", 116.380, 39.900, true},
            {"石头", "10", "3", "1.80", "3.2", "程序员", "唱歌", 120.160, 30.270, true},
        };
        for (int i = 0; i < people.length; i++) {
            Object[] p = people[i];
            User u = addUser(String.format("139%08d", 4 + i), "abc123", (String) p[0], (String) p[1]);
            catalogOf.put(u.id, (String) p[2]);
            u.priceOfVoiceChat = (String) p[3];
            u.starLevel = (String) p[4];
            u.occupation = (String) p[5];
            u.tags.add((String) p[6]);
            u.longitude = (Double) p[7];
            u.latitude = (Double) p[8];
            u.sellSwitch = (Boolean) p[9];
            u.callSwitch = i % 3 != 2;
        }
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
