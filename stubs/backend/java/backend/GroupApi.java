// Stand-in for the app's backend server (not the real one): groups and system messages.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * group/catalogList, applyCreateGroup, getGroup, updateGroup, updateGroupMember, top,
 * removeGroupMember, delGroup, exitGroup, applyInGroup, auditInGroup, inviteUserToGroup,
 * agreeOrRejectInGroup, searchGroupList, getMyInGroupList; getSystemMessageList, delSystemMessage.
 *
 * <p>Group events leave system messages (Store.addSystemMessage): 10 an invitation (to the invitee),
 * 40 an application (to the owner), 60 the group was dissolved and 70 it was pinned (to the other
 * members), 120 an application was approved (to the applicant). remark holds the group id.
 */
final class GroupApi {
    static final String INVITATION = "10", APPLICATION = "40", DISSOLVED = "60", PINNED = "70",
            GIFT = "110", APPROVED = "120";
    static final String OPEN = "0", AGREED = "10", REJECTED = "20";
    private static final int MAX_NAME = 10;

    private final Backend b;
    private final Store s;

    private GroupApi(Backend b) { this.b = b; this.s = b.store; }

    static void register(Backend b) {
        GroupApi a = new GroupApi(b);
        b.route("group/catalogList", a::catalogList);
        b.route("group/applyCreateGroup", a::applyCreateGroup);
        b.route("group/getGroup", a::getGroup);
        b.route("group/updateGroup", a::updateGroup);
        b.route("group/updateGroupMember", a::updateGroupMember);
        b.route("group/top", a::top);
        b.route("group/removeGroupMember", a::removeGroupMember);
        b.route("group/delGroup", a::delGroup);
        b.route("group/exitGroup", a::exitGroup);
        b.route("group/applyInGroup", a::applyInGroup);
        b.route("group/auditInGroup", a::auditInGroup);
        b.route("group/inviteUserToGroup", a::inviteUserToGroup);
        b.route("group/agreeOrRejectInGroup", a::agreeOrRejectInGroup);
        b.route("group/searchGroupList", a::searchGroupList);
        b.route("group/getMyInGroupList", a::getMyInGroupList);
        b.route("getSystemMessageList", a::getSystemMessageList);
        b.route("delSystemMessage", a::delSystemMessage);
    }

    // ---- groups ----

    private Object catalogList(Backend.Request r) {
        b.user(r);
        JsonArray list = new JsonArray();
        for (String[] c : Store.GROUP_CATALOGS) {
            JsonObject o = new JsonObject();
            o.addProperty("catalogId", c[0]);
            o.addProperty("name", c[1]);
            list.add(o);
        }
        return list;
    }

