/*
 * Stand-in for the RAMANI web service and for the map-file downloads, which cannot be had: a
 * small HTTP server on the JDK alone. It answers every call the app makes (sign-up, sign-in,
 * devices and their positions, traffic, incidents, tips, photo of the week, adverts, contacts,
 * OSM contributions and uploads), keeps what it is sent while it runs, and computes each answer
 * from what it holds and from its data files (data/segments.csv and data/levels.csv for the
 * traffic, data/adverts.csv for the adverts). It serves MainActivity's downloads
 * (http://downloads.example/uganda-gh/<file>) from stubs/mapdata/out. The app's URLs reach it
 * through the JVM's http.proxyHost and http.proxyPort settings. A sign-up also registers the
 * user's XMPP account through stubs/xmpp/register.sh when that script is there.
 *
 * usage: java stubs/server/Server.java PORT   (from the project's root)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

    static final Path HOME = Paths.get("stubs");
    static final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    static final List<Map<String, Object>> incidents = new ArrayList<>();
    static final List<Map<String, Object>> tips = new ArrayList<>();
    static final List<Map<String, Object>> photos = new ArrayList<>();
    static final List<Map<String, String>> uploads = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("RAMANI service stand-in on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/uganda-gh/")) {
                download(exchange, HOME.resolve("mapdata/out").resolve(path.substring(11)));
                return;
            }
            Map<String, List<String>> form = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), form);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            String answer;
            synchronized (Server.class) {
                answer = answer(path, form);
            }
            send(exchange, answer == null ? 404 : 200, answer == null ? "Not found" : answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    static String answer(String path, Map<String, List<String>> form) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form.forEach((k, v) -> p.put(k, v.get(0)));
        Map<String, String> account = accounts.get(p.getOrDefault("email", ""));
        boolean signedIn = account != null && account.get("password").equals(p.get("password"));
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
        case "/signup":
            return signup(p);
        case "/signin":
            return signedIn ? "success:<account><email>" + account.get("email") + "</email><phone>"
                    + account.get("phone") + "</phone></account>" : "Wrong email or password";
        case "/device":
            if (!signedIn) {
                return "Wrong email or password";
            }
            Map<String, String> device = devices.computeIfAbsent(p.get("device_id"), id -> new LinkedHashMap<>());
            device.put("owner", account.get("email"));
            String name = p.getOrDefault("device_description", "");
            device.put("name", name.isEmpty() ? account.get("phone") : name);
            return "success";
        case "/devices":
            List<Object> list = new ArrayList<>();
            devices.forEach((id, d) -> {
                if (signedIn && d.get("owner").equals(account.get("email"))) {
                    list.add(map("id", id, "name", d.get("name")));
                }
            });
            return json(list);
        case "/position/save":
            Map<String, String> mine = devices.get(p.get("device_id"));
            if (!signedIn || mine == null) {
                return "Unknown device";
            }
            mine.put("lon", p.get("lon"));
            mine.put("lat", p.get("lat"));
            mine.put("time", "" + now);
            return "Position saved";
        case "/position":
            Map<String, String> tracked = devices.get(p.getOrDefault("track_device", ""));
            if (!signedIn || tracked == null || !tracked.get("owner").equals(account.get("email"))) {
                return json(map("device", "Unknown device"));
            }
            String seen = tracked.containsKey("time") ? "Seen " + (now - Long.parseLong(tracked.get("time"))) / 60
                    + " minutes ago" : "";
            return json(map("lon", tracked.getOrDefault("lon", ""), "lat", tracked.getOrDefault("lat", ""),
                    "title", tracked.get("name"), "details", seen, "speed", "0", "heading", "0",
                    "device", tracked.get("name")));
        case "/incident":
            double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
            String details = p.getOrDefault("details", "");
            incidents.add(map("id", incidents.size() + 1, "title", p.get("category").toUpperCase(), "details", details,
                    "category", p.get("category"), "lat", p.get("lat"), "lon", p.get("lon"), "created", "" + now,
                    "expiry", "" + (now + seconds(p.getOrDefault("duration", ""))), "address", address(lat, lon),
                    "label", details.isEmpty() ? p.get("category") : details));
            return "Incident saved";
        case "/incidents":
            return json(nearIncidents(p, Integer.parseInt(p.getOrDefault("last_id", "0")), now));
        case "/traffic":
            return json(map("traffic", traffic(p), "incidents", nearIncidents(p, 0, now)));
        case "/tip":
            tips.add(map("id", tips.size() + 1, "title", p.get("title"), "details", p.get("details"),
                    "category", p.get("category").toLowerCase(), "photo1", "", "photo2", ""));
            return "Tip saved";
        case "/tips":
            int last = Integer.parseInt(p.getOrDefault("last_id", "0"));
            List<Object> newer = new ArrayList<>();
            for (Map<String, Object> tip : tips) {
                if ((Integer) tip.get("id") > last) {
                    newer.add(tip);
                }
            }
            return json(newer);
        case "/potw/save":
            photos.add(map("caption", p.get("caption"), "photo", p.get("photo"), "phone", p.get("phone")));
            return "Photo saved";
        case "/potw":
            return photos.isEmpty() ? "" : json(photos.get(photos.size() - 1));
        case "/adverts":
            List<Object> adverts = new ArrayList<>();
            for (String[] advert : rows("adverts.csv")) {
                byte[] image = Files.readAllBytes(HOME.resolve("server/data").resolve(advert[0]));
                adverts.add(json(map("html", Base64.getEncoder().encodeToString(image), "link", advert[1])));
            }
            return json(adverts);
        case "/contacts":
            List<Object> contacts = new ArrayList<>();
            String q = p.getOrDefault("name", "").toLowerCase();
            for (Map<String, String> a : accounts.values()) {
                String who = a.get("email").split("@")[0];
                if ((who + " " + a.get("phone")).toLowerCase().contains(q)) {
                    contacts.add(map("name", who, "phone", a.get("phone")));
                }
            }
            return json(contacts);
        case "/osm":
            return osm();
        case "/data.json":
        case "/data":
            List<String> lons = form.getOrDefault("longitude[]", List.of());
            int saved = 0;
            for (int i = 0; i < lons.size(); i++) {
                Map<String, String> place = map("lon", lons.get(i), "lat", form.get("latitude[]").get(i),
                        "name", form.get("name[]").get(i), "zoom", form.get("zoom[]").get(i),
                        "feature", form.get("feature[]").get(i));
                if (!uploads.contains(place)) {
                    uploads.add(place);
                }
                saved++;
            }
            return "saved " + saved;
        default:
            return null;
        }
    }

    static String signup(Map<String, String> p) throws IOException {
        String email = p.getOrDefault("email", ""), phone = p.getOrDefault("phone", "");
        if (email.isEmpty() || phone.isEmpty() || p.getOrDefault("password", "").length() < 6) {
            return "Email, phone and a password of 6 characters are needed";
        }
        if (accounts.containsKey(email)) {
            return "An account with this email already exists";
        }
        accounts.put(email, map("email", email, "password", p.get("password"), "phone", phone));
        Path register = HOME.resolve("xmpp/register.sh");
        if (Files.exists(register)) {
            try {
                new ProcessBuilder(register.toString(), "rm" + phone.replaceFirst("^256", "0"), p.get("password"))
                        .inheritIO().start().waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return "success";
    }

    /** Active incidents newer than lastId within 20 km of the given lat and lon. */
    static List<Object> nearIncidents(Map<String, String> p, int lastId, long now) {
        List<Object> near = new ArrayList<>();
        for (Map<String, Object> incident : incidents) {
            if ((Integer) incident.get("id") > lastId && Long.parseLong((String) incident.get("expiry")) > now
                    && km(p, (String) incident.get("lat"), (String) incident.get("lon")) < 20) {
                near.add(incident);
            }
        }
        return near;
    }

    /** The road segments within 5 km, with their delay in minutes at the weekday and hour given. */
    static List<Object> traffic(Map<String, String> p) throws IOException {
        int hour = Integer.parseInt(p.get("time").split(":")[0]);
        String day = p.get("day").toLowerCase();
        List<Object> segments = new ArrayList<>();
        for (String[] segment : rows("segments.csv")) {
            List<Object> points = new ArrayList<>();
            double closest = Double.MAX_VALUE;
            for (String point : segment[1].split(";")) {
                String[] ll = point.split(" ");
                points.add(map("lat", ll[0], "lon", ll[1]));
                closest = Math.min(closest, km(p, ll[0], ll[1]));
            }
            for (String[] level : rows("levels.csv")) {
                if (closest < 5 && level[0].equals(segment[0]) && (" " + level[1] + " ").contains(" " + day + " ")) {
                    segments.add(map("roadsegment", segment[0], "level", level[2].split(" ")[hour], "points", points));
                }
            }
        }
        return segments;
    }

    /** The nearest road segment within a kilometre, or the coordinates. */
    static String address(double lat, double lon) throws IOException {
        String name = String.format("%.4f, %.4f", lat, lon);
        double best = 1;
        for (String[] segment : rows("segments.csv")) {
            for (String point : segment[1].split(";")) {
                String[] ll = point.split(" ");
                double d = km(Map.of("lat", "" + lat, "lon", "" + lon), ll[0], ll[1]);
                if (d < best) {
                    best = d;
                    name = segment[0];
                }
            }
        }
        return name;
    }

    /** The uploaded places as OSM nodes, numbered down from -12001, and their tags. */
    static String osm() {
        List<Object> nodes = new ArrayList<>(), tags = new ArrayList<>();
        for (int i = 0; i < uploads.size(); i++) {
            Map<String, String> place = uploads.get(i);
            long id = -12001 - i;
            nodes.add(map("node_id", "" + id, "longitude", place.get("lon"), "latitude", place.get("lat")));
            String[] kv = tags(place.get("feature"), place.get("name"), place.get("zoom"));
            for (int t = 0; t < kv.length; t += 2) {
                tags.add(map("node_id", "" + id, "k", kv[t], "v", kv[t + 1], "sub", t / 2));
            }
        }
        return json(map("tags", tags, "nodes", nodes));
    }

    /** The OSM tags of a contributed feature, as the app writes them into its own txmp. */
    static String[] tags(String feature, String name, String heading) {
        switch (feature) {
        case "hump":
            return new String[] {"traffic_calming", "hump", "name", name};
        case "crossing":
        case "traffic_signals":
        case "tertiary":
            return new String[] {"highway", feature, "name", name};
        case "roundabout":
            return new String[] {"junction", "roundabout", "name", name};
        case "junction":
            return new String[] {"junction", "yes", "name", name};
        case "speed":
            return new String[] {"traffic_sign", "maxspeed", "maxspeed", name};
        case "corner":
        case "overtaking":
            return new String[] {feature, name, "bearing", heading};
        case "ablackspot":
        case "sblackspot":
            return new String[] {feature, name};
        case "car_repair":
        case "towing":
            return new String[] {"shop", feature, "name", name};
        default:
            return new String[] {"amenity", feature, "name", name};
        }
    }

    /** "2 hours", "15 minutes" or "3 days" in seconds; two hours when it cannot be read. */
    static long seconds(String duration) {
        String[] parts = duration.trim().split("\\s+");
        try {
            long n = Long.parseLong(parts[0]);
            String unit = parts.length > 1 ? parts[1] : "hours";
            return n * (unit.startsWith("min") ? 60 : unit.startsWith("day") ? 86400 : 3600);
        } catch (NumberFormatException e) {
            return 7200;
        }
    }

    static double km(Map<String, String> from, String lat, String lon) {
        double lat1 = Math.toRadians(Double.parseDouble(from.get("lat"))), lat2 = Math.toRadians(Double.parseDouble(lat));
        double dLon = Math.toRadians(Double.parseDouble(lon) - Double.parseDouble(from.get("lon")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(HOME.resolve("server/data").resolve(file))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], (V) kv[i + 1]);
        }
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            ((Map<?, ?>) o).forEach((k, v) -> s.append(s.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return s.append('}').toString();
        } else if (o instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object v : (List<?>) o) {
                s.append(s.length() > 1 ? "," : "").append(json(v));
            }
            return s.append(']').toString();
        } else if (o instanceof Number) {
            return o.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return s.append('"').toString();
    }

    static void parse(String text, Map<String, List<String>> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void download(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "No such file");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }
}
