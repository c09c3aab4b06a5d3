// Stands in for the app's API server: the user's own draws (joined, booked) and won prizes (orders)
// through their life: claim to an address, shipping reminder, receipt, tracking, the service
// voucher with its QR code, the questionnaire page and deleting.
package apiserver;

import com.cynodor.network.UrlParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Serves the user's joined and booked draws and their won orders, all from the shared State. Every
 * order handler first looks up order_id among the signed-in user's own orders, checks the order's
 * status string, and then changes the order in place. Claiming moves an order from status 0 to 1,
 * and confirming receipt needs status 2 and sets 3. canGet and canUse give "1" only once the claim
 * or use window has passed, and that flag decides the tabs, the claim refusal and which orders may
 * be deleted.
 */
class OrderRoutes {
    /** A prize can be claimed for this long after its draw. */
    static final long CLAIM_MILLIS = 7 * 24 * 3600 * 1000L;
    /** A service voucher can be used for this long after it is claimed. */
    static final long USE_MILLIS = 30 * 24 * 3600 * 1000L;

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/user/part/", r -> joined(r, state));
        server.route("/v1/user/schedule/", r -> booked(r, state));
        server.route("/v1/user/win/", r -> orders(r, state));
        server.route("/v1/order/info/", r -> info(r, state));
        server.route("/v1/user/win/get/", r -> claim(r, state));
        server.route("/v1/order/remind/", r -> remind(r, state));
        server.route("/v1/order/recive/", r -> receive(r, state));
        server.route("/v1/order/delete/", r -> delete(r, state));
        server.route("/v1/order/express/", r -> express(r, state));
        server.route("/v1/order/experience/", r -> voucher(r, state));
        server.routePrefix("/v1/order/qr/", r -> qr(r, state));
        server.routePrefix("/v1/h5/activity/experience/", r -> questionnaire(r, state));
    }

    /** The draws the user joined, latest join first: type "1" not drawn yet, "2" drawn, else all. */
    static Reply joined(Request r, State state) {
        long now = System.currentTimeMillis();
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<State.Draw> draws = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if (d.joinOf(user.id) != null && ("1".equals(r.param("type")) ? !d.drawn() : !"2".equals(r.param("type")) || d.drawn())) {
                draws.add(d);
            }
        }
        draws.sort(Comparator.comparingLong((State.Draw d) -> -d.joinOf(user.id).time));
        return Reply.ok(Reply.page(DrawRoutes.items(r, state, draws, now), r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** The draws the user booked: type "1" not started, "2" running, "3" ended, else all. */
    static Reply booked(Request r, State state) {
        long now = System.currentTimeMillis();
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        int type = r.intParam("type", 0);
        List<State.Draw> draws = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if (d.bookedUserIds.contains(user.id) && (type < 1 || type > 3 || d.status(now).equals(String.valueOf(type - 1)))) {
                draws.add(d);
            }
        }
        draws.sort(DrawRoutes.general(now));
        return Reply.ok(Reply.page(DrawRoutes.items(r, state, draws, now), r.intParam("start", 0), State.PAGE_SIZE));
    }

    // ---- an order as the app reads it ----

    static String canGet(State.Order o, long now) {
        return "0".equals(o.status) && now > o.time + CLAIM_MILLIS ? "1" : "0";
    }

    static String canUse(State.Order o, long now) {
        return !o.experienceUsed && o.getTime > 0 && now > o.getTime + USE_MILLIS ? "1" : "0";
    }

    static boolean shown(State state, State.Order o) {
        for (State.Show show : state.shows) {
            if (show.userId.equals(o.userId) && show.drawId.equals(o.drawId)) {
                return true;
            }
        }
        return false;
    }

    /** "4" (evaluated) once a received prize is shown and, for a service, its questionnaire sent. */
    static String status(State state, State.Draw d, State.Order o) {
        boolean evaluated = shown(state, o) && ("0".equals(d.category) || "1".equals(o.is_write));
        return "3".equals(o.status) && evaluated ? "4" : o.status;
    }

    static String time(long millis) {
        return millis > 0 ? DrawRoutes.time(millis) : "";
    }

    /** The members the list (ProtocolWinOrder.Data.WinOrder) and the detail share. */
    static Map<String, Object> order(Request r, State state, State.Order o, long now) {
        State.Draw d = state.draw(o.drawId);
        State.Shop shop = state.shop(d.shop_id);
        return Reply.obj(
                "id", o.id,
                "activity_id", d.id,
                "experience_id", o.id,
                "name", d.name,
                "img_little", r.image(d.img),
                "price", String.valueOf(d.price),
                "category", d.category,
                "create_time", DrawRoutes.time(o.time),
                "range", DrawRoutes.range(r, shop),
                "can_get", canGet(o, now),
                "status", status(state, d, o),
                "is_notify", o.is_notify,
                "express_no", o.express_no,
                "express_remark", o.express_remark,
                "is_experience_used", o.experienceUsed ? "1" : "0",
                "can_use", canUse(o, now),
                "is_experience", "1".equals(d.category) ? "1" : "0",
                "is_write", o.is_write,
                "is_show_order", shown(state, o) ? "1" : "0",
                "shop_info", Reply.obj("id", shop.id, "shop_name", shop.shop_name, "telephone", shop.telephone));
    }

    /**
     * The user's orders, newest first, by tab type: "1" to claim, "2" goods on their way, "3" services
     * to use, "4" to evaluate, else all.
     */
    static Reply orders(Request r, State state) {
        long now = System.currentTimeMillis();
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<State.Order> mine = new ArrayList<>();
        for (State.Order o : state.orders) {
            if (o.userId.equals(user.id) && inTab(r.param("type"), state, state.draw(o.drawId), o, now)) {
                mine.add(o);
            }
        }
        mine.sort(Comparator.comparingLong((State.Order o) -> -o.time));
        List<Object> list = new ArrayList<>();
        for (State.Order o : mine) {
            list.add(order(r, state, o, now));
        }
        return Reply.ok(Reply.page(list, r.intParam("start", 0), State.PAGE_SIZE));
    }

    private static boolean inTab(String type, State state, State.Draw d, State.Order o, long now) {
        switch (type) {
            case "1":
                return "0".equals(o.status) && "0".equals(canGet(o, now));
            case "2":
                return "0".equals(d.category) && ("1".equals(o.status) || "2".equals(o.status));
            case "3":
                return "1".equals(d.category) && !"0".equals(o.status) && !o.experienceUsed && "0".equals(canUse(o, now));
            case "4":
                return "3".equals(status(state, d, o));
            default:
                return true;
        }
    }

    /** The user's order named by order_id, or null. */
    static State.Order own(Request r, State state) {
        State.User user = r.user();
        for (State.Order o : state.orders) {
            if (user != null && o.userId.equals(user.id) && o.id.equals(r.param("order_id"))) {
                return o;
            }
        }
        return null;
    }

    /** Why own found no order: 90001 without a session, else 20050. */
    static Reply notOwn(Request r) {
        return r.user() == null ? DrawRoutes.needLogin() : Reply.error("20050", "订单不存在");
    }

    /** The address a claim offers: the user's default one, else the first. */
    static State.Address offered(State state, String userId) {
        State.Address first = null;
        for (State.Address a : state.addresses) {
            if (a.userId.equals(userId)) {
                if ("1".equals(a.is_default)) {
                    return a;
                }
                first = first == null ? a : first;
            }
        }
        return first;
    }

    /** Province, city and district names of an address, e.g. "广东省深圳市南山区". */
    static String region(State state, State.Address a) {
        StringBuilder text = new StringBuilder();
        for (String id : new String[] {a.province_id, a.city_id, a.district_id}) {
            State.Area area = id == null ? null : state.area(id);
            if (area != null) {
                text.append(area.name);
            }
        }
        return text.toString();
    }

    /** One order in full (ProtocolWinOrderDetail.Data). */
    static Reply info(Request r, State state) {
        long now = System.currentTimeMillis();
        State.Order o = own(r, state);
        if (o == null) {
            return notOwn(r);
        }
        State.Draw d = state.draw(o.drawId);
        State.Shop shop = state.shop(d.shop_id);
        Map<String, Object> data = order(r, state, o, now);
        data.put("order_no", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(o.time)) + o.id);
        data.put("open_win_time", DrawRoutes.time(o.time));
        data.put("get_time", time(o.getTime));
        data.put("get_expire_time", DrawRoutes.time(o.time + CLAIM_MILLIS));
        data.put("sign_time", time(o.signTime));
        data.put("exper_time", time(o.experTime));
        data.put("user_remark", o.user_remark);
        if ("1".equals(d.category)) {
            // a service is had at the shop
            data.put("consignee", Reply.obj("name", shop.shop_name, "telephone", shop.telephone, "location", shop.location,
                    "latitude", shop.lat, "longitude", shop.lon));
        } else if (o.getTime > 0) {
            data.put("consignee", Reply.obj("name", o.name, "telephone", o.telephone, "location", o.location));
        }
        State.Address address = offered(state, o.userId);
        if ("0".equals(o.status) && address != null) {
            data.put("address", Reply.obj("id", address.id, "name", address.name, "telephone", address.telephone,
                    "location", region(state, address), "address", address.address));
        }
        return Reply.ok(data);
    }

    /**
     * Claims a prize: goods to one of the user's addresses (address_id), a service gets its voucher
     * code. 20051 past the claim time, 20052 claimed already, 20053 no such address.
     */
    static Reply claim(Request r, State state) {
        long now = System.currentTimeMillis();
        State.Order o = own(r, state);
        if (o == null) {
            return notOwn(r);
        }
        if (!"0".equals(o.status)) {
            return Reply.error("20052", "奖品已领取");
        }
        if ("1".equals(canGet(o, now))) {
            return Reply.error("20051", "已超过领取时间");
        }
        if ("0".equals(state.draw(o.drawId).category)) {
            State.Address address = null;
            for (State.Address a : state.addresses) {
                if (a.userId.equals(o.userId) && a.id.equals(r.param("address_id"))) {
                    address = a;
                }
            }
            if (address == null) {
                return Reply.error("20053", "请选择您的收货地址");
            }
            o.name = address.name;
            o.telephone = address.telephone;
            o.location = region(state, address) + " " + address.address;
        } else {
            o.experience_code = String.format("%012d", Math.abs(new Random().nextLong()) % 1000000000000L);
        }
        o.user_remark = r.param("user_remark");
        o.getTime = now;
        o.status = "1";
        return Reply.ok("领取成功", null);
    }

    /** Reminds the shop to ship a claimed goods prize; once is enough (20054). */
    static Reply remind(Request r, State state) {
        State.Order o = own(r, state);
        if (o == null) {
            return notOwn(r);
        }
        if (!"1".equals(o.status) || !"0".equals(state.draw(o.drawId).category)) {
            return Reply.error("20055", "当前状态不能提醒发货");
        }
        if ("1".equals(o.is_notify)) {
            return Reply.error("20054", "已提醒过商家");
        }
        o.is_notify = "1";
        return Reply.ok("已提醒商家尽快发货", null);
    }

    /** Confirms a shipped prize arrived. */
    static Reply receive(Request r, State state) {
        State.Order o = own(r, state);
        if (o == null) {
            return notOwn(r);
        }
        if (!"2".equals(o.status)) {
            return Reply.error("20055", "奖品尚未发货");
        }
        o.status = "3";
        o.signTime = System.currentTimeMillis();
        return Reply.ok("确认收货成功", null);
    }

    /** Deletes a finished (received or used) or expired order. */
    static Reply delete(Request r, State state) {
        State.Order o = own(r, state);
        if (o == null) {
            return notOwn(r);
        }
        if (!"3".equals(o.status) && !"1".equals(canGet(o, System.currentTimeMillis()))
                && !"1".equals(canUse(o, System.currentTimeMillis()))) {
            return Reply.error("20056", "订单未完成，不能删除");
        }
        state.orders.remove(o);
        return Reply.ok("删除成功", null);
    }

    /** The tracking of a shipped prize (Protocollogist): state "0" on its way, "3" signed for. */
    static Reply express(Request r, State state) {
        State.Order o = own(r, state);
        if (o == null) {
            return notOwn(r);
        }
        if (o.express_no.isEmpty()) {
            return Reply.error("20057", "暂无物流信息");
        }
        State.Shop shop = state.shop(state.draw(o.drawId).shop_id);
        List<Object> steps = new ArrayList<>();
        if (o.signTime > 0) {
            steps.add(Reply.obj("context", "已签收，签收人：" + o.name, "time", DrawRoutes.time(o.signTime)));
        }
        steps.add(Reply.obj("context", "快件运输中，发往" + o.location, "time", DrawRoutes.time(o.shipTime + 60000)));
        steps.add(Reply.obj("context", o.express_name + "已揽件，寄件人：" + shop.shop_name, "time", DrawRoutes.time(o.shipTime)));
        return Reply.ok(Reply.obj("express_name", o.express_name, "express_no", o.express_no,
                "state", o.signTime > 0 ? "3" : "0", "list", steps));
    }

    /** A claimed service's voucher (ProtocolOrderExpericence); img is the QR code of its code. */
    static Reply voucher(Request r, State state) {
        State.Order o = own(r, state);
        if (o == null) {
            return notOwn(r);
        }
        if (o.experience_code.isEmpty()) {
            return Reply.error("20058", "请先领取奖品");
        }
        State.Draw d = state.draw(o.drawId);
        State.Shop shop = state.shop(d.shop_id);
        return Reply.ok("体验凭证", Reply.obj("experience_code", o.experience_code,
                "img", r.base + "/v1/order/qr/" + o.experience_code,
                "shop_info", Reply.obj("id", shop.id, "shop_name", shop.shop_name),
                "activity", Reply.obj("id", d.id, "name", d.name, "img_little", r.image(d.img), "price", String.valueOf(d.price),
                        "valid_endtime", DrawRoutes.time(o.getTime + USE_MILLIS))));
    }

    /**
     * A PNG of the QR code of a voucher (path ends in its code), which the shop's scanner reads: the
     * app's link with the voucher's experience_id (the order id).
     */
    static Reply qr(Request r, State state) throws WriterException, IOException {
        State.Order o = null;
        for (State.Order order : state.orders) {
            if (!order.experience_code.isEmpty() && order.experience_code.equals(r.rest)) {
                o = order;
            }
        }
        if (o == null) {
            return Reply.error("20058", "请先领取奖品");
        }
        String text = UrlParser.PREFIX + "v1/experience/?" + UrlParser.KEY_EXPERIENCE_ID + "=" + o.id;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Reply.file(out.toByteArray());
    }

    /** The questionnaire after a service was had (path ends in the experience id); sending it marks it written. */
    static Reply questionnaire(Request r, State state) {
        State.Order o = null;
        for (State.Order order : state.orders) {
            if (order.id.equals(r.rest)) {
                o = order;
            }
        }
        if (o == null) {
            return H5Routes.page("体验问卷", "<p>问卷不存在</p>");
        }
        if (!r.param("score").isEmpty()) {
            o.is_write = "1";
            return H5Routes.page("体验问卷", "<p>感谢您的反馈！</p>");
        }
        return H5Routes.page("体验问卷", "<p>" + H5Routes.escape(state.draw(o.drawId).name) + "</p><form method=\"post\">"
                + "<p>您对本次体验的评分：<select name=\"score\"><option>5</option><option>4</option><option>3</option>"
                + "<option>2</option><option>1</option></select></p><p><textarea name=\"comment\"></textarea></p>"
                + "<input type=\"submit\" value=\"提交\"></form>");
    }
}
