/*
 * Stand-in for Google's Calendar API v3 server (www.googleapis.com/calendar/v3), written from this
 * app's client calls (EventFetchTask: events.list on one calendar with timeMin, timeMax,
 * orderBy=startTime and singleEvents=true). It is a small local HTTP server that answers events.list
 * from a JSON data file of events, read afresh on every request, so a run can change the data
 * between two imports. It is not Google's code and knows only what this app asks.
 *
 * Data file:
 *   { "timeZone": "UTC",
 *     "calendars": { "<calendar id>": { "summary": "...", "items": [ <Event resources> ] } } }
 * Each event is given as the API's Event resource (id, etag, created, updated, start/end with
 * date or dateTime, gadget.preferences, ...). An event with "recurrence": ["RRULE:FREQ=YEARLY"]
 * (as the contacts' birthdays are) is expanded into its yearly instances when singleEvents=true.
 * All-day dates are read in the data file's time zone.
 *
 * Answers: 200 with the events in [timeMin, timeMax), a page at a time: maxResults of them (250
 * unless asked, 2500 at most) from pageToken on, with a nextPageToken while more follow; 401
 * without an "Authorization: Bearer" header; 404 for an unknown calendar or path; 400 for
 * orderBy=startTime without singleEvents=true or a bad time, page size or page token; 500 when the
 * data file cannot be read or parsed.
 *
 * Run: java ... com.branonex.stubs.calendar.CalendarStubServer <port> <dataFile>
 */
