// Stand-in for every web service the app contacts; answers are computed per request from data/ on 127.0.0.1:80 and :443.
// Run: java stubs/server/Server.java <stubs/server dir> <output dir (target)> [httpPort] [httpsPort]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final Locale EN = Locale.US;
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    static final String META = "<meta><Status>200</Status><Message>Request successful</Message></meta>";
    static Path data, out;
    static final Properties cfg = new Properties();
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final SecureRandom rnd = new SecureRandom();
    static final AtomicLong uploads = new AtomicLong();

    record Reply(int code, String type, byte[] body, String... headers) {}
    record Raw(String json) { public String toString() { return json; } }
    record Req(HttpExchange x, String host, String path, Map<String, String> q, byte[] body) {
        String h(String name) { String v = x.getRequestHeaders().getFirst(name); return v == null ? "" : v; }
        boolean post() { return x.getRequestMethod().equals("POST"); }
    }
    record Session(String host, String user, String icsid, AtomicInteger state) {}
    record Post(String host, String blog, String id, String title, String content, ZonedDateTime time, List<String[]> comments) {}
    record Wx(String cond, int hi, int lo, int hum, int wind, String dir, double precip, double kpa) {}

    public static void main(String[] a) throws Exception {
        Path dir = Path.of(a[0]);
        data = dir.resolve("data");
        out = Path.of(a[1]);
        try (Reader r = Files.newBufferedReader(data.resolve("settings.properties"))) { cfg.load(r); }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("tls/server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", a.length > 2 ? Integer.parseInt(a[2]) : 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", a.length > 3 ? Integer.parseInt(a[3]) : 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", Server::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("READY");
    }

    static void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String host = Objects.requireNonNullElse(x.getRequestHeaders().getFirst("Host"), "");
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (Objects.requireNonNullElse(x.getRequestHeaders().getFirst("Content-Type"), "").startsWith("application/x-www-form-urlencoded"))
                q.putAll(form(new String(body, ISO_8859_1)));
            r = route(new Req(x, host.replaceFirst(":\\d+$", "").toLowerCase(EN), x.getRequestURI().getPath(), q, body));
        } catch (Exception e) {
            r = text(500, e.toString());
        }
        if (r == null) r = text(404, "Not found");
        for (int i = 0; i + 1 < r.headers.length; i += 2) x.getResponseHeaders().add(r.headers[i], r.headers[i + 1]);
        if (r.type != null) x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        x.getResponseBody().write(r.body);
        x.close();
    }

    /** Dispatch on the Host header and the path. */
    static Reply route(Req r) throws IOException {
        String p = r.path;
        switch (r.host) {
            case "api.uwaterloo.ca": return p.equals("/public/v1/") ? uwApi(r.q) : null;
            case "opendata.uwaterloo.ca": return p.equals("/parking/api/lots") ? parking() : null;
            case "maps.googleapis.com": return p.equals("/maps/api/directions/json") ? directions(r.q) : null;
            case "icons.weather.uwaterloo.ca": return icon(p);
            case "weather.uwaterloo.ca": return p.equals("/waterloo_weather_station_data.xml") ? station() : null;
            case "menus.example": return p.equals("/wc_daily_menu.xml") ? dailyMenu() : null;
            case "uwaterloo.ca": return p.equals("/events/events/events.xml") ? events() : null;
            case "www.blogger.com": return comments(r);
            case "www.emailmeform.com": return p.startsWith("/builder/form/") ? submit(r) : null;
            case "quest.pecs.uwaterloo.ca": case "jobmine.ccol.uwaterloo.ca": return portal(r);
            case "study.solmelor.example": return study(r);
            case "localhost": case "127.0.0.1": return text(200, "SolmeLor stand-in server");
            default: return p.equals("/feeds/posts/default") ? feed(r.host) : null;
        }
    }

    // UW API

    static Reply uwApi(Map<String, String> q) {
        // Only the single key named uw_api_key in settings.properties passes. A wrong or absent
        // key gets a 401 envelope with empty data.
        if (!cfg.getProperty("uw_api_key").equals(q.get("key")))
            return json(401, Map.of("response", m("meta", m("Status", 401, "Message", "Invalid API key"), "data", Map.of())));
        String code = q.getOrDefault("q", "").trim().toUpperCase(EN);
        String[] c = code.split("\\s+|(?<=[A-Z])(?=\\d)", 2);
        switch (q.getOrDefault("service", "")) {
            case "Buildings": return api(objs(rows("buildings.txt")), m());
            case "ParkingLots": return api(objs(rows("lots.txt")), m());
            case "FoodServices": return api(objs(rows("vendors.txt")), m());
            case "TermList": {
                List<Object> terms = new ArrayList<>();
                for (int k = -1; k <= 1; k++) terms.add(m("ID", term(k)[0], "Name", term(k)[1], "Year", term(k)[2]));
                return api(terms, m("Current", term(0)[0]));
            }
            case "Schedule": {
                String t = q.getOrDefault("term", "");
                List<Object> res = new ArrayList<>();
                for (Map<String, String> s : rows("sections.txt"))
                    if (t.matches("\\d{3}[159]") && s.get("Subject").equals(c[0]) && (c.length < 2 || s.get("Number").equals(c[1]))
                            && s.get("_Seasons").indexOf(t.charAt(3)) >= 0) {
                        Map<String, String> course = course(s.get("Subject"), s.get("Number"));
                        Map<String, Object> o = m("Term", t, "Title", course.get("Title"), "Credits", course.get("Credits"));
                        o.putAll(obj(s));
                        res.add(o);
                    }
                return api(res.isEmpty() ? null : res, m());
            }
            case "Course": {
                Map<String, String> course = c.length < 2 ? null : course(c[0], c[1]);
                return api(course == null ? null : obj(course), m());
            }
            case "ProfessorSearch": {
                Set<String> asked = new HashSet<>(Arrays.asList(code.split("\\s+")));
                List<Object> res = new ArrayList<>();
                for (Map<String, String> p : rows("profs.txt")) {
                    String[] n = p.get("Instructor").toUpperCase(EN).split(",");
                    if (asked.equals(new HashSet<>(Arrays.asList(n))))
                        res.add(m("ID", p.get("ID"), "Name", p.get("Instructor").replaceFirst("(.*),(.*)", "$2 $1"), "Department", p.get("Department")));
                }
                return api(res, m());
            }
            case "FoodMenu": return xml(specials());
            case "Weather": return xml(weather());
            default: return json(400, Map.of("response", m("meta", m("Status", 400, "Message", "Unknown service"), "data", Map.of())));
        }
    }

    static Reply api(Object result, Map<String, Object> data) {
        if (result != null) data.put("result", result);
        return json(200, Map.of("response", m("meta", m("Status", 200, "Message", "Request successful"), "data", data)));
    }

    static Map<String, String> course(String subject, String number) {
        return rows("courses.txt").stream().filter(r -> r.get("Subject").equals(subject) && r.get("Number").equals(number)).findFirst().orElse(null);
    }

    /** Term k terms from now: {id like "1129", name, year}. */
    static String[] term(int k) {
        // Terms come from today's date rather than a registrar: months 1-4, 5-8 and 9-12 are
        // Winter, Spring and Fall, and counting three terms a year makes k a plain offset. In
        // October 2012, i = 2012*3 + 2 = 6038, so y = 2012 and s = 2, and the id is 1, 12, 9,
        // giving 1129, Fall 2012.
        LocalDate d = LocalDate.now();
        int i = d.getYear() * 3 + (d.getMonthValue() - 1) / 4 + k, y = i / 3, s = i % 3;
        return new String[] {(y / 100 - 19) + String.format("%02d", y % 100) + "159".charAt(s), new String[] {"Winter", "Spring", "Fall"}[s], "" + y};
    }

    static String specials() {
        LocalDate sun = LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue() % 7);
        StringBuilder b = new StringBuilder(XML + "<response>" + META + "<data><Date><Start>" + mdy(sun) + "</Start><End>" + mdy(sun.plusDays(6)) + "</End></Date>");
        long w = sun.toEpochDay() / 7 * 7;
        food().forEach((rest, stations) -> {
            List<String> d = stations.get("Specials");
            if (d == null) return;
            b.append("<").append(rest).append("><Menu>");
            for (int i = 0; i < 7; i++) {
                String day = sun.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, EN);
                b.append("<" + day + "><Lunch>" + x(pick(d, w + 3 * i)) + "\t" + x(pick(d, w + 3 * i + 1)) + "</Lunch><Dinner>"
                        + x(pick(d, w + 3 * i + 2)) + "</Dinner></" + day + ">");
            }
            b.append("</Menu></").append(rest).append(">");
        });
        return b + "</data></response>";
    }

    static String mdy(LocalDate d) { return d.getMonth().getDisplayName(TextStyle.FULL, EN) + "-" + d.getDayOfMonth() + "-" + d.getYear(); }

    static String pick(List<String> l, long k) { return l.get((int) Math.floorMod(k, (long) l.size())); }

    /** restaurant -> station -> dishes, in file order. */
    static Map<String, Map<String, List<String>>> food() {
        Map<String, Map<String, List<String>>> f = new LinkedHashMap<>();
        for (Map<String, String> r : rows("food.txt"))
            f.computeIfAbsent(r.get("Restaurant"), k -> new LinkedHashMap<>()).put(r.get("Station"), List.of(r.get("Dishes").split(";")));
        return f;
    }

    // weather

    static Wx wx(int k) {
        // Readings are not observed. Day k uses the weather.txt row chosen by its epoch day modulo
        // the row count. Both temperatures are lifted by a seasonal term that is 0 near day 25 of
        // the year and rises to 30 about half a year later. With a high above 2, snow and freezing
        // conditions turn to rain. Pressure follows the condition, plus 0 to 0.4 kPa by day of
        // month.
        List<Map<String, String>> w = rows("weather.txt");
        LocalDate d = LocalDate.now().plusDays(k);
        Map<String, String> r = w.get((int) Math.floorMod(d.toEpochDay(), (long) w.size()));
        int season = (int) Math.round(15 - 15 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 25) / 365.25));
        int hi = Integer.parseInt(r.get("High")) + season, lo = Integer.parseInt(r.get("Low")) + season;
        String c = r.get("Condition");
        if (hi > 2) c = c.replace("Freezing ", "").replace("Snow Flurries", "Showers").replace("Snow", "Rain");
        double kpa = c.contains("Sun") ? 102.1 : c.contains("Cloud") ? 101.4 : 100.6;
        return new Wx(c, hi, lo, Integer.parseInt(r.get("Humidity")), Integer.parseInt(r.get("Wind")), r.get("WindDir"),
                Double.parseDouble(r.get("Precipitation")), Math.round(10 * kpa + d.getDayOfMonth() % 5) / 10.0);
    }

    /** Observation time: now, down to the last quarter hour. */
    static LocalDateTime obs() {
        LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        return t.withMinute(t.getMinute() / 15 * 15);
    }

    /**
     * The current temperature follows a daily cosine from the day's low at 04:00 to its high at
     * 16:00. At 10:00 it is halfway, so a day with low 0 and high 10 reads 5.0.
     */
    static double temp(Wx w, LocalDateTime t) {
        double h = t.getHour() + t.getMinute() / 60.0;
        return Math.round(10 * (w.lo + (w.hi - w.lo) * (1 - Math.cos(2 * Math.PI * (h - 4) / 24)) / 2)) / 10.0;
    }

    static String iconUrl(String cond) { return "http://icons.weather.uwaterloo.ca/" + cond.toLowerCase(EN).replace(' ', '_') + ".bmp"; }

    static String weather() {
        LocalDateTime t = obs();
        Wx w = wx(0);
        double temp = temp(w, t), h = t.getHour() + t.getMinute() / 60.0, v = Math.pow(w.wind, 0.16);
        long chill = Math.round(temp <= 10 && w.wind > 4.8 ? 13.12 + 0.6215 * temp - 11.37 * v + 0.3965 * temp * v : temp);
        long rad = Math.round(Math.max(0, 550 * Math.sin(Math.PI * (h - 7) / 10)) * (w.cond.contains("Sun") ? 1 : w.cond.contains("Cloud") ? 0.35 : 0.2));
        StringBuilder b = new StringBuilder(XML + "<response>" + META + "<data><Date>" + t.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", EN))
                + "</Date><Current><Day>" + day(t.toLocalDate()) + "</Day><AsOf>" + t.format(DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a", EN))
                + "</AsOf><Condition>" + w.cond + "</Condition><Icon>" + iconUrl(w.cond) + "</Icon><Temp>" + temp + "</Temp><Humidity>" + w.hum
                + "</Humidity><Windchill>" + chill + "</Windchill><Max>" + w.hi + "</Max><Min>" + w.lo + "</Min><Wind>" + w.wind + "</Wind><WindDir>"
                + w.dir + "</WindDir><Precipitation>" + w.precip + "</Precipitation><Radiation>" + rad + "</Radiation></Current><Week>");
        for (int k = 0; k < 7; k++) {
            Wx d = wx(k);
            b.append("<result><Day>" + day(t.toLocalDate().plusDays(k)) + "</Day><Condition>" + d.cond + "</Condition><Image>" + iconUrl(d.cond)
                    + "</Image><High>" + d.hi + "</High><Low>" + d.lo + "</Low></result>");
        }
        return b + "</Week></data></response>";
    }

    static String day(LocalDate d) { return d.getDayOfWeek().getDisplayName(TextStyle.FULL, EN); }

    /** A 32x32 24-bit BMP: a disc in the colour of the condition named by the file. */
    static Reply icon(String path) {
        String n = path.replaceFirst("^/(.*)\\.bmp$", "$1");
        int rgb = n.matches(".*(rain|shower|drizzle).*") ? 0x2864DC : n.matches(".*(snow|flurr).*") ? 0xAAC8F0
                : n.contains("cloud") ? 0x9696A0 : n.matches(".*(sun|clear).*") ? 0xFFBE00 : -1;
        if (rgb < 0 || n.equals(path)) return null;
        ByteBuffer b = ByteBuffer.allocate(54 + 32 * 32 * 3).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(54).putInt(40).putInt(32).putInt(32)
                .putShort((short) 1).putShort((short) 24).putInt(0).putInt(32 * 32 * 3).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < 32; y++)
            for (int i = 0; i < 32; i++) {
                int c = (i - 15.5) * (i - 15.5) + (y - 15.5) * (y - 15.5) < 196 ? rgb : 0xFFFFFF;
                b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16));
            }
        return new Reply(200, "image/bmp", b.array());
    }

    static Reply station() {
        LocalDateTime t = obs();
        Wx w = wx(0);
        // Dew point and humidex are derived from the synthetic temperature and humidity. The
        // pressure trend only compares today's value with tomorrow's synthetic one, where the real
        // station reports what it measured.
        double temp = temp(w, t), g = 17.27 * temp / (237.7 + temp) + Math.log(w.hum / 100.0), dew = Math.round(10 * 237.7 * g / (17.27 - g)) / 10.0;
        double humidex = Math.round(10 * Math.max(temp, temp + 0.5555 * (6.11 * Math.exp(5417.753 * (1 / 273.16 - 1 / (273.15 + dew))) - 10))) / 10.0;
        Map<String, Object> o = m("credit", "University of Waterloo Weather Station", "credit_URL", "http://weather.uwaterloo.ca/",
                "observation_time", t.format(DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a", EN)), "observation_year", t.getYear(),
                "observation_month_number", t.getMonthValue(), "observation_day", t.getDayOfMonth(), "observation_hour", t.getHour(),
                "observation_minute", t.getMinute(), "temperature_current_C", temp, "temperature_24hrmax_C", w.hi, "temperature_24hrmin_C", w.lo,
                "precipitation_1hr_mm", Math.round(w.precip / 24 * 10) / 10.0, "precipitation_24hr_mm", w.precip, "wind_speed_kph", w.wind,
                "wind_direction", w.dir, "relative_humidity_percent", w.hum, "dew_point_C", dew, "humidex_C", humidex, "pressure_kpa", w.kpa,
                "pressure_trend", wx(1).kpa < w.kpa ? "Falling" : "Rising", "elevation", "334 m");
        StringBuilder b = new StringBuilder(XML + "<current_observation>");
        o.forEach((k, v) -> b.append("<" + k + ">" + x(v.toString()) + "</" + k + ">"));
        return xml(b + "</current_observation>");
    }

    // parking, directions, menus, events

    static Reply parking() {
        // Counts are modelled, not polled. The fill rate is 8% plus a bell curve peaking at 11:00
        // (13:00 for Visitor lots), 82% high on weekdays and 15% at weekends. A 500-car lot at
        // 11:00 on a weekday shows 450 cars, and time_polled is simply the current time.
        LocalDateTime t = LocalDateTime.now().withNano(0);
        double h = t.getHour() + t.getMinute() / 60.0;
        boolean weekend = t.getDayOfWeek().getValue() >= 6;
        List<Object> res = new ArrayList<>();
        for (Map<String, String> l : rows("lots.txt")) {
            int cap = Integer.parseInt(l.get("Capacity"));
            double f = 0.08 + (weekend ? 0.15 : 0.82) * Math.exp(-Math.pow(h - (l.get("Type").equals("Visitor") ? 13 : 11), 2) / 12);
            res.add(m("id", res.size() + 1, "name", l.get("Name"), "capacity", cap,
                    "latest_count", m("car_count", Math.round(cap * f), "time_polled", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))));
        }
        return json(200, res);
    }

    /** A walking route from origin to destination: along the east-west path, then north-south. */
    static Reply directions(Map<String, String> q) {
        // Unlike the Directions API, no key, geocoding or road network is used. Origin and
        // destination must be literal lat,lng pairs; otherwise the routes list is empty with
        // NOT_FOUND, or INVALID_REQUEST when either parameter is absent. The leg carries no steps.
        double[] o = latLng(q.get("origin")), d = latLng(q.get("destination"));
        if (o == null || d == null)
            return json(200, m("routes", List.of(), "status", q.containsKey("origin") && q.containsKey("destination") ? "NOT_FOUND" : "INVALID_REQUEST"));
        double[][] pts = {o, {o[0], d[1]}, d};
        double dist = 0;
        for (int i = 1; i < pts.length; i++) dist += metres(pts[i - 1], pts[i]);
        // The length is the sum of the two great-circle segments, and walking time assumes 1.35
        // m/s. For example, 1200 m gives 889 s, shown as 1.2 km and 15 mins.
        long mt = Math.round(dist), s = Math.round(dist / 1.35);
        Map<String, Object> leg = m("distance", m("text", mt < 1000 ? mt + " m" : String.format(EN, "%.1f km", mt / 1000.0), "value", mt),
                "duration", m("text", Math.max(1, Math.round(s / 60.0)) + " mins", "value", s));
        return json(200, m("routes", List.of(m("summary", "", "legs", List.of(leg), "overview_polyline", m("points", polyline(pts)),
                "warnings", List.of("Walking directions are in beta. Use caution - this route may be missing sidewalks or pedestrian paths."),
                "copyrights", "Map data \u00a9" + LocalDate.now().getYear() + " Google")), "status", "OK"));
    }

    static double[] latLng(String s) {
        try {
            String[] p = s.split(",");
            double[] r = {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
            return p.length == 2 && Math.abs(r[0]) <= 90 && Math.abs(r[1]) <= 180 ? r : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double metres(double[] a, double[] b) {
        double la = Math.toRadians(b[0] - a[0]), lo = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(la / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(lo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Encoded polyline: each coordinate as a 1e5 delta, zig-zag signed, in 5-bit chunks offset by 63. */
    static String polyline(double[][] pts) {
        StringBuilder b = new StringBuilder();
        long[] prev = {0, 0};
        for (double[] p : pts)
            for (int i = 0; i < 2; i++) {
                long v = Math.round(p[i] * 1e5), delta = v - prev[i];
                prev[i] = v;
                for (long e = delta < 0 ? ~(delta << 1) : delta << 1; ; e >>= 5) {
                    if (e < 0x20) { b.append((char) (e + 63)); break; }
                    b.append((char) ((0x20 | (e & 0x1f)) + 63));
                }
            }
        return b.toString();
    }

    static Reply dailyMenu() {
        LocalDate t = LocalDate.now();
        StringBuilder b = new StringBuilder(XML + "<DailyMenu><Date>" + t.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", EN)) + "</Date>");
        food().forEach((rest, stations) -> {
            b.append("<").append(rest).append("><Menu>");
            stations.forEach((name, d) -> {
                if (name.equals("Specials")) return;
                if (!name.equals("-")) b.append("<SubRestaurant><Name>").append(x(name)).append("</Name>");
                for (int i = 0; i < Math.min(3, d.size()); i++) b.append("<Item>").append(x(pick(d, t.toEpochDay() + i))).append("</Item>");
                if (!name.equals("-")) b.append("</SubRestaurant>");
            });
            b.append("</Menu></").append(rest).append(">");
        });
        return xml(b + "</DailyMenu>");
    }

    /**
     * Events are not fetched. Each events.txt row is dated Day days from today, and its pubDate is
     * set one week before its start.
     */
    static Reply events() {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("hh:mm a", EN);
        StringBuilder b = new StringBuilder(XML + "<rss version=\"2.0\"><channel><title>University of Waterloo events</title>"
                + "<link>https://uwaterloo.ca/events/</link><description>Upcoming events at the University of Waterloo</description><language>en</language>");
        for (Map<String, String> e : rows("events.txt")) {
            LocalDate d = LocalDate.now().plusDays(Integer.parseInt(e.get("Day")));
            LocalTime start = LocalTime.parse(e.get("Start"));
            String link = "https://uwaterloo.ca/events/events/" + slug(e.get("Title")), html = "<p>" + d.format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", EN))
                    + " - " + start.format(hm) + (e.get("End").isEmpty() ? "" : " to " + LocalTime.parse(e.get("End")).format(hm)) + "</p><p>" + e.get("Text")
                    + "</p><p>Host\ufffd</p><p>" + e.get("Host") + "</p><p>Event website\ufffd</p><p>" + link + "</p><p>Location\ufffd</p><p>" + e.get("Location") + "</p>";
            b.append("<item><title>" + x(e.get("Title")) + "</title><link>" + link + "</link><description>" + x(html) + "</description><category>"
                    + x(e.get("Category")) + "</category><pubDate>" + rfc822(d.atTime(start).atZone(ZoneId.systemDefault()).minusDays(7))
                    + "</pubDate><guid>" + link + "</guid></item>");
        }
        return xml(b + "</channel></rss>");
    }

    // OMG UW

    static List<Post> posts() {
        // Posts are invented from omg.txt: F lines name a blog, P lines add a post dated that many
        // hours before now, and any other line adds a comment to the latest post. Post ids are not
        // issued by Blogger. Each is fixed from the hash of host plus title and kept between 1e18
        // and 9e18, so it has 19 digits and stays the same between requests.
        List<Post> posts = new ArrayList<>();
        Map<String, String> blogs = new HashMap<>();
        ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        for (String[] l : lines("omg.txt"))
            if (l[0].equals("F")) blogs.put(l[1], l[2]);
            else if (l[0].equals("P"))
                posts.add(new Post(l[1], blogs.get(l[1]), "" + (1_000_000_000_000_000_000L + Math.floorMod((long) (l[1] + l[3]).hashCode() * 1_000_003L, 8_000_000_000_000_000_000L)),
                        l[3], x(l[4]), now.minusHours(Integer.parseInt(l[2])), new ArrayList<>()));
            else posts.get(posts.size() - 1).comments.add(new String[] {l[1], l[2]});
        try {
            // Submissions from submit() are read back as timestamp|URL-encoded text. The first
            // line becomes the title and the rest the body, or the whole text serves as the body
            // when it has only one line.
            for (String l : Files.readAllLines(out.resolve("omg-posts.txt"))) {
                String[] s = l.split("\\|", 2), msg = URLDecoder.decode(s[1], UTF_8).strip().split("\n", 2);
                posts.add(new Post("www.omguw.com", blogs.get("www.omguw.com"), s[0], msg[0], x(msg.length > 1 ? msg[1] : msg[0]).replace("\n", "<br />"),
                        java.time.Instant.ofEpochMilli(Long.parseLong(s[0])).atZone(ZoneId.systemDefault()), List.of()));
            }
        } catch (IOException e) {
            // no submissions yet
        }
        posts.sort(Comparator.comparing(Post::time).reversed());
        return posts;
    }

    static String postLink(Post p) { return "http://" + p.host + p.time.format(DateTimeFormatter.ofPattern("/yyyy/MM/")) + slug(p.title) + ".html"; }

    /** The time of comment k of n: spread evenly between the post and now. */
    static ZonedDateTime commentTime(Post p, int k) {
        // Comments have no stored time. Comment k of n falls at (k+1)/(n+1) of the minutes since
        // the post, so with three comments on a post 600 minutes old, they land 150, 300 and 450
        // minutes after it.
        long span = Duration.between(p.time, ZonedDateTime.now()).toMinutes();
        return p.time.plusMinutes(span * (k + 1) / (p.comments.size() + 1));
    }

    static Reply feed(String host) {
        String[] f = lines("omg.txt").stream().filter(l -> l[0].equals("F") && l[1].equals(host)).findFirst().orElse(null);
        if (f == null) return null;
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", EN);
        List<Post> posts = posts().stream().filter(p -> p.host.equals(host)).collect(Collectors.toList());
        StringBuilder b = new StringBuilder(XML + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>tag:blogger.com,1999:blog-" + f[2] + "</id><updated>"
                + (posts.isEmpty() ? ZonedDateTime.now() : posts.get(0).time).format(iso) + "</updated><title type=\"text\">" + x(f[3])
                + "</title><subtitle type=\"html\">" + x(f[4]) + "</subtitle><link rel=\"alternate\" type=\"text/html\" href=\"http://" + host
                + "/\"/><author><name>" + x(f[3]) + "</name></author>");
        for (Post p : posts) {
            String c = "http://www.blogger.com/feeds/" + p.blog + "/" + p.id + "/comments/default", n = p.comments.size() + (p.comments.size() == 1 ? " Comment" : " Comments");
            b.append("<entry><id>tag:blogger.com,1999:blog-" + p.blog + ".post-" + p.id + "</id><published>" + p.time.format(iso) + "</published><updated>"
                    + p.time.format(iso) + "</updated><title type=\"text\">" + x(p.title) + "</title><content type=\"html\">" + x(p.content)
                    + "</content><link rel=\"replies\" type=\"application/atom+xml\" href=\"" + c + "\" title=\"Post Comments\"/><link rel=\"replies\" type=\"text/html\" href=\""
                    + x("http://www.blogger.com/comment.g?blogID=" + p.blog + "&postID=" + p.id) + "\" title=\"" + n + "\"/><link rel=\"alternate\" type=\"text/html\" href=\""
                    + postLink(p) + "\" title=\"" + x(p.title) + "\"/><author><name>" + x(f[3]) + "</name></author></entry>");
        }
        return new Reply(200, "application/atom+xml; charset=UTF-8", (b + "</feed>").getBytes(UTF_8));
    }

    static Reply comments(Req r) {
        Matcher mt = Pattern.compile("/feeds/(\\d+)/(\\d+)/comments/default").matcher(r.path);
        if (!mt.matches()) return null;
        Post p = posts().stream().filter(o -> o.blog.equals(mt.group(1)) && o.id.equals(mt.group(2))).findFirst().orElse(null);
        if (p == null) return text(404, "Post not found");
        int max = Integer.parseInt(r.q.getOrDefault("max-results", "25").replaceAll("\\D", "0"));
        StringBuilder b = new StringBuilder(XML + "<rss version=\"2.0\"><channel><title>" + x("Comments on " + p.title) + "</title><link>" + postLink(p)
                + "</link><description></description>");
        for (int k = p.comments.size() - 1; k >= Math.max(0, p.comments.size() - max); k--) {
            String[] c = p.comments.get(k);
            ZonedDateTime t = commentTime(p, k);
            b.append("<item><guid isPermaLink=\"false\">tag:blogger.com,1999:blog-" + p.blog + ".post-" + p.id + "." + k + "</guid><pubDate>" + rfc822(t)
                    + "</pubDate><title>" + x(c[1].length() > 40 ? c[1].substring(0, 40) + "..." : c[1]) + "</title><description>" + x(c[1]) + "</description><link>"
                    + postLink(p) + "?showComment=" + t.toInstant().toEpochMilli() + "</link><author>noreply@blogger.com (" + x(c[0]) + ")</author></item>");
        }
        return xml(b + "</channel></rss>");
    }

    /** The submission form: stores the post (element_0), which the OMG UW feed then lists. */
    static Reply submit(Req r) throws IOException {
        // Unlike the hosted form service, the message is only appended locally, with the current
        // millisecond time as its post id. The lock on the class keeps concurrent submissions from
        // interleaving lines.
        if (!r.post()) return html(405, "<p>Method not allowed</p>");
        String msg = multipart(r).get("element_0");
        if (msg == null || msg.isBlank()) return html(400, "<p>Please fill in the required field.</p>");
        synchronized (Server.class) {
            Files.createDirectories(out);
            Files.writeString(out.resolve("omg-posts.txt"), System.currentTimeMillis() + "|" + URLEncoder.encode(msg, UTF_8) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return html(200, "<p>Thank you! Your submission has been received.</p>");
    }

    static Map<String, String> multipart(Req r) {
        Map<String, String> f = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.h("Content-Type"));
        if (b.find())
            for (String part : new String(r.body, UTF_8).split(Pattern.quote("--" + b.group(1)))) {
                int i = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(i < 0 ? "" : part.substring(0, i));
                if (n.find()) f.put(n.group(1), part.substring(i + 4).replaceFirst("\r\n$", ""));
            }
        return f;
    }

    // Quest and Jobmine

    static Reply portal(Req r) {
        // Sign-on checks users.txt and issues a random PS_TOKEN held only in the in-memory
        // sessions map. Sessions never time out but are lost on restart, and each page view bumps
        // ICStateNum. A session is tied to the host that created it, so a Quest token does not
        // open Jobmine.
        boolean quest = r.host.startsWith("quest");
        if (r.path.equals(quest ? "/psp/SS/" : "/psp/ES/") && "login".equals(r.q.get("cmd"))) {
            if (!r.post()) return html(200, signon(""));
            Map<String, String> u = rows("users.txt").stream().filter(o -> o.get("User").equals(r.q.get("userid")) && o.get("Password").equals(r.q.get("pwd")))
                    .findFirst().orElse(null);
            if (u == null) return html(200, signon("Your User ID and/or Password are invalid."));
            String token = hex(16);
            sessions.put(token, new Session(r.host, u.get("User"), Base64.getEncoder().encodeToString(bytes(24)), new AtomicInteger()));
            return html(200, "<script>document.domain = \"" + (quest ? "pecs" : "ccol") + ".uwaterloo.ca\";</script>\n<p>Welcome, " + x(u.get("Name")) + "</p>",
                    "Set-Cookie", "PS_TOKEN=" + token + "; Path=/");
        }
        String page = r.path.replaceFirst(".*/", "");
        if (!page.matches("SA_LEARNER_SERVICES\\.(SSS_STUDENT_CENTER|SSR_SSENRL_GRADE)\\.GBL|UW_CO_STUDENTS\\.UW_CO_APP_SUMMARY\\.GBL") || quest != page.startsWith("SA_"))
            return null;
        Matcher c = Pattern.compile("PS_TOKEN=(\\w+)").matcher(r.h("Cookie"));
        Session s = c.find() ? sessions.get(c.group(1)) : null;
        if (s == null || !s.host.equals(r.host)) return html(200, signon("Your session has expired. Please sign in again."));
        String hidden = "<input type='hidden' name='ICType' id='ICType' value='Panel' />\n<input type='hidden' name='ICSID' id='ICSID' value='" + s.icsid
                + "' />\n<input type='hidden' name='ICStateNum' id='ICStateNum' value='" + s.state.incrementAndGet() + "' />\n";
        if (page.startsWith("UW_CO")) return html(200, hidden + applications(s.user));
        if (page.contains("STUDENT_CENTER")) return html(200, hidden + "<h1>Student Center</h1>\n");
        List<Map<String, String>> grades = rows("grades.txt").stream().filter(g -> g.get("User").equals(s.user)).collect(Collectors.toList());
        List<Integer> terms = grades.stream().map(g -> Integer.parseInt(g.get("TermsAgo"))).distinct().sorted().collect(Collectors.toList());
        if (r.post()) {
            if (!s.icsid.equals(r.q.get("ICSID")) || !"DERIVED_SSS_SCT_SSR_PB_GO".equals(r.q.get("ICAction")))
                return html(200, hidden + "<p>This page is no longer available.</p>\n");
            int i = Integer.parseInt(r.q.getOrDefault("SSR_DUMMY_RECV1$sels$0", "-1").replaceAll("\\D", "0"));
            if (i < terms.size()) {
                StringBuilder b = new StringBuilder(hidden + "<h1>" + termName(terms.get(i)) + "</h1>\n<table>\n");
                int n = 0;
                for (Map<String, String> g : grades)
                    if (Integer.parseInt(g.get("TermsAgo")) == terms.get(i)) {
                        double pts = Double.parseDouble(g.get("Units")) * Double.parseDouble(g.get("Grade"));
                        b.append("<tr id='trTERM_CLASSES$0_row" + n + "'>\n" + span("CLS_LINK$" + n, g.get("Course")) + span("CLASS_TBL_VW_DESCR$" + n, g.get("Title"))
                                + span("STDNT_ENRL_SSV1_UNT_TAKEN$" + n, g.get("Units")) + span("STDNT_ENRL_SSV1_CRSE_GRADE_OFF$" + n, g.get("Grade"))
                                + span("STDNT_ENRL_SSV1_GRADE_POINTS$" + n, String.format(EN, "%.2f", pts)) + "</tr>\n");
                        n++;
                    }
                return html(200, b + "</table>\n");
            }
            hidden += "<p>Select a term.</p>\n";
        }
        StringBuilder b = new StringBuilder(hidden + "<h1>View My Grades</h1>\n<table>\n");
        for (int i = 0; i < terms.size(); i++)
            b.append("<tr id='trSSR_DUMMY_RECV1$0_row" + (i + 1) + "'>\n<td><input type='radio' name='SSR_DUMMY_RECV1$sels$0' value='" + i + "' /></td>\n"
                    + span("TERM_CAR$" + i, termName(terms.get(i))) + span("CAREER$" + i, "Undergraduate") + span("INSTITUTION$" + i, "University of Waterloo") + "</tr>\n");
        return html(200, b + "</table>\n");
    }

    /**
     * Term names are relative to today: a grade row from 2 terms ago shows the term two before the
     * current one, so the history moves forward with the calendar.
     */
    static String termName(int ago) { return term(-ago)[1] + " " + term(-ago)[2]; }

    static String span(String id, String v) { return "<td><span class='PSEDITBOX_DISPONLY' id='" + id + "'>" + x(v) + "</span></td>\n"; }

    static String applications(String user) {
        StringBuilder b = new StringBuilder("<table>\n");
        int n = 0;
        for (Map<String, String> a : rows("jobs.txt")) {
            if (!a.get("User").equals(user)) continue;
            // Every application is shown for the next term and dated DaysAgo days before today,
            // rather than carrying stored values.
            String[] f = {"UW_CO_APPS_VW2_UW_CO_JOB_ID$", a.get("JobId"), "UW_CO_JOBINFOVW_UW_CO_PARENT_NAME$26$$", a.get("Employer"),
                    "UW_CO_JOBINFOVW_UW_CO_EMPLYR_NAME1$27$$", a.get("Unit"), "UW_CO_TERMCALND_UW_CO_DESCR_30$29$$", term(1)[2] + " - " + term(1)[1],
                    "UW_CO_JOBSTATVW_UW_CO_JOB_STATUS$30$$", a.get("JobStatus"), "UW_CO_APPSTATVW_UW_CO_APPL_STATUS$31$$", a.get("AppStatus"),
                    "UW_CO_JOBINFOVW_UW_CO_CHAR_DATE$34$$", LocalDate.now().minusDays(Integer.parseInt(a.get("DaysAgo"))).format(DateTimeFormatter.ofPattern("dd MMM yyyy", EN)),
                    "UW_CO_JOBAPP_CT_UW_CO_MAX_RESUMES$35$$", a.get("Apps")};
            b.append("<tr id='trUW_CO_APPS_VW2$0_row" + (n + 1) + "' valign='center'>\n<td><div id='win0divUW_CO_JB_TITLE2$" + n + "'><span class='PSHYPERLINK'><a id='UW_CO_JB_TITLE2$"
                    + n + "' href='#'>" + x(a.get("Title")) + "</a></span></div></td>\n");
            for (int i = 0; i < f.length; i += 2)
                b.append("<td><div id='win0div" + f[i] + n + "'><span class='PSEDITBOX_DISPONLY'>" + x(f[i + 1]) + "&nbsp;</span></div></td>\n");
            b.append("</tr>\n");
            n++;
        }
        return b + "</table>\n";
    }

    static String signon(String error) {
        return "<h1>Sign in</h1>\n<p>" + x(error) + "</p>\n<form method='post' action='?cmd=login'><input name='userid' /><input type='password' name='pwd' />"
                + "<input type='submit' name='submit' value='Submit' /></form>\n";
    }

    // study server

    static Reply study(Req r) throws IOException {
        if (!r.path.matches("/(register|unregister|logupload|mapupload)\\.py")) return null;
        if (!r.post()) return text(405, "POST only");
        if (!r.h("Authorization").equals("Basic " + Base64.getEncoder().encodeToString(cfg.getProperty("study_credentials").getBytes(UTF_8))))
            return new Reply(401, "text/plain", "Unauthorized".getBytes(UTF_8), "WWW-Authenticate", "Basic realm=\"study\"");
        String ua = r.h("User-Agent"), device = ua.contains("-") ? ua.substring(0, ua.lastIndexOf('-')) : ua;
        if (Arrays.asList(cfg.getProperty("study_removed_devices", "").split(",")).contains(device)) return text(403, "Device removed from the study");
        Path d = out.resolve("study-uploads").resolve(r.path.substring(1, r.path.length() - 3));
        Files.createDirectories(d);
        Files.write(d.resolve(System.currentTimeMillis() + "-" + uploads.incrementAndGet() + "-" + device.replaceAll("[^\\w.-]", "_") + ".bin"), r.body);
        return new Reply(204, null, new byte[0]);
    }

    // helpers

    /** Lines of a data file split on '|', without blank and '#' lines. */
    static List<String[]> lines(String file) {
        try {
            return Files.readAllLines(data.resolve(file)).stream().filter(s -> !s.isBlank() && !s.startsWith("#")).map(s -> s.split("\\|", -1)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Rows of a data file whose first line names the columns. */
    static List<Map<String, String>> rows(String file) {
        List<String[]> l = lines(file);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] c : l.subList(1, l.size())) {
            Map<String, String> r = new LinkedHashMap<>();
            for (int i = 0; i < l.get(0).length; i++) r.put(l.get(0)[i], i < c.length ? c[i].trim() : "");
            rows.add(r);
        }
        return rows;
    }

    /** A row as a JSON object: empty and '_' columns left out, coordinates as numbers, {...} as raw JSON. */
    static Map<String, Object> obj(Map<String, String> row) {
        Map<String, Object> o = new LinkedHashMap<>();
        row.forEach((k, v) -> {
            if (!v.isEmpty() && !k.startsWith("_")) o.put(k, v.startsWith("{") ? new Raw(v) : k.matches("Latitude|Longitude") ? Double.valueOf(v) : v);
        });
        return o;
    }

    static List<Object> objs(List<Map<String, String>> rows) { return rows.stream().map(Server::obj).collect(Collectors.toList()); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String js(Object o) {
        if (o instanceof Map<?, ?> mp) return mp.entrySet().stream().map(e -> js(e.getKey()) + ":" + js(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(Server::js).collect(Collectors.joining(",", "[", "]"));
        if (o instanceof Number || o instanceof Raw) return o.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : "" + ch);
        return b.append('"').toString();
    }

    static String x(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String slug(String s) { return s.toLowerCase(EN).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }

    static String rfc822(ZonedDateTime t) { return t.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", EN)); }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    static String hex(int n) { return HexFormat.of().formatHex(bytes(n)); }

    static Map<String, String> form(String s) {
        Map<String, String> f = new LinkedHashMap<>();
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), ISO_8859_1), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), ISO_8859_1));
            }
        return f;
    }

    static Reply json(int code, Object o) { return new Reply(code, "application/json; charset=UTF-8", js(o).getBytes(UTF_8)); }

    static Reply xml(String s) { return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(UTF_8)); }

    static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=UTF-8", s.getBytes(UTF_8)); }

    static Reply html(int code, String body, String... headers) {
        return new Reply(code, "text/html; charset=UTF-8", ("<!DOCTYPE html>\n<html>\n<head><title>Stand-in</title></head>\n<body>\n" + body + "</body>\n</html>\n").getBytes(UTF_8), headers);
    }
}