    private Object applyCreateGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = s.addGroup(u.id, name(r.required("name", "请输入群名称")));
        return groupJson(g);
    }

    private Object getGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = group(r);
        JsonObject o = groupJson(g);
        JsonArray members = new JsonArray();
        for (Store.GroupMember m : g.members) members.add(memberJson(m));
        // The app reads the member list from a string field holding JSON.
        o.addProperty("groupMembers", members.toString());
        Store.GroupMember mine = g.member(u.id);
        o.addProperty("nicknameInGroup", mine == null ? "" : nickname(mine));
        return o;
    }

    private Object updateGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = owned(r, u);
        if (r.get("name") != null) g.name = name(r.get("name"));
        if (r.get("catalogId") != null) {
            if (catalogName(r.get("catalogId")).isEmpty()) throw Backend.refuse("分区不存在");
            g.catalogId = r.get("catalogId");
        }
        if (r.get("headImagePath") != null) g.headImagePath = r.get("headImagePath");
        if (r.get("isPublic") != null) g.isPublic = flag(r.get("isPublic"));
        if (r.get("isApproval") != null) g.isApproval = flag(r.get("isApproval"));
        return groupJson(g);
    }

    private Object updateGroupMember(Backend.Request r) {
        Store.User u = b.user(r);
        int id = number(r.required("groupMemberId", "群成员不存在"));
        String nick = r.required("nicknameInGroup", "请输入群昵称");
        if (nick.length() > MAX_NAME) throw Backend.refuse("群昵称最多" + MAX_NAME + "个字");
        for (Store.Group g : s.groups.values()) {
            for (Store.GroupMember m : g.members) {
                if (m.id != id) continue;
                if (m.userId != u.id) throw Backend.refuse("只能修改自己的群昵称");
                m.nickname = nick;
                return memberJson(m);
            }
        }
        throw Backend.refuse("群成员不存在");
    }

    /** Pins the group: the owner pays TOP_PRICE from the balance; the other members are told. */
    private Object top(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = owned(r, u);
        if (g.isTop) throw Backend.refuse("该群已置顶");
        BigDecimal price = new BigDecimal(Store.TOP_PRICE);
        if (u.rmb.compareTo(price) < 0) throw Backend.refuse("余额不足，请先充值");
        s.book(u, Store.OUT_GROUP_TOP, "群置顶", "群「" + g.name + "」置顶", price);
        g.isTop = true;
        tellMembers(g, u, PINNED, "群「" + g.name + "」已被群主置顶");
        return Backend.OK;
    }

    private Object removeGroupMember(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = owned(r, u);
        int userId = number(r.required("userId", "请选择要移除的成员"));
        Store.GroupMember m = g.member(userId);
        if (m == null) throw Backend.refuse("该用户不在群中");
        if (userId == g.ownerId) throw Backend.refuse("不能移除群主");
        g.members.remove(m);
        return Backend.OK;
    }

    private Object delGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = owned(r, u);
        JsonObject o = groupJson(g);
        tellMembers(g, u, DISSOLVED, "群「" + g.name + "」已被群主解散");
        s.groups.remove(g.id);
        return o;
    }

    private Object exitGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = group(r);
        Store.GroupMember m = g.member(u.id);
        if (m == null) throw Backend.refuse("你不在该群中");
        if (g.ownerId == u.id) throw Backend.refuse("群主不能退出，请解散该群");
        g.members.remove(m);
        return groupJson(g);
    }

    /** Joins at once where the group needs no approval; otherwise the owner gets an application. */
    private Object applyInGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = group(r);
        if (g.member(u.id) != null) throw Backend.refuse("你已在该群中");
        if (!g.isApproval) {
            s.join(g, u.id);
        } else if (open(g.ownerId, APPLICATION, u.id, g.groupId()).isEmpty()) {
            s.addSystemMessage(g.ownerId, APPLICATION, u.id, g.groupId(), "申请加入群「" + g.name + "」").resultStatus = OPEN;
        }
        return Backend.OK;
    }

    /** The owner answers an application: type 10 adds the applicant, 20 refuses. */
    private Object auditInGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = owned(r, u);
        int applicant = number(r.required("triggerUserId", "申请不存在"));
        String answer = answer(r);
        List<Store.SystemMessage> pending = open(u.id, APPLICATION, applicant, g.groupId());
        if (pending.isEmpty()) throw Backend.refuse("该申请已处理");
        for (Store.SystemMessage m : pending) m.resultStatus = answer;
        if (answer.equals(AGREED)) {
            s.join(g, applicant);
            s.addSystemMessage(applicant, APPROVED, u.id, g.groupId(), "已同意你加入群「" + g.name + "」");
        }
        return Backend.OK;
    }

    /** Any member may invite; each invitee who is not a member yet gets one invitation. */
    private Object inviteUserToGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.Group g = group(r);
        if (g.member(u.id) == null) throw Backend.refuse("你不在该群中");
        if (r.all("userIds").isEmpty()) throw Backend.refuse("请选择要邀请的人");
        List<Store.User> invitees = new ArrayList<Store.User>();
        for (String id : r.all("userIds")) {
            Store.User invitee = s.users.get(number(id));
            if (invitee == null) throw Backend.refuse("用户不存在");
            invitees.add(invitee);
        }
        for (Store.User invitee : invitees) {
            if (g.member(invitee.id) != null || !open(invitee.id, INVITATION, u.id, g.groupId()).isEmpty()) continue;
            s.addSystemMessage(invitee.id, INVITATION, u.id, g.groupId(), "邀请你加入群「" + g.name + "」").resultStatus = OPEN;
        }
        return Backend.OK;
    }

    /** The invitee answers an invitation: type 10 joins the group, 20 declines. */
    private Object agreeOrRejectInGroup(Backend.Request r) {
        Store.User u = b.user(r);
        Store.SystemMessage m = s.systemMessages.get(number(r.get("systemMessageId")));
        if (m == null || m.toUserId != u.id || !m.type.equals(INVITATION)) throw Backend.refuse("邀请不存在");
        String answer = answer(r);
        if (!OPEN.equals(m.resultStatus)) throw Backend.refuse("该邀请已处理");
        Store.Group g = s.groups.get(number(m.remark));
        if (answer.equals(AGREED)) {
            if (g == null) throw Backend.refuse("该群已解散");
            s.join(g, u.id);
        }
        m.resultStatus = answer;
        return Backend.OK;
    }

    /** Public groups whose name holds the keyword (or whose number is the keyword), paged by offset. */
    private Object searchGroupList(Backend.Request r) {
        b.user(r);
        String keyword = keyword(r);
        List<Store.Group> found = new ArrayList<Store.Group>();
        for (Store.Group g : sorted()) {
            if (g.isPublic && (g.name.contains(keyword) || g.groupId().equals(keyword))) found.add(g);
        }
        JsonArray list = new JsonArray();
        for (Store.Group g : Backend.page(found, r, 10)) list.add(groupJson(g));
        return list;
    }

    /** Every group I am in whose name holds the keyword, pinned ones first. */
    private Object getMyInGroupList(Backend.Request r) {
        Store.User u = b.user(r);
        String keyword = keyword(r);
        JsonArray list = new JsonArray();
        for (Store.Group g : sorted()) {
            if (g.member(u.id) != null && g.name.contains(keyword)) list.add(groupJson(g));
        }
        return list;
    }

    // ---- system messages ----

    /** My messages, newest first, paged by offset. */
    private Object getSystemMessageList(Backend.Request r) {
        Store.User u = b.user(r);
        List<Store.SystemMessage> mine = new ArrayList<Store.SystemMessage>();
        for (Store.SystemMessage m : s.systemMessages.values()) if (m.toUserId == u.id) mine.add(0, m);
        JsonArray list = new JsonArray();
        for (Store.SystemMessage m : Backend.page(mine, r, 20)) list.add(messageJson(m));
        return list;
    }

    private Object delSystemMessage(Backend.Request r) {
        Store.User u = b.user(r);
        Store.SystemMessage m = s.systemMessages.get(number(r.get("systemMessageId")));
        if (m == null || m.toUserId != u.id) throw Backend.refuse("消息不存在");
        s.systemMessages.remove(m.id);
        return Backend.OK;
    }

    // ---- helpers ----

    private Store.Group group(Backend.Request r) {
        Store.Group g = s.groups.get(number(r.get("groupId")));
        if (g == null) throw Backend.refuse("该群不存在或已解散");
        return g;
    }

    private Store.Group owned(Backend.Request r, Store.User u) {
        Store.Group g = group(r);
        if (g.ownerId != u.id) throw Backend.refuse("只有群主可以这样做");
        return g;
    }

    private static String name(String name) {
        String n = name.trim();
        if (n.isEmpty()) throw Backend.refuse("请输入群名称");
        if (n.length() > MAX_NAME) throw Backend.refuse("群名称最多" + MAX_NAME + "个字");
        return n;
    }

    private static String answer(Backend.Request r) {
        String type = r.get("type");
        if (!AGREED.equals(type) && !REJECTED.equals(type)) throw Backend.refuse("请选择同意或拒绝");
        return type;
    }

    private static String keyword(Backend.Request r) {
        return r.get("keyword") == null ? "" : r.get("keyword").trim();
    }

    private static boolean flag(String v) { return v.equals("1") || v.equalsIgnoreCase("true"); }

    private static int number(String v) { return Backend.number(v, -1); }

    /** Unanswered messages of the type to the user from the trigger about the group. */
    private List<Store.SystemMessage> open(int toUserId, String type, int triggerUserId, String groupId) {
        List<Store.SystemMessage> l = new ArrayList<Store.SystemMessage>();
        for (Store.SystemMessage m : s.systemMessages.values()) {
            if (m.toUserId == toUserId && m.type.equals(type) && m.triggerUserId == triggerUserId
                    && m.remark.equals(groupId) && OPEN.equals(m.resultStatus)) l.add(m);
        }
        return l;
    }

    private void tellMembers(Store.Group g, Store.User from, String type, String content) {
        for (Store.GroupMember m : g.members) {
            if (m.userId != from.id) s.addSystemMessage(m.userId, type, from.id, g.groupId(), content);
        }
    }

    /** Pinned groups first, then the newest. */
    private List<Store.Group> sorted() {
        List<Store.Group> l = new ArrayList<Store.Group>(s.groups.values());
        java.util.Collections.reverse(l);
        List<Store.Group> pinned = new ArrayList<Store.Group>();
        for (Iterator<Store.Group> it = l.iterator(); it.hasNext(); ) {
            Store.Group g = it.next();
            if (g.isTop) { pinned.add(g); it.remove(); }
        }
        pinned.addAll(l);
        return pinned;
    }

    private static String catalogName(String catalogId) {
        for (String[] c : Store.GROUP_CATALOGS) if (c[0].equals(catalogId)) return c[1];
        return "";
    }

    private String nickname(Store.GroupMember m) {
        if (!m.nickname.isEmpty()) return m.nickname;
        Store.User u = s.users.get(m.userId);
        return u == null ? "" : u.name;
    }

    private JsonObject groupJson(Store.Group g) {
        int online = 0, male = 0, female = 0;
        for (Store.GroupMember m : g.members) {
            Store.User u = s.users.get(m.userId);
            if (u == null) continue;
            if (u.callSwitch) online++;
            if ("10".equals(u.sex)) male++; else female++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("groupId", g.groupId());
        o.addProperty("hxIdOfGroup", g.hxId);
        o.addProperty("name", g.name);
        o.addProperty("headImagePath", g.headImagePath);
        o.addProperty("userId", String.valueOf(g.ownerId));
        o.addProperty("isTop", String.valueOf(g.isTop));
        o.addProperty("topPrice", Store.TOP_PRICE);
        o.addProperty("catalogId", g.catalogId);
        o.addProperty("catalogName", catalogName(g.catalogId));
        o.addProperty("memberCount", String.valueOf(g.members.size()));
        o.addProperty("onlineCount", String.valueOf(online));
        o.addProperty("maleCount", String.valueOf(male));
        o.addProperty("femaleCount", String.valueOf(female));
        return o;
    }

    private JsonObject memberJson(Store.GroupMember m) {
        Store.User u = s.users.get(m.userId);
        JsonObject o = new JsonObject();
        o.addProperty("groupMemberId", String.valueOf(m.id));
        o.addProperty("groupId", String.valueOf(m.groupId));
        o.addProperty("userId", String.valueOf(m.userId));
        o.addProperty("nicknameInGroup", nickname(m));
        o.addProperty("headImagePath", u == null ? "" : u.headImagePath);
        o.addProperty("callSwitch", String.valueOf(u != null && u.callSwitch));
        return o;
    }

    private JsonObject messageJson(Store.SystemMessage m) {
        Store.User trigger = s.users.get(m.triggerUserId);
        JsonObject o = new JsonObject();
        o.addProperty("systemMessageId", String.valueOf(m.id));
        o.addProperty("type", m.type);
        o.addProperty("typeName", typeName(m.type));
        o.addProperty("triggerUserId", String.valueOf(m.triggerUserId));
        o.addProperty("triggerUserName", trigger == null ? "" : trigger.name);
        o.addProperty("headImagePath", trigger == null ? "" : trigger.headImagePath);
        o.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(m.createdAt)));
        o.addProperty("content", m.content);
        o.addProperty("remark", m.remark);
        o.addProperty("resultStatus", m.resultStatus);
        return o;
    }

    private static String typeName(String type) {
        switch (type) {
            case INVITATION: return "群邀请";
            case APPLICATION: return "入群申请";
            case DISSOLVED: return "群解散";
            case PINNED: return "群置顶";
            case GIFT: return "收到礼物";
            case APPROVED: return "入群申请已通过";
            default: return "系统消息";
        }
    }
}
