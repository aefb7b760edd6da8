/*
 * Stand-in for the app's backend server, which cannot be had here. A small HTTP server on a free localhost port,
 * started in-process by the tests and the local start. It answers every ApiService call (all under /client-api)
 * from the data files in /stubserver/ and from the request: catalog, paging, search, per-user accounts by
 * X-AUTH-TOKEN (playlists, purchases from billing receipts, subscription status, settings, ad token), and accepts
 * stats, feedback and tracking. It also serves HLS streams computed from a book's duration and placeholder images.
 */
package com.zenvivex.patephone.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public final class StubServer {
    private static final String API = "/client-api/";
    private static final String BOOK_SKU = "com.zenvivex.patephone.book.";
    private static final String[] ROLES = {"author", "reader", "publisher"};
    private static final String[] IMAGE_TYPES = {"card_1242", "image_1242", "image_750", "image_640", "image_320",
            "image_240", "image_180", "image_120", "image_90"};
    private static final int SEGMENT_SECONDS = 10;
    private static final int PREVIEW_SECONDS = 30;
    private static final int DEFAULT_LIMIT = 10;
    private static final long DAY = 86400000L;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mUrl;
    private final long mStarted = System.currentTimeMillis();
    private final Map<String, List<String>> mReceived = new HashMap<>();
    private final Map<Integer, JsonObject> mGenres = load("genres");
    private final Map<Integer, JsonObject> mPersons = load("persons");
    private final Map<Integer, JsonObject> mBooks = load("books");
    private final Map<Integer, JsonObject> mCollections = load("collections");
    private final Map<Integer, JsonObject> mBanners = load("banners");
    private final Map<Integer, JsonObject> mSubscriptions = load("subscriptions");
    private final JsonObject mEditorsChoice = read("editors_choice").getAsJsonObject();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mOrders = new HashMap<>();
    private final byte[] mPng;

    /** Per-user state, found by its X-AUTH-TOKEN. */
    private static final class Account {
        final String token = UUID.randomUUID().toString();
        final String merchantId;
        String adToken;
        boolean push;
        long end;
        String product;
        boolean autoRenewing;
        boolean trialUsed;
        final Set<Integer> bought = new LinkedHashSet<>();
        final Map<String, LinkedList<Integer>> playlists = new HashMap<>();

        Account(int number) {
            merchantId = String.format(Locale.US, "M%06d", number);
            playlists.put("history", new LinkedList<>());
            playlists.put("listened", new LinkedList<>());
        }
    }

    /** An answer other than success: HTTP status and the error text of the envelope. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** One API request: the numbers and the playlist name from its path, its query, body and user. */
    private final class Req {
        final HttpExchange ex;
        final List<Integer> ids = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final String body;
        String name;

        Req(HttpExchange ex, String body) {
            this.ex = ex;
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        int id(int index) {
            return ids.get(index);
        }

        int query(String key, int def) {
            return query.containsKey(key) ? Integer.parseInt(query.get(key)) : def;
        }

        Account user() {
            Account user = account(ex);
            if (user == null) {
                throw new Failure(401, "unauthorized");
            }
            return user;
        }
    }

    private StubServer() throws IOException {
        // Every /images/ URL is answered with this one generated 16x16 PNG, whatever book, banner
        // or size type it names, instead of real artwork.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            image.setRGB(i % 16, i / 16, 0x305080 + i);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        mPng = png.toByteArray();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.mServer.start();
        return server;
    }

    public String url() {
        return mUrl;
    }

    public List<String> received(String path) {
        synchronized (mReceived) {
            List<String> bodies = mReceived.get(path);
            return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(readAll(in), StandardCharsets.UTF_8);
        }
        synchronized (mReceived) {
            mReceived.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] data;
        try {
            if (path.startsWith("/images/")) {
                type = "image/png";
                data = mPng;
            } else if (path.startsWith("/stream/hls/")) {
                String[] parts = path.substring("/stream/hls/".length()).split("/");
                type = parts[2].endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t";
                data = stream(ex, parts[0], Integer.parseInt(parts[1]), parts[2]);
            } else if (path.startsWith(API)) {
                Req req = new Req(ex, body);
                String key = ex.getRequestMethod() + " " + route(path.substring(API.length()), req);
                JsonObject answer;
                synchronized (this) {
                    answer = api(key, req);
                }
                data = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Failure(404, "not_found");
            }
        } catch (RuntimeException e) {
            status = e instanceof Failure ? ((Failure) e).status : 400;
            type = "application/json; charset=utf-8";
            data = new Gson().toJson(failure(e instanceof Failure ? e.getMessage() : "bad_request"))
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Replaces the numbers of an API path (and a playlist name) with placeholders, keeping them in the request. */
    private static String route(String path, Req r) {
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].matches("\\d+")) {
                r.ids.add(Integer.parseInt(parts[i]));
                parts[i] = "#";
            } else if (i == 1 && parts[0].equals("playlist")) {
                r.name = parts[i];
                parts[i] = "*";
            }
        }
        return String.join("/", parts);
    }

    private JsonObject api(String key, Req r) {
        Account viewer = account(r.ex);
        JsonObject answer = ok();
        switch (key) {
            case "GET genres":
                return page("genres", genres(g -> !g.has("parent"), viewer), r);
            case "GET genres/#/subgenres":
                find(mGenres, r.id(0));
                return page("genres", genres(g -> g.has("parent") && g.get("parent").getAsInt() == r.id(0), viewer), r);
            case "GET genres/#/books":
                find(mGenres, r.id(0));
                return page("books", books(inGenre(r.id(0)), viewer), r);
            case "GET genres/#/banner":
                find(mGenres, r.id(0));
                answer.add("banners", banners(r.id(0), viewer));
                return answer;
            case "GET newandworthy/banner":
                answer.add("banners", banners(0, viewer));
                return answer;
            case "GET search/book": {
                String query = r.query.get("search_string").toLowerCase(Locale.ROOT);
                return page("books", books(bookIds(b -> b.get("title").getAsString().toLowerCase(Locale.ROOT)
                        .contains(query)), viewer), r);
            }
            case "GET search/author":
            case "GET search/reader":
                return page("authors", search(r.query.get("search_string").toLowerCase(Locale.ROOT),
                        key.substring(key.lastIndexOf('/') + 1)), r);
            case "GET books/editorschoice":
                answer = page("books", books(ints(mEditorsChoice.getAsJsonArray("books")), viewer), r);
                answer.add("title", mEditorsChoice.get("title"));
                return answer;
            case "GET books/#":
                answer.add("book", book(r.id(0), viewer));
                return answer;
            case "GET books/#/chapters":
                answer.add("chapters", chapters(find(mBooks, r.id(0))));
                return answer;
            case "GET books/#/recommendations": {
                JsonObject book = find(mBooks, r.id(0));
                return page("books", books(bookIds(b -> b != book && (!intersect(topGenres(b), topGenres(book)).isEmpty()
                        || !intersect(people(b, 2), people(book, 2)).isEmpty())), viewer), r);
            }
            case "GET collections":
            case "GET collections/recent": {
                JsonArray collections = new JsonArray();
                for (JsonObject c : mCollections.values()) {
                    if (key.endsWith("collections") || flag(c, "recent", false)) {
                        collections.add(collection(c, viewer));
                    }
                }
                answer.add("collections", collections);
                return answer;
            }
            case "GET collections/#":
                answer.add("collection", collection(find(mCollections, r.id(0)), viewer));
                return answer;
            case "GET collections/#/books":
                return page("books", books(ints(find(mCollections, r.id(0)).getAsJsonArray("books")), viewer), r);
            case "GET author/#":
                answer.add("author", person(r.id(0), null));
                return answer;
            case "GET author/#/books":
                find(mPersons, r.id(0));
                return page("books", books(bookIds(b -> people(b, 3).contains(r.id(0))), viewer), r);
            case "GET subscription/list":
                answer.add("subscriptions", new Gson().toJsonTree(mSubscriptions.values()));
                return answer;
            case "GET subscription/status":
                return status(r.user());
            case "POST inapp/sync/play": {
                Account user = r.user();
                List<JsonObject> purchases = purchases(r.body);
                for (JsonObject purchase : purchases) {
                    Account owner = mOrders.get(order(purchase));
                    if (owner != null && owner != user) {
                        return failure("account_inconsistency");
                    }
                }
                apply(user, purchases);
                return status(user);
            }
            case "POST auth/playInAppLogin": {
                List<JsonObject> purchases = purchases(r.body);
                Set<Account> owners = new HashSet<>();
                for (JsonObject purchase : purchases) {
                    if (mOrders.containsKey(order(purchase))) {
                        owners.add(mOrders.get(order(purchase)));
                    }
                }
                if (owners.size() > 1) {
                    return failure("account_inconsistency");
                }
                Account user = owners.isEmpty() ? newAccount() : owners.iterator().next();
                apply(user, purchases);
                return login(user);
            }
            case "POST auth/createNewUser":
                return login(newAccount());
            case "GET playlist/*/products": {
                JsonObject playlist = new JsonObject();
                playlist.add("books", books(playlist(r), viewer));
                answer.add("playlist", playlist);
                return answer;
            }
            case "POST playlist/*/add/#":
                find(mBooks, r.id(0));
                playlist(r).remove(Integer.valueOf(r.id(0)));
                playlist(r).addFirst(r.id(0));
                return answer;
            case "DELETE playlist/*/remove/#":
                playlist(r).remove(Integer.valueOf(r.id(0)));
                return answer;
            case "GET sales/completed":
                answer.add("sales", books(new ArrayList<>(r.user().bought), viewer));
                return answer;
            case "POST settings": {
                JsonObject settings = JsonParser.parseString(r.body).getAsJsonObject();
                r.user().push = flag(settings, "receive_push_notifications", r.user().push);
                return settings(r.user());
            }
            case "GET settings":
                return settings(r.user());
            case "GET ad/token":
                if (r.user().adToken == null) {
                    r.user().adToken = "ad-" + UUID.randomUUID();
                }
                answer.addProperty("ad_token", r.user().adToken);
                return answer;
            case "POST stat/writeDuration/bulk":
            case "POST ad/stat/bulk":
                JsonParser.parseString(r.body).getAsJsonArray();
                return answer;
            case "POST ad/track":
            case "POST feedback/post":
            case "POST push/track":
            case "POST device/register":
                return answer;
            default:
                throw new Failure(404, "not_found");
        }
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject failure(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("error", error);
        return answer;
    }

    /** Page p (from 0) of l items (10 when the request has no l), with paging.page and paging.count_all. */
    private static JsonObject page(String key, JsonArray all, Req r) {
        int page = r.query("p", 0);
        int limit = r.query("l", DEFAULT_LIMIT);
        JsonArray items = new JsonArray();
        for (int i = page * limit; i < Math.min(all.size(), (page + 1) * limit); i++) {
            items.add(all.get(i));
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("page", page);
        paging.addProperty("count_all", all.size());
        JsonObject answer = ok();
        answer.add(key, items);
        answer.add("paging", paging);
        return answer;
    }

    private static JsonObject find(Map<Integer, JsonObject> items, int id) {
        JsonObject item = items.get(id);
        if (item == null) {
            throw new Failure(404, "not_found");
        }
        return item;
    }

    private JsonObject book(int id, Account viewer) {
        JsonObject data = find(mBooks, id);
        JsonObject book = new JsonObject();
        for (String key : new String[] {"id", "title", "publish", "description", "duration", "file_size"}) {
            book.add(key, data.get(key));
        }
        book.addProperty("purchased", viewer != null && viewer.bought.contains(id));
        book.add("images", images("book/" + id));
        JsonArray authors = new JsonArray();
        for (String role : ROLES) {
            for (int person : ints(data.getAsJsonArray(role + "s"))) {
                authors.add(person(person, role));
            }
        }
        book.add("authors", authors);
        String hls = mUrl + "/stream/hls/";
        book.addProperty("stream_url", hls + "full/" + id + "/fileList.m3u8");
        if (flag(data, "preview", true)) {
            book.addProperty("preview_stream_url", hls + "preview/" + id + "/fileList.m3u8");
        }
        if (data.has("free_days")) {
            book.addProperty("free_stream_url", hls + "free/" + id + "/fileList.m3u8");
            book.addProperty("free_period_end", freeEnd(data));
        }
        return book;
    }

    private JsonArray books(List<Integer> ids, Account viewer) {
        JsonArray books = new JsonArray();
        for (int id : ids) {
            books.add(book(id, viewer));
        }
        return books;
    }

    private List<Integer> bookIds(Predicate<JsonObject> filter) {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, JsonObject> book : mBooks.entrySet()) {
            if (filter.test(book.getValue())) {
                ids.add(book.getKey());
            }
        }
        return ids;
    }

    /** Books of a genre and of its subgenres. */
    private List<Integer> inGenre(int id) {
        Set<Integer> tree = new HashSet<>();
        for (JsonObject genre : mGenres.values()) {
            if (genre.get("id").getAsInt() == id || (genre.has("parent") && genre.get("parent").getAsInt() == id)) {
                tree.add(genre.get("id").getAsInt());
            }
        }
        return bookIds(b -> !intersect(ints(b.getAsJsonArray("genres")), tree).isEmpty());
    }

    private Set<Integer> topGenres(JsonObject book) {
        Set<Integer> tops = new HashSet<>();
        for (int id : ints(book.getAsJsonArray("genres"))) {
            JsonObject genre = mGenres.get(id);
            tops.add(genre.has("parent") ? genre.get("parent").getAsInt() : id);
        }
        return tops;
    }

    /** Ids of the first count roles of a book (authors, readers, publishers). */
    private static Set<Integer> people(JsonObject book, int count) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.addAll(ints(book.getAsJsonArray(ROLES[i] + "s")));
        }
        return ids;
    }

    private static Set<Integer> intersect(java.util.Collection<Integer> a, java.util.Collection<Integer> b) {
        Set<Integer> both = new HashSet<>(a);
        both.retainAll(b);
        return both;
    }

    private JsonArray genres(Predicate<JsonObject> filter, Account viewer) {
        JsonArray genres = new JsonArray();
        for (JsonObject data : mGenres.values()) {
            if (!filter.test(data)) {
                continue;
            }
            int id = data.get("id").getAsInt();
            List<Integer> books = inGenre(id);
            JsonObject genre = new JsonObject();
            genre.addProperty("id", id);
            genre.add("name", data.get("name"));
            genre.addProperty("books_number", books.size());
            genre.addProperty("have_subgenres", mGenres.values().stream()
                    .anyMatch(g -> g.has("parent") && g.get("parent").getAsInt() == id));
            if (data.has("group")) {
                genre.add("group", data.get("group"));
            }
            genre.add("books", books(books.subList(0, Math.min(5, books.size())), viewer));
            genres.add(genre);
        }
        return genres;
    }

    private JsonObject person(int id, String role) {
        JsonObject person = find(mPersons, id).deepCopy();
        if (role != null) {
            JsonObject roleObject = new JsonObject();
            roleObject.addProperty("abbr", role);
            roleObject.addProperty("name", role.substring(0, 1).toUpperCase(Locale.ROOT) + role.substring(1));
            person.add("role", roleObject);
        }
        return person;
    }

    /** People who have the role in some book and whose name contains the query. */
    private JsonArray search(String query, String role) {
        Set<Integer> ids = new HashSet<>();
        for (JsonObject book : mBooks.values()) {
            ids.addAll(ints(book.getAsJsonArray(role + "s")));
        }
        JsonArray found = new JsonArray();
        for (JsonObject person : mPersons.values()) {
            String name = (person.get("first_name").getAsString() + " "
                    + (person.has("last_name") ? person.get("last_name").getAsString() : "")).toLowerCase(Locale.ROOT);
            if (ids.contains(person.get("id").getAsInt()) && name.contains(query)) {
                found.add(person(person.get("id").getAsInt(), role));
            }
        }
        return found;
    }

    private JsonObject collection(JsonObject data, Account viewer) {
        JsonObject collection = new JsonObject();
        for (String key : new String[] {"id", "name", "description"}) {
            collection.add(key, data.get(key));
        }
        collection.add("books", books(ints(data.getAsJsonArray("books")), viewer));
        return collection;
    }

    private JsonArray banners(int genre, Account viewer) {
        JsonArray banners = new JsonArray();
        for (JsonObject data : mBanners.values()) {
            if (data.get("genre").getAsInt() == genre) {
                JsonObject banner = new JsonObject();
                banner.add("route", data.get("route"));
                banner.add("images", images("banner/" + data.get("id").getAsInt()));
                banner.add("book", book(data.get("book").getAsInt(), viewer));
                banners.add(banner);
            }
        }
        return banners;
    }

    /** Chapter names of the data, spread evenly over the book's duration. */
    private static JsonArray chapters(JsonObject book) {
        JsonArray names = book.getAsJsonArray("chapters");
        JsonArray chapters = new JsonArray();
        for (int i = 0; i < names.size(); i++) {
            long ms = 1000L * book.get("duration").getAsInt() * i / names.size();
            JsonObject chapter = new JsonObject();
            chapter.add("name", names.get(i));
            chapter.addProperty("timecode", String.format(Locale.US, "%02d:%02d:%02d.%03d",
                    ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
            chapters.add(chapter);
        }
        return chapters;
    }

    private JsonArray images(String owner) {
        JsonArray images = new JsonArray();
        for (String type : IMAGE_TYPES) {
            JsonObject image = new JsonObject();
            image.addProperty("type", type);
            image.addProperty("url", mUrl + "/images/" + owner + "/" + type + ".png");
            images.add(image);
        }
        return images;
    }

    private long freeEnd(JsonObject book) {
        return mStarted + book.get("free_days").getAsLong() * DAY;
    }

    private Account account(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        return token == null ? null : mAccounts.get(token);
    }

    private Account newAccount() {
        Account account = new Account(mAccounts.size() + 1);
        mAccounts.put(account.token, account);
        return account;
    }

    private static JsonObject login(Account user) {
        JsonObject answer = ok();
        answer.addProperty("token", user.token);
        answer.addProperty("merchant_id", user.merchantId);
        return answer;
    }

    private static JsonObject settings(Account user) {
        JsonObject settings = new JsonObject();
        settings.addProperty("receive_push_notifications", user.push);
        settings.addProperty("merchant_id", user.merchantId);
        JsonObject answer = ok();
        answer.add("object", settings);
        return answer;
    }

    private static LinkedList<Integer> playlist(Req r) {
        LinkedList<Integer> playlist = r.user().playlists.get(r.name);
        if (playlist == null) {
            throw new Failure(404, "not_found");
        }
        return playlist;
    }

    private static JsonObject status(Account user) {
        boolean active = user.end > System.currentTimeMillis();
        JsonObject status = new JsonObject();
        status.addProperty("active", active);
        status.addProperty("end", user.end);
        JsonObject info = new JsonObject();
        info.addProperty("current_subscription_product_id", active ? user.product : null);
        info.addProperty("auto_renewing", active && user.autoRenewing);
        info.addProperty("trial_used", user.trialUsed);
        JsonObject answer = ok();
        answer.add("subscription_status", status);
        answer.add("subscription_info", info);
        answer.addProperty("show_subs", true);
        return answer;
    }

    /** The purchase data (the billing JSON) of each receipt {data, signature} in the body. */
    private static List<JsonObject> purchases(String body) {
        List<JsonObject> purchases = new ArrayList<>();
        for (JsonElement receipt : JsonParser.parseString(body).getAsJsonArray()) {
            purchases.add(JsonParser.parseString(receipt.getAsJsonObject().get("data").getAsString()).getAsJsonObject());
        }
        return purchases;
    }

    private static String order(JsonObject purchase) {
        return (purchase.has("orderId") ? purchase.get("orderId") : purchase.get("purchaseToken")).getAsString();
    }

    /**
     * A subscription SKU extends the user's subscription to purchaseTime + its period (days); a book SKU
     * (com.zenvivex.patephone.book.<id>) buys that book.
     */
    private void apply(Account user, List<JsonObject> purchases) {
        for (JsonObject purchase : purchases) {
            mOrders.put(order(purchase), user);
            String product = purchase.get("productId").getAsString();
            for (JsonObject subscription : mSubscriptions.values()) {
                if (subscription.get("product_id").getAsString().equals(product)) {
                    user.trialUsed = true;
                    long end = purchase.get("purchaseTime").getAsLong() + subscription.get("period").getAsInt() * DAY;
                    if (end > user.end) {
                        user.end = end;
                        user.product = product;
                        user.autoRenewing = flag(purchase, "autoRenewing", false);
                    }
                }
            }
            if (product.startsWith(BOOK_SKU)) {
                int id = Integer.parseInt(product.substring(BOOK_SKU.length()));
                find(mBooks, id);
                user.bought.add(id);
            }
        }
    }

    /**
     * An HLS media playlist of SEGMENT_SECONDS segments over the book (the preview: its first PREVIEW_SECONDS), or one
     * segment of deterministic bytes. The full stream needs a subscribed user or a buyer (X-AUTH-TOKEN), the ad stream
     * an issued ad token (X-AD-TOKEN), the free stream an unexpired free period.
     */
    private byte[] stream(HttpExchange ex, String kind, int id, String file) {
        JsonObject book = find(mBooks, id);
        int seconds = book.get("duration").getAsInt();
        long now = System.currentTimeMillis();
        boolean allowed;
        synchronized (this) {
            Account user = account(ex);
            String adToken = ex.getRequestHeaders().getFirst("X-AD-TOKEN");
            switch (kind) {
                case "full":
                    allowed = user != null && (user.end > now || user.bought.contains(id));
                    break;
                case "ad":
                    allowed = adToken != null && mAccounts.values().stream().anyMatch(a -> adToken.equals(a.adToken));
                    break;
                case "free":
                    allowed = book.has("free_days") && freeEnd(book) > now;
                    break;
                case "preview":
                    allowed = flag(book, "preview", true);
                    seconds = Math.min(seconds, PREVIEW_SECONDS);
                    break;
                default:
                    throw new Failure(404, "not_found");
            }
        }
        if (!allowed) {
            throw new Failure(403, "forbidden");
        }
        int count = (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
        if (file.equals("fileList.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int n = 0; n < count; n++) {
                playlist.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds - n * SEGMENT_SECONDS))
                        .append(".0,\nfileSequence").append(n).append(".ts\n");
            }
            return playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
        }
        if (!file.matches("fileSequence\\d+\\.ts") || Integer.parseInt(file.replaceAll("\\D", "")) >= count) {
            throw new Failure(404, "not_found");
        }
        int n = Integer.parseInt(file.replaceAll("\\D", ""));
        // Each segment is 376 bytes computed from the book id, the segment number and the byte
        // position, not encoded audio, so a player gets no real sound from it.
        byte[] segment = new byte[376];
        for (int i = 0; i < segment.length; i++) {
            segment[i] = (byte) (id * 31 + n * 7 + i);
        }
        return segment;
    }

    private static boolean flag(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    }

    private static List<Integer> ints(JsonArray array) {
        List<Integer> ints = new ArrayList<>();
        for (JsonElement element : array) {
            ints.add(element.getAsInt());
        }
        return ints;
    }

    private static JsonElement read(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<Integer, JsonObject> load(String name) {
        Map<Integer, JsonObject> items = new LinkedHashMap<>();
        for (JsonElement item : read(name).getAsJsonArray()) {
            items.put(item.getAsJsonObject().get("id").getAsInt(), item.getAsJsonObject());
        }
        return items;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
