/** Stand-in for the weather API and push servers: answers APIHelper and c2dm.Server from places.txt and what clients sent it. */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the weather API and push servers (JDK only): answers every call of APIHelper and
 * c2dm.Server, computed from places.txt (countries, cities, recreation types, plants, photo fields
 * and first photos) and from what clients send (photos with their details, flags, push alarms).
 * Forecasts follow from the city's coordinates and the date. API: {@code /<command>/<format>/<args>}
 * answered by {"Weeronline":{"Data":{...}}}; push: {@code /push-<call>/<token>[/<cityId>/<type>]}.
 * Start: {@code main(port)}, or {@code start(port)} / {@code stop()} in-process.
 */
public class ApiServer {
    static final Path DATA = Paths.get("stubs/server/apiserver/places.txt");
    static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final String[][] WEATHER = { { "zon", "zonnig" }, { "zonwlk", "half bewolkt" }, { "bewolk", "bewolkt" }, { "regen", "regenachtig" },
            { "buien", "buiig" }, { "onweer", "onweerachtig" }, { "sneeuw", "besneeuwd" }, { "mist", "mistig" } };
    static final String[] WIND = { "wind_n", "wind_no", "wind_o", "wind_zo", "wind_z", "wind_zw", "wind_w", "wind_nw" };
    /** Test hook: the model run time served, in ms; 0 follows the clock (a run every six hours). */
    public static volatile long sMosRun = 0;
    /** Test hook: the photo gallery status of every city (15: all allowed; 3: no full screen, no uploads); start() sets 15. */
    public static volatile int sGalleryStatus = 15;
    private static HttpServer sServer;
    static List<String[]> countries, cities, recreations, pollen, fields;
    static final List<Photo> photos = new ArrayList<>();
    static final Map<String, Map<String, String>> tokens = new HashMap<>();
    static final Map<String, Set<String>> pushes = new HashMap<>();

    static final class Photo {
        int id, flags;
        String cityId;
        long created;
        byte[] image;
        Map<String, String> values;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("API server on http://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
    }

