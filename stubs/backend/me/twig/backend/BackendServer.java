// Stand-in for the app's own server, which cannot be had: part of the backend replacement in stubs/ (see README).
package me.twig.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server (stubs only): a JDK HttpServer on this machine that computes
 * every answer from data.txt (projects, tasks, workflow forms, notifications) and the request.
 * Request URLs must be percent-encoded (the app's TwigmeAPI does it): HttpServer answers a raw
 * users={"selected":...} with 400 before any handler runs.
 */
public class BackendServer {
    public static final int DEFAULT_PORT = 8765;
    /** Read from the working directory (the project root under Maven); -Dbackend.data overrides it. */
    public static final String DATA_FILE = "stubs/backend/me/twig/backend/data.txt";
    static final int PAGE_SIZE = 5;
    static final String CARD_COLOR = "#E8EAF6";
    /** Status groups of the table report's right headers Open, On hold, Done. */
    static final List<List<String>> REPORT_GROUPS = Arrays.asList(Arrays.asList("Escalated", "Delayed", "Active", "Assigned"),
            Arrays.asList("On hold", "Skipped"), Arrays.asList("Completed", "Locked"));
    static final String[] TASK_STATUSES = {"Escalated", "Delayed", "Active", "On hold", "Skipped", "Completed", "Locked", "Assigned"};
    private static final Map<String, String[]> FIELDS = new LinkedHashMap<>();
    private static final Pattern PROJECT_TASKS = Pattern.compile("/api/projects/(\\d+)/tasks");

    static {
        FIELDS.put("project", new String[]{"id", "title", "status", "tags"});
        FIELDS.put("task", new String[]{"id", "projectId", "title", "status", "match", "task", "estimate"});
        FIELDS.put("form", new String[]{"id", "tag", "title"});
        FIELDS.put("notification", new String[]{"id", "business", "title", "message"});
    }

    private final Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-replacement");
        t.setDaemon(true);
        return t;
    });

    private BackendServer(int port) throws IOException {
        for (String kind : FIELDS.keySet())
            rows.put(kind, new ArrayList<Map<String, String>>());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("backend.data", DATA_FILE)), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            String[] names = FIELDS.get(f[0].trim());
            if (line.startsWith("#") || names == null)
                continue;
            Map<String, String> row = new LinkedHashMap<>();
            for (int k = 0; k < names.length; k++)
                row.put(names[k], k + 1 < f.length ? f[k + 1].trim() : "");
            rows.get(f[0].trim()).add(row);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
    }

    /** Loads the data and listens on localhost:port until stop(). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    /** Closes the port: the app's next request fails as without a connection. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** How many requests so far had a target (path and raw query) starting with pathPrefix. */
    public int requestCount(String pathPrefix) {
        int n = 0;
        synchronized (requests) {
            for (String r : requests)
                if (r.startsWith(pathPrefix))
                    n++;
        }
        return n;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend replacement listening on http://localhost:" + port);
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) {
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery(), path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = new LinkedHashMap<>();
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty())
                        query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            Object[] answer;
            try {
                answer = route(exchange.getRequestMethod(), path, query, body);
            } catch (IllegalArgumentException e) {
                answer = new Object[]{400, "text/plain", "Bad request: " + e.getMessage()};
            }
            byte[] bytes = answer[2] instanceof byte[] ? (byte[]) answer[2] : answer[2].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- routes ----

    private Object[] route(String method, String path, Map<String, String> q, String body) {
        Map<String, Object> posted = asMap(Json.parse(body.trim().startsWith("{") ? body : null));
        Matcher m = PROJECT_TASKS.matcher(path);
        Object page;
        if (path.equals("/api/home")) {
            page = home();
        } else if (path.equals("/api/projects")) {
            List<String> statuses = strings(asMap(Json.parse(q.get("filter"))).get("status"));
            List<Map<String, Object>> cards = new ArrayList<>();
            for (Map<String, String> p : rows.get("project"))
                if (statuses.isEmpty() || statuses.contains(p.get("status")))
                    cards.add(projectCard(p));
            page = list(method, path, q, posted, cards, searchAndFilter("/api/projects", "Search projects", "Active", "Active (Delayed)", "Completed"), true);
        } else if (m.matches()) {
            if (find("project", m.group(1)) == null)
                return new Object[]{404, "text/plain", "No project " + m.group(1)};
            page = list(method, path, q, posted, taskCards(m.group(1), null, q.get("page")), searchAndFilter(path, "Search tasks", TASK_STATUSES), true);
        } else if (path.equals("/api/tasks")) {
            List<Map<String, Object>> cards = taskCards(null, strings(asMap(Json.parse(q.get("filter"))).get("match_tags")), q.get("page"));
            String self = q.containsKey("filter") ? path + "?filter=" + encode(q.get("filter")) : path;
            page = list(method, path, q, posted, cards, searchAndFilter(self, "Search tasks", TASK_STATUSES), true);
        } else if (path.equals("/api/tabs")) {
            page = Json.obj("data", Json.obj("horizontalFilterArr", Arrays.asList(
                    tab("Open", "activeTask", "Escalated", "Delayed", "Active"), tab("Upcoming", "upcomingTask", "Assigned"),
                    tab("Completed", "completedTask", "Completed", "Locked")),
                    "elements", new ArrayList<Object>()));
        } else if (path.equals("/api/timeline")) {
            page = list(method, path, q, posted, taskCards(null, null, null), null, false);
            data(page).put("custom_theme", Json.obj("timeLineView", true));
        } else if (path.equals("/api/workflow/tasks")) {
            page = list(method, path, q, posted, formCards(posted, q), null, false);
        } else if (path.equals("/api/workflow/card")) {
            Map<String, Object> card = submittedCard(q);
            if (card == null)
                return new Object[]{404, "text/plain", "No form or task " + q.get("cardId")};
            page = list(method, path, q, posted, new ArrayList<>(Collections.singletonList(card)), null, false);
        } else if (path.equals("/api/notifications")) {
            List<Map<String, Object>> cards = new ArrayList<>();
            for (Map<String, String> n : rows.get("notification"))
                if (n.get("business").equals(q.get("business")))
                    cards.add(card(n, "textcard", n.get("title"), "Notification", n.get("message"), null));
            page = list(method, path, q, posted, cards, null, false);
        } else if (path.equals("/api/search")) {
            String text = q.getOrDefault("q", "").toLowerCase();
            List<Map<String, Object>> cards = new ArrayList<>();
            for (Map<String, String> p : rows.get("project"))
                if (p.get("title").toLowerCase().contains(text))
                    cards.add(projectCard(p));
            for (Map<String, Object> t : taskCards(null, null, null))
                if (((String) t.get("title")).toLowerCase().contains(text))
                    cards.add(t);
            page = list(method, path, q, posted, cards, null, false);
        } else if (path.equals("/api/redirect")) {
            page = Json.obj("is_redirect", true, "redirect_url", "/api/projects" + (q.containsKey("filter") ? "?filter=" + encode(q.get("filter")) : ""), "redirect_method", "GET");
        } else if (path.equals("/api/report")) {
            page = report("true".equals(q.get("bare")));
        } else if (path.equals("/api/bg.png")) {
            return new Object[]{200, "image/png", png(16, 16, 0xE8EAF6)};
        } else {
            return new Object[]{404, "text/plain", "Not found: " + method + " " + path};
        }
        return new Object[]{200, "application/json; charset=utf-8", Json.write(page)};
    }

    /** Navigation cards; not paged, so "New" and "Config settings" always reach the top bar. */
    private Map<String, Object> home() {
        int projects = rows.get("project").size(), active = 0, deals = 0, pitches = 0, notes = 0;
        for (Map<String, String> p : rows.get("project"))
            if (p.get("status").startsWith("Active"))
                active++;
        for (Map<String, String> t : rows.get("task")) {
            deals += t.get("match").equals("Deals") ? 1 : 0;
            pitches += t.get("match").equals("Pitch") ? 1 : 0;
        }
        for (Map<String, String> n : rows.get("notification"))
            notes += n.get("business").equals("b1") ? 1 : 0;
        List<Object> cards = new ArrayList<>();
        cards.add(homeCard(1, "My Projects", projects + " projects", active + " active", "/api/projects", "GET", null, "myProjects"));
        cards.add(homeCard(2, "My Tasks", deals + " tasks", "Deals", "/api/tasks?filter=" + encode("{\"match_tags\":[\"Deals\"]}"), "GET", null, "myTasks"));
        cards.add(homeCard(3, "Pitches", pitches + " tasks", "Pitch", "/api/tasks?filter=" + encode("{\"match_tags\":[\"Pitch\"]}"), "GET", null, "myTasks"));
        cards.add(homeCard(4, "Timeline", rows.get("task").size() + " tasks in order", "All tasks", "/api/timeline", "GET", null, null));
        cards.add(homeCard(5, "Task board", "Open, upcoming and completed tasks", "Tabs from the server", "/api/tabs", "GET", null, "myTasks"));
        cards.add(homeCard(7, "New", "Start a Design task", "Design forms", "/api/workflow/tasks", "POST", "{\"tagsKey\":\"Design,3d\"}", null));
        cards.add(homeCard(8, "Config settings", notes + " notifications", "Business b1", "/api/notifications?business=b1", "GET", null, null));
        return Json.obj("bgimgurl", "/api/bg.png", "data", Json.obj(
                "actions", Collections.singletonList(action("Refresh", "/api/home", "GET", null, "0", null)),
                "elements", cards,
                "searchAndFilter", Json.obj("search", Json.obj("url", "/api/home", "method", "GET", "hint", "Search cards", "inAppSearch", true))));
    }

    /** A navigation card whose tap action (titled like the card: it becomes the page title) fetches url. */
    private static Map<String, Object> homeCard(long id, String title, String subTitle, String label, String url, String method, String data, String pageContext) {
        Map<String, Object> action = action(title, url, method, data, "1", pageContext);
        return Json.obj("cardId", id, "cardType", "textcard", "title", title, "subTitle", subTitle, "content", "Tap to open " + title,
                "labels", Collections.singletonList(Json.obj("title", label)), "cardColor", CARD_COLOR,
                "inputWidgetDataSources", Collections.singletonList(action));
    }

    private static Map<String, Object> action(String title, String url, String method, String data, String onClick, String pageContext) {
        Map<String, Object> a = Json.obj("title", title, "actionType", "FETCH", "actionUrl", url, "method", method,
                "callOnCardClick", onClick, "visibility", true);
        if (data != null)
            a.put("data", data);
        if (pageContext != null)
            a.put("pageContext", pageContext);
        return a;
    }

    /** A card of a data row; "_id" and "_status" are for filtering and sorting and never sent. */
    private static Map<String, Object> card(Map<String, String> row, String type, String title, String subTitle, String content, String color) {
        Map<String, Object> c = Json.obj("cardId", Long.parseLong(row.get("id")), "cardType", type, "title", title,
                "subTitle", subTitle, "content", content, "cardColor", color == null ? "#FFFFFF" : color);
        c.put("_id", Long.parseLong(row.get("id")));
        c.put("_status", row.get("status"));
        return c;
    }

    private Map<String, Object> projectCard(Map<String, String> p) {
        int count = 0, open = 0;
        for (Map<String, String> t : rows.get("task"))
            if (t.get("projectId").equals(p.get("id"))) {
                count++;
                open += REPORT_GROUPS.get(0).contains(t.get("status")) ? 1 : 0;
            }
        Map<String, Object> c = card(p, "textcard", p.get("title"), p.get("status"), count + " tasks, " + open + " open",
                p.get("status").equals("Completed") ? "#E8F5E9" : CARD_COLOR);
        c.put("wid", Long.parseLong(p.get("id")));
        c.put("labels", labels(p.get("tags").split(",")));
        c.put("inputWidgetDataSources", Collections.singletonList(action(p.get("title"), "/api/projects/" + p.get("id") + "/tasks", "GET", null, "1", null)));
        return c;
    }

    /** Tasks of one project (or all), with a match tag in matchTags (when given) and a status in the page JSON (when given). */
    private List<Map<String, Object>> taskCards(String projectId, List<String> matchTags, String pageJson) {
        List<String> statuses = strings(asMap(Json.parse(pageJson)).get("status"));
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, String> t : rows.get("task")) {
            if ((projectId != null && !projectId.equals(t.get("projectId"))) || (matchTags != null && !matchTags.isEmpty() && !matchTags.contains(t.get("match")))
                    || (!statuses.isEmpty() && !statuses.contains(t.get("status"))))
                continue;
            String status = t.get("status"), estimate = t.get("estimate").replace("estimate::", "");
            Map<String, Object> c = card(t, "textcard", t.get("title"), status, "Estimate: " + estimate + " - " + find("project", t.get("projectId")).get("title"),
                    status.equals("Escalated") ? "#FFEBEE" : status.equals("Delayed") ? "#FFF3E0" : status.equals("Completed") ? "#E8F5E9" : "#FFFFFF");
            c.put("wid", Long.parseLong(t.get("projectId")));
            c.put("labels", labels(t.get("match"), t.get("task")));
            c.put("wfMetaData", Json.write(Json.obj("tags", Json.obj("task", t.get("task"), "estimate", t.get("estimate")), "tagsObjectKey", "tagsKey")));
            c.put("cardMetaModel", Json.obj("status", status));
            c.put("saveCardOffline", true);
            c.put("inputWidgetDataSources", Collections.singletonList(action(t.get("title"), "/api/workflow/tasks", "POST",
                    Json.write(Json.obj("tagsKey", t.get("task") + "," + estimate)), "1", null)));
            cards.add(c);
        }
        return cards;
    }

    /** Forms of the task tag posted as {"tagsKey":"task,estimate"} (or the first value posted, or the query's tagsKey). */
    private List<Map<String, Object>> formCards(Map<String, Object> posted, Map<String, String> q) {
        Object key = posted.containsKey("tagsKey") ? posted.get("tagsKey") : posted.isEmpty() ? q.get("tagsKey") : posted.values().iterator().next();
        String[] parts = key == null ? new String[]{""} : key.toString().split(",", 2);
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, String> f : rows.get("form"))
            if (f.get("tag").equalsIgnoreCase(parts[0].trim())) {
                Map<String, Object> c = card(f, "formcard", f.get("title"), "Task: " + f.get("tag"), parts.length > 1 ? "Estimate: " + parts[1].trim() : "", CARD_COLOR);
                c.put("inputWidgetDataSources", Collections.singletonList(action(f.get("title"), "/api/workflow/card?cardId=" + f.get("id"), "GET", null, "1", null)));
                cards.add(c);
            }
        return cards;
    }

    /** The submission of a form (or of a task's forms) by card id; do=edit|delete|share answers as after that action. */
    private Map<String, Object> submittedCard(Map<String, String> q) {
        Matcher digits = Pattern.compile("^\\d+").matcher(q.getOrDefault("cardId", ""));
        if (!digits.find())
            return null;
        String id = digits.group();
        Map<String, String> row = find("form", id) != null ? find("form", id) : find("task", id);
        if (row == null)
            return null;
        String did = q.getOrDefault("do", "");
        String state = did.equals("edit") ? "Editing" : did.equals("delete") ? "Deleted" : did.equals("share") ? "Shared" : "Submitted";
        Map<String, Object> c = card(row, "formcard", state + ": " + row.get("title"), row.containsKey("tag") ? "Task: " + row.get("tag") : row.get("status"),
                "Filled in for card " + id, CARD_COLOR);
        c.put("expandCollapseType", true);
        List<Object> actions = new ArrayList<>();
        for (String a : new String[]{"Edit", "Delete", "Share"})
            actions.add(action(a, "/api/workflow/card?cardId=" + id + "&do=" + a.toLowerCase(), "GET", null, "0", null));
        c.put("inputWidgetDataSources", actions);
        return c;
    }

    private Object report(boolean bare) {
        List<String> left = new ArrayList<>();
        List<Object> cells = new ArrayList<>();
        for (Map<String, String> p : rows.get("project")) {
            left.add(p.get("title"));
            List<String> row = new ArrayList<>();
            for (List<String> group : REPORT_GROUPS) {
                int n = 0;
                for (Map<String, String> t : rows.get("task"))
                    if (t.get("projectId").equals(p.get("id")) && group.contains(t.get("status")))
                        n++;
                row.add(String.valueOf(n));
            }
            cells.add(row);
        }
        Map<String, Object> table = Json.obj("leftHeaders", left, "rightHeaders", Arrays.asList("Open", "On hold", "Done"), "rightCellsData", cells);
        if (bare)
            return table;
        return Json.obj("data", Json.obj("ondemand_action", Collections.singletonList(Json.obj("title", "Task report", "data", Json.write(table)))));
    }

    private static Map<String, Object> tab(String label, String value, String... statuses) {
        return Json.obj("label", label, "value", value, "url", "/api/tasks?page=" + encode(Json.write(Json.obj("status", Arrays.asList(statuses)))), "method", "GET");
    }

    private static Map<String, Object> searchAndFilter(String url, String hint, String... statuses) {
        List<Object> values = new ArrayList<>();
        for (String s : statuses)
            values.add(Json.obj("label", s, "value", s, "selected", false));
        return Json.obj("search", Json.obj("url", url, "method", "GET", "hint", hint, "inAppSearch", false),
                "filter", Collections.singletonList(Json.obj("key", "status", "title", "Status", "values", values)),
                "sort", Arrays.asList(Json.obj("label", "Title", "value", "title", "selected", false), Json.obj("label", "Newest", "value", "newest", "selected", false)));
    }

    /**
     * A list page: searchQuery (title or subtitle, any case), fns_filter ({"key":[values]} against the
     * card's key), fns_sort ("title" or "newest"), then page p (1-based) of PAGE_SIZE cards, with a
     * trailing nextcard for the next page when more remain. The filter and sort choices come back selected;
     * a list without them gets an in-app search box.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> list(String method, String path, Map<String, String> q, Map<String, Object> posted,
                                     List<Map<String, Object>> cards, Map<String, Object> searchAndFilter, boolean saveOffline) {
        Object search = q.containsKey("searchQuery") ? q.get("searchQuery") : posted.get("searchQuery");
        Map<String, Object> filter = asMap(Json.parse(q.get("fns_filter")));
        String sort = q.get("fns_sort");
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> c : cards) {
            boolean keep = search == null || search.toString().trim().isEmpty()
                    || (c.get("title") + "\n" + c.get("subTitle")).toLowerCase().contains(search.toString().trim().toLowerCase());
            for (Map.Entry<String, Object> f : filter.entrySet()) {
                List<String> values = strings(f.getValue());
                keep &= values.isEmpty() || values.contains(String.valueOf(c.containsKey("_" + f.getKey()) ? c.get("_" + f.getKey()) : c.get(f.getKey())));
            }
            if (keep)
                kept.add(c);
        }
        if ("title".equals(sort))
            kept.sort(Comparator.comparing(c -> ((String) c.get("title")).toLowerCase()));
        else if ("newest".equals(sort))
            kept.sort(Comparator.comparing((Map<String, Object> c) -> (Long) c.get("_id")).reversed());
        if (searchAndFilter != null) {
            for (Object fm : (List<?>) searchAndFilter.get("filter"))
                for (Object v : (List<?>) ((Map<?, ?>) fm).get("values"))
                    ((Map<String, Object>) v).put("selected", strings(filter.get(((Map<?, ?>) fm).get("key"))).contains(((Map<?, ?>) v).get("value")));
            for (Object v : (List<?>) searchAndFilter.get("sort"))
                ((Map<String, Object>) v).put("selected", ((Map<?, ?>) v).get("value").equals(sort));
        }
        int p = 1;
        try {
            p = Math.max(1, Integer.parseInt(q.getOrDefault("p", "1")));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("p is not a number");
        }
        int from = Math.min((p - 1) * PAGE_SIZE, kept.size()), to = Math.min(from + PAGE_SIZE, kept.size());
        List<Object> elements = new ArrayList<Object>(kept.subList(from, to));
        if (to < kept.size()) {
            StringBuilder url = new StringBuilder(path).append('?');
            for (Map.Entry<String, String> e : q.entrySet())
                if (!e.getKey().equals("p") && !e.getKey().equals("users"))
                    url.append(encode(e.getKey())).append('=').append(encode(e.getValue())).append('&');
            Map<String, Object> next = Json.obj("cardType", "nextcard", "title", "More", "url", url.append("p=").append(p + 1).toString(), "method", method);
            if (!"GET".equals(method) && !posted.isEmpty())
                next.put("jsonData", Json.write(posted));
            elements.add(next);
        }
        Map<String, Object> data = Json.obj("elements", elements, "searchAndFilter", searchAndFilter != null ? searchAndFilter
                : Json.obj("search", Json.obj("url", path, "method", method, "hint", "Search this list", "inAppSearch", true)));
        return Json.obj("saveOffline", saveOffline, "data", data);
    }

    // ---- small helpers ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Object page) {
        return (Map<String, Object>) ((Map<String, Object>) page).get("data");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object json) {
        if (json != null && !(json instanceof Map))
            throw new IllegalArgumentException("a JSON object was expected");
        return json == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) json;
    }

    private static List<String> strings(Object json) {
        List<String> out = new ArrayList<>();
        if (json instanceof List)
            for (Object o : (List<?>) json)
                out.add(String.valueOf(o));
        else if (json != null)
            out.add(json.toString());
        return out;
    }

    private static List<Object> labels(String... titles) {
        List<Object> out = new ArrayList<>();
        for (String t : titles)
            if (!t.trim().isEmpty())
                out.add(Json.obj("title", t.trim()));
        return out;
    }

    private Map<String, String> find(String kind, String id) {
        for (Map<String, String> r : rows.get(kind))
            if (r.get("id").equals(id))
                return r;
        return null;
    }

    /** A solid w x h PNG of the colour rgb (0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
