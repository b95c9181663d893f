/*
 * Stand-in for the hosting service, which cannot be had here: a small working server on this
 * machine that the app reaches through its own fixed URLs (stubs/hosts points the names at
 * 127.0.0.1; the test JVM trusts the certificate the build makes). It keeps its state in memory,
 * seeded from stubs/seed.json, and really stores, lists, changes and deletes what the app sends:
 * v6 JSON API on https://oauth.sitehost.example and https://<identifier>.sitehost.example, v5
 * XML-RPC and statistics on https://www.lorroza.com, plain image GETs on http://<site>.lorroza.com.
 * Statistics are computed from the seeded page-view log.
 */
package com.lorroza.teststub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StubServer {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String V6_DOMAIN = ".sitehost.example";
    private static final AtomicInteger ids = new AtomicInteger(100);

    private static HttpsServer https;
    private static HttpServer http;

    // v6 state
    static final Map<String, JSONObject> v6Users = new LinkedHashMap<>();      // email -> user
    static final Map<String, V6Site> v6Sites = new LinkedHashMap<>();          // identifier -> site
    static JSONObject collectionConfigs;
    static final Map<String, String[]> tokens = new HashMap<>();              // token -> {email, identifier}
    static final Map<String, String> crumbs = new HashMap<>();                // host -> crumb
    // v5 state
    static final Map<String, JSONObject> v5Users = new LinkedHashMap<>();      // login -> user
    static final Map<String, V5Blog> v5Blogs = new LinkedHashMap<>();          // blogid -> blog
    // shared
    static final List<JSONObject> pageViews = new ArrayList<>();
    static final Map<String, byte[]> media = new HashMap<>();                 // path or item id -> bytes

    static final class V6Site {
        JSONObject info;
        final Map<String, JSONObject> collections = new LinkedHashMap<>();
        final Map<String, JSONObject> items = new LinkedHashMap<>();
        final Map<String, JSONObject> comments = new LinkedHashMap<>();
    }

    static final class V5Blog {
        JSONObject info;
        final List<Map<String, Object>> categories = new ArrayList<>();
        final Map<String, Map<String, Object>> posts = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> comments = new LinkedHashMap<>();
    }

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void ensureStarted() throws Exception {
        if (https != null) {
            return;
        }
        reset();
        // a request or a reply stuck for a minute is dropped, so a hung call fails its test
        System.setProperty("sun.net.httpserver.maxReqTime", "60");
        System.setProperty("sun.net.httpserver.maxRspTime", "60");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("stub.storepass").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", StubServer::secure);
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StubServer::plain);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.start();
    }

    /** Forgets everything the app changed and reads the seed file again. */
    public static synchronized void reset() throws IOException, JSONException {
        v6Users.clear();
        v6Sites.clear();
        tokens.clear();
        crumbs.clear();
        v5Users.clear();
        v5Blogs.clear();
        pageViews.clear();
        media.clear();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
        JSONObject v6 = seed.getJSONObject("v6");
        collectionConfigs = v6.getJSONObject("collectionConfigs");
        for (JSONObject user : objects(v6.getJSONArray("users"))) {
            v6Users.put(user.getString("email"), user);
        }
        long now = System.currentTimeMillis();
        for (JSONObject s : objects(v6.getJSONArray("sites"))) {
            V6Site site = new V6Site();
            site.info = s;
            for (JSONObject c : objects(s.getJSONArray("collections"))) {
                site.collections.put(c.getString("id"), c);
            }
            for (JSONObject item : objects(s.getJSONArray("items"))) {
                item.put("addedOn", now - item.optInt("daysAgo") * DAY);
                JSONArray body = new JSONArray();
                body.put(new JSONObject().put("type", "text").put("content", item.optString("html")));
                if (item.has("image")) {
                    body.put(new JSONObject().put("type", "image").put("id", item.getString("image"))
                            .put("content", item.optString("caption")));
                    media.put(item.getString("image"), PLACEHOLDER_PNG);
                }
                item.put("body", body);
                site.items.put(item.getString("id"), item);
            }
            for (JSONObject comment : objects(s.getJSONArray("comments"))) {
                comment.put("addedOn", now - comment.optInt("hoursAgo") * DAY / 24);
                site.comments.put(comment.getString("id"), comment);
            }
            v6Sites.put(s.getString("identifier"), site);
        }
        JSONObject v5 = seed.getJSONObject("v5");
        for (JSONObject user : objects(v5.getJSONArray("users"))) {
            v5Users.put(user.getString("username"), user);
        }
        for (JSONObject b : objects(v5.getJSONArray("blogs"))) {
            V5Blog blog = new V5Blog();
            blog.info = b;
            for (JSONObject c : objects(b.getJSONArray("categories"))) {
                blog.categories.add(map("categoryid", c.getInt("categoryid"), "title", c.getString("title"),
                        "description", c.getString("title"),
                        "htmlUrl", b.getString("url") + "?category=" + c.getString("title"),
                        "rssUrl", b.getString("url") + "?format=rss"));
            }
            for (JSONObject p : objects(b.getJSONArray("posts"))) {
                Map<String, Object> post = map("postid", p.getString("postid"), "title", p.getString("title"),
                        "description", p.getString("description"), "post_status", p.getString("post_status"),
                        "dateCreated", new Date(now - p.optInt("daysAgo") * DAY),
                        "categories", strings(p.getJSONArray("categories")).toArray(),
                        "tags", strings(p.getJSONArray("tags")).toArray(), "metaContentType", 0);
                blog.posts.put(p.getString("postid"), post);
            }
            for (JSONObject c : objects(b.getJSONArray("comments"))) {
                Map<String, Object> comment = new HashMap<>();
                for (java.util.Iterator<?> keys = c.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    comment.put(key, c.get(key));
                }
                comment.put("dateCreated", new Date(now - c.optInt("hoursAgo") * DAY / 24));
                blog.comments.put(c.getString("comment_id"), comment);
            }
            v5Blogs.put(b.getString("blogid"), blog);
        }
        pageViews.addAll(objects(seed.getJSONArray("pageViews")));
    }

    /** Makes every v6 session token expire, as the service does after a while. */
    public static synchronized void expireTokens() {
        tokens.clear();
    }

    /** Renames a v5 blog, as its owner may do on the site. */
    public static synchronized void renameV5Blog(String blogId, String name) {
        try {
            v5Blogs.get(blogId).info.put("blogName", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the service holds for an item of a v6 site or a post of a v5 blog (null: none). */
    public static synchronized Map<String, Object> post(String siteOrBlog, String id) {
        if (v6Sites.containsKey(siteOrBlog)) {
            JSONObject item = v6Sites.get(siteOrBlog).items.get(id);
            return item == null ? null : map("title", item.optString("title"), "quote", item.optString("quote"),
                    "workflowState", item.optInt("workflowState"), "body", item.optJSONArray("body").toString(),
                    "tags", item.optJSONArray("tags").toString(), "categories", item.optJSONArray("categories").toString());
        }
        Map<String, Object> post = v5Blogs.get(siteOrBlog).posts.get(id);
        return post == null ? null : new HashMap<>(post);
    }

    /** Whether an image was uploaded under the key (a v6 item id, or host and path for v5). */
    public static synchronized boolean hasMedia(String key) {
        return media.containsKey(key);
    }

    /** The ids of a v6 site's items or a v5 blog's posts, with the given title. */
    public static synchronized List<String> postIds(String siteOrBlog, String title) {
        List<String> found = new ArrayList<>();
        if (v6Sites.containsKey(siteOrBlog)) {
            for (JSONObject item : v6Sites.get(siteOrBlog).items.values()) {
                if (title.equals(item.optString("title")) || title.equals(item.optString("quote"))) {
                    found.add(item.optString("id"));
                }
            }
        } else {
            for (Map<String, Object> post : v5Blogs.get(siteOrBlog).posts.values()) {
                if (title.equals(post.get("title"))) {
                    found.add((String) post.get("postid"));
                }
            }
        }
        return found;
    }

    /** Writes older posts on a v5 blog, as its owner may do on the site. */
    public static synchronized void addV5Posts(String blogId, int count) {
        for (int i = 0; i < count; i++) {
            String id = String.valueOf(ids.incrementAndGet());
            v5Blogs.get(blogId).posts.put(id, map("postid", id, "title", "Old post " + i, "description", "<p>Old</p>",
                    "post_status", "publish", "dateCreated", new Date(System.currentTimeMillis() - (30 + i) * DAY),
                    "categories", new Object[0], "tags", new Object[0], "metaContentType", 0));
        }
    }

    /** Deletes a v5 post, as its owner may do on the site. */
    public static synchronized void deleteV5Post(String blogId, String postId) {
        v5Blogs.get(blogId).posts.remove(postId);
    }

    /** Changes a v5 login's password, as its owner may do on the site. */
    public static synchronized void setV5Password(String username, String password) {
        try {
            v5Users.get(username).put("password", password);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The status of a comment (v6: its number; v5: its text), or null when it is gone. */
    public static synchronized String commentStatus(String siteOrBlog, String id) {
        if (v6Sites.containsKey(siteOrBlog)) {
            JSONObject comment = v6Sites.get(siteOrBlog).comments.get(id);
            return comment == null ? null : String.valueOf(comment.optInt("status"));
        }
        Map<String, Object> comment = v5Blogs.get(siteOrBlog).comments.get(id);
        return comment == null ? null : String.valueOf(comment.get("comment_status"));
    }

    /** The texts of the comments on a v6 site or a v5 blog. */
    public static synchronized List<String> commentBodies(String siteOrBlog) {
        List<String> bodies = new ArrayList<>();
        if (v6Sites.containsKey(siteOrBlog)) {
            for (JSONObject comment : v6Sites.get(siteOrBlog).comments.values()) {
                bodies.add(comment.optString("body"));
            }
        } else {
            for (Map<String, Object> comment : v5Blogs.get(siteOrBlog).comments.values()) {
                bodies.add(String.valueOf(comment.get("description")));
            }
        }
        return bodies;
    }

    /** Removes a v6 comment, as the site's owner may do on the site. */
    public static synchronized void removeComment(String site, String id) {
        v6Sites.get(site).comments.remove(id);
    }

    /** Adds a comment from a visitor, awaiting moderation, to a v6 item or a v5 post. */
    public static synchronized String addVisitorComment(String siteOrBlog, String targetId, String author, String text) {
        String id = newId("cmt");
        if (v6Sites.containsKey(siteOrBlog)) {
            v6Sites.get(siteOrBlog).comments.put(id, new JSONObject(map("id", id, "targetId", targetId,
                    "authorName", author, "authorEmail", "visitor@example.org", "body", text, "status", 2,
                    "addedOn", System.currentTimeMillis())));
        } else {
            id = String.valueOf(ids.incrementAndGet());
            v5Blogs.get(siteOrBlog).comments.put(id, map("comment_id", id, "post_id", targetId, "author", author,
                    "author_email", "visitor@example.org", "description", text, "comment_status", "awaiting",
                    "dateCreated", new Date()));
        }
        return id;
    }

    // **********************************************************************************************
    // HTTP plumbing
    // **********************************************************************************************

    private static void secure(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/item/")) {
                image(ex, path.substring("/item/".length()));
            } else if (host.equals("www.lorroza.com") && path.equals("/process/service/PostInterceptor")) {
                xmlRpc(ex);
            } else if (path.equals("/api/rest") && (host.equals("www.lorroza.com") || host.equals("www.sqsp.com"))) {
                sendJson(ex, v5Stats(form(ex)), null);
            } else if (host.endsWith(V6_DOMAIN)) {
                v6(ex, host, path);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void plain(HttpExchange ex) throws IOException {
        image(ex, host(ex) + ex.getRequestURI().getPath());
    }

    private static void image(HttpExchange ex, String key) throws IOException {
        byte[] bytes;
        synchronized (StubServer.class) {
            bytes = media.get(key);
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", bytes);
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
    }

    private static Map<String, List<String>> form(HttpExchange ex) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : "";
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.computeIfAbsent(URLDecoder.decode(part.substring(0, eq), "UTF-8"), k -> new ArrayList<>())
                        .add(URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? new ArrayList<>() : values;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    String name = eq < 0 ? part.trim() : part.substring(0, eq).trim();
                    if (eq > 0 && !name.startsWith("$")) {
                        cookies.put(name, part.substring(eq + 1).trim());
                    }
                }
            }
        }
        return cookies;
    }

    private static void sendJson(HttpExchange ex, Object json, String crumb) throws IOException {
        if (crumb != null) {
            ex.getResponseHeaders().add("Set-Cookie", "crumb=" + crumb + "; Path=/");
        }
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // **********************************************************************************************
    // v6 JSON API
    // **********************************************************************************************

    private static void v6(HttpExchange ex, String host, String path) throws IOException, JSONException {
        Map<String, List<String>> form = path.equals("/api/commondata/SaveMedia")
                ? queryOnly(ex) : form(ex);
        synchronized (StubServer.class) {
            String crumb = crumbs.computeIfAbsent(host, h -> "c" + Long.toHexString(System.nanoTime()));
            if (path.equals("/api/auth/Login")) {
                sendJson(ex, login(host, form, cookies(ex)), crumb);
                return;
            }
            if (!crumb.equals(first(form, "crumb"))) {
                sendJson(ex, new JSONObject().put("crumbFail", true), crumb);
                return;
            }
            String[] session = tokens.get(cookies(ex).get("secureauthtoken"));
            String identifier = host.substring(0, host.length() - V6_DOMAIN.length());
            if (session == null || !session[1].equals(identifier)) {
                sendJson(ex, new JSONObject().put("loginRequired", true), null);
                return;
            }
            V6Site site = v6Sites.get(identifier);
            JSONObject user = v6Users.get(session[0]);
            Object reply;
            switch (path) {
                case "/api/rest/commondata/GetCollections":
                    reply = new JSONObject().put("collections", collections(site))
                            .put("collectionConfigs", collectionConfigs);
                    break;
                case "/api/commondata/GetCollectionCategories":
                    reply = names(site, first(form, "collectionId"), "categories");
                    break;
                case "/api/commondata/GetCollectionTags":
                    reply = names(site, first(form, "collectionId"), "tags");
                    break;
                case "/api/commondata/GetItems":
                    reply = getItems(identifier, site, form);
                    break;
                case "/api/commondata/SaveTransientItem": {
                    String id = newId("itm");
                    reply = new JSONObject().put("id", id);
                    break;
                }
                case "/api/commondata/SaveMedia":
                    media.put(first(form, "replaceItemId"), readAll(ex.getRequestBody()));
                    reply = new JSONObject().put("success", true);
                    break;
                case "/api/commondata/SaveItem":
                    reply = saveItem(site, form);
                    break;
                case "/api/commondata/RemoveItems": {
                    JSONArray removed = new JSONArray();
                    for (String id : all(form, "items")) {
                        if (site.items.remove(id) != null) {
                            removed.put(id);
                        }
                    }
                    reply = new JSONObject().put("items", removed);
                    break;
                }
                case "/api/comment/admin/GetAllComments":
                    reply = getComments(site, first(form, "collectionId"), all(form, "limit_status"),
                            Integer.parseInt(first(form, "page")));
                    break;
                case "/api/comment/admin/GetUnmoderatedComments":
                    reply = getComments(site, null, java.util.Collections.singletonList("2"), 1);
                    break;
                case "/api/comment/admin/ApproveComments":
                    reply = changeComments(site, all(form, "comments"), 1);
                    break;
                case "/api/comment/admin/DeleteComments":
                    reply = changeComments(site, all(form, "comments"),
                            "true".equals(first(form, "markAsSpam")) ? 4 : 3);
                    break;
                case "/api/comment/CreateComment":
                    reply = createComment(site, user, form);
                    break;
                case "/api/statistics/GetReport":
                    reply = report(identifier, new JSONArray(first(form, "multipleReports")));
                    break;
                default:
                    reply = new JSONObject().put("error", "No such endpoint: " + path);
            }
            sendJson(ex, reply, null);
        }
    }

    private static Map<String, List<String>> queryOnly(HttpExchange ex) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String part : (query == null ? "" : query).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.computeIfAbsent(part.substring(0, eq), k -> new ArrayList<>())
                        .add(URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JSONObject login(String host, Map<String, List<String>> form, Map<String, String> cookies)
            throws JSONException {
        JSONObject user = v6Users.get(first(form, "email"));
        String identifier = first(form, "website_identifier");
        boolean refresh = "true".equals(first(form, "refresh"));
        if (user == null) {
            return new JSONObject().put("error", "Invalid email or password.");
        }
        if (refresh) {
            String[] session = tokens.get(cookies.get("secureauthtoken"));
            if (session == null || !session[0].equals(user.getString("email"))) {
                return new JSONObject().put("loginRequired", true);
            }
        } else if (!user.getString("password").equals(first(form, "password"))) {
            return new JSONObject().put("error", "Invalid email or password.");
        }
        JSONArray sites = new JSONArray();
        if (identifier == null) {
            for (String id : strings(user.getJSONArray("sites"))) {
                sites.put(new JSONObject().put("identifier", id).put("id", v6Sites.get(id).info.getString("id")));
            }
            return new JSONObject().put("sites", sites);
        }
        V6Site site = v6Sites.get(identifier);
        if (site == null || !strings(user.getJSONArray("sites")).contains(identifier)
                || !host.equals(identifier + V6_DOMAIN)) {
            return new JSONObject().put("error", "You have no access to this site.");
        }
        String token = "tok" + Long.toHexString(System.nanoTime());
        tokens.put(token, new String[] {user.getString("email"), identifier});
        sites.put(new JSONObject().put("id", site.info.getString("id")).put("identifier", identifier)
                .put("siteTitle", site.info.getString("siteTitle"))
                .put("authenticUrl", site.info.getString("authenticUrl")));
        JSONObject reply = new JSONObject().put("secureauthtoken", token).put("sites", sites)
                .put("account", new JSONObject().put("id", user.getString("id"))
                        .put("displayName", user.getString("displayName")))
                .put("permissions", new JSONObject());
        if (!"false".equals(first(form, "getCollections"))) {
            reply.put("collections", collections(site)).put("collectionConfigs", collectionConfigs);
        }
        return reply;
    }

    private static JSONObject collections(V6Site site) throws JSONException {
        JSONObject collections = new JSONObject();
        for (JSONObject c : site.collections.values()) {
            collections.put(c.getString("id"), new JSONObject().put("id", c.getString("id")).put("enabled", true)
                    .put("starred", false).put("type", c.getInt("type")).put("ordering", c.getInt("ordering"))
                    .put("title", c.getString("title")).put("urlId", c.getString("urlId"))
                    .put("updatedOn", System.currentTimeMillis()).put("typeName", c.getString("typeName"))
                    .put("fullUrl", "/" + c.getString("urlId")).put("typeLabel", c.getString("title"))
                    .put("categories", c.optJSONArray("categories") == null ? new JSONArray() : c.getJSONArray("categories"))
                    .put("tags", c.optJSONArray("tags") == null ? new JSONArray() : c.getJSONArray("tags")));
        }
        return collections;
    }

    /** The categories or tags of a collection: its own and those its items carry. */
    private static JSONArray names(V6Site site, String collectionId, String key) throws JSONException {
        Set<String> names = new java.util.TreeSet<>();
        JSONObject collection = site.collections.get(collectionId);
        if (collection != null && collection.has(key)) {
            names.addAll(strings(collection.getJSONArray(key)));
        }
        for (JSONObject item : site.items.values()) {
            if (item.getString("collectionId").equals(collectionId)) {
                names.addAll(strings(item.getJSONArray(key)));
            }
        }
        JSONArray reply = new JSONArray();
        for (String name : names) {
            reply.put(new JSONObject().put("name", name));
        }
        return reply;
    }

    private static JSONObject getItems(String identifier, V6Site site, Map<String, List<String>> form)
            throws JSONException {
        String collectionId = first(form, "collectionId");
        int page = Math.max(1, Integer.parseInt(first(form, "page")));
        int pageSize = Integer.parseInt(first(form, "pageSize"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : site.items.values()) {
            if (item.getString("collectionId").equals(collectionId)) {
                items.add(item);
            }
        }
        items.sort((a, b) -> Long.compare(b.optLong("addedOn"), a.optLong("addedOn")));
        JSONArray reply = new JSONArray();
        String urlId = site.collections.get(collectionId).getString("urlId");
        for (int i = (page - 1) * pageSize; i < Math.min(items.size(), page * pageSize); i++) {
            JSONObject item = items.get(i);
            JSONArray rows = new JSONArray();
            for (JSONObject block : objects(item.getJSONArray("body"))) {
                JSONObject value = "image".equals(block.optString("type"))
                        ? new JSONObject().put("imageId", block.getString("id")).put("description", block.optString("content"))
                        : new JSONObject().put("html", block.optString("content"));
                rows.put(new JSONObject().put("columns", new JSONArray().put(new JSONObject().put("blocks",
                        new JSONArray().put(new JSONObject().put("type", "image".equals(block.optString("type")) ? 5 : 2)
                                .put("value", value))))));
            }
            String itemUrlId = item.optString("urlId", item.getString("id"));
            reply.put(new JSONObject().put("recordTypeLabel", item.getString("recordTypeLabel"))
                    .put("id", item.getString("id")).put("displayIndex", items.size() - i).put("addedOn", item.getLong("addedOn"))
                    .put("workflowState", item.getInt("workflowState")).put("likeCount", 0)
                    .put("fullUrl", "/" + urlId + "/" + itemUrlId).put("urlId", itemUrlId)
                    .put("url", item.optString("url")).put("title", item.optString("title"))
                    .put("quote", item.optString("quote")).put("source", item.optString("source"))
                    .put("body", new JSONObject().put("layout", new JSONObject().put("rows", rows)))
                    .put("categories", item.getJSONArray("categories")).put("tags", item.getJSONArray("tags")));
        }
        return new JSONObject().put("items", reply).put("site", identifier);
    }

    private static final String[] RECORD_TYPES = {null, "text", "image", null, "quote", "link", "chat", "audio"};

    private static JSONObject saveItem(V6Site site, Map<String, List<String>> form) throws JSONException {
        String id = first(form, "id");
        JSONObject item = id == null ? null : site.items.get(id);
        if (item == null) {
            id = newId("itm");
            item = new JSONObject().put("id", id);
        }
        String label = RECORD_TYPES[Integer.parseInt(first(form, "recordType"))];
        item.put("collectionId", first(form, "collectionId")).put("recordTypeLabel", label)
                .put("workflowState", Integer.parseInt(first(form, "workflowState")))
                .put("addedOn", Long.parseLong(first(form, "addedOn")))
                .put("categories", new JSONArray(all(form, "categories"))).put("tags", new JSONArray(all(form, "tags")))
                .put("body", new JSONArray(first(form, "body")));
        if ("quote".equals(label)) {
            item.put("quote", first(form, "quote")).put("source", item.optString("source"));
        } else {
            item.put("title", first(form, "title"));
        }
        if (first(form, "url") != null) {
            item.put("url", first(form, "url"));
        }
        if (first(form, "urlId") != null) {
            item.put("urlId", first(form, "urlId"));
        }
        site.items.put(id, item);
        return new JSONObject().put("id", id);
    }

    private static final int COMMENTS_PAGE_SIZE = 20;

    private static JSONObject getComments(V6Site site, String collectionId, List<String> statuses, int page)
            throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject comment : site.comments.values()) {
            JSONObject item = site.items.get(comment.getString("targetId"));
            if (item != null && statuses.contains(String.valueOf(comment.getInt("status")))
                    && (collectionId == null || collectionId.equals(item.getString("collectionId")))) {
                found.add(comment);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("addedOn"), a.optLong("addedOn")));
        JSONArray reply = new JSONArray();
        for (int i = (page - 1) * COMMENTS_PAGE_SIZE; i < Math.min(found.size(), page * COMMENTS_PAGE_SIZE); i++) {
            JSONObject comment = found.get(i);
            JSONObject item = site.items.get(comment.getString("targetId"));
            reply.put(new JSONObject().put("targetId", item.getString("id"))
                    .put("targetName", item.optString("title", item.optString("quote")))
                    .put("targetType", 1)
                    .put("targetCollectionUrlId", site.collections.get(item.getString("collectionId")).getString("urlId"))
                    .put("targetUrlId", item.optString("urlId", item.getString("id")))
                    .put("comment", new JSONObject().put("id", comment.getString("id"))
                            .put("authorEmail", comment.optString("authorEmail"))
                            .put("authorName", comment.optString("authorName")).put("depth", 0).put("likeCount", 0)
                            .put("status", comment.getInt("status")).put("rawData", comment.getString("body"))
                            .put("addedOn", comment.getLong("addedOn"))
                            .put("memberAccountId", comment.optString("memberAccountId"))));
        }
        return new JSONObject().put("comments", reply).put("totalComments", found.size());
    }

    private static JSONObject changeComments(V6Site site, List<String> ids, int status) throws JSONException {
        boolean success = !ids.isEmpty();
        for (String id : ids) {
            JSONObject comment = site.comments.get(id);
            if (comment == null) {
                success = false;
            } else {
                comment.put("status", status);
            }
        }
        return new JSONObject().put("success", success);
    }

    private static JSONObject createComment(V6Site site, JSONObject user, Map<String, List<String>> form)
            throws JSONException {
        if (!site.items.containsKey(first(form, "targetId"))) {
            return new JSONObject().put("error", "No such item.");
        }
        String id = newId("cmt");
        JSONObject comment = new JSONObject().put("id", id).put("targetId", first(form, "targetId"))
                .put("authorName", first(form, "authorName")).put("authorEmail", first(form, "authorEmail"))
                .put("body", first(form, "body")).put("status", 1).put("addedOn", System.currentTimeMillis())
                .put("memberAccountId", user.getString("id"));
        if (first(form, "replyToId") != null) {
            comment.put("replyToId", first(form, "replyToId"));
        }
        site.comments.put(id, comment);
        return new JSONObject().put("comment", comment);
    }

    // **********************************************************************************************
    // Statistics, computed from the page-view log
    // **********************************************************************************************

    /** The page views of a site in the given days (0 = today). */
    private static List<JSONObject> views(String site, int fromDaysAgo, int toDaysAgo) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject view : pageViews) {
            int daysAgo = view.getInt("daysAgo");
            if (view.getString("site").equals(site) && daysAgo >= fromDaysAgo && daysAgo <= toDaysAgo) {
                found.add(view);
            }
        }
        return found;
    }

    /** {views, uniques, robots, feed subscribers} of a site in the given days. */
    private static int[] counts(String site, int fromDaysAgo, int toDaysAgo) throws JSONException {
        int viewCount = 0;
        int robots = 0;
        Set<String> visitors = new HashSet<>();
        Set<String> feeds = new HashSet<>();
        for (JSONObject view : views(site, fromDaysAgo, toDaysAgo)) {
            int times = view.optInt("times", 1);
            if (view.optBoolean("robot")) {
                robots += times;
            } else if (view.optBoolean("feed")) {
                feeds.add(view.getString("visitor"));
            } else {
                viewCount += times;
                visitors.add(view.getString("visitor"));
            }
        }
        return new int[] {viewCount, visitors.size(), robots, feeds.size()};
    }

    /** Counts of the referrers or search terms of a site over the last days. */
    private static Map<String, Integer> tally(String site, int days, String key) throws JSONException {
        Map<String, Integer> tally = new TreeMap<>();
        for (JSONObject view : views(site, 0, days - 1)) {
            if (view.has(key)) {
                tally.merge(view.getString(key), view.optInt("times", 1), Integer::sum);
            }
        }
        return tally;
    }

    private static JSONObject report(String site, JSONArray requests) throws JSONException {
        JSONArray reports = new JSONArray();
        for (JSONObject request : objects(requests)) {
            String name = request.getString("name");
            int days = request.has("numberOfDays") ? Integer.parseInt(request.getString("numberOfDays")) : 0;
            JSONObject report = new JSONObject();
            if (name.equals("traffic")) {
                JSONArray segments = new JSONArray();
                SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy", java.util.Locale.US);
                for (int daysAgo = 13; daysAgo >= 0; daysAgo--) {
                    int[] c = counts(site, daysAgo, daysAgo);
                    segments.put(new JSONObject()
                            .put("timePeriodLong", format.format(new Date(System.currentTimeMillis() - daysAgo * DAY)))
                            .put("count", c[0]).put("uniqueCount", c[1]).put("botCount", c[2]));
                }
                report.put("trafficBySegment", segments);
            } else if (name.equals("subscriber")) {
                report.put("totalCount", counts(site, 0, days - 1)[3]);
            } else {
                boolean search = name.equals("searchEngine");
                JSONArray summaries = new JSONArray();
                for (Map.Entry<String, Integer> e : tally(site, days, search ? "search" : "referrer").entrySet()) {
                    summaries.put(new JSONObject().put(search ? "searchQuery" : "domain", e.getKey())
                            .put("count", e.getValue()));
                }
                report.put("summaries", summaries);
            }
            reports.put(new JSONObject().put("request", request).put("report", report));
        }
        return new JSONObject().put("reports", reports);
    }

    private static JSONObject v5Stats(Map<String, List<String>> form) throws JSONException {
        JSONObject user = v5Users.get(first(form, "login"));
        if (!"squarespace.stats.getFeed".equals(first(form, "method")) || user == null
                || !user.getString("password").equals(first(form, "password"))) {
            return new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis()))
                    .put("statusCode", 401).put("success", false);
        }
        String site = user.getString("site");
        JSONObject segments = new JSONObject();
        String[] names = {"TODAY", "TWO_DAYS", "THREE_DAYS", "WEEK"};
        int[] days = {1, 2, 3, 7};
        for (int i = 0; i < names.length; i++) {
            segments.put(names[i], new JSONObject().put("Search Queries", new JSONObject(tally(site, days[i], "search")))
                    .put("Referrers", new JSONObject(tally(site, days[i], "referrer"))));
        }
        JSONObject periods = new JSONObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (int daysAgo = 0; daysAgo < 14; daysAgo++) {
            int[] c = counts(site, daysAgo, daysAgo);
            periods.put(format.format(new Date(System.currentTimeMillis() - daysAgo * DAY)), new JSONObject()
                    .put("Page Views", c[0]).put("Uniques", c[1]).put("Robots", c[2]).put("Feed Subscribers", c[3]));
        }
        return new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis())).put("statusCode", 200)
                .put("success", true).put("data", new JSONObject().put("statistics",
                        new JSONObject().put("segments", segments).put("periods", periods)));
    }

    // **********************************************************************************************
    // v5 XML-RPC
    // **********************************************************************************************

    private static final XmlRpcStreamServer XMLRPC = new XmlRpcStreamServer() {
    };

    static {
        XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
        config.setEnabledForExtensions(true);
        XMLRPC.setConfig(config);
        XMLRPC.setHandlerMapping(name -> StubServer::xmlRpcCall);
        XMLRPC.setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable t) {
            }
        });
    }

    private static void xmlRpc(HttpExchange ex) throws IOException {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEnabledForExtensions(true);
        byte[] request = readAll(ex.getRequestBody());
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            XMLRPC.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return new ByteArrayInputStream(request);
                }

                public OutputStream newOutputStream() {
                    return response;
                }

                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
        send(ex, 200, "text/xml; charset=UTF-8", response.toByteArray());
    }

    private static JSONObject v5Login(Object username, Object password) throws XmlRpcException {
        JSONObject user = v5Users.get(String.valueOf(username));
        if (user == null || !user.optString("password").equals(password)) {
            throw new XmlRpcException(403, "Bad login/pass combination.");
        }
        return user;
    }

    private static V5Blog v5Blog(JSONObject user, Object blogId) throws XmlRpcException {
        V5Blog blog = v5Blogs.get(String.valueOf(blogId));
        if (blog == null || !blog.info.optString("site").equals(user.optString("site"))) {
            throw new XmlRpcException(404, "No such blog: " + blogId);
        }
        return blog;
    }

    private static Object xmlRpcCall(XmlRpcRequest req) throws XmlRpcException {
        Object[] p = new Object[req.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = req.getParameter(i);
        }
        synchronized (StubServer.class) {
            try {
                return v5Method(req.getMethodName(), p);
            } catch (JSONException e) {
                throw new XmlRpcException(500, e.getMessage());
            }
        }
    }

    private static Object v5Method(String method, Object[] p) throws XmlRpcException, JSONException {
        switch (method) {
            case "blogger.getUserInfo": {
                JSONObject user = v5Login(p[1], p[2]);
                Date created = java.sql.Date.valueOf(user.getString("createdOn"));
                return map("userid", user.getString("userid"), "nickname", user.getString("username"),
                        "url", "http://" + user.getString("site") + ".lorroza.com/",
                        "createdOn", new SimpleDateFormat("MMMM d, yyyy", java.util.Locale.US).format(created),
                        "isAdmin", user.getBoolean("admin"));
            }
            case "blogger.getUsersBlogs": {
                JSONObject user = v5Login(p[1], p[2]);
                List<Object> blogs = new ArrayList<>();
                for (V5Blog blog : v5Blogs.values()) {
                    if (blog.info.getString("site").equals(user.getString("site"))) {
                        blogs.add(map("blogid", blog.info.getString("blogid"), "blogName", blog.info.getString("blogName"),
                                "capabilities", blog.info.getString("capabilities"), "url", blog.info.getString("url"),
                                "siteName", blog.info.getString("site")));
                    }
                }
                return blogs.toArray();
            }
            case "metaWeblog.getCategories":
                return v5Blog(v5Login(p[1], p[2]), p[0]).categories.toArray();
            case "metaWeblog.getRecentPosts": {
                V5Blog blog = v5Blog(v5Login(p[1], p[2]), p[0]);
                List<Map<String, Object>> posts = new ArrayList<>(blog.posts.values());
                posts.sort((a, b) -> ((Date) b.get("dateCreated")).compareTo((Date) a.get("dateCreated")));
                List<Object> reply = new ArrayList<>();
                for (Map<String, Object> post : posts.subList(0, Math.min(posts.size(), Integer.parseInt(p[3].toString())))) {
                    Map<String, Object> out = new HashMap<>(post);
                    // the post's number in its blog, the newest the highest
                    out.put("post_index", posts.size() - reply.size());
                    out.put("userid", "501");
                    out.put("link", blog.info.getString("url") + "/" + post.get("postid"));
                    out.put("permaLink", blog.info.getString("url") + "/" + post.get("postid"));
                    out.put("metaContent", post.get("description"));
                    reply.add(out);
                }
                return reply.toArray();
            }
            case "metaWeblog.newMediaObject": {
                JSONObject user = v5Login(p[1], p[2]);
                v5Blog(user, p[0]);
                Map<?, ?> file = (Map<?, ?>) p[3];
                String path = "/storage/" + ids.incrementAndGet() + "-" + file.get("name");
                media.put(user.getString("site") + ".lorroza.com" + path, (byte[]) file.get("bits"));
                return map("url", "http://" + user.getString("site") + ".lorroza.com" + path);
            }
            case "metaWeblog.newPost": {
                V5Blog blog = v5Blog(v5Login(p[1], p[2]), p[0]);
                String id = String.valueOf(ids.incrementAndGet());
                blog.posts.put(id, v5Post(id, (Map<?, ?>) p[3], p[4], p[5]));
                return id;
            }
            case "metaWeblog.editPost": {
                JSONObject user = v5Login(p[1], p[2]);
                for (V5Blog blog : v5Blogs.values()) {
                    if (blog.posts.containsKey(String.valueOf(p[0]))) {
                        v5Blog(user, blog.info.getString("blogid"));
                        blog.posts.put(String.valueOf(p[0]), v5Post(String.valueOf(p[0]), (Map<?, ?>) p[3], p[4], p[5]));
                        return Boolean.TRUE;
                    }
                }
                throw new XmlRpcException(404, "No such post: " + p[0]);
            }
            case "metaWeblog.deletePost": {
                V5Blog blog = v5Blog(v5Login(p[2], p[3]), p[0]);
                if (blog.posts.remove(String.valueOf(p[1])) == null) {
                    throw new XmlRpcException(404, "No such post: " + p[1]);
                }
                return Boolean.TRUE;
            }
            case "squarespace.getComments": {
                V5Blog blog = v5Blog(v5Login(p[1], p[2]), p[0]);
                List<Map<String, Object>> comments = new ArrayList<>(blog.comments.values());
                comments.sort((a, b) -> ((Date) b.get("dateCreated")).compareTo((Date) a.get("dateCreated")));
                List<Object> reply = new ArrayList<>();
                for (Map<String, Object> comment : comments.subList(0, Math.min(comments.size(), Integer.parseInt(p[4].toString())))) {
                    Map<String, Object> out = new HashMap<>(comment);
                    // the comment's number in its blog, the newest the highest
                    out.put("comment_index", comments.size() - reply.size());
                    Map<String, Object> post = blog.posts.get(String.valueOf(comment.get("post_id")));
                    out.put("post_title", post == null ? "" : post.get("title"));
                    out.remove("hoursAgo");
                    reply.add(out);
                }
                return reply.toArray();
            }
            case "squarespace.approveComments":
            case "squarespace.deleteComments": {
                boolean approve = method.endsWith("approveComments");
                V5Blog blog = v5Blog(approve ? v5Login(p[2], p[3]) : v5Login(p[3], p[4]), p[0]);
                Object[] wanted = (Object[]) ((Map<?, ?>) p[1]).get("comments");
                for (Object id : wanted) {
                    if (!blog.comments.containsKey(String.valueOf(id))) {
                        throw new XmlRpcException(404, "No such comment: " + id);
                    }
                }
                for (Object id : wanted) {
                    if (approve) {
                        blog.comments.get(String.valueOf(id)).put("comment_status", "approved");
                    } else {
                        blog.comments.remove(String.valueOf(id));
                    }
                }
                return Boolean.TRUE;
            }
            case "squarespace.newComment": {
                JSONObject user = v5Login(p[2], p[3]);
                for (V5Blog blog : v5Blogs.values()) {
                    if (blog.posts.containsKey(String.valueOf(p[0]))) {
                        v5Blog(user, blog.info.getString("blogid"));
                        String id = String.valueOf(ids.incrementAndGet());
                        blog.comments.put(id, map("comment_id", id, "post_id", String.valueOf(p[0]),
                                "author", user.getString("username"), "author_email", "",
                                "description", String.valueOf(p[1]), "comment_status", "approved", "dateCreated", new Date()));
                        return id;
                    }
                }
                throw new XmlRpcException(404, "No such post: " + p[0]);
            }
            default:
                throw new XmlRpcException(-32601, "No such method: " + method);
        }
    }

    private static Map<String, Object> v5Post(String id, Map<?, ?> sent, Object publish, Object editingMode)
            throws XmlRpcException {
        Date created;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            created = format.parse(String.valueOf(sent.get("dateCreated")));
        } catch (Exception e) {
            created = new Date();
        }
        return map("postid", id, "title", sent.get("title") == null ? "" : sent.get("title"),
                "description", String.valueOf(sent.get("description")),
                "post_status", "true".equals(String.valueOf(publish)) ? "publish" : "draft", "dateCreated", created,
                "categories", sent.get("categories") == null ? new Object[0] : sent.get("categories"),
                "tags", sent.get("tags") == null ? new Object[0] : sent.get("tags"),
                "metaContentType", Integer.parseInt(String.valueOf(editingMode)) - 1);
    }

    // **********************************************************************************************
    // Helpers
    // **********************************************************************************************

    /** A small grey PNG, the seeded items' image. */
    private static final byte[] PLACEHOLDER_PNG = placeholderPng();

    private static byte[] placeholderPng() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, 0x9E9E9E);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String newId(String prefix) {
        return prefix + Integer.toHexString(ids.incrementAndGet()) + "x" + Long.toHexString(System.nanoTime() & 0xffff);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        };
    }
}
