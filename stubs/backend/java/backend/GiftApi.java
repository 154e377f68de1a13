// Stand-in for the app's backend server (not the real one): gifts, follows, reports and other
// users' profiles.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.List;

import javax.imageio.ImageIO;

/** gift/getGiftList, gift/givenGift, gift/getGiftInfoByMsg, user/getUserFollowList,
 *  user/cancelWatch, user/getUserInfo, basic/accusationTypeList, basic/accusation. */
final class GiftApi {
    /** System message type of a received gift. */
    static final String MSG_GIFT = "110";

    private final Backend b;
    private final Store s;
    private int nextRecordId = 1;

    private GiftApi(Backend b) { this.b = b; this.s = b.store; }

    static void register(Backend b) {
        GiftApi a = new GiftApi(b);
        a.seed();
        b.route("gift/getGiftList", a::giftList);
        b.route("gift/givenGift", a::givenGift);
        b.route("gift/getGiftInfoByMsg", a::giftInfoByMsg);
        b.route("user/getUserFollowList", a::followList);
        b.route("user/cancelWatch", a::cancelWatch);
        b.route("user/getUserInfo", a::userInfo);
        b.route("basic/accusationTypeList", a::accusationTypeList);
        b.route("basic/accusation", a::accusation);
    }

    /** The gift catalogue (each with a small solid picture) and the report reasons. */
    private void seed() {
        Object[][] gifts = {
                { "玫瑰", "1.00", "一朵玫瑰，送给心仪的TA", 0xE0245E },
                { "棒棒糖", "2.00", "甜甜的棒棒糖，祝你心情愉快", 0xF5A623 },
                { "咖啡", "5.00", "请你喝杯咖啡，聊聊天吧", 0x8B572A },
                { "蛋糕", "10.00", "生日快乐，天天开心", 0xF8E71C },
                { "香水", "52.00", "留香一整天", 0xBD10E0 },
                { "跑车", "188.00", "带你去兜风", 0xD0021B },
                { "城堡", "520.00", "送你一座梦想中的城堡", 0x4A90E2 },
        };
        for (int i = 0; i < gifts.length; i++) {
            Object[] g = gifts[i];
            Store.StoredFile f = s.addFile(".png", "image/png", "10", png((Integer) g[3]), 0);
            s.gifts.put(i + 1, new Store.Gift(i + 1, (String) g[0], (String) g[1], (String) g[2], f.name));
        }
        String[] types = { "色情低俗", "骚扰谩骂", "欺诈骗钱", "广告推销", "冒充他人", "其他" };
        for (int i = 0; i < types.length; i++) s.accusationTypes.put(i + 1, types[i]);
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private JsonObject giftJson(Store.Gift g) {
        JsonObject o = new JsonObject();
        String url = b.url() + "/files/" + g.image;
        o.addProperty("giftId", String.valueOf(g.id));
        o.addProperty("name", g.name);
        o.addProperty("smallImagePath", url);
        o.addProperty("bigImagePath", url);
        o.addProperty("price", g.price);
        o.addProperty("description", g.description);
        return o;
    }

    private Object giftList(Backend.Request r) {
        b.user(r);
        JsonArray list = new JsonArray();
        for (Store.Gift g : s.gifts.values()) list.add(giftJson(g));
        return list;
    }

    /** Checks the balance, moves the price from the giver to the receiver, records the gift and
     *  tells the receiver with a system message. */
    private Object givenGift(Backend.Request r) {
        Store.User from = b.user(r);
        Store.User to = other(r.get("userId"));
        if (to == from) throw Backend.refuse("不能给自己送礼物");
        Store.Gift gift = s.gifts.get(intOrZero(r.get("giftId")));
        if (gift == null) throw Backend.refuse("礼物不存在");
        String groupId = "10".equals(r.get("isGroup")) ? r.required("groupId", "群不存在") : null;
        BigDecimal price = new BigDecimal(gift.price);
        if (from.rmb.compareTo(price) < 0) throw Backend.refuse("余额不足，请先充值");
        s.book(from, Store.OUT_GIFT, "送礼物", "送给" + to.name + "：" + gift.name, price);
        s.book(to, Store.IN_GIFT, "收到礼物", from.name + "送的" + gift.name, price);
        to.receivedGiftCount++;
        Store.GiftRecord record = new Store.GiftRecord(nextRecordId++, from.id, to.id, gift.id, groupId);
        s.giftRecords.put(record.id, record);
        systemMessage(to, MSG_GIFT, String.valueOf(record.id), from, from.name + " 送给你一个" + gift.name);
        return Backend.OK;
    }

    /** Stores a system message for the receiver (the list is the groups area's). */
    private void systemMessage(Store.User to, String type, String remark, Store.User trigger, String content) {
        s.addSystemMessage(to.id, type, trigger.id, remark, content);
    }

    /** The gift of a gift record that the caller gave or received. */
    private Object giftInfoByMsg(Backend.Request r) {
        Store.User u = b.user(r);
        Store.GiftRecord record = s.giftRecords.get(intOrZero(r.get("giftGivenRecordId")));
        if (record == null || (record.toUserId != u.id && record.fromUserId != u.id)) throw Backend.refuse("礼物记录不存在");
        return giftJson(s.gifts.get(record.giftId));
    }

    private Object followList(Backend.Request r) {
        Store.User u = b.user(r);
        JsonArray list = new JsonArray();
        for (int id : s.followsOf(u)) list.add(BasicApi.otherUser(s.users.get(id)));
        return list;
    }

    private Object cancelWatch(Backend.Request r) {
        Store.User u = b.user(r);
        Store.User other = other(r.get("userId"));
        if (!s.followsOf(u).remove(other.id)) throw Backend.refuse("你还没有关注TA");
        other.fansCount = Math.max(0, other.fansCount - 1);
        return Backend.OK;
    }

    /** Another user's profile as the moments page and the report page show it. */
    private Object userInfo(Backend.Request r) {
        Store.User u = b.user(r);
        Store.User other = other(r.get("userId"));
        JsonObject o = other.toJson(null);
        if (other != u) {
            for (String key : new String[] { "rmbCount", "jmbCount", "calRmbCount", "calJmbCount",
                    "withdrawalPayEmail", "withdrawalPayName", "openId", "myCode" }) o.remove(key);
        }
        o.addProperty("status", other.status);
        o.addProperty("follow", s.followsOf(u).contains(other.id));
        o.addProperty("distance", other.hideDistance ? "" : distance(u, other));
        return o;
    }

    private Object accusationTypeList(Backend.Request r) {
        b.user(r);
        JsonArray list = new JsonArray();
        for (java.util.Map.Entry<Integer, String> t : s.accusationTypes.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("accusationTypeId", t.getKey());
            o.addProperty("name", t.getValue());
            list.add(o);
        }
        return list;
    }

    /** Checks a report and accepts it; nothing here reads reports, so none is kept. */
    private Object accusation(Backend.Request r) {
        Store.User u = b.user(r);
        Store.User other = other(r.get("userId"));
        if (other == u) throw Backend.refuse("不能举报自己");
        List<String> typeIds = r.all("accusationTypeIds");
        for (String id : typeIds) {
            if (!s.accusationTypes.containsKey(intOrZero(id))) throw Backend.refuse("举报类型不存在");
        }
        if (typeIds.isEmpty()) throw Backend.refuse("请选择举报类型");
        r.required("content", "请输入举报内容");
        return Backend.OK;
    }

    // ---- helpers ----

    private Store.User other(String userId) {
        Store.User other = s.users.get(intOrZero(userId));
        if (other == null) throw Backend.refuse("用户不存在");
        return other;
    }

    private static int intOrZero(String v) {
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Kilometres between two users' last positions, "" when either is unknown. */
    static String distance(Store.User a, Store.User c) {
        if (a.longitude == null || a.latitude == null || c.longitude == null || c.latitude == null) return "";
        double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(c.latitude);
        double dp = p2 - p1, dl = Math.toRadians(c.longitude - a.longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return String.format(java.util.Locale.ROOT, "%.2f", 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
    }
}
