// Stand-in for the app's backend server (not the real one): account and profile endpoints.
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** sendValicode, regist, login, resetPassword, logout, auto_login, me, refreshPosition,
 *  auto_feedback, updateInfo, updatePassword, getUserInfo. */
final class AccountApi {
    private static final BigDecimal MIN_PRICE = new BigDecimal("0.1");
    private static final BigDecimal MAX_PRICE = new BigDecimal("990000");

    private final Backend b;
    private final Store s;

    private AccountApi(Backend b) { this.b = b; this.s = b.store; }

    static void register(Backend b) {
        AccountApi a = new AccountApi(b);
        b.route("sendValicode", a::sendValicode);
        b.route("regist", a::regist);
        b.route("login", a::login);
        b.route("resetPassword", a::resetPassword);
        b.route("logout", a::logout);
        b.route("auto_login", a::autoLogin);
        b.route("me", a::me);
        b.route("refreshPosition", a::refreshPosition);
        b.route("auto_feedback", a::autoFeedback);
        b.route("updateInfo", a::updateInfo);
        b.route("updatePassword", a::updatePassword);
        b.route("getUserInfo", a::getUserInfo);
    }

    private Object sendValicode(Backend.Request r) {
        String mobile = r.required("mobile", "请输入手机号");
        if (!mobile.matches("1\\d{10}")) throw Backend.refuse("手机号格式不正确");
        String code = s.newCode(mobile);
        System.out.println("[backend] verification code for " + mobile + ": " + code);
        return Backend.OK;
    }

    private Object regist(Backend.Request r) {
        String mobile = r.required("mobile", "请输入手机号");
        if (!mobile.matches("1\\d{10}")) throw Backend.refuse("手机号格式不正确");
        String password = r.required("password", "请输入密码");
        if (s.userByMobile(mobile) != null) throw Backend.refuse("该手机号已注册");
        if (!s.useCode(mobile, r.get("valicode"))) throw Backend.refuse("验证码错误");
        Store.User u = s.addUser(mobile, password, "用户" + mobile.substring(mobile.length() - 4), "10");
        setPosition(u, r);
        return signIn(u, r);
    }

    private Object login(Backend.Request r) {
        Store.User u = s.userByMobile(r.get("mobile"));
        if (u == null || !u.password.equals(r.get("password"))) throw Backend.refuse("手机号或密码错误");
        return signIn(u, r);
    }

    /** Opens a session (sk + JSESSIONID cookie), marks the user online, answers {me, user, sk}. */
    private Object signIn(Store.User u, Backend.Request r) {
        Store.Session session = s.openSession(u);
        r.setCookie = session.cookie;
        markOnline(u);
        JsonObject data = new JsonObject();
        data.add("me", u.toJson(session.sk));
        data.add("user", u.toJson(session.sk));
        data.addProperty("sk", session.sk);
        return data;
    }

    private Object resetPassword(Backend.Request r) {
        String mobile = r.required("mobile", "请输入手机号");
        Store.User u = s.userByMobile(mobile);
        if (u == null) throw Backend.refuse("该手机号未注册");
        String password = r.required("nPassword", "请输入新密码");
        if (!s.useCode(mobile, r.get("valicode"))) throw Backend.refuse("验证码错误");
        u.password = password;
        s.endSessionsOf(u.id, null);
        u.callSwitch = false;
        return new JsonObject();
    }

    private Object logout(Backend.Request r) {
        Store.Session session = r.get("sk") != null ? s.sessionsBySk.get(r.get("sk"))
                : r.cookie != null ? s.sessionsByCookie.get(r.cookie) : null;
        if (session != null) {
            s.endSession(session);
            if (!s.hasSession(session.userId)) s.users.get(session.userId).callSwitch = false;
        }
        return Backend.OK;
    }

    private Object autoLogin(Backend.Request r) {
        Store.User u = b.user(r);
        markOnline(u);
        return meData(u, r);
    }

    private Object me(Backend.Request r) {
        return meData(b.user(r), r);
    }

    private Object meData(Store.User u, Backend.Request r) {
        JsonObject data = new JsonObject();
        data.add("me", u.toJson(r.session.sk));
        return data;
    }

    private Object refreshPosition(Backend.Request r) {
        Store.User u = b.user(r);
        if (!setPosition(u, r)) throw Backend.refuse("位置信息无效");
        return Backend.OK;
    }