    /** Starts with the data file's state; returns the bound port (0 picks a free one). */
    public static synchronized int start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        List<String[]> rows = Files.readAllLines(DATA, StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\\|")).collect(Collectors.toList());
        countries = rows(rows, "country"); cities = rows(rows, "city"); recreations = rows(rows, "recreation");
        pollen = rows(rows, "pollen"); fields = rows(rows, "field");
        sGalleryStatus = 15;
        synchronized (photos) {
            photos.clear(); tokens.clear(); pushes.clear();
            for (String[] r : rows(rows, "photo")) {
                // Seeded photos carry no image bytes, so /photo paints a flat colour for them;
                // each is backdated one more day, the first to now minus one day.
                addPhoto(r[1], null, Map.of("2", r[2], "5", r[3], "1", r[4]), System.currentTimeMillis() - (photos.size() + 1) * DAY);
            }
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/", ApiServer::handle);
        TwitterServer.serve(sServer);
        HyvesStandIn.serve(sServer);
        sServer.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        sServer.start();
        return sServer.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    static List<String[]> rows(List<String[]> rows, String kind) {
        return rows.stream().filter(r -> r[0].equals(kind)).collect(Collectors.toList());
    }

    static void handle(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getPath().substring(1).split("/");
        byte[] body = x.getRequestBody().readAllBytes(), out = null;
        String type = "application/json; charset=utf-8";
        try {
            Object a = p[0].startsWith("push-") ? push(p) : answer(p, "http://" + x.getRequestHeaders().getFirst("Host"), body, x.getRequestHeaders().getFirst("Content-Type"));
            if (a instanceof BufferedImage image) {
                // the format asked for where the path names one an image writer knows, else PNG
                String kind = ImageIO.getImageWritersByFormatName(p[1]).hasNext() ? p[1] : "png";
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                if (!ImageIO.write(image, kind, encoded)) { // a format without transparency
                    BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                    opaque.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
                    ImageIO.write(opaque, kind, encoded);
                }
                out = encoded.toByteArray();
                type = "image/" + kind;
            } else if (a instanceof byte[] bytes) {
                out = bytes;
                type = "application/octet-stream";
            } else if (a != null) {
                out = json(p[0].startsWith("push-") ? a : map("Weeronline", map("Data", a))).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            out = null;
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) {
            x.getResponseBody().write(out);
        }
        x.close();
    }

    static Object answer(String[] p, String base, byte[] body, String contentType) {
        long now = System.currentTimeMillis();
        switch (p[0]) {
            case "recreation-types":
                return map("RecreationTypes", recreations.stream().filter(r -> !r[1].equals("0"))
                        .map(r -> map("RecreationID", r[1], "RecreationName", r[2], "KeyName", r[2])).collect(Collectors.toList()));
            case "weathersymbols":
                return symbols(base, List.of(WEATHER).stream().map(w -> w[0]).collect(Collectors.toList()), List.of(WEATHER).stream().map(w -> w[1]).collect(Collectors.toList()));
            case "uvsymbols":
                return symbols(base, range(1, 8, "uv_"), range(1, 8, "zonkracht "));
            case "weatherdigitsymbols":
                return symbols(base, range(1, 10, "algemeen_"), range(1, 10, "weercijfer "));
            case "symbol": {
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                // A symbol is only a coloured disc whose hue follows the hash of the code, not a
                // drawn weather pictogram.
                g.setColor(Color.getHSBColor((p[2].hashCode() & 0xffff) / 65536f, 0.7f, 0.9f));
                g.fillOval(4, 4, 40, 40);
                return image;
            }
            case "current-location": {
                double lat = Double.parseDouble(p[2]), lon = Double.parseDouble(p[3]);
                String[] c = cities.stream().min(Comparator.comparingDouble(r -> km(r, lat, lon))).get();
                return place(c, km(c, lat, lon));
            }
            case "search-location": {
                String q = norm(p[2].replace('+', ' ')); // the app sends a space as '+'
                return map("Locations", cities.stream().filter(c -> norm(c[2]).contains(q))
                        .sorted(Comparator.comparing((String[] c) -> !norm(c[2]).startsWith(q)).thenComparing(c -> c[2]))
                        .limit(Long.parseLong(p[3])).map(c -> place(c, -1)).collect(Collectors.toList()));
            }
            case "nearby-location": {
                String[] from = city(p[2]);
                double lat = num(from[4]), lon = num(from[5]);
                return map("Locations", cities.stream().sorted(Comparator.comparingDouble(c -> km(c, lat, lon)))
                        .limit(Long.parseLong(p[3])).map(c -> place(c, km(c, lat, lon))).collect(Collectors.toList()));
            }
            case "locations":
                return place(city(p[2]), -1);
            case "weather-details": {
                String[] c = city(p[2]);
                return map("Days", periods(p[3], p[4], p[5]).stream().map(t -> day(c, t)).collect(Collectors.toList()));
            }
            case "background-weathermap": {
                String[] country = country(p[2]);
                return map("CountryID", country[1], "CountryName", country[2], "ContinentName", country[3], "Url", base + "/background-rainradar/png/" + country[1]);
            }
            case "background-rainradar": {
                String[] country = country(p[2]);
                BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                // The country map is a green rounded square on blue with one dot per city at
                // pos(), not a drawing of the country.
                g.setColor(new Color(170, 200, 230));
                g.fillRect(0, 0, 512, 512);
                g.setColor(new Color(200, 225, 170));
                g.fillRoundRect(24, 24, 464, 464, 80, 80);
                g.setColor(Color.DARK_GRAY);
                cities.stream().filter(c -> c[3].equals(country[1])).forEach(c -> g.fillOval(pos(c)[0] - 3, pos(c)[1] - 3, 6, 6));
                return image;
            }
            case "rainradar": {
                String[] country = country(p[2]);
                List<Object> frames = new ArrayList<>();
                long last = now / (5 * MINUTE) * 5 * MINUTE;
                // Only countries whose ninth field is "1" get frames. There are six, ten minutes
                // apart, ending at the last five-minute mark, so at 12:07 they run from 11:15 to
                // 12:05.
                for (int i = 5; i >= 0 && country[8].equals("1"); i--) {
                    long t = last - i * 10 * MINUTE;
                    frames.add(map("RadarDate", format(t, "yyyy-MM-dd'T'HH:mm:ss'+0000'"), "URL", base + "/rainradarimage/" + p[4] + "/" + country[1] + "/" + format(t, "yyyyMMddHHmm") + "/" + p[3]));
                }
                return map("CountryID", country[1], "CountryName", country[2], "ContinentName", country[3], "RadarImages", frames);
            }
            case "rainradarimage": {
                String[] country = country(p[2]);
                long minutes = Instant.from(DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC).parse(p[3])).toEpochMilli() / MINUTE;
                int size = Integer.parseInt(p[4]); // the asked width: the frame lies over the country map scaled to it
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.scale(size / 512.0, size / 512.0);
                g.setColor(new Color(40, 90, 230, 140));
                for (int k = 0; k < 3; k++) {
                    // The rain is three translucent discs, placed and sized by noise keyed on two
                    // of the country's fields and the six-hour block. Inside a block they drift
                    // 1.5 map pixels a minute and wrap at 512, so after 90 minutes they have moved
                    // 135 pixels.
                    double sx = noise(num(country[4]), num(country[6]), minutes / 360, k), sy = noise(num(country[4]), num(country[6]), minutes / 360, k + 3);
                    int r = 40 + (int) (50 * noise(num(country[4]), num(country[6]), minutes / 360, k + 6));
                    g.fillOval((int) ((sx * 512 + (minutes % 360) * 1.5) % 512) - r, (int) (sy * 512) - r, 2 * r, 2 * r);
                }
                return image;
            }
            case "weathermap-symbols":
            case "windmap-symbols":
            case "digitmap-symbols": {
                boolean digits = p[0].startsWith("digit");
                String[] rec = digits ? recreation(p[3]) : null;
                List<long[]> periods = periods(p[digits ? 4 : 3], p[digits ? 5 : 4], p[digits ? 6 : 5]);
                return map("PlotLocations", cities.stream().filter(c -> c[3].equals(country(p[2])[1])).map(c -> map("PlotlocationID", c[1],
                        "locationName", c[2], "PosX", pos(c)[0], "PosY", pos(c)[1], "Days", periods.stream().map(t -> {
                            double[] w = weather(c, t[1], (int) t[2]);
                            return p[0].startsWith("weather") ? map("OffsetNumber", t[0], "Date", date(t), "WeatherSymbolCode", symbol(w), "Temperature", round(w[0]))
                                    : digits ? map("OffsetNumber", t[0], "Date", date(t), "WeatherDigitID", "algemeen_" + score(w, rec))
                                    : map("OffsetNumber", t[0], "Date", date(t), "WindSymbolID", WIND[(int) w[6]]);
                        }).collect(Collectors.toList()))).collect(Collectors.toList()));
            }
            case "weathertext": {
                String[] country = country(p[2]);
                long[] t = periods("1D", p[3], p[3]).get(0);
                List<String> lines = new ArrayList<>();
                Map<String, Integer> counts = new HashMap<>();
                double min = 99, max = -99;
                for (String[] c : cities) {
                    if (c[3].equals(country[1])) {
                        double[] w = weather(c, t[1], 24);
                        min = Math.min(min, w[1]);
                        max = Math.max(max, w[2]);
                        counts.merge(symbol(w), 1, Integer::sum);
                        lines.add(c[2] + ": " + describe(symbol(w)) + ", " + Math.round(w[1]) + " tot " + Math.round(w[2]) + " graden.");
                    }
                }
                String most = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
                return map("CountryID", country[1], "CountryName", country[2], "ContinentName", country[3], "Date", date(t),
                        "Title", "Weerbericht", "Url", base + "/" + String.join("/", p), "Summary", (t[0] == 0 ? "Vandaag" : "Op " + format(t[1], "dd-MM")) + " overwegend "
                        + describe(most) + ", " + Math.round(min) + " tot " + Math.round(max) + " graden.", "Text", String.join("<br/>", lines));
            }
            case "updatetime": {
                // Runs other than mos tick every five minutes: at 12:07 the latest is 12:05 and
                // the next is 12:10.
                long period = p[2].equals("mos") ? 6 * HOUR : 5 * MINUTE;
                long run = p[2].equals("mos") && sMosRun != 0 ? sMosRun : now / period * period;
                return map("MostRecentRunDateTime", format(run, "yyyy-MM-dd HH:mm:ss"), "ExpectedNextRunDateTime", format(run + period, "yyyy-MM-dd HH:mm:ss"));
            }
            case "weatherdigits": {
                String[] c = city(p[2]);
                if (p.length == 3) {
                    double[] w = weather(c, now / DAY * DAY, 24);
                    return map("RecreationScores", recreations.stream().map(r -> map("RecreationID", r[1],
                            "WeatherDigit", (r[1].equals("0") ? "algemeen" : r[2].toLowerCase(Locale.ROOT)) + "_" + score(w, r))).collect(Collectors.toList()));
                }
                String[] rec = recreation(p[3]);
                return map("RecreationScores", periods(p[4], p[5], p[6]).stream().map(t -> map("OffsetNumber", t[0], "Date", date(t),
                        "WeatherDigit", "algemeen_" + score(weather(c, t[1], (int) t[2]), rec))).collect(Collectors.toList()));
            }
            case "hayfever-details": {
                String[] c = city(p[2]);
                List<long[]> days = periods("1D", p[3], p[4]);
                return map("PollenSections", pollen.stream().map(r -> r[1]).distinct().map(s -> map("PollenSectionID", s,
                        "PollenSectionName", pollen.stream().filter(r -> r[1].equals(s)).findFirst().get()[2],
                        "PollenItems", pollen.stream().filter(r -> r[1].equals(s)).map(r -> map("PollenItemID", r[3], "PollenItemName", r[4],
                                "Days", days.stream().map(t -> map("OffsetNumber", t[0], "Date", date(t), "IntensityID", "pollen_" + pollenLevel(c, r, t)))
                                        .collect(Collectors.toList()))).collect(Collectors.toList()))).collect(Collectors.toList()));
            }
            case "photo": {
                Photo photo = photo(p[1]);
                if (photo.image != null) {
                    return photo.image;
                }
                BufferedImage image = new BufferedImage(Integer.parseInt(p[2]), Integer.parseInt(p[3]), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor(photo.id * 0.17f, 0.5f, 0.8f));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.setColor(Color.WHITE);
                g.fillOval(image.getWidth() / 4, image.getHeight() / 4, image.getWidth() / 2, image.getWidth() / 2);
                return image;
            }
            default:
                return gallery(p, base, body, contentType);
        }
    }

    static Object gallery(String[] p, String base, byte[] body, String contentType) {
        synchronized (photos) {
            switch (p[0]) {
                case "gallery-status":
                    return map("Status", sGalleryStatus, "TimeOfLastUpdate", visible(city(p[2])[1]).stream().mapToLong(f -> f.created).max().orElse(0));
                case "gallery-count":
                    return map("Count", visible(city(p[2])[1]).size());
                case "gallery-thumbnails": {
                    int after = Integer.parseInt(p[7]);
                    return map("Images", visible(city(p[2])[1]).stream().filter(f -> after == 0 || f.id < after).limit(Long.parseLong(p[6]))
                            .map(f -> map("ImageId", "" + f.id, "Url", base + "/photo/" + f.id + "/" + p[4] + "/" + p[5], "Flags", f.flags)).collect(Collectors.toList()));
                }
                case "gallery-metadata":
                    return map("metafields", fields.stream().collect(Collectors.toMap(r -> r[1], r -> map("FieldId", Integer.parseInt(r[1]), "FieldName", r[2],
                            "Mandatory", r[3], "Visible", r[4], "FieldType", r[5], "FieldLabel", r[6]), (a, b) -> a, LinkedHashMap::new)));
                case "gallery-image": {
                    Photo f = photo(p[2]);
                    return map("ImageId", "" + f.id, "Url", base + "/photo/" + f.id + "/320/480", "Flags", f.flags, "FullScreenUrl", base + "/photo/" + f.id + "/640/960",
                            "DateCreated", format(f.created, "dd-MM-yyyy HH:mm"), "Values", f.values);
                }
                case "gallery-flag": {
                    Photo f = photo(p[2]);
                    return map("ImageId", "" + f.id, "Flags", ++f.flags);
                }
                case "gallery-token": {
                    String token = "T" + (tokens.size() + photos.size() + 1) + "-" + Long.toHexString(System.nanoTime());
                    tokens.put(token, strings(new String(body, StandardCharsets.UTF_8)));
                    return map("Token", token);
                }
                case "gallery-upload": {
                    Map<String, byte[]> parts = multipart(body, contentType);
                    Map<String, String> values = tokens.remove(new String(parts.get("Token"), StandardCharsets.UTF_8));
                    return values == null || parts.get("Image") == null ? null
                            : map("ImageId", "" + addPhoto(city(new String(parts.get("GeoId"), StandardCharsets.UTF_8))[1], parts.get("Image"), values, System.currentTimeMillis()).id);
                }
                default:
                    return null;
            }
        }
    }

    static Object push(String[] p) {
        synchronized (pushes) {
            Set<String> alarms = pushes.computeIfAbsent(p[1], k -> new LinkedHashSet<>());
            boolean ok = true;
            switch (p[0]) {
                case "push-register":
                    ok = p.length == 4 && cities.stream().anyMatch(c -> c[1].equals(p[2])) && alarms.add(p[2] + "/" + p[3]);
                    break;
                case "push-unregister":
                    if (p.length == 4) {
                        ok = alarms.remove(p[2] + "/" + p[3]);
                    } else {
                        alarms.clear();
                    }
                    break;
                case "push-clear":
                    pushes.remove(p[1]);
                    break;
                case "push-status": {
                    List<Object> content = new ArrayList<>();
                    for (String alarm : alarms) {
                        content.add(map("app_section", alarm, "status", "active", "id", content.size() + 1));
                    }
                    return map("status", true, "content", content);
                }
                default:
                    return null;
            }
            return map("status", ok);
        }
    }

    /** {offset, start ms, hours} of each period of the interval ("1D", "3H") from offset to last, in the interval's unit. */
    static List<long[]> periods(String interval, String offset, String last) {
        long unit = interval.endsWith("D") ? DAY : HOUR, step = Long.parseLong(interval.substring(0, interval.length() - 1));
        long start = System.currentTimeMillis() / (step * unit) * step * unit;
        List<long[]> periods = new ArrayList<>();
        for (long o = Long.parseLong(offset); o <= Long.parseLong(last); o += step) {
            periods.add(new long[] { o, start + o * unit, step * unit / HOUR });
        }
        return periods;
    }

    /** {temperature, min, max, cloud 0-1, rain mm, Beaufort, wind direction 0-7, UV 1-8} of the city in the period. */
    static double[] weather(String[] c, long start, int hours) {
        long day = Math.floorDiv(start, DAY);
        double lat = num(c[4]), lon = num(c[5]);
        int doy = LocalDate.ofEpochDay(day).getDayOfYear();
        // The climate is invented. At latitude 50 the seasonal part runs from 2 degrees around day
        // 20 to 18 degrees half a year later, minus 0.7 for each degree further north, plus up to
        // four degrees of daily noise either way.
        double mean = 10 - 8 * Math.cos(2 * Math.PI * (doy - 20) / 365) - (lat - 50) * 0.7 + (noise(lat, lon, day, 1) - 0.5) * 8;
        double spread = 3 + 3 * noise(lat, lon, day, 2), cloud = noise(lat, lon, day, 3), temp = mean;
        if (hours < 24) {
            double hour = (start % DAY) / (double) HOUR + hours / 2.0;
            temp = mean + spread * Math.sin(2 * Math.PI * (hour - 9) / 24);
            cloud = Math.max(0, Math.min(1, cloud + (noise(lat, lon, start / HOUR, 4) - 0.5) * 0.4));
        }
        double uv = Math.max(1, Math.min(8, Math.round((1 - cloud) * (1 + 7 * Math.max(0, Math.sin(2 * Math.PI * (doy - 80) / 365))))));
        // Rain falls only above 0.55 cloud: a full day at cloud 0.8 gives (0.8 − 0.55) × 20 = 5
        // mm, and a six-hour part gives a quarter of that.
        return new double[] { temp, mean - spread, mean + spread, cloud, cloud > 0.55 ? (cloud - 0.55) * 20 * hours / 24 : 0,
                1 + (int) (7 * noise(lat, lon, day, 5)), (int) (8 * noise(lat, lon, day, 6)), uv };
    }

    static Map<String, Object> day(String[] c, long[] t) {
        double[] w = weather(c, t[1], (int) t[2]);
        Map<String, Object> day = map("OffsetNumber", t[0], "Date", date(t), "WeatherSymbolID", symbol(w), "WindSymbolID", WIND[(int) w[6]],
                "WeatherDigitID", "algemeen_" + score(w, recreation("0")), "Temperature", round(w[0]), "MinTemperature", round(w[1]),
                "MaxTemperature", round(w[2]), "SunShinePercentage", Math.round(100 * (1 - w[3])), "PrecipitationChance", Math.round(100 * w[3] * w[3]),
                "PrecipitationAmount", round(w[4]), "UVIndexID", "uv_" + (int) w[7]);
        if (t[2] >= 24) {
            day.put("WeatherSymbolMorningID", symbol(weather(c, t[1] + 6 * HOUR, 6)));
            day.put("WeatherSymbolAfternoonID", symbol(weather(c, t[1] + 12 * HOUR, 6)));
            day.put("WeatherSymbolEveningID", symbol(weather(c, t[1] + 18 * HOUR, 6)));
        }
        return day;
    }

    static String symbol(double[] w) {
        double temp = w[0], cloud = w[3];
        return cloud > 0.6 && temp < 1 ? "sneeuw" : cloud > 0.9 ? (temp > 15 ? "onweer" : "regen") : cloud > 0.75 ? "regen" : cloud > 0.6 ? "buien"
                : cloud > 0.4 ? "bewolk" : cloud > 0.33 && temp < 6 ? "mist" : cloud > 0.2 ? "zonwlk" : "zon";
    }

    static String describe(String code) {
        return List.of(WEATHER).stream().filter(w -> w[0].equals(code)).findFirst().get()[1];
    }

    /** 1-10 for the recreation row {recreation, id, key, best temperature, loss per Beaufort above 3}. */
    static long score(double[] w, String[] r) {
        // Worked example: cloud 0.5, 18 degrees, a best of 20, a loss of 0.5 and Beaufort 5 give
        // 10 − 2 − 0.4 − 1 = 6.6, rounded to 7.
        return Math.max(1, Math.min(10, Math.round(10 - 4 * w[3] - Math.abs(w[0] - num(r[3])) / 5 - num(r[4]) * (w[5] - 3))));
    }

    static long pollenLevel(String[] c, String[] plant, long[] t) {
        int month = LocalDate.ofEpochDay(t[1] / DAY).getMonthValue();
        double[] w = weather(c, t[1], 24);
        return month < Integer.parseInt(plant[5]) || month > Integer.parseInt(plant[6]) ? 0
                : Math.max(1, Math.min(3, Math.round((1 - w[3]) * 2.5 + noise(num(c[4]), num(c[5]), t[1] / DAY, 10 + Integer.parseInt(plant[3])) * 0.9)));
    }

    static double noise(double a, double b, long key, int salt) {
        // A fixed hash of the coordinates, key and salt is mapped to [0, 1) from its top 53 bits,
        // so the same city and day give the same weather after every restart.
        long z = Double.doubleToLongBits(a) * 31 + Double.doubleToLongBits(b) + key * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    static Map<String, Object> place(String[] c, double km) {
        String[] country = country(c[3]);
        Map<String, Object> place = map("CityID", c[1], "CityName", c[2], "CountryID", country[1], "CountryName", country[2],
                "ContinentName", country[3], "GeoAreaID", c[1], "PosX", pos(c)[0], "PosY", pos(c)[1]);
        if (km >= 0) {
            place.put("DistanceKM", round(km));
        }
        return place;
    }

    /** The city on its country's 512x512 map. */
    static int[] pos(String[] c) {
        String[] k = country(c[3]);
        return new int[] { (int) Math.round((num(c[5]) - num(k[6])) / (num(k[7]) - num(k[6])) * 511),
                (int) Math.round((num(k[5]) - num(c[4])) / (num(k[5]) - num(k[4])) * 511) };
    }

    static double km(String[] c, double lat, double lon) {
        double dLat = Math.toRadians(num(c[4]) - lat), dLon = Math.toRadians(num(c[5]) - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(num(c[4]))) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    static Map<String, Object> symbols(String base, List<String> codes, List<String> descriptions) {
        List<Object> symbols = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            symbols.add(map("WeatherSymbolCode", codes.get(i), "URL", base + "/symbol/png/" + codes.get(i), "Description", descriptions.get(i)));
        }
        return map("Symbols", symbols);
    }

    static List<String> range(int from, int to, String prefix) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(prefix + i);
        }
        return list;
    }

    static Photo addPhoto(String cityId, byte[] image, Map<String, String> values, long created) {
        Photo photo = new Photo();
        // Ids are list positions plus one, and photos are only cleared at start. photo() relies on
        // this when it reads index id − 1.
        photo.id = photos.size() + 1;
        photo.cityId = cityId;
        photo.image = image;
        photo.values = values;
        photo.created = created;
        photos.add(photo);
        return photo;
    }

    /** The city's photos flagged fewer than three times, newest first. */
    static List<Photo> visible(String cityId) {
        return photos.stream().filter(f -> f.cityId.equals(cityId) && f.flags < 3).sorted(Comparator.comparingInt((Photo f) -> -f.id)).collect(Collectors.toList());
    }

    static Photo photo(String id) {
        synchronized (photos) {
            return photos.get(Integer.parseInt(id) - 1);
        }
    }

    static String[] city(String id) {
        return cities.stream().filter(c -> c[1].equals(id)).findFirst().get();
    }

    static String[] country(String id) {
        return countries.stream().filter(c -> c[1].equals(id)).findFirst().get();
    }

    static String[] recreation(String id) {
        return recreations.stream().filter(r -> r[1].equals(id)).findFirst().get();
    }

    static double num(String s) {
        return Double.parseDouble(s);
    }

    static double round(double d) {
        return Math.round(d * 10) / 10.0;
    }

    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    static String format(long t, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(t));
    }

    /** A day is dated at its noon (UTC), a shorter period at its start. */
    static String date(long[] t) {
        return format(t[1] + (t[2] >= 24 ? 12 * HOUR : 0), "yyyy-MM-dd HH:mm:ss");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i].toString(), kv[i + 1]);
        }
        return map;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner s = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> s.add(quote(k) + ":" + json(v)));
            return s.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner s = new StringJoiner(",", "[", "]");
            c.forEach(v -> s.add(json(v)));
            return s.toString();
        }
        return o instanceof Number || o instanceof Boolean ? o.toString() : quote(o);
    }

    static String quote(Object o) {
        StringBuilder s = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            s.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < ' ' ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        }
        return s.append('"').toString();
    }

    /** The string members of a flat JSON object. */
    static Map<String, String> strings(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        // Only members whose value is a quoted string are kept; numbers, booleans and nested
        // objects are dropped.
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find()) {
            map.put(unescape(m.group(1)), unescape(m.group(2)));
        }
        return map;
    }

    static String unescape(String s) {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            m.appendReplacement(out, Matcher.quoteReplacement(e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e));
        }
        return m.appendTail(out).toString();
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so image bytes survive. A part is kept
        // only when its headers give a name and a CRLF comes before the next boundary.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find() && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
