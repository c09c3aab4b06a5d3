// Stands in for the app's API server: all its data, in memory, seeded from apiserver/seed.json.
package apiserver;

import com.cynodor.crypto.PasswordHasher;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The server's data: the seed (areas, shops, categories, brands, draws, slider, hot words, app
 * version) and what users change (accounts, sessions, joins, follows, bookings, orders, shows,
 * likes, messages, addresses). Routes read and change it under ApiServer's lock; tests read it
 * through the accessors at the end.
 */
public class State {
    /** Draw pages and most lists page by this many items. */
    public static final int PAGE_SIZE = 10;

    public static class Area {
        public String id, name, letter, level, is_hot, parent_id;
    }

    /** A category of draws; category "0" goods, "1" shop services. */
    public static class Classify {
        public String id, name, img, category;
    }

    /** A brand or an authentication mark. */
    public static class Named {
        public String id, name;
    }

    public static class Shop {
        public String id, shop_name, img, district_id, lat, lon, telephone, location, synopsis;
        public List<String> affiche = new ArrayList<>();
        public List<String> auth_ids = new ArrayList<>();
        public List<String> images = new ArrayList<>();
    }

    /**
     * A prize draw ("activity"). Seeded with start/end in minutes from server start and a count of
     * guest participants; ends at end time or when full, and is then drawn by the formula.
     */
    public static class Draw {
        public String id, product_id, period_number, name, shop_id, classify_id, brand_id, category,
                visual_status, img, ticket_way_name, is_limit, limit_content, need_content;
        public int price, trybean, attend_number, product_number;
        int start_minutes, end_minutes, part_number;
        public long startMillis, endMillis;
        public final List<Join> joins = new ArrayList<>();
        /** take_no of each winner, once drawn. */
        public final List<String> winners = new ArrayList<>();
        public long openWinMillis;
        public final Set<String> bookedUserIds = new HashSet<>();

        /** "0" not started, "1" running, "2" ended. */
        public String status(long now) {
            if (now < startMillis) {
                return "0";
            }
            return now < endMillis ? "1" : "2";
        }

        public boolean drawn() {
            return openWinMillis > 0;
        }

        public Join joinOf(String userId) {
            for (Join join : joins) {
                if (userId.equals(join.userId)) {
                    return join;
                }
            }
            return null;
        }
    }

    public static class Join {
        /** null for seeded guest participants. */
        public String userId;
        public String nick_name, head, ip, address, take_no;
        public long time;
    }

    public static class User {
        public String id, phone, area_code = "86", nick_name, head, status = "1", sex = "0", birthday = "",
                location = "", name = "";
        /** PasswordHasher form; the seed holds the plain text in "password" and it is hashed on load. */
        public String password, pay_password;
        public int beans, energy, level = 1;
        /** platform → openid of third-party sign-ins. */
        public Map<String, String> third = new HashMap<>();
        /** platform → id of that binding (the auth_id the app unbinds by). */
        public Map<String, String> thirdBindIds = new HashMap<>();
        /** Day (yyyy-MM-dd) of the last rewarded share. */
        public String lastShareDay = "";
        /** Who invited this user (id, "" for none) and when the account was made (yyyy-MM-dd HH:mm:ss). */
        public String inviter_id = "", register_time = "";
        /** Message type ("0" all) → is_recive as the message settings last sent it. */
        public Map<String, String> messageSettings = new HashMap<>();
    }

    public static class Order {
        public String id, userId, drawId, status = "0";
        public long time;
        /** Claimed (get), received (sign), experienced and shipped times; 0 until then. */
        public long getTime, signTime, experTime, shipTime;
        /** Where a goods prize goes: a copy of the address it was claimed to. */
        public String name = "", telephone = "", location = "", user_remark = "", is_notify = "0";
        /** What the shop ships with; no express_no for a prize it hands over, told in express_remark. */
        public String express_name = "", express_no = "", express_remark = "";
        /** A service's voucher code, made when it is claimed; is_write once its questionnaire is sent. */
        public String experience_code = "", is_write = "0";
        public boolean experienceUsed;
        /** Who checked the voucher at the shop, once used. */
        public String verifyUserId = "";

        /** The shop sends a claimed goods prize (its back office, outside the app). */
        public void ship(String expressName, String expressNo, String remark, long now) {
            express_name = expressName;
            express_no = expressNo;
            express_remark = remark;
            shipTime = now;
            status = "2";
        }
    }

    public static class Show {
        public String id, userId, drawId, comment;
        public List<String> images = new ArrayList<>();
        public long time;
        /** Who liked it: user id → when, in the order of liking. */
        public final Map<String, Long> lauds = new LinkedHashMap<>();
    }

    public static class Message {
        public String id, userId, title, content, type, redirect_type, url, join_id;
        public long time;
        /** Seeded as minutes from server start; read once listed by its user. */
        int minutes;
        public boolean read;
    }