    private Object autoFeedback(Backend.Request r) {
        markOnline(b.user(r));
        return Backend.OK;
    }

    private Object updateInfo(Backend.Request r) {
        Store.User u = b.user(r);
        // Check everything first so that a refusal changes nothing.
        String name = r.has("name") ? r.required("name", "昵称不能为空") : u.name;
        if (name.length() > 20) throw Backend.refuse("昵称不能超过20个字");
        String sex = r.has("sex") ? r.get("sex").trim() : u.sex;
        if (!sex.equals("10") && !sex.equals("20")) throw Backend.refuse("性别参数错误");
        boolean hideDistance = flag(r, "hideDistance", u.hideDistance);
        boolean sellSwitch = flag(r, "sellSwitch", u.sellSwitch);
        boolean tryChatSwitch = flag(r, "tryChatSwitch", u.tryChatSwitch);
        boolean notifySwitch = flag(r, "notifySwitch", u.notifySwitch);
        String text = price(r, "priceOfTextChat", u.priceOfTextChat);
        String voice = price(r, "priceOfVoiceChat", u.priceOfVoiceChat);
        String video = price(r, "priceOfVideoChat", u.priceOfVideoChat);

        u.name = name;
        u.sex = sex;
        u.hideDistance = hideDistance;
        u.sellSwitch = sellSwitch;
        u.tryChatSwitch = tryChatSwitch;
        u.notifySwitch = notifySwitch;
        u.priceOfTextChat = text;
        u.priceOfVoiceChat = voice;
        u.priceOfVideoChat = video;
        if (r.has("occupation")) u.occupation = r.get("occupation").trim();
        if (r.has("horoscope")) u.horoscope = r.get("horoscope").trim();
        if (r.has("headImagePath")) u.headImagePath = r.get("headImagePath").trim();
        if (r.has("bannerImagePath")) u.bannerImagePath = r.get("bannerImagePath").trim();
        if (r.has("withdrawalPayEmail")) u.withdrawalPayEmail = r.get("withdrawalPayEmail").trim();
        if (r.has("withdrawalPayName")) u.withdrawalPayName = r.get("withdrawalPayName").trim();
        if (r.has("openId")) u.openId = r.get("openId").trim();
        if (r.has("tags")) {
            List<String> tags = new ArrayList<String>();
            for (String v : r.all("tags"))
                for (String t : v.split("[,，]"))
                    if (!t.trim().isEmpty() && !tags.contains(t.trim())) tags.add(t.trim());
            u.tags = tags;
        }
        return u.toJson(r.session.sk);
    }

    private Object updatePassword(Backend.Request r) {
        Store.User u = b.user(r);
        if (!u.password.equals(r.get("oldPassword"))) throw Backend.refuse("原密码错误");
        u.password = r.required("nPassword", "请输入新密码");
        s.endSessionsOf(u.id, r.session);
        return u.toJson(s.rotate(r.session));
    }

    private Object getUserInfo(Backend.Request r) {
        Store.User u = b.user(r);
        JsonObject o = u.toJson(r.session.sk);
        o.addProperty("status", u.status);
        return o;
    }

    // ---- helpers ----

    private static void markOnline(Store.User u) {
        u.callSwitch = true;
    }

    /** Stores longitude/latitude when both are numbers; false when they are missing or bad. */
    private static boolean setPosition(Store.User u, Backend.Request r) {
        try {
            double lon = Double.parseDouble(r.get("longitude").trim());
            double lat = Double.parseDouble(r.get("latitude").trim());
            if (Math.abs(lon) > 180 || Math.abs(lat) > 90) return false;
            u.longitude = lon;
            u.latitude = lat;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A switch sent as "1"/"0" or "true"/"false"; the current value when absent. */
    private static boolean flag(Backend.Request r, String key, boolean current) {
        if (!r.has(key)) return current;
        String v = r.get(key).trim();
        if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
        if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
        throw Backend.refuse("参数错误：" + key);
    }

    private static String price(Backend.Request r, String key, String current) {
        if (!r.has(key)) return current;
        try {
            BigDecimal p = new BigDecimal(r.get(key).trim());
            if (p.compareTo(MIN_PRICE) >= 0 && p.compareTo(MAX_PRICE) <= 0) return p.toPlainString();
        } catch (NumberFormatException ignored) {
        }
        throw Backend.refuse("价格须在0.1～990000元之间");
    }
}
