// Stands in for the app's API server: the start path and browsing - located city, city list,
// slider, home lists, recommendations, update check, categories and search.
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class HomeRoutes {
    /** How many draws the home recommendation block shows (it has four image slots). */
    static final int RECOMMENDED = 4;
    /** How many win notices home's switcher gets. */
    static final int HOME_NOTICES = 10;
    static final int HOT_WORDS = 10;
    /**
     * Home's draw pages: its list hides the load-more footer when the first page holds 10 or
     * fewer, so a page holds more than that.
     */
    static final int HOME_PAGE = 20;

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/location/city/", r -> locatedCity(r, state));
        server.route("/v1/area/location/", r -> areas(r, state));
        server.route("/v1/slider/list/", r -> slider(r, state));
        server.route("/v1/home/affiche/", r -> homeNotices(r, state));
        server.route("/v1/home/activity/", r -> homeDraws(r, state));
        server.route("/v1/recommend/activity/", r -> recommended(r, state));
        server.route("/v1/check/update/", r -> checkUpdate(state));
        server.route("/v1/activity/classify/", r -> classifies(r, state));
        server.route("/v1/search/hot/", r -> hotWords(state));
        server.route("/v1/search/keyword/", r -> search(r, state));
    }

    private static boolean sameName(String areaName, String reported) {
        if (reported == null || reported.isEmpty()) {
            return false;
        }
        String trimmed = reported.replaceAll("[市省]$", "");
        return areaName.equals(reported) || areaName.equals(trimmed) || areaName.replaceAll("[市省]$", "").equals(trimmed);
    }

    /**
     * The area of a reported place (country, province, city, district names): the city when it is
     * known, else the province, else the whole country (id "1", level "0").
     */
    static Reply locatedCity(Request r, State state) {
        State.Area found = null;
        for (State.Area area : state.areas) {
            if ("2".equals(area.level) && sameName(area.name, r.param("city"))) {
                found = area;
            }
        }
        if (found == null) {
            for (State.Area area : state.areas) {
                if ("1".equals(area.level) && sameName(area.name, r.param("province"))) {
                    found = area;
                }
            }
        }
        if (found == null) {
            found = state.area("1");
        }
        return Reply.ok(Reply.obj("id", found.id, "level", found.level, "name", found.name));
    }

    /** Cities and districts for the city picker (ProtocolLocation.Data.areaArr). */
    static Reply areas(Request r, State state) {
        List<Object> list = new ArrayList<>();
        for (State.Area area : state.areas) {
            if ("2".equals(area.level) || "3".equals(area.level)) {
                list.add(Reply.obj("id", area.id, "name", area.name, "letter", area.letter, "level", area.level,
                        "is_hot", area.is_hot));
            }
        }
        return Reply.ok(Reply.obj("areaArr", list));
    }

    /** Slider pages whose draw or shop is in the city (link pages everywhere), and the search hint. */
    static Reply slider(Request r, State state) {
        List<Object> list = new ArrayList<>();
        for (State.SliderPage page : state.slider) {
            State.Shop shop = null;
            if (!page.activity_id.isEmpty()) {
                shop = state.shop(state.draw(page.activity_id).shop_id);
            } else if (!page.shop_id.isEmpty()) {
                shop = state.shop(page.shop_id);
            }
            if (shop == null || state.shopIn(shop, r.param("city_id"), r.param("city_level"))) {
                list.add(Reply.obj("img_middling", r.images(page.img), "redirect_type", page.redirect_type,
                        "url", page.url, "activity_id", page.activity_id, "shop_id", page.shop_id, "is_inner", page.is_inner));
            }
        }
        return Reply.ok(list).with("preset", state.searchPreset);
    }

    /** The latest win notices for home's switcher (ProtocolHomeWIn). */
    static Reply homeNotices(Request r, State state) {
        List<Object> list = new ArrayList<>();
        for (State.Draw d : DrawRoutes.drawnWithWinners(state)) {
            if (list.size() < HOME_NOTICES) {
                list.add(DrawRoutes.notice(r, d));
            }
        }
        return Reply.ok(list);
    }

    /**
     * The city's draws, paged by start. type: "0" general, "1" newest, "2" most joined,
     * "3" distance, "4" price; sort "0" ascending, "1" descending (distance and price).
     */
    static Reply homeDraws(Request r, State state) {
        long now = System.currentTimeMillis();
        List<State.Draw> draws = DrawRoutes.inCity(r, state);
        boolean descending = "1".equals(r.param("sort"));
        Comparator<State.Draw> order;
        switch (r.param("type")) {
            case "1":
                order = Comparator.comparingLong((State.Draw d) -> -d.startMillis);
                break;
            case "2":
                order = Comparator.comparingInt((State.Draw d) -> -d.joins.size());
                break;
            case "3":
                order = Comparator.comparingDouble((State.Draw d) -> DrawRoutes.range(r, state.shop(d.shop_id)));
                break;
            case "4":
                order = Comparator.comparingInt((State.Draw d) -> d.price);
                break;
            default:
                order = DrawRoutes.general(now);
        }
        if (descending && ("3".equals(r.param("type")) || "4".equals(r.param("type")))) {
            order = order.reversed();
        }
        draws.sort(order);
        return Reply.ok(Reply.page(DrawRoutes.items(r, state, draws, now), r.intParam("start", 0), HOME_PAGE));
    }

    /**
     * Four running draws with the most participants (ProtocolActive): the city's first, topped up
     * from its province and then the whole country, since home fills and taps all four slots.
     */
    static Reply recommended(Request r, State state) {
        long now = System.currentTimeMillis();
        List<State.Draw> draws = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if ("1".equals(d.status(now))) {
                draws.add(d);
            }
        }
        draws.sort(Comparator.comparingInt((State.Draw d) -> -d.joins.size()));
        // the city, the areas above it, and "" for everywhere
        List<String> areas = new ArrayList<>(state.areaChain(r.param("city_id")));
        areas.add("");
        List<State.Draw> picked = new ArrayList<>();
        for (String areaId : areas) {
            for (State.Draw d : draws) {
                if (picked.size() < RECOMMENDED && !picked.contains(d) && state.shopIn(state.shop(d.shop_id), areaId, "")) {
                    picked.add(d);
                }
            }
        }
        List<Object> list = new ArrayList<>();
        for (State.Draw d : picked) {
            list.add(Reply.obj("img_middling", r.images(d.img), "redirect_type", "1", "url", "",
                    "activity_id", d.id, "shop_id", d.shop_id, "is_inner", "1"));
        }
        return Reply.ok(list);
    }

    /** The current app version's update flags (ProtocolVersion); tests change State.appVersion. */
    static Reply checkUpdate(State state) {
        State.AppVersion v = state.appVersion;
        return Reply.ok(Reply.obj("version_name", v.version_name, "update_status", v.update_status,
                "is_remind", v.is_remind, "update_url", v.update_url, "area_version", v.area_version));
    }

    /** Every category (ProtocolClassifyList.Data.goods_classify). */
    static Reply classifies(Request r, State state) {
        List<Object> list = new ArrayList<>();
        for (State.Classify c : state.classifies) {
            list.add(Reply.obj("id", c.id, "name", c.name, "img", r.image(c.img), "category", c.category));
        }
        return Reply.ok(Reply.obj("goods_classify", list));
    }

    /** The seed's hot words and searched words, most searched first (ProtocolSearch_Flag). */
    static Reply hotWords(State state) {
        List<String> words = new ArrayList<>(state.hotWords);
        for (String word : state.searchCounts.keySet()) {
            if (!words.contains(word)) {
                words.add(word);
            }
        }
        words.sort(Comparator.comparingInt((String w) -> -state.searchCounts.getOrDefault(w, 0)));
        List<Object> list = new ArrayList<>();
        for (String word : words) {
            if (list.size() < HOT_WORDS) {
                list.add(Reply.obj("keyword", word));
            }
        }
        return Reply.ok(list);
    }

    /** Draws and shops of the city matching a keyword (ProtocolSearchGoods); counts the word. */
    static Reply search(Request r, State state) {
        long now = System.currentTimeMillis();
        String keyword = r.param("keyword").trim();
        if (keyword.isEmpty()) {
            return Reply.error("20050", "请输入搜索内容");
        }
        state.searchCounts.put(keyword, state.searchCounts.getOrDefault(keyword, 0) + 1);
        List<State.Draw> draws = new ArrayList<>();
        for (State.Draw d : DrawRoutes.inCity(r, state)) {
            if (d.name.contains(keyword)) {
                draws.add(d);
            }
        }
        draws.sort(DrawRoutes.general(now));
        List<Object> shops = new ArrayList<>();
        for (State.Shop shop : state.shops) {
            if (shop.shop_name.contains(keyword) && state.shopIn(shop, r.param("city_id"), r.param("city_level"))) {
                shops.add(ShopRoutes.listShop(r, state, shop));
            }
        }
        return Reply.ok(Reply.obj("product_activity", DrawRoutes.items(r, state, draws, now), "shop_list", shops));
    }
}
