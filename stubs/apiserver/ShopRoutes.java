// Stands in for the app's API server: shops - search list, follow, header info, draws by tab, details.
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ShopRoutes {

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/shop/list/", r -> list(r, state));
        server.route("/v1/shop/follow/", r -> follow(r, state));
        server.route("/v1/shop/info/", r -> info(r, state));
        server.route("/v1/shop/activity/list/", r -> draws(r, state));
        server.route("/v1/shop/details/", r -> details(r, state));
    }

    /** A shop in a list (FocusList.Data.Focus, ProtocolSearchGoods.Data.Store). */
    static Map<String, Object> listShop(Request r, State state, State.Shop shop) {
        State.User viewer = r.user();
        return Reply.obj("id", shop.id, "business_name", shop.shop_name, "head_img_little", r.image(shop.img),
                "is_follow", viewer != null && state.followsShop(viewer.id, shop.id) ? "1" : "0");
    }

    static int followers(State state, String shopId) {
        int count = 0;
        for (Set<String> ids : state.followedShops.values()) {
            if (ids.contains(shopId)) {
                count++;
            }
        }
        return count;
    }

    private static List<Object> auths(State state, State.Shop shop) {
        List<Object> list = new ArrayList<>();
        for (String id : shop.auth_ids) {
            State.Named auth = state.auth(id);
            list.add(Reply.obj("id", auth.id, "name", auth.name));
        }
        return list;
    }

    private static List<Object> affiches(State.Shop shop) {
        List<Object> list = new ArrayList<>();
        for (String text : shop.affiche) {
            list.add(Reply.obj("affiche", text));
        }
        return list;
    }

    /** Shops of the city whose name holds the keyword, paged by start. */
    static Reply list(Request r, State state) {
        String keyword = r.param("keyword").trim();
        List<Object> shops = new ArrayList<>();
        for (State.Shop shop : state.shops) {
            if (shop.shop_name.contains(keyword) && state.shopIn(shop, r.param("city_id"), r.param("city_level"))) {
                shops.add(listShop(r, state, shop));
            }
        }
        return Reply.ok(Reply.page(shops, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** type "1" follows the shop, "0" unfollows it. */
    static Reply follow(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        if (state.shop(r.param("shop_id")) == null) {
            return Reply.error("20010", "店铺不存在");
        }
        Set<String> follows = state.followed(state.followedShops, user.id);
        if ("1".equals(r.param("type"))) {
            follows.add(r.param("shop_id"));
            return Reply.ok("关注成功", null);
        }
        follows.remove(r.param("shop_id"));
        return Reply.ok("已取消关注", null);
    }

    /** The shop page's header (ProtocolStoreInfo). */
    static Reply info(Request r, State state) {
        State.Shop shop = state.shop(r.param("shop_id"));
        if (shop == null) {
            return Reply.error("20010", "店铺不存在");
        }
        State.User viewer = r.user();
        return Reply.ok(Reply.obj("id", shop.id, "shop_name", shop.shop_name, "head_img_little", r.image(shop.img),
                "followers_count", String.valueOf(followers(state, shop.id)),
                "is_follow", viewer != null && state.followsShop(viewer.id, shop.id) ? "1" : "0",
                "location", shop.location, "telephone", shop.telephone, "lat", shop.lat, "lon", shop.lon,
                "share_url", r.base + "/v1/h5/share/?shop_id=" + shop.id,
                "shop_auth", auths(state, shop), "shop_affiche", affiches(shop)));
    }

    /** A shop's draws by tab: type "0" all, "1" not started, "2" running, "3" ended; paged by start. */
    static Reply draws(Request r, State state) {
        long now = System.currentTimeMillis();
        String wanted = "1".equals(r.param("type")) ? "0" : "2".equals(r.param("type")) ? "1"
                : "3".equals(r.param("type")) ? "2" : null;
        List<State.Draw> draws = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if (d.shop_id.equals(r.param("shop_id")) && (wanted == null || wanted.equals(d.status(now)))) {
                draws.add(d);
            }
        }
        draws.sort(DrawRoutes.general(now));
        return Reply.ok(Reply.page(DrawRoutes.items(r, state, draws, now), r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** The shop's detail page (ProtocolStoreDetail). */
    static Reply details(Request r, State state) {
        State.Shop shop = state.shop(r.param("shop_id"));
        if (shop == null) {
            return Reply.error("20010", "店铺不存在");
        }
        List<Object> urls = new ArrayList<>();
        urls.add(Reply.obj("url", r.base + "/v1/h5/share/?shop_id=" + shop.id));
        return Reply.ok(Reply.obj("shop_name", shop.shop_name, "head_img_little", r.image(shop.img),
                "location", shop.location, "telephone", shop.telephone, "lat", shop.lat, "lon", shop.lon,
                "synopsis", shop.synopsis, "shop_url", urls, "shop_auth", auths(state, shop),
                "shop_affiche", affiches(shop)));
    }
}
