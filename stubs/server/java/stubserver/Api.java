/*
 * Answers the app's JSON requests from a catalogue parsed once from a JSON text, plus user
 * accounts, sessions, favourites, sign-ins and point logs held only in memory, so every change is
 * lost when the process ends. call routes each request by its m and a parameters: catalogue
 * requests are answered without a session, while favourites, sign-in, user info and cash requests
 * need the session cookie's user and otherwise get status "0". Item lists are cut into pages of
 * PAGE rows, and links and images point under the base URL given to the constructor. call and html
 * are synchronized because both read and change this one shared in-memory state.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** The requests of jobs.md §4, answered from data.json and per-user state kept in memory. */
final class Api {
    static final int PAGE = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** One request: GET and POST parameters, the session cookie it sent, and a new one to set. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        String sid, newSid;

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int page(String k) {
            try {
                return Math.max(1, Integer.parseInt(get(k)));
            } catch (NumberFormatException e) {
                return 1;
            }
        }
    }

    static final class User {
        String id, username, password, paypass, email, mobile, openid, alipay;
        int money, score, signCount, logSeq;
        LocalDate lastSign;
        final LinkedList<String> favors = new LinkedList<>(); // num_iid, newest first
        final LinkedList<JSONObject> logs = new LinkedList<>(); // newest first
    }

    private final String base;
    private final JSONObject data;
    private final List<JSONObject> items = new ArrayList<>(), taobao = new ArrayList<>();
    private final Map<String, JSONObject> byId = new HashMap<>(), byNum = new HashMap<>();
    private final Map<String, String> cateNames = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Api(String json, String base) throws JSONException {
        this.base = base;
        data = new JSONObject(json);
        JSONArray a = data.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.getJSONObject(i);
            items.add(it);
            byId.put(it.getString("id"), it);
            byNum.put(it.getString("num_iid"), it);
        }
        a = data.getJSONArray("taobao");
        for (int i = 0; i < a.length(); i++) {
            taobao.add(a.getJSONObject(i));
            byNum.put(a.getJSONObject(i).getString("num_iid"), a.getJSONObject(i));
        }
        a = data.getJSONArray("cates");
        for (int i = 0; i < a.length(); i++) {
            cateNames.put(a.getJSONObject(i).getString("cid"), a.getJSONObject(i).getString("name"));
        }
        a = data.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getString("id");
            u.username = o.optString("username");
            u.password = o.optString("password");
            u.paypass = o.optString("paypass");
            u.email = o.optString("email");
            u.mobile = o.optString("mobile");
            u.openid = o.optString("openid");
            u.alipay = o.has("alipay") ? o.getString("alipay") : null;
            u.money = o.optInt("money");
            u.signCount = o.optInt("sign_count");
            // The data holds sign-in and log dates as days ago, so they count back from the day
            // the server was started, not from fixed dates.
            if (o.has("last_sign_days_ago")) u.lastSign = LocalDate.now().minusDays(o.getInt("last_sign_days_ago"));
            JSONArray f = o.getJSONArray("favors");
            for (int j = 0; j < f.length(); j++) u.favors.add(f.getString(j));
            JSONArray logs = o.getJSONArray("logs"); // oldest first
            for (int j = 0; j < logs.length(); j++) {
                JSONObject l = logs.getJSONObject(j);
                addLog(u, l.getString("action"), l.getInt("score"), l.getString("type"),
                        LocalDateTime.now().minusDays(l.getInt("days_ago")));
            }
            users.add(u);
        }
    }

    synchronized JSONObject call(Req r) throws JSONException {
        String m = r.get("m"), a = r.get("a");
        User u = r.sid == null ? null : sessions.get(r.sid);
        switch (m) {
            case "": return home(r.page("p"));
            case "update": return update();
            case "jiu": return list(r.page("p"), filter(i -> cp(i) <= 9.9));
            case "shijiu": return list(r.page("p"), filter(i -> cp(i) <= 19.9));
            case "quan": return list(r.page("p"), quanList(r.get("sort")));
            case "quancate": return quancate();
            case "index": return list(r.page("p"), filter(i -> i.optString("cid").equals(r.get("cid"))));
            case "brand": return "view".equals(a)
                    ? list(r.page("p"), filter(i -> i.optString("brand").equals(r.get("cid")))) : brands();
            case "item": return item(r.get("id"), u);
            case "search":
                if ("label".equals(a)) return labels(r.get("k"));
                return "resou".equals(a) ? hot() : search(r);
            case "oauth": return oauth(r, u);
            case "user":
                if ("login".equals(a)) return login(r);
                break;
            case "favor": case "sign": case "uinfo": break;
            default: return fail("未知接口 m=" + m);
        }
        if (u == null) return fail("请先登录");
        switch (m + "/" + a) {
            case "favor/": return favor(u, r.get("itemid"));
            case "favor/item": return list(r.page("p"), favorItems(u));
            case "favor/del": return favorDel(u, r.get("itemid"));
            case "sign/sign": return signState(u);
            case "sign/ajax_sign": return sign(u);
            case "uinfo/": return ok("").put("data", userJson(u));
            case "uinfo/score": return ok("").put("data", new JSONObject()
                    .put("score_total", String.valueOf(u.score)).put("logs_list", new JSONArray(page(u.logs, r.page("p")))));
            case "user/bindlist": return bindlist(u);
            case "user/alipay": return bindAlipay(u, r);
            case "user/password": return password(u, r);
            case "user/mycash": return ok("").put("data", new JSONObject().put("money", u.money)
                    .put("alipay", orNull(u.alipay)));
            case "user/apply_cash": return applyCash(u, r);
            default: return fail("未知接口 m=" + m + "&a=" + a);
        }
    }

    // ---- catalogue ----

    private JSONObject home(int p) throws JSONException {
        JSONArray ad = new JSONArray(), cate = new JSONArray(), banners = data.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject b = banners.getJSONObject(i);
            ad.put(new JSONObject().put("name", b.getString("name")).put("url", page(b.getString("page")))
                    .put("content", img("banner-" + b.getString("page"))).put("type", b.optString("type", "1")));
        }
        JSONArray cates = data.getJSONArray("cates");
        for (int i = 0; i < cates.length(); i++) {
            String cid = cates.getJSONObject(i).getString("cid");
            cate.put(new JSONObject().put("name", cateNames.get(cid)).put("item_cate", cid).put("icon", img("cate-" + cid))
                    .put("link", base + "index.php?g=api&m=index&a=cate&cid=" + cid));
        }
        cate.put(new JSONObject().put("name", "更多").put("item_cate", "more").put("icon", img("cate-more")).put("link", ""));
        return new JSONObject().put("data", new JSONObject().put("ad", ad).put("items", rows(page(items, p)))
                .put("layout", layout(data.getJSONArray("layout"), 1.0)).put("cate", cate));
    }

    /** Home_Custom blocks: "row"/"col" become LinearLayouts, other nodes ImageViews sharing the row's width. */
    private JSONArray layout(JSONArray nodes, double screen) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            JSONArray row = n.optJSONArray("row"), sub = row != null ? row : n.optJSONArray("col");
            if (sub != null) {
                out.put(new JSONObject().put("layout", "LinearLayout").put("weight", "1")
                        .put("orientation", row != null ? "HORIZONTAL" : "VERTICAL")
                        .put("sub", layout(sub, row != null ? screen / sub.length() : screen)));
            } else {
                String click = n.optString("click");
                out.put(new JSONObject().put("layout", "ImageView").put("weight", "1")
                        .put("w", String.valueOf(n.getInt("w"))).put("h", String.valueOf(n.getInt("h")))
                        .put("screen", num(screen, 4)).put("src", img(n.getString("img")))
                        .put("click", click.isEmpty() ? "" : page(click)));
            }
        }
        return out;
    }

    private JSONObject update() throws JSONException {
        JSONObject u = data.getJSONObject("update");
        return ok("").put("data", new JSONObject().put("version", u.getInt("version"))
                .put("version_name", u.getString("version_name")).put("content", u.getString("content"))
                .put("url", base + "files/app.apk"));
    }

    private List<JSONObject> quanList(String sort) {
        List<JSONObject> l = filter(i -> i.optDouble("quan", 0) > 0);
        Comparator<JSONObject> c = null;
        switch (sort) {
            case "price": c = Comparator.comparingDouble(Api::cp); break;
            case "price_desc": c = Comparator.comparingDouble(i -> -cp(i)); break;
            case "volume": c = Comparator.comparingInt(i -> -i.optInt("volume")); break;
            case "rate": c = Comparator.comparingDouble(i -> -rate(i)); break;
            default: break; // "default": catalogue order
        }
        if (c != null) l.sort(c);
        return l;
    }

    private JSONObject quancate() throws JSONException {
        JSONArray out = new JSONArray(), groups = data.getJSONArray("quancate");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            JSONArray subs = new JSONArray(), cids = g.getJSONArray("sub");
            for (int j = 0; j < cids.length(); j++) {
                subs.put(new JSONObject().put("id", cids.getString(j)).put("name", cateNames.get(cids.getString(j))));
            }
            out.put(new JSONObject().put("id", g.getString("id")).put("name", g.getString("name")).put("sub_cate", subs));
        }
        return ok("").put("data", out);
    }

    private JSONObject brands() throws JSONException {
        JSONArray all = data.getJSONArray("brands"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            String cid = b.getString("cid");
            out.put(new JSONObject().put("cid", cid).put("title", b.getString("title")).put("desc", b.getString("desc"))
                    .put("logo", img("brand-" + cid + "-logo")).put("newpic", img("brand-" + cid + "-pic")));
        }
        return new JSONObject().put("data", out);
    }

    private JSONObject item(String id, User u) throws JSONException {
        JSONObject it = byId.get(id);
        if (it == null) return fail("商品不存在");
        JSONObject d = row(it);
        String num = it.getString("num_iid");
        d.put("is_favor", u != null && u.favors.contains(num) ? "1" : "0").put("quanurl", page("quan-" + num))
                .put("jurl", page("item-" + num)).put("desc", "<p>" + it.getString("title") + "</p><p>原价 ¥"
                        + d.getString("price") + "，券后 ¥" + d.getString("coupon_price") + "，已售 "
                        + it.optInt("volume") + " 件</p><img src=\"" + d.getString("pic_url") + "\"/>");
        return ok("").put("data", d);
    }

    /** Catalogue matches (group "0") page by pp; after their last page, Taobao-only matches (group "1") page by p. */
    private JSONObject search(Req r) throws JSONException {
        List<JSONObject> cat = match(items, r.get("k")), tb = match(taobao, r.get("k"));
        int p = r.page("p"), pp = r.p.containsKey("pp") ? r.page("pp") : p;
        int catPages = (cat.size() + PAGE - 1) / PAGE;
        boolean fromCatalogue = pp <= catPages;
        JSONArray out = rows(fromCatalogue ? page(cat, pp) : page(tb, p - catPages));
        for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("group", fromCatalogue ? "0" : "1");
        return new JSONObject().put("data", out);
    }

    private static List<JSONObject> match(List<JSONObject> from, String k) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : from) {
            boolean all = true;
            for (String w : k.toLowerCase().split("\\s+")) all &= it.optString("title").toLowerCase().contains(w);
            if (all) out.add(it);
        }
        return out;
    }

    /** Words of catalogue titles that contain k. */
    private JSONObject labels(String k) throws JSONException {
        Set<String> words = new LinkedHashSet<>();
        for (JSONObject it : items) {
            for (String w : it.optString("title").split("\\s+")) {
                if (!k.isEmpty() && w.toLowerCase().contains(k.toLowerCase()) && words.size() < PAGE) words.add(w);
            }
        }
        JSONArray out = new JSONArray();
        for (String w : words) out.put(new JSONObject().put("name", w));
        return new JSONObject().put("data", out);
    }

    private JSONObject hot() throws JSONException {
        JSONArray hot = data.getJSONArray("hot"), out = new JSONArray();
        for (int i = 0; i < hot.length(); i++) {
            JSONObject h = hot.getJSONObject(i);
            out.put(new JSONObject().put("k", h.getString("k")).put("r", String.valueOf(h.optInt("r"))));
        }
        return new JSONObject().put("data", out);
    }

    /** The item row every list shares (extra keys are harmless to the screens that don't read them). */
    private JSONObject row(JSONObject it) throws JSONException {
        double price = it.optDouble("price", 0), quan = it.optDouble("quan", 0), cp = cp(it);
        String num = it.getString("num_iid");
        return new JSONObject().put("id", it.optString("id", "0")).put("num_iid", num)
                .put("title", it.getString("title")).put("pic_url", img("item-" + num))
                .put("price", num(price, 2)).put("coupon_price", num(cp, 2)).put("quan", num(quan, 2))
                .put("isq", quan > 0 ? "1" : "0").put("shop_type", it.optString("shop", "C"))
                .put("times", it.optInt("days", 99) < 3 ? "1" : "0").put("volume", String.valueOf(it.optInt("volume")))
                .put("jumpurl", page("item-" + num))
                .put("Quan_surplus", Math.max(1, it.optInt("coupons", 100))).put("Quan_receive", it.optInt("claimed"))
                .put("percent", num(Math.round(rate(it)), 0)).put("coupon_rate", num(Math.round(rate(it)), 0))
                .put("zk", num(price > 0 ? cp / price * 10 : 10, 1));
    }

    private JSONArray rows(List<JSONObject> its) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject it : its) out.put(row(it));
        return out;
    }

    private JSONObject list(int p, List<JSONObject> all) throws JSONException {
        return new JSONObject().put("data", rows(page(all, p)));
    }

    private List<JSONObject> filter(Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : items) if (keep.test(it)) out.add(it);
        return out;
    }

    private static <T> List<T> page(List<T> all, int p) {
        int from = (p - 1) * PAGE;
        return from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + PAGE));
    }

    /** Price after the coupon, to the cent. */
    private static double cp(JSONObject it) {
        return Math.round((it.optDouble("price", 0) - it.optDouble("quan", 0)) * 100) / 100.0;
    }

    /** The coupon as a percentage of the price. */
    private static double rate(JSONObject it) {
        double price = it.optDouble("price", 0);
        return price > 0 ? it.optDouble("quan", 0) * 100 / price : 0;
    }

    private static String num(double d, int scale) {
        return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private String img(String name) {
        return base + "img/" + name + ".png";
    }

    private String page(String name) {
        return base + "page/" + name + ".html";
    }

    /** The HTML of /page/NAME.html: item and coupon pages name their item, banner pages their banner. */
    synchronized String html(String name) throws JSONException {
        String title = name;
        JSONObject it = name.length() > 5 ? byNum.get(name.substring(5)) : null;
        if (it != null && name.startsWith("item-")) title = it.getString("title");
        if (it != null && name.startsWith("quan-")) title = "领取优惠券 — " + it.getString("title");
        JSONArray banners = data.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            if (banners.getJSONObject(i).getString("page").equals(name)) title = banners.getJSONObject(i).getString("name");
        }
        title = title.replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + base + "page/" + name + ".html</p></body></html>";
    }

    // ---- users ----

    private JSONObject login(Req r) throws JSONException {
        String name = r.get("username"), pw = r.get("password");
        if (name.isEmpty() || pw.isEmpty()) return fail("请输入用户名和密码");
        for (User u : users) {
            if (u.username.equals(name) && pw.equals(u.password)) return openSession(r, u, "登录成功");
        }
        return fail("用户名或密码错误");
    }

    /**
     * Binds openid to the session's user that has none (refused when another user has it); else logs
     * in the user of openid; else creates a user.
     */
    private JSONObject oauth(Req r, User current) throws JSONException {
        String openid = r.get("openid");
        if (openid.isEmpty()) return fail("淘宝授权信息不完整");
        User owner = null;
        for (User u : users) {
            if (openid.equals(u.openid)) owner = u;
        }
        if (current != null && current.openid.isEmpty()) {
            if (owner != null) return fail("该淘宝账号已绑定其他账号");
            current.openid = openid;
            return openSession(r, current, "淘宝账号绑定成功");
        }
        if (owner != null) return openSession(r, owner, "登录成功");
        User u = new User();
        int max = 0;
        for (User x : users) max = Math.max(max, Integer.parseInt(x.id));
        u.id = String.valueOf(max + 1);
        u.username = r.get("nick").isEmpty() ? "tb_" + openid : r.get("nick");
        u.password = u.paypass = u.email = u.mobile = "";
        u.openid = openid;
        users.add(u);
        return openSession(r, u, "登录成功");
    }

    private JSONObject openSession(Req r, User u, String msg) throws JSONException {
        // A session id is 16 random bytes written as 32 hex digits. It lives only in the sessions
        // map, so it lasts only as long as the process.
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        sessions.put(sid.toString(), u);
        r.newSid = sid.toString();
        return ok(msg).put("data", userJson(u));
    }

    private static JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("username", u.username).put("email", u.email)
                .put("mobile", u.mobile).put("money", String.valueOf(u.money)).put("score", String.valueOf(u.score));
    }

    private JSONObject favor(User u, String num) throws JSONException {
        JSONObject it = byNum.get(num);
        if (it == null || !it.has("id")) { // Taobao-only items can't be favourites
            return new JSONObject().put("status", "-1").put("msg", "商品不存在");
        }
        if (u.favors.remove(num)) return new JSONObject().put("status", "1").put("msg", "已取消收藏");
        u.favors.addFirst(num);
        return new JSONObject().put("status", "2").put("msg", "已添加收藏");
    }

    private List<JSONObject> favorItems(User u) {
        List<JSONObject> out = new ArrayList<>();
        for (String num : u.favors) out.add(byNum.get(num));
        return out;
    }

    private JSONObject favorDel(User u, String list) throws JSONException {
        int n = 0;
        for (String num : list.split(",")) if (u.favors.remove(num.trim())) n++;
        return ok("已删除" + n + "件收藏");
    }

    /** Days signed in a row, counting today or yesterday as the last one. */
    private static int streak(User u) {
        return u.lastSign != null && !u.lastSign.isBefore(LocalDate.now().minusDays(1)) ? u.signCount : 0;
    }

    /** Points for the n-th day in a row: 5 more each day, at most 30. */
    private static int points(int n) {
        return 5 * Math.min(n, 6);
    }

    private JSONObject signState(User u) throws JSONException {
        int s = streak(u);
        return ok("").put("data", new JSONObject().put("signs", LocalDate.now().equals(u.lastSign) ? "1" : "0")
                .put("sign_count", String.valueOf(s)).put("today", String.valueOf(points(s + 1)))
                .put("score", String.valueOf(u.score)));
    }

    private JSONObject sign(User u) throws JSONException {
        int s = streak(u);
        if (LocalDate.now().equals(u.lastSign)) {
            return ok("今天已经签到过了").put("data", new JSONObject().put("signs", "0").put("point", "0")
                    .put("tmr_point", String.valueOf(points(s + 1))).put("score", "0"));
        }
        int p = points(s + 1);
        u.signCount = s + 1;
        u.lastSign = LocalDate.now();
        addLog(u, "签到", p, "1", LocalDateTime.now());
        return ok("签到成功，获得" + p + "积分").put("data", new JSONObject().put("signs", "1")
                .put("point", String.valueOf(p)).put("tmr_point", String.valueOf(points(s + 2)))
                .put("score", String.valueOf(p)));
    }

    /** Type "1" earns points, any other spends them. */
    private static void addLog(User u, String action, int score, String type, LocalDateTime when) throws JSONException {
        u.logs.addFirst(new JSONObject().put("id", String.valueOf(++u.logSeq)).put("action", action)
                .put("score", String.valueOf(score)).put("type", type).put("add_time", when.format(TIME)));
        u.score += "1".equals(type) ? score : -score;
    }

    private JSONObject bindlist(User u) throws JSONException {
        return ok("").put("data", new JSONObject().put("alipay", orNull(u.alipay)));
    }

    private static JSONObject bindAlipay(User u, Req r) throws JSONException {
        if (r.get("name").isEmpty() || r.get("alipay").isEmpty()) {
            return new JSONObject().put("status", 0).put("msg", "请填写支付宝账号和真实姓名");
        }
        u.alipay = r.get("alipay");
        return new JSONObject().put("status", 1).put("msg", "支付宝绑定成功");
    }

    /** Sets the payment password; an old password, when sent, must match the current one. */
    private static JSONObject password(User u, Req r) throws JSONException {
        String old = r.get("oldpassword"), pw = r.get("password");
        if (pw.length() < 6) return new JSONObject().put("status", 0).put("msg", "支付密码至少6位");
        if (!old.isEmpty() && !old.equals(u.paypass)) return new JSONObject().put("status", 0).put("msg", "原支付密码错误");
        u.paypass = pw;
        return new JSONObject().put("status", 1).put("msg", "支付密码设置成功");
    }

    private static JSONObject applyCash(User u, Req r) throws JSONException {
        int money;
        try {
            money = Integer.parseInt(r.get("money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) return fail("请输入正确的提现金额（整数元）");
        if (u.alipay == null) return fail("请先绑定支付宝");
        if (u.paypass.isEmpty()) return fail("请先设置支付密码");
        if (!u.paypass.equals(r.get("password"))) return fail("支付密码错误");
        if (money > u.money) return fail("您的余额不足！");
        // Only the in-memory balance is lowered: no payment leaves this server.
        u.money -= money;
        return ok("提现申请已提交，余额" + u.money + "元");
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("status", "1").put("msg", msg);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("status", "0").put("msg", msg);
    }
}