package com.branonex.stubs.calendar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CalendarStubServer implements HttpHandler {

    private static final String PREFIX = "/calendar/v3/calendars/";
    private static final String SUFFIX = "/events";
    /** Events in one page when the client names no maxResults, as Google's default. */
    private static final int PAGE = 250;

    private final Path dataFile;

    private CalendarStubServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); its root URL is http://127.0.0.1:&lt;port&gt;/. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new CalendarStubServer(dataFile));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: CalendarStubServer <port> <dataFile>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Calendar stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(PREFIX) || !path.endsWith(SUFFIX)
                    || path.length() <= PREFIX.length() + SUFFIX.length()) {
                error(exchange, 404, "notFound", "Not Found");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the header's shape is checked here; Google also answers 401 when the Bearer
            // token is expired or not valid.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                error(exchange, 401, "authError", "Login Required.");
                return;
            }
            String calendarId = path.substring(PREFIX.length(), path.length() - SUFFIX.length());
            // Parameters that Google's events.list also accepts, such as timeZone, q, showDeleted,
            // updatedMin or syncToken, end up in this map but are never read here.
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

            JsonObject data;
            try {
                data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (Exception e) {
                error(exchange, 500, "backendError", "Backend Error");
                return;
            }
            JsonObject calendars = data.getAsJsonObject("calendars");
            if (calendars == null || !calendars.has(calendarId)) {
                error(exchange, 404, "notFound", "Not Found");
                return;
            }
            ZoneId zone = ZoneId.of(data.has("timeZone") ? data.get("timeZone").getAsString() : "UTC");
            boolean singleEvents = "true".equals(query.get("singleEvents"));
            String orderBy = query.get("orderBy");
            if ("startTime".equals(orderBy) && !singleEvents) {
                error(exchange, 400, "invalid", "The requested ordering is not available for the particular query.");
                return;
            }
            Instant timeMin;
            Instant timeMax;
            int maxResults;
            int from;
            try {
                timeMin = query.containsKey("timeMin") ? OffsetDateTime.parse(query.get("timeMin")).toInstant() : Instant.MIN;
                timeMax = query.containsKey("timeMax") ? OffsetDateTime.parse(query.get("timeMax")).toInstant() : Instant.MAX;
                maxResults = Math.min(Integer.parseInt(query.getOrDefault("maxResults", String.valueOf(PAGE))), 2500);
                // The page token is a plain offset into the filtered list, for example 250 for the
                // second default page, whereas Google's page tokens are opaque strings.
                from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
                if (maxResults < 1 || from < 0) throw new IllegalArgumentException();
            } catch (Exception e) {
                error(exchange, 400, "badRequest", "Bad Request");
                return;
            }

            JsonObject calendar = calendars.getAsJsonObject(calendarId);
            List<JsonObject> items = new ArrayList<>();
            JsonArray events = calendar.has("items") ? calendar.getAsJsonArray("items") : new JsonArray();
            for (JsonElement element : events) {
                JsonObject event = element.getAsJsonObject();
                if (isYearly(event)) {
                    List<JsonObject> instances = instances(event, zone, timeMax);
                    if (singleEvents) {
                        for (JsonObject instance : instances) {
                            if (overlaps(instance, zone, timeMin, timeMax)) items.add(instance);
                        }
                    } else {
                        for (JsonObject instance : instances) {
                            if (overlaps(instance, zone, timeMin, timeMax)) {
                                items.add(event);
                                break;
                            }
                        }
                    }
                } else if (event.has("recurrence")) {
                    // Google expands any RRULE, along with RDATE and EXDATE; here every recurrence
                    // other than a single yearly rule gives 500.
                    error(exchange, 500, "backendError", "This stand-in expands only RRULE:FREQ=YEARLY");
                    return;
                } else if (overlaps(event, zone, timeMin, timeMax)) {
                    items.add(event);
                }
            }
            if ("startTime".equals(orderBy)) {
                items.sort(Comparator.comparing((JsonObject e) -> start(e, zone)));
            } else if ("updated".equals(orderBy)) {
                items.sort(Comparator.comparing((JsonObject e) -> e.has("updated") ? e.get("updated").getAsString() : ""));
            }

            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "calendar#events");
            answer.addProperty("etag", "\"" + Integer.toHexString(items.hashCode()) + "\"");
            answer.addProperty("summary", calendar.has("summary") ? calendar.get("summary").getAsString() : calendarId);
            // This is the time of the request here, while Google gives the calendar's last
            // modification time.
            answer.addProperty("updated", Instant.now().toString());
            answer.addProperty("timeZone", zone.getId());
            // accessRole is always reader and defaultReminders is always empty here, whereas
            // Google reports the caller's own role and that user's default reminders for the
            // calendar.
            answer.addProperty("accessRole", "reader");
            answer.add("defaultReminders", new JsonArray());
            JsonArray array = new JsonArray();
            for (JsonObject item : items.subList(Math.min(from, items.size()), Math.min(from + maxResults, items.size()))) {
                array.add(item);
            }
            if (from + maxResults < items.size()) answer.addProperty("nextPageToken", String.valueOf(from + maxResults));
            answer.add("items", array);
            send(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private static boolean isYearly(JsonObject event) {
        return event.has("recurrence") && event.getAsJsonArray("recurrence").size() == 1
                && event.getAsJsonArray("recurrence").get(0).getAsString().startsWith("RRULE:FREQ=YEARLY");
    }

    /** Yearly instances from the event's own start up to timeMax (all-day events only, as birthdays are). */
    private static List<JsonObject> instances(JsonObject event, ZoneId zone, Instant timeMax) {
        List<JsonObject> list = new ArrayList<>();
        // Only start.date is read, so a yearly event timed with dateTime cannot be expanded here,
        // while Google expands timed ones too.
        LocalDate first = LocalDate.parse(event.getAsJsonObject("start").get("date").getAsString());
        // Rule parts after FREQ=YEARLY, such as COUNT, UNTIL or INTERVAL, are ignored, unlike
        // Google, and at most 1000 instances are made.
        for (int year = 0; first.plusYears(year).atStartOfDay(zone).toInstant().isBefore(timeMax)
                && year < 1000; year++) {
            LocalDate day = first.plusYears(year);
            JsonObject instance = event.deepCopy();
            instance.remove("recurrence");
            instance.addProperty("id", event.get("id").getAsString() + "_" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
            instance.addProperty("recurringEventId", event.get("id").getAsString());
            instance.add("originalStartTime", date(day));
            instance.add("start", date(day));
            instance.add("end", date(day.plusDays(1)));
            list.add(instance);
        }
        return list;
    }

    private static JsonObject date(LocalDate day) {
        JsonObject object = new JsonObject();
        object.addProperty("date", day.toString());
        return object;
    }

    /** As Google does: the event ends after timeMin and starts before timeMax. */
    private static boolean overlaps(JsonObject event, ZoneId zone, Instant timeMin, Instant timeMax) {
        Instant start = start(event, zone);
        Instant end = event.has("end") ? time(event.getAsJsonObject("end"), zone) : start;
        if (!end.isAfter(start) && event.getAsJsonObject("start").has("date")) {
            end = start.plusSeconds(24 * 3600);
        }
        return end.isAfter(timeMin) && start.isBefore(timeMax);
    }

    private static Instant start(JsonObject event, ZoneId zone) {
        return time(event.getAsJsonObject("start"), zone);
    }

    private static Instant time(JsonObject when, ZoneId zone) {
        if (when.has("dateTime")) {
            return OffsetDateTime.parse(when.get("dateTime").getAsString()).toInstant();
        }
        return LocalDate.parse(when.get("date").getAsString()).atStartOfDay(zone).toInstant();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        JsonObject error = new JsonObject();
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
