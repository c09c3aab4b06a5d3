// Stands in for the app's API server: the user's addresses, the region lists of the address picker
// (from the seed's areas) and the shop's check of a service voucher scanned from its QR code.
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PlaceRoutes {

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/user/address/", r -> addresses(r, state));
        server.route("/v1/user/address/delete/", r -> delete(r, state));
        server.route("/v1/user/address/save/", r -> save(r, state));
        server.route("/v1/province/list/", r -> children(state, r.param("country_id")));
        server.route("/v1/city/list/", r -> children(state, r.param("province_id")));
        server.route("/v1/district/list/", r -> children(state, r.param("city_id")));
        server.route("/v1/experience/info/", r -> voucher(r, state));
        server.route("/v1/experience/verify/", r -> verify(r, state));
    }

    /** The user's addresses (ProtocolQuseryAddress.Address), all at once. */
    static Reply addresses(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<Object> list = new ArrayList<>();
        for (State.Address a : state.addresses) {
            if (a.userId.equals(user.id)) {
                list.add(Reply.obj("id", a.id, "name", a.name, "telephone", a.telephone, "province_id", a.province_id,
                        "city_id", a.city_id, "district_id", a.district_id, "location", a.location, "address", a.address,
                        "is_default", a.is_default));
            }
        }
        return Reply.ok(Reply.obj("list", list));
    }

    /** The user's address named by address_id, or null. */
    static State.Address own(Request r, State state) {
        State.User user = r.user();
        for (State.Address a : state.addresses) {
            if (user != null && a.userId.equals(user.id) && a.id.equals(r.param("address_id"))) {
                return a;
            }
        }
        return null;
    }

    static Reply delete(Request r, State state) {
        State.Address a = own(r, state);
        if (a == null) {
            return r.user() == null ? DrawRoutes.needLogin() : Reply.error("20070", "地址不存在");
        }
        state.addresses.remove(a);
        return Reply.ok("删除成功", null);
    }

    /** A new address (empty address_id) or changes to one; a new default clears the old one. */
    static Reply save(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        State.Address a = own(r, state);
        if (a == null && !r.param("address_id").isEmpty()) {
            return Reply.error("20070", "地址不存在");
        }
        if (a == null) {
            a = new State.Address();
            a.id = state.newId();
            a.userId = user.id;
            state.addresses.add(a);
        }
        a.name = r.param("name");
        a.telephone = r.param("telephone");
        a.province_id = r.param("province_id");
        a.city_id = r.param("city_id");
        a.district_id = r.param("district_id");
        a.address = r.param("address");
        a.is_default = "1".equals(r.param("is_default")) ? "1" : "0";
        // as the claim writes it: "广东省深圳南山区 " before the street
        a.location = OrderRoutes.region(state, a) + " ";
        if ("1".equals(a.is_default)) {
            for (State.Address other : state.addresses) {
                if (other != a && other.userId.equals(user.id)) {
                    other.is_default = "0";
                }
            }
        }
        return Reply.ok("保存成功", Reply.obj("id", a.id));
    }

    /** The areas directly under one (ProtocolAddress.Address): provinces of a country, cities, districts. */
    static Reply children(State state, String parentId) {
        List<Object> list = new ArrayList<>();
        for (State.Area area : state.areas) {
            if (parentId.equals(area.parent_id)) {
                list.add(Reply.obj("id", area.id, "name", area.name));
            }
        }
        return Reply.ok(list);
    }

    /** The claimed service voucher named by experience_id (an order id), or null. */
    static State.Order claimed(Request r, State state) {
        for (State.Order o : state.orders) {
            if (o.id.equals(r.param("experience_id")) && !o.experience_code.isEmpty()) {
                return o;
            }
        }
        return null;
    }

    /** What the shop sees of a scanned voucher (ProtocolExperience.Data); the checker is who checked it, or is to. */
    static Reply voucher(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        State.Order o = claimed(r, state);
        if (o == null) {
            return Reply.error("20060", "无效的体验凭证");
        }
        State.Draw d = state.draw(o.drawId);
        State.User checker = o.experienceUsed ? state.user(o.verifyUserId) : user;
        Map<String, Object> data = Reply.obj(
                "shop_info", Reply.obj("shop_name", state.shop(d.shop_id).shop_name),
                "win_user", Reply.obj("nick_name", state.user(o.userId).nick_name),
                "verify_user", Reply.obj("nick_name", checker.nick_name),
                "activity", Reply.obj("name", d.name, "img_little", r.image(d.img), "price", String.valueOf(d.price),
                        "period_number", d.period_number, "valid_starttime", DrawRoutes.time(o.getTime),
                        "valid_endtime", DrawRoutes.time(o.getTime + OrderRoutes.USE_MILLIS)));
        return Reply.ok(data);
    }

    /** Uses the voucher: once only (20061), and within its time (20062). */
    static Reply verify(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        State.Order o = claimed(r, state);
        if (o == null) {
            return Reply.error("20060", "无效的体验凭证");
        }
        if (o.experienceUsed) {
            return Reply.error("20061", "该体验凭证已使用");
        }
        long now = System.currentTimeMillis();
        if ("1".equals(OrderRoutes.canUse(o, now))) {
            return Reply.error("20062", "体验凭证已过期");
        }
        o.experienceUsed = true;
        o.verifyUserId = user.id;
        o.experTime = now;
        o.status = "3";
        return Reply.ok("验票成功", null);
    }
}
