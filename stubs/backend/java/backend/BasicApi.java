// Stand-in for the app's backend server (not the real one): the main screen's people lists.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** basic/catalogList, basic/userList, basic/recommendUserList, basic/keywordList, user/searchUserList. */
final class BasicApi {
    /** How many people the banner shows. */
    private static final int RECOMMENDED = 5;
    // What each filter index means; index 0 is never sent. These mirror the app's
    // res/values/arrays_main.xml (select_value, select_comment_value, select_distance_value,
    // select_unit_price_value).
    private static final String[] SEX = {null, "10", "20"};
    private static final double[] MIN_STAR = {0, 1, 2, 3, 4, 5};
    private static final double[] MAX_KM = {0, 1, 3, 5, 10};
    private static final String[][] PRICE = {null, {"0", "2"}, {"2", "5"}, {"5", null}};

    private final Backend b;
    private final Store s;

    private BasicApi(Backend b) { this.b = b; this.s = b.store; }

    static void register(Backend b) {
        BasicApi a = new BasicApi(b);
        b.store.seedCatalogs();
        b.route("basic/catalogList", a::catalogList);
        b.route("basic/userList", a::userList);
        b.route("basic/recommendUserList", a::recommendUserList);
        b.route("basic/keywordList", a::keywordList);
        b.route("user/searchUserList", a::searchUserList);
    }

    /** A user as lists show them (OtherUser). */
    static JsonObject otherUser(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId());
        o.addProperty("name", u.name);
        o.addProperty("headImagePath", u.headImagePath);
        o.addProperty("status", u.status);
        o.addProperty("priceOfVoiceChat", u.priceOfVoiceChat);
        o.addProperty("starLevel", u.starLevel);
        o.addProperty("callSwitch", u.callSwitch);
        o.addProperty("sellSwitch", u.sellSwitch);
        JsonArray tags = new JsonArray();
        for (String t : u.tags) tags.add(t);
        o.add("tags", tags);
        return o;
    }

    private Object catalogList(Backend.Request r) {
        JsonArray list = new JsonArray();
        for (String id : s.catalogs.keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("catalogId", id);
            o.addProperty("name", s.catalogs.get(id));
            list.add(o);
        }
        return list;
    }

    private List<Store.User> catalogUsers(Backend.Request r) {
        String catalogId = r.get("catalogId");
        if (catalogId == null || !s.catalogs.containsKey(catalogId)) throw Backend.refuse("分类不存在");
        List<Store.User> users = new ArrayList<Store.User>();
        for (Store.User u : s.users.values()) if (catalogId.equals(s.catalogOf.get(u.id))) users.add(u);
        return users;
    }

    private Object userList(Backend.Request r) {
        return page(catalogUsers(r), r);
    }

    /** The catalog's selling people, best rated first. */
    private Object recommendUserList(Backend.Request r) {
        List<Store.User> users = new ArrayList<Store.User>();
        for (Store.User u : catalogUsers(r)) if (u.sellSwitch) users.add(u);
        users.sort(Comparator.comparingDouble((Store.User u) -> Double.parseDouble(u.starLevel)).reversed());
        JsonArray list = new JsonArray();
        for (Store.User u : users.subList(0, Math.min(RECOMMENDED, users.size()))) list.add(otherUser(u));
        return list;
    }

    private Object keywordList(Backend.Request r) {
        JsonArray list = new JsonArray();
        if (r.get("type") == null || "10".equals(r.get("type"))) {
            for (String k : s.keywords) {
                JsonObject o = new JsonObject();
                o.addProperty("name", k);
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Everyone but the caller whose name, occupation or a tag holds the keyword, narrowed by the
     * filters that are sent; with a groupId, the group's members are left out.
     */
    private Object searchUserList(Backend.Request r) {
        Store.User me = b.user(r);
        Store.Group group = r.get("groupId") == null ? null : s.groups.get((int) number(r, "groupId"));
        String keyword = r.get("keyword") == null ? "" : r.get("keyword").trim().toLowerCase();
        String sex = SEX[index(r, "sex", SEX.length)];
        double minStar = MIN_STAR[index(r, "starLevel", MIN_STAR.length)];
        double maxKm = MAX_KM[index(r, "distance", MAX_KM.length)];
        String[] price = PRICE[index(r, "unitPrice", PRICE.length)];
        double lon = number(r, "longitude"), lat = number(r, "latitude");
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User u : s.users.values()) {
            if (u == me || group != null && group.member(u.id) != null) continue;
            if (!keyword.isEmpty() && !matches(u, keyword)) continue;
            if (sex != null && !sex.equals(u.sex)) continue;
            if (Double.parseDouble(u.starLevel) < minStar) continue;
            if (maxKm > 0 && (u.longitude == null || km(lon, lat, u.longitude, u.latitude) > maxKm)) continue;
            if (price != null) {
                BigDecimal p = new BigDecimal(u.priceOfVoiceChat);
                if (p.compareTo(new BigDecimal(price[0])) < 0) continue;
                if (price[1] != null && p.compareTo(new BigDecimal(price[1])) >= 0) continue;
            }
            found.add(u);
        }
        return page(found, r);
    }

    private static boolean matches(Store.User u, String keyword) {
        if (u.name.toLowerCase().contains(keyword) || u.occupation.toLowerCase().contains(keyword)) return true;
        for (String t : u.tags) if (t.toLowerCase().contains(keyword)) return true;
        return false;
    }

    /** The items from offset {@code start}, at most {@code size} (default 10). */
    private static JsonArray page(List<Store.User> users, Backend.Request r) {
        int start = r.get("start") == null ? 0 : (int) number(r, "start");
        int size = r.get("size") == null ? 10 : (int) number(r, "size");
        if (start < 0 || size <= 0) throw Backend.refuse("分页参数错误");
        JsonArray list = new JsonArray();
        for (int i = start; i < Math.min(users.size(), start + size); i++) list.add(otherUser(users.get(i)));
        return list;
    }

    /** A filter's picker index; absent means 0 (no filter). */
    private static int index(Backend.Request r, String key, int count) {
        if (r.get(key) == null) return 0;
        int i = (int) number(r, key);
        if (i < 0 || i >= count) throw Backend.refuse("筛选条件无效");
        return i;
    }

    private static double number(Backend.Request r, String key) {
        try {
            return Double.parseDouble(r.get(key).trim());
        } catch (RuntimeException e) {
            throw Backend.refuse("参数错误：" + key);
        }
    }

    /** Great-circle distance in km. */
    static double km(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