    /** A feedback or a complaint; type and join_id only for complaints. */
    public static class Feedback {
        public String userId, type, join_id, content, img, phone;
    }

    public static class Address {
        public String id, userId, name, telephone, province_id, city_id, district_id, location, address,
                is_default;
    }

    public static class SliderPage {
        public String img, redirect_type, url, activity_id, shop_id, is_inner;
    }

    public static class AppVersion {
        public String version_name, update_status, is_remind, update_url, area_version;
    }

    // ---- seed ----
    public final List<Area> areas = new ArrayList<>();
    public final List<Classify> classifies = new ArrayList<>();
    public final List<Named> brands = new ArrayList<>();
    public final List<Named> auths = new ArrayList<>();
    public final List<Shop> shops = new ArrayList<>();
    public final List<Draw> draws = new ArrayList<>();
    public final List<SliderPage> slider = new ArrayList<>();
    public String searchPreset = "";
    public final List<String> hotWords = new ArrayList<>();
    public AppVersion appVersion = new AppVersion();

    // ---- changed by users ----
    public final Map<String, User> users = new LinkedHashMap<>();
    /** token → user id */
    public final Map<String, String> tokens = new HashMap<>();
    /** user id → followed draw ids / shop ids */
    public final Map<String, Set<String>> followedDraws = new HashMap<>();
    public final Map<String, Set<String>> followedShops = new HashMap<>();
    /** Search word → how often it was searched. */
    public final Map<String, Integer> searchCounts = new HashMap<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<Show> shows = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Address> addresses = new ArrayList<>();
    /** Feedback (SuggestActivity) and complaints (ComplaintsActivity) as sent. */
    public final List<Feedback> feedbacks = new ArrayList<>();
    public final List<Feedback> complaints = new ArrayList<>();
    /** Uploaded images by their /static/ path. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1000;

    private static class Seed {
        List<Area> areas;
        List<Classify> classifies;
        List<Named> brands;
        List<Named> auths;
        List<Shop> shops;
        List<Draw> draws;
        List<User> users;
        List<Message> messages;
        List<SliderPage> slider;
        String search_preset;
        List<String> hot_words;
        AppVersion app_version;
    }

    /** A new state from the class-path resource apiserver/seed.json, its times relative to now. */
    public static State fromSeed() {
        try (InputStream in = State.class.getClassLoader().getResourceAsStream("apiserver/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("apiserver/seed.json is not on the class path");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            Seed seed = new Gson().fromJson(reader, Seed.class);
            State state = new State();
            state.load(seed, System.currentTimeMillis());
            return state;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(Seed seed, long now) {
        areas.addAll(seed.areas);
        classifies.addAll(seed.classifies);
        brands.addAll(seed.brands);
        auths.addAll(seed.auths);
        shops.addAll(seed.shops);
        slider.addAll(seed.slider);
        searchPreset = seed.search_preset;
        hotWords.addAll(seed.hot_words);
        appVersion = seed.app_version;
        for (User user : seed.users) {
            user.password = PasswordHasher.hash(user.password);
            if (user.pay_password != null) {
                user.pay_password = PasswordHasher.hash(user.pay_password);
            }
            for (String platform : user.third.keySet()) {
                user.thirdBindIds.put(platform, newId());
            }
            users.put(user.id, user);
        }
        for (Message message : seed.messages) {
            message.time = now + message.minutes * 60000L;
            messages.add(message);
        }
        for (Draw draw : seed.draws) {
            draw.startMillis = now + draw.start_minutes * 60000L;
            draw.endMillis = now + draw.end_minutes * 60000L;
            // guest participants, joined evenly between the start and now (or the end)
            long until = Math.min(now, draw.endMillis);
            for (int i = 0; i < draw.part_number; i++) {
                Join join = new Join();
                join.nick_name = "踹友" + (1000 + (draw.id.hashCode() * 7 + i * 13) % 9000);
                join.head = "head" + (i % 4);
                join.ip = "113.87." + (i % 200) + "." + (i * 7 % 250);
                join.address = i % 2 == 0 ? "广东深圳" : "浙江杭州";
                join.time = draw.startMillis + (until - draw.startMillis) * (i + 1) / (draw.part_number + 1);
                join.take_no = String.valueOf(10000001 + i);
                draw.joins.add(join);
            }
            draws.add(draw);
        }
        tick(now);
    }

    /** Draws every draw that has ended since the last call; ApiServer calls it before each request. */
    public void tick(long now) {
        for (Draw draw : draws) {
            if (!draw.drawn() && draw.status(now).equals("2")) {
                drawWinners(draw, now);
            }
        }
    }

    /**
     * The formula (as the formula page explains): the sum of the last 50 join times as HHmmssSSS,
     * modulo the number of joins, plus 10000001 is the first winning number; further prizes take
     * the numbers that follow.
     */
    void drawWinners(Draw draw, long now) {
        draw.openWinMillis = Math.max(Math.min(now, draw.endMillis), draw.startMillis);
        if (draw.joins.isEmpty()) {
            return;
        }
        long sum = formulaSum(draw);
        int first = (int) (sum % draw.joins.size());
        for (int i = 0; i < Math.min(draw.product_number, draw.joins.size()); i++) {
            Join winner = draw.joins.get((first + i) % draw.joins.size());
            draw.winners.add(winner.take_no);
            if (winner.userId != null) {
                Order order = new Order();
                order.id = newId();
                order.userId = winner.userId;
                order.drawId = draw.id;
                order.time = draw.openWinMillis;
                orders.add(order);
            }
        }
    }

    /** Sum of the last 50 join times before the draw, each as the number HHmmssSSS. */
    long formulaSum(Draw draw) {
        SimpleDateFormat format = new SimpleDateFormat("HHmmssSSS", Locale.CHINA);
        long sum = 0;
        for (int i = Math.max(0, draw.joins.size() - 50); i < draw.joins.size(); i++) {
            sum += Long.parseLong(format.format(new Date(draw.joins.get(i).time)));
        }
        return sum;
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** A new session token for the user. */
    public String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    /** Binds a third-party account (platform, openid) to the user; returns the new binding's id. */
    public String bindThird(User user, String platform, String openid) {
        String id = newId();
        user.third.put(platform, openid);
        user.thirdBindIds.put(platform, id);
        return id;
    }

    // ---- look-ups and accessors (routes and tests) ----

    public User userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public User user(String id) {
        return users.get(id);
    }

    /** The user with this phone (no area code), or null. */
    public User userByPhone(String phone) {
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    public User userByThird(String platform, String openid) {
        for (User user : users.values()) {
            if (openid.equals(user.third.get(platform))) {
                return user;
            }
        }
        return null;
    }

    public Draw draw(String id) {
        for (Draw draw : draws) {
            if (draw.id.equals(id)) {
                return draw;
            }
        }
        return null;
    }

    /** Adds a copy of a draw (same shop, times, participants) under a new id and name; tests fill pages with it. */
    public synchronized Draw copyDraw(String id, String newId, String name) {
        Gson gson = new Gson();
        Draw copy = gson.fromJson(gson.toJson(draw(id)), Draw.class);
        copy.id = newId;
        copy.name = name;
        draws.add(copy);
        return copy;
    }

    public Shop shop(String id) {
        for (Shop shop : shops) {
            if (shop.id.equals(id)) {
                return shop;
            }
        }
        return null;
    }

    public Area area(String id) {
        for (Area area : areas) {
            if (area.id.equals(id)) {
                return area;
            }
        }
        return null;
    }

    public Named brand(String id) {
        return named(brands, id);
    }

    public Named auth(String id) {
        return named(auths, id);
    }

    private static Named named(List<Named> list, String id) {
        for (Named named : list) {
            if (named.id.equals(id)) {
                return named;
            }
        }
        return null;
    }

    /** How many have joined the draw. */
    public int participants(String drawId) {
        return draw(drawId).joins.size();
    }

    /** The beans of the user with this phone. */
    public int beans(String phone) {
        return userByPhone(phone).beans;
    }

    public boolean followsDraw(String userId, String drawId) {
        return followed(followedDraws, userId).contains(drawId);
    }

    public boolean followsShop(String userId, String shopId) {
        return followed(followedShops, userId).contains(shopId);
    }

    public boolean hasBooked(String userId, String drawId) {
        return draw(drawId).bookedUserIds.contains(userId);
    }

    /** The mutable set of ids a user follows in one of the follow maps. */
    Set<String> followed(Map<String, Set<String>> follows, String userId) {
        Set<String> set = follows.get(userId);
        if (set == null) {
            set = new HashSet<>();
            follows.put(userId, set);
        }
        return set;
    }

    /** The ids of the area and of every area above it, e.g. district, city, province, country. */
    public List<String> areaChain(String areaId) {
        List<String> chain = new ArrayList<>();
        Area area = area(areaId);
        while (area != null && !chain.contains(area.id)) {
            chain.add(area.id);
            area = area.parent_id == null || area.parent_id.isEmpty() ? null : area(area.parent_id);
        }
        return chain;
    }

    /** Whether the shop lies in the area (city_id); level "0" or an empty id means everywhere. */
    public boolean shopIn(Shop shop, String cityId, String cityLevel) {
        if (cityId == null || cityId.isEmpty() || "0".equals(cityLevel)) {
            return true;
        }
        return areaChain(shop.district_id).contains(cityId);
    }
}
