/*
 * Serves the app's HTTP requests on loopback ports, with the company API at the path
 * /json/TOKEN/... and the vendor paths matched by their last segment. One synchronized handler
 * deals with every request in turn, so its reads and writes of the data files through Store never
 * overlap. Each request first has its token resolved to a row of users.json; only then is it
 * passed to sysinfo, options, data, block or buy. Refusals come back as an errcode object, paths
 * that match no route get 404, and any exception is returned as a 500 whose body holds the
 * exception text.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the company server and for the vendor URLs (host names ending in ".example") that
 * the app calls, for running and testing the app here. It is no copy of either: it answers the
 * requests the client code makes, from the JSON files in stubs/server/data (users, customers,
 * goods, statements, ledger and kardex rows, report tables, forms, messages, orders), and stores
 * what the app sends (orders, password changes, chat messages, form entries, crash reports).
 *
 * Company API, on the company port: /json/TOKEN/sysinfo/, /options/, /data/TABLE/list|id/ARG/,
 * /block/ (Action: change password, Table, Tablex, form, pm, pms, pmr) and /buy.
 * TOKEN = "X" + hex(signature part) + "X" + HEX(userLogin), as ServerClient.buildLoginInfo builds it;
 * the user is found by recomputing userLogin for every user in users.json (unknown: errcode 101).
 * The token carries no app version; the only version the company API sees is the versionCode of an
 * order, so an order from a versionCode below MinVersion gets errcode 110.
 * Vendor URLs are answered by path on the same port, and on port 80 too when it is free, so that
 * with -Djdk.net.hosts.file=stubs/server/hosts the plain http://host/... URLs reach this server.
 */
public final class StandInServer {
    private static final String DEBIT = "\u0628\u062f";
    private static final String PENDING = "\u067e\u06cc\u0634 \u0641\u0627\u06a9\u062a\u0648\u0631";

    private final Store store;
    private final HttpServer company;
    private HttpServer vendor;

    private StandInServer(Store store, int companyPort) throws IOException {
        this.store = store;
        company = listen(companyPort);
        try {
            vendor = listen(80);
        } catch (IOException e) {
            vendor = null;
        }
    }

    /**
     * Starts the server on the given company port (0 = any free port) with a fresh copy of the
     * shipped data (system property standin.data, else stubs/server/data or data under the
     * working folder), and on port 80 for the vendor host names if that port is free.
     */
    public static StandInServer start(int companyPort) throws IOException {
        Path shipped = Path.of(System.getProperty("standin.data", "stubs/server/data"));
        if (!Files.isDirectory(shipped)) {
            shipped = Path.of("data");
        }
        return new StandInServer(new Store(shipped), companyPort);
    }

    public int port() {
        return company.getAddress().getPort();
    }

    /** The folder holding this run's copy of the data files. */
    public Path dataDir() {
        return store.dir;
    }

    public void stop() {
        company.stop(0);
        if (vendor != null) {
            vendor.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Stand-in company server on http://127.0.0.1:" + server.port() + "/"
                + (server.vendor != null ? ", vendor host names on port 80" : ", port 80 not free: vendor URLs only on that port")
                + "; data in " + server.dataDir());
    }

    private HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] out;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            Object answer = route(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body);
            if (answer == null) {
                status = 404;
                out = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = ex.getRequestURI().getPath().endsWith(".apk") ? "application/vnd.android.package-archive"
                        : ex.getRequestURI().getPath().endsWith(".jpg") ? "image/jpeg"
                        // a logo by ID goes out untyped: the JVM's URL.getContent() (ServerClient.downloadLogo) gives a stream only then, as Android's always does
                        : ex.getRequestURI().getPath().endsWith(".png") ? "image/png" : "application/octet-stream";
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer: a JSONObject, the bytes of a file, or null for 404. */
    private Object route(String path, String query, JSONObject body) throws Exception {
        String[] seg = path.replaceAll("^/+", "").split("/");
        if (seg[0].equals("json") && seg.length >= 3) {
            JSONObject user = userOf(seg[1]);
            if (user.has("errcode")) {
                return user;
            }
            switch (seg[2]) {
                case "sysinfo":
                    return sysinfo(user);
                case "options":
                    return options(user);
                case "data":
                    return seg.length >= 5 ? data(user, seg[3], seg[4], seg.length > 5 ? seg[5] : "", query) : error(303);
                case "block":
                    return block(user, body);
                case "buy":
                    return buy(user, body);
                default:
                    return null;
            }
        }
        String last = seg[seg.length - 1];
        JSONObject version = store.object("version.json");
        if (last.equals("sampleappver.json")) {
            return new JSONObject().put("Version", version.getInt("Version"));
        }
        if (last.matches("(?i)sampleapp-?\\d+\\.apk")) {
            String apk = version.getString("Apk");
            byte[] b = store.bytes(apk);
            return b != null || !Files.isRegularFile(Path.of(apk)) ? b : Files.readAllBytes(Path.of(apk));
        }
        Matcher config = Pattern.compile("(?:sampleapp|clientapp)(\\d+)\\.json").matcher(last);
        if (config.matches()) {
            return serverLookup(config.group(1));
        }
        if (seg.length == 2 && seg[0].equals("index") && seg[1].equals("info")) {
            seg = new String[]{"index", "info", ""};
        }
        if (seg.length == 3 && seg[0].equals("index")) {
            switch (seg[1]) {
                case "getData":
                    return serverLookup(seg[2]);
                case "info":
                    JSONArray clients = store.list("clients.json");
                    clients.put(body.put("serverID", seg[2]).put("received", now()));
                    store.write("clients.json", clients);
                    // licence check: the stand-in never grants it
                    return new JSONObject().put("validUser", "-1").put("version", version.getInt("Version"))
                            .put("new_url", "http://www.app-vendor.example/SampleApp" + version.getInt("Version") + ".apk");
                case "getLogo":
                    return store.object("servers.json").has(seg[2]) ? store.bytes("logo.png") : null;
                default:
                    return null;
            }
        }
        if (seg[0].equals("index") && seg.length == 2 && seg[1].equals("errLog")) {
            JSONArray crashes = store.list("crashes.json");
            crashes.put(body.put("received", now()));
            store.write("crashes.json", crashes);
            return new JSONObject().put("errcode", 0);
        }
        if (seg[0].equals("img") && seg.length == 2) {
            return store.bytes("img/" + seg[1]);
        }
        return null;
    }

    private JSONObject serverLookup(String id) throws JSONException {
        JSONObject known = store.object("servers.json").optJSONObject(id);
        if (known == null) {
            return null;
        }
        String ip = "127.0.0.1";
        String port = String.valueOf(port());
        JSONObject server = new JSONObject().put("ServerIP", ip).put("ServerPort", port).put("Save", known.optString("Name"));
        return new JSONObject().put("ID", id).put("Servers", new JSONArray().put(server))
                .put("ip1", ip).put("port1", port).put("ip2", ip).put("port2", port).put("PortNtt", 1);
    }

    // ---------------------------------------------------------------- login and options

    /** The user the token belongs to, or {"errcode":101}. The signature part (the signing certificate's digest) is not checked. */
    private JSONObject userOf(String token) throws Exception {
        int second = token.indexOf('X', 1);
        if (!token.startsWith("X") || second < 0) {
            return error(101);
        }
        String userLogin = unhex(token.substring(second + 1));
        JSONArray users = store.list("users.json");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String name = user.getString("User");
            String password = user.getString("Password");
            // the user name as stored or typed in lower case
            for (String typed : new String[]{name, name.toLowerCase()}) {
                String u = sha1(typed);
                String p = sha1(password);
                if ((u.length() + u + "vx" + p.length() + p).toUpperCase().equals(userLogin)) {
                    return user;
                }
            }
        }
        return error(101);
    }

    private JSONObject sysinfo(JSONObject user) throws JSONException {
        if (user.has("Errcode")) {
            return error(user.getInt("Errcode")); // a user row may carry the company's refusal, e.g. 110 (app too old)
        }
        JSONObject info = new JSONObject(store.object("company.json").getJSONObject("SysInfo").toString());
        return info.put("errcode", 0).put("Accounts", store.list("users.json").length()).put("IDP", user.getInt("IDP"));
    }

    private JSONObject options(JSONObject user) throws JSONException {
        JSONObject answer = new JSONObject(store.object("company.json").getJSONObject("Options").toString());
        answer.put("errcode", 0);
        answer.put("StockImageUrl", answer.optString("StockImageUrl").replace("{base}", "http://127.0.0.1:" + port()));
        JSONObject reports = store.object("reports.json");
        for (String kind : new String[]{"Table", "Tablex"}) {
            JSONArray tables = reports.optJSONArray(kind);
            int n = tables == null ? 0 : tables.length();
            answer.put(kind + "Count", String.valueOf(n));
            for (int i = 0; i < n; i++) {
                answer.put(kind + (i + 1), tables.getJSONObject(i).getString("Title"));
            }
        }
        answer.put("Forms", store.list("forms.json"));
        JSONArray users = store.list("users.json");
        int contacts = 0;
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.getJSONObject(i);
            if (!other.getString("User").equals(user.getString("User"))) {
                contacts++;
                answer.put("UserMsg" + contacts, other.getString("User")).put("UserMsgName" + contacts, other.optString("Title"));
            }
        }
        answer.put("UserMsgCount", String.valueOf(contacts));
        char[] access = new char[256];
        Arrays.fill(access, '0');
        JSONArray deny = user.optJSONArray("Deny");
        for (int i = 0; deny != null && i < deny.length(); i++) {
            access[deny.getInt(i)] = '1';
        }
        answer.put("Access", new String(access));
        if (user.has("Ticks")) {
            answer.put("Ticks", user.getString("Ticks"));
        }
        return answer;
    }

    // ---------------------------------------------------------------- /data/

    private JSONObject data(JSONObject user, String table, String mode, String arg, String query) throws JSONException {
        if (user.has("Errcode")) {
            return error(user.getInt("Errcode")); // the company's refusal holds for data too
        }
        JSONObject company = store.object("company.json");
        JSONObject res = new JSONObject().put("errcode", 0).put("ver", company.getString("ver"));
        int idp = user.getInt("IDP");
        List<JSONObject> rows = new ArrayList<>();
        if (table.equals("2") || table.equals("4")) {
            Set<String> ids = param(query, "ids");
            if (mode.equals("id")) {
                ids = new HashSet<>(List.of(arg));
            }
            JSONArray all = table.equals("2") ? store.list("goods.json") : persons();
            Set<String> fields = param(query, "fields");
            JSONObject codes = company.getJSONObject("Fields").getJSONObject(table);
            JSONArray always = company.getJSONObject("AlwaysFields").getJSONArray(table);
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                String id = String.valueOf(row.getInt("ID"));
                if ((ids == null || ids.contains(id)) && (table.equals("2") || idp == -1 || row.getInt("ID") == idp)) {
                    rows.add(fields == null ? row : project(row, fields, codes, always));
                }
            }
        } else if (!arg.startsWith("PID0")) {
            return error(303);
        } else if (table.equals("11") && arg.startsWith("PID0X")) {
            int person = Integer.parseInt(arg.substring(5));
            if (idp != -1 && person != idp) {
                return error(101);
            }
            rows = pendingOrders(person);
        } else if (table.equals("11") || table.equals("17") || table.equals("18")) {
            int id = Integer.parseInt(arg.substring(4));
            if (table.equals("18")) {
                rows = rowsOf("kardex.json", "StockID", id);
            } else if (idp != -1 && id != idp) {
                return error(101);
            } else if (table.equals("11")) {
                rows = rowsOf("statements.json", "PersonID", id);
                double remainder = 0;
                for (JSONObject r : rows) {
                    remainder += r.optDouble("Debit", 0) - r.optDouble("Credit", 0);
                    r.put("Remainder", amount(remainder));
                }
            } else {
                rows = rowsOf("ledger.json", "PersonID", id);
                double remainder = 0;
                for (JSONObject r : rows) {
                    remainder += (r.getString("DebCrd").equals(DEBIT) ? 1 : -1) * r.getDouble("Curr");
                    r.put("Curr", amount(r.getDouble("Curr"))).put("Remainder", amount(remainder));
                }
            }
        } else {
            return error(303);
        }
        if (mode.equals("id")) {
            return rows.isEmpty() ? res.put("count", 0) : res.put("count", 1).put("balance", rows.get(0));
        }
        return res.put("count", rows.size()).put("list", new JSONArray(rows));
    }

    /** Customers with their balance (the sum of their ledger rows) and CoWorker only when true. */
    private JSONArray persons() throws JSONException {
        JSONArray all = store.list("customers.json");
        JSONArray ledger = store.list("ledger.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            double remainder = 0;
            for (int j = 0; j < ledger.length(); j++) {
                JSONObject r = ledger.getJSONObject(j);
                if (r.getInt("PersonID") == p.getInt("ID")) {
                    remainder += (r.getString("DebCrd").equals(DEBIT) ? 1 : -1) * r.getDouble("Curr");
                }
            }
            p.put("Remainder", (long) remainder);
            if (p.optBoolean("CoWorker")) {
                p.put("CoWorker", 1);
            } else {
                p.remove("CoWorker");
            }
        }
        return all;
    }

    private static JSONObject project(JSONObject row, Set<String> fields, JSONObject codes, JSONArray always) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (String code : fields) {
            JSONArray names = codes.optJSONArray(code);
            for (int i = 0; names != null && i < names.length(); i++) {
                keys.add(names.getString(i));
            }
        }
        for (int i = 0; i < always.length(); i++) {
            keys.add(always.getString(i));
        }
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (row.has(key)) {
                out.put(key, row.get(key));
            }
        }
        return out;
    }

    private List<JSONObject> rowsOf(String file, String key, int id) throws JSONException {
        JSONArray all = store.list(file);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getInt(key) == id) {
                r.remove(key);
                rows.add(r);
            }
        }
        return rows;
    }

    /** The person's stored pre-invoice (presell) orders as statement rows, one per order line. */
    private List<JSONObject> pendingOrders(int person) throws JSONException {
        JSONArray orders = store.list("orders.json");
        JSONArray goods = store.list("goods.json");
        List<JSONObject> rows = new ArrayList<>();
        double remainder = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("personID") != person || !order.optString("BMode").equals("presell")) {
                continue;
            }
            JSONArray lines = order.getJSONArray("Stocks");
            for (int j = 0; j < lines.length(); j++) {
                JSONObject line = lines.getJSONObject(j);
                double total = lineTotal(line);
                remainder += total;
                JSONObject row = new JSONObject().put("Serial", order.getInt("BuyID")).put("Mode", PENDING)
                        .put("FactorID", order.getInt("BuyID")).put("Date", order.getString("Date"))
                        .put("vs", find(goods, line.getInt("ID")).optString("Name")).put("Ntt", line.optString("Count"))
                        .put("Debit", (long) total).put("Remainder", amount(remainder));
                if (!line.optString("Cmnt").isEmpty()) {
                    row.put("Comment", line.getString("Cmnt"));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- /block/

    private JSONObject block(JSONObject user, JSONObject body) throws JSONException {
        String me = user.getString("User");
        switch (body.optString("Action")) {
            case "change password": {
                if (!body.optString("Old").equals(user.getString("Password"))) {
                    return error(307);
                }
                if (body.optString("new").isEmpty()) {
                    return error(303);
                }
                JSONArray users = store.list("users.json");
                find(users, "User", me).put("Password", body.getString("new"));
                store.write("users.json", users);
                return error(0);
            }
            case "Table":
            case "Tablex": {
                JSONArray tables = store.object("reports.json").optJSONArray(body.getString("Action"));
                int index = body.optInt("Index");
                if (tables == null || index < 1 || index > tables.length()) {
                    return error(303);
                }
                JSONObject table = tables.getJSONObject(index - 1);
                JSONArray rows = table.optJSONArray("Data");
                if (body.getString("Action").equals("Table")) {
                    int person = body.optInt("ID");
                    if (user.getInt("IDP") != -1 && person != user.getInt("IDP")) {
                        return error(101);
                    }
                    rows = table.getJSONObject("Rows").optJSONArray(String.valueOf(person));
                }
                return error(0).put("Header", table.getJSONArray("Header")).put("Data", rows == null ? new JSONArray() : rows);
            }
            case "form":
                return form(me, body);
            case "pm": {
                JSONArray messages = store.list("messages.json");
                String to = body.optString("To").toUpperCase();
                if (find(store.list("users.json"), "User", to) == null) {
                    return error(303);
                }
                String tag = me + ":" + body.optString("BlockTag");
                JSONObject m = find(messages, "Tag", tag);
                if (m == null) {
                    m = new JSONObject().put("Ref", maxOf(messages, "Ref", 0) + 1).put("Date", jalali(LocalDate.now()))
                            .put("Time", String.format("%tR", LocalTime.now())).put("From", me).put("To", to)
                            .put("ToRd", "0").put("Text", body.optString("Text")).put("Tag", tag);
                    messages.put(m);
                    store.write("messages.json", messages);
                }
                Object blockTag = body.opt("BlockTag");
                try {
                    blockTag = Integer.parseInt(String.valueOf(blockTag));
                } catch (NumberFormatException ignored) {
                }
                return error(0).put("Ref", m.getInt("Ref")).put("BlockTag", blockTag);
            }
            case "pms": {
                JSONArray messages = store.list("messages.json");
                List<JSONObject> mine = new ArrayList<>();
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    if (m.getString("From").equals(me) || m.getString("To").equals(me)) {
                        m.remove("Tag");
                        mine.add(m);
                    }
                }
                mine.sort((a, b) -> Integer.compare(a.optInt("Ref"), b.optInt("Ref")));
                return error(0).put("PMS", new JSONArray(mine));
            }
            case "pmr": {
                JSONArray messages = store.list("messages.json");
                JSONObject read = find(messages, "Ref", body.optInt("Ref"));
                if (read == null || !read.getString("To").equals(me)) {
                    return error(303);
                }
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    if (m.getString("From").equals(read.getString("From")) && m.getString("To").equals(me)
                            && m.getInt("Ref") <= read.getInt("Ref")) {
                        m.put("ToRd", "1");
                    }
                }
                store.write("messages.json", messages);
                return error(0);
            }
            default:
                return error(303);
        }
    }

    /** A form from forms.json (by FormID or Caption): Target person adds a customer, Target stock updates a good, others are stored. */
    private JSONObject form(String me, JSONObject body) throws JSONException {
        JSONArray forms = store.list("forms.json");
        JSONObject form = find(forms, "FormID", body.optString("FormID"));
        if (form == null) {
            form = find(forms, "Caption", body.optString("FormID"));
        }
        if (form == null) {
            return error(303).put("FormMsg", "فرم ناشناخته است.");
        }
        JSONArray items = form.getJSONArray("Items");
        JSONObject values = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String value = body.optString(item.getString("Name")).trim();
            String mode = item.optString("Mode");
            if (!value.isEmpty() && (mode.equals("n") && !value.matches("-?\\d+(\\.\\d+)?")
                    || mode.equals("i") && !value.matches("-?\\d+") || mode.equals("d") && !value.matches("\\d+"))) {
                return error(1).put("FormMsg", "مقدار «" + item.optString("Caption") + "» عدد نیست.");
            }
            values.put(item.getString("Name"), value);
        }
        String target = form.optString("Target");
        if (target.equals("person")) {
            if (values.optString("NameLName").isEmpty()) {
                return error(1).put("FormMsg", "نام مشتری وارد نشده است.");
            }
            JSONArray customers = store.list("customers.json");
            int id = maxOf(customers, "ID", 0) + 1;
            JSONObject p = new JSONObject().put("ID", id).put("Code", String.valueOf(1000 + id));
            for (String key : new String[]{"Code", "NameLName", "Tel", "Addr"}) {
                if (!values.optString(key).isEmpty()) {
                    p.put(key, values.getString(key));
                }
            }
            customers.put(p);
            store.write("customers.json", customers);
            return error(0).put("ResMode", 4).put("ResID", id).put("FormMsg", "مشتری «" + p.getString("NameLName") + "» با شناسه " + id + " ثبت شد.");
        }
        if (target.equals("stock")) {
            JSONArray goods = store.list("goods.json");
            JSONObject good = values.optString("ID").isEmpty() ? null : find(goods, "ID", Integer.parseInt(values.getString("ID")));
            if (good == null) {
                return error(1).put("FormMsg", "کالایی با این شناسه نیست.");
            }
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = values.getString(key);
                if (!key.equals("ID") && !value.isEmpty()) {
                    good.put(key, !(good.opt(key) instanceof Number) ? value : value.matches("-?\\d+") ? (Object) Long.valueOf(value) : Double.valueOf(value));
                }
            }
            store.write("goods.json", goods);
            return error(0).put("ResMode", 1).put("ResID", good.getInt("ID")).put("FormMsg", "کالای «" + good.getString("Name") + "» به روز شد.");
        }
        JSONArray entries = store.list("form_entries.json");
        entries.put(new JSONObject().put("FormID", form.getString("FormID")).put("User", me).put("Date", now()).put("Values", values));
        store.write("form_entries.json", entries);
        return error(0).put("ResMode", 0).put("ResID", entries.length()).put("FormMsg", "فرم با شماره " + entries.length() + " ثبت شد.");
    }

    // ---------------------------------------------------------------- /buy

    /**
     * Stores the order once per IDs; a resend of the same IDs gets the same BuyID. An app whose
     * versionCode is below MinVersion (version.json) gets errcode 110 and no SaveRes.
     */
    private JSONObject buy(JSONObject user, JSONObject body) throws JSONException {
        if (body.optLong("versionCode", 0) < store.object("version.json").optLong("MinVersion", 0)) {
            return error(110);
        }
        JSONArray orders = store.list("orders.json");
        JSONObject known = find(orders, "IDs", body.optString("IDs", null));
        if (known != null) {
            return new JSONObject().put("SaveRes", 100).put("BuyID", known.getInt("BuyID"));
        }
        JSONArray goods = store.list("goods.json");
        JSONArray lines = body.optJSONArray("Stocks");
        boolean valid = body.has("IDs") && lines != null && lines.length() > 0
                && find(store.list("customers.json"), "ID", body.optInt("personID")) != null;
        for (int i = 0; valid && i < lines.length(); i++) {
            valid = find(goods, "ID", lines.getJSONObject(i).optInt("ID")) != null;
        }
        if (!valid) {
            return new JSONObject().put("SaveRes", 0);
        }
        int buyId = Math.max(maxOf(orders, "BuyID", 0) + 1, store.object("company.json").optInt("FirstBuyID", 1));
        body.put("BuyID", buyId).put("LoginUser", user.getString("User")).put("Date", jalali(LocalDate.now()));
        orders.put(body);
        store.write("orders.json", orders);
        return new JSONObject().put("SaveRes", 100).put("BuyID", buyId);
    }

    /** Count times the unit price net of the reward part; Fi and Off carry a "000" prefix. */
    private static double lineTotal(JSONObject line) {
        double count = Double.parseDouble(line.optString("Count", "0").replace(",", ""));
        long fi = Long.parseLong(line.optString("Fi", "0"));
        long off = line.has("Off") ? Long.parseLong(line.optString("Off")) : 0;
        return count * (fi - off);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("errcode", code);
    }

    private static JSONObject find(JSONArray rows, String key, Object value) throws JSONException {
        for (int i = 0; value != null && i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (r.has(key) && String.valueOf(r.get(key)).equals(String.valueOf(value))) {
                return r;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray rows, int id) throws JSONException {
        JSONObject r = find(rows, "ID", id);
        return r == null ? new JSONObject() : r;
    }

    private static int maxOf(JSONArray rows, String key, int floor) throws JSONException {
        int max = floor;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.getJSONObject(i).optInt(key));
        }
        return max;
    }

    /** A comma list from the query (e.g. fields=0,1,3), or null when it is absent. */
    private static Set<String> param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                Set<String> values = new HashSet<>();
                for (String v : URLDecoder.decode(kv[1], StandardCharsets.UTF_8).split(",")) {
                    if (!v.trim().isEmpty()) {
                        values.add(v.trim());
                    }
                }
                return values;
            }
        }
        return null;
    }

    private static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String now() {
        return jalali(LocalDate.now()) + " " + String.format("%tT", LocalTime.now());
    }

    /** Gregorian date as a Jalali (Solar Hijri) date yyyy/MM/dd. */
    static String jalali(LocalDate date) {
        int gy = date.getYear(), gm = date.getMonthValue(), gd = date.getDayOfMonth();
        int[] monthDays = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthDays[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%04d/%02d/%02d", jy, jm, jd);
    }

    /** Hex SHA-1 of the UTF-8 bytes, as the app's AppUtils.hash. */
    private static String sha1(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String unhex(String hex) {
        if (!hex.matches("[0-9a-fA-F]*")) {
            return "";
        }
        // %x of a BigInteger drops a leading zero digit
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }
}
