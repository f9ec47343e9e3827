// The replacement for the bookmaker's backend, for this project's runs and tests.
//
// Start:  java -cp <classes+deps> server.ReplacementServer [port]
//         (port from the argument, else the system property talvinex.server.port, else 8080; it
//         listens on 127.0.0.1). Tests: ReplacementServer.start(0), port(), baseUrl(), stop().
// Data:   line.json (the pre-match line), vfl.json (virtual football), live.json (live matches),
//         users.json (clients), info.json (countries, currencies, payment methods, betting shops),
//         read from the directory of the system property talvinex.server.data (default
//         stubs/server, i.e. run from the project directory) or, on the class path, from the
//         package "server".
// Seed client: login "demo" (or e-mail demo@talvinex.test), password "demo1234"; a bookmaker
//         account of 5 000 RUR, a bonus account, a 500 RUR freebet, a saved card 427638XXXXXX1234
//         valid to 2027-05, and a passport for cash withdrawals. Login "freebet", password
//         "freebet1": an empty bookmaker account and a 300 RUR freebet. Login "tabletfree",
//         password "tablet1234": 1 000 RUR and a 300 RUR freebet. Login "unconfirmed", password
//         "unconfirmed1": no bookmaker account (its e-mail is not confirmed).
//
// What it serves (every address it hands out points back at its own base URL):
//   GET  /config.json                 the remote config (GlobalConfiguration.fromJson)
//   POST /config/versions             for tests: sets its currentVersion/allowedVersions ({} resets)
//   GET  /banner.json                 [BannerData], images under /banner/*.png
//   GET|POST /line/JSONF?filter=...    the pre-match line (LineFeed), filter in query or form body
//   GET  /live/JSON, /live/DJSON?docid=<dver>   the live tree and its diffs (LiveFeed)
//   GET|POST /vfl/JSONF?filter=...     the virtual football line (vfl.json, in the line's format)
//   GET  /video/streams               live video streams (Authorization: Bearer <videoToken>)
//   GET  /video/img/token?ts=<ms>     {token}; /video/hls/<eventId>.m3u8 the stream playlist
//   GET  /video/img/api/v2/streaming/events/<externalId>/stream?operatorId=71&auth=<token>&timestamp=<ts>&format=json
//                                     the IMG service: {hlsUrl, rtmpUrl} of a running IMG stream
//   GET  /sr/match/<id>, /sr/tournament/<id>/table   match data for the Sportradar stand-in (SrData)
//   /api/..., /auth/..., /push/...    the bookmaker's services (Services)
//   GET  /content/<page>.html, /download/app, /pay/<paymentId>, /mail/<e-mail>   small HTML pages
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Runs an HTTP server on the loopback address that loads line, virtual, live, client and reference
 * JSON data when it is constructed and answers the app's requests from that data. Each request
 * goes through serve, which tries the fixed routes in route first and then hands anything
 * unmatched to the services object, turning an ApiError into an error reply and any other
 * exception into a 500. The config and banner it serves build their addresses from the server's
 * own base URL, which is known only once the socket is bound (port 0 picks a free one), so the
 * services object is created after binding. The cabinet, payment and mail pages read the bank's
 * shared state while holding the bank's lock. The config's version fields are volatile because a
 * POST to the versions route can change them on another pool thread while the config is being
 * served.
 */
public final class ReplacementServer {
    /** The app's BuildConfig.VERSION_NAME. */
    private static final String APP_VERSION = "1.4.19";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final long boot;
    private final String videoToken = UUID.randomUUID().toString().replace("-", "");
    private final String imgSecret = UUID.randomUUID().toString();
    private final LineFeed line;
    private final LineFeed vfl;
    private final LiveFeed live;
    private final Bank bank;
    private final Betting betting;
    private final Services services;
    private final SrData sr;
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    /** The config's version fields, which POST /config/versions changes. */
    private volatile String currentVersion = APP_VERSION;
    private volatile JSONArray allowedVersions = defaultAllowedVersions();

    private ReplacementServer(int port) throws IOException, JSONException {
        boot = System.currentTimeMillis();
        line = new LineFeed(data("line.json"), boot);
        vfl = new LineFeed(data("vfl.json"), boot);
        live = new LiveFeed(data("live.json"), line.sports, boot);
        bank = new Bank(data("users.json"), data("info.json"), boot);
        betting = new Betting(bank, line, live);
        sr = new SrData(line, live);
        images.put("background", image(720, 240, 0x0d3b66, 0x1f7a4d));
        images.put("logo", image(160, 160, 0xf5b31b, 0xe06c00));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        services = new Services(bank, betting, baseUrl);
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                final Thread thread = new Thread(task, "replacement-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts a server on the port (0 for a free one). */
    public static ReplacementServer start(int port) throws IOException {
        try {
            return new ReplacementServer(port);
        } catch (JSONException e) {
            throw new IOException("Broken data file: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getProperty("talvinex.server.port", "8080"));
        final ReplacementServer server = start(port);
        System.out.println("[server] listening on " + server.baseUrl() + " (config: " + server.baseUrl() + "/config.json)");
    }

    /**
     * A data file: in the directory of the system property talvinex.server.data (by default
     * stubs/server, beside these sources, from the project directory), else from the class path.
     */
    private static JSONObject data(String name) throws IOException, JSONException {
        final File file = new File(System.getProperty("talvinex.server.data", "stubs/server"), name);
        if (file.isFile()) {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        try (InputStream in = ReplacementServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Data file not found: " + file);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        final Http request = new Http(exchange);
        final long now = System.currentTimeMillis();
        try {
            if (!route(request, now) && !services.handle(request, now)) {
                throw new Http.ApiError(404, "Not found: " + request.path);
            }
        } catch (Http.ApiError error) {
            request.sendError(error);
        } catch (Exception e) {
            e.printStackTrace();
            request.sendError(new Http.ApiError(500, "Internal server error"));
        }
    }

    private boolean route(Http request, long now) throws IOException, JSONException {
        final String path = request.path;
        if (path.equals("/config.json")) {
            request.sendJson(config());
        } else if (path.equals("/config/versions") && "POST".equals(request.method)) {
            // For tests: {currentVersion, allowedVersions} of the config; {} restores the defaults.
            final JSONObject versions = request.json();
            currentVersion = versions.optString("currentVersion", APP_VERSION);
            allowedVersions = versions.has("allowedVersions") ? versions.getJSONArray("allowedVersions") : defaultAllowedVersions();
            request.sendJson(new JSONObject().put("currentVersion", currentVersion).put("allowedVersions", allowedVersions));
        } else if (path.equals("/banner.json")) {
            request.sendJson(new JSONArray().put(banner()));
        } else if (path.startsWith("/banner/") && path.endsWith(".png")) {
            final byte[] image = images.get(path.substring("/banner/".length(), path.length() - 4));
            if (image == null) {
                throw new Http.ApiError(404, "No such image");
            }
            request.send(200, "image/png", image);
        } else if (path.equals("/line/JSONF") || path.equals("/line/JSON")) {
            request.sendJson(line.answer(request.params("filter"), now));
        } else if (path.equals("/live/JSON")) {
            request.sendJson(live.full(now));
        } else if (path.equals("/live/DJSON")) {
            request.sendJson(live.diff(request.param("docid"), now));
        } else if (path.equals("/vfl/JSONF")) {
            request.sendJson(vfl.answer(request.params("filter"), now));
        } else if (path.equals("/video/streams")) {
            if (!videoToken.equals(request.authorization("Bearer"))) {
                throw new Http.ApiError(401, "The video token is not valid");
            }
            request.sendJson(live.videoStreams(now, baseUrl));
        } else if (path.equals("/video/img/token")) {
            request.sendJson(new JSONObject().put("token", imgToken(request.param("ts"))));
        } else if (path.startsWith("/video/img/api/v2/streaming/events/") && path.endsWith("/stream")) {
            imgStream(request, path.substring("/video/img/api/v2/streaming/events/".length(), path.length() - "/stream".length()), now);
        } else if (path.startsWith("/video/hls/") && path.endsWith(".m3u8")) {
            playlist(request, path.substring("/video/hls/".length(), path.length() - 5), now);
        } else if (path.startsWith("/sr/match/")) {
            request.sendJson(sr.match(number(path.substring("/sr/match/".length())), now));
        } else if (path.startsWith("/sr/tournament/") && path.endsWith("/table")) {
            request.sendJson(sr.table(number(path.substring("/sr/tournament/".length(), path.length() - "/table".length())), now));
        } else if (path.startsWith("/content/") && path.endsWith(".html")) {
            content(request, path.substring("/content/".length(), path.length() - 5), now);
        } else if (path.equals("/download/app")) {
            request.sendHtml(200, "TalviNex " + APP_VERSION, "<p>Version " + APP_VERSION
                    + " is the current version of the app.</p>");
        } else if (path.startsWith("/pay/")) {
            payment(request, path.substring("/pay/".length()));
        } else if (path.startsWith("/mail/")) {
            mail(request, java.net.URLDecoder.decode(path.substring("/mail/".length()), "UTF-8"));
        } else {
            return false;
        }
        return true;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Http.ApiError(400, "Not a number: " + text);
        }
    }

    // ---- config and banner ----

    private static JSONArray defaultAllowedVersions() {
        return new JSONArray().put(APP_VERSION).put("1.4.18");
    }

    private JSONObject config() throws JSONException {
        final JSONObject contentUrl = new JSONObject();
        for (String page : new String[]{"termsAndConditions", "bettingRules", "underAgeGambling", "bankingCards",
                "beeline", "mts", "qiwi", "license"}) {
            contentUrl.put(page, page(page));
        }
        final JSONArray sportsLine = new JSONArray();
        final JSONObject topicsLine = new JSONObject();
        for (JSONObject sport : line.sports.values()) {
            sportsLine.put(sport.getLong("Id"));
            final JSONArray topics = new JSONArray();
            final JSONArray data = sport.getJSONArray("topics");
            for (int i = 0; i < data.length(); i++) {
                topics.put(data.getJSONObject(i).getLong("Id"));
            }
            topicsLine.put(String.valueOf(sport.getLong("Id")), topics);
        }
        return new JSONObject()
                .put("streamingUrl", baseUrl + "/video/streams")
                .put("videoToken", videoToken)
                .put("liveUrl", baseUrl + "/live/JSON")
                .put("prematchUrl", baseUrl + "/line/JSON")
                .put("paymentApi", baseUrl + "/api")
                .put("authApi", baseUrl + "/auth")
                .put("notifications", baseUrl + "/push")
                .put("WebViewAuthorization", page("cabinet"))
                .put("contentUrl", contentUrl)
                .put("currentVersionAPK", baseUrl + "/download/app")
                .put("currentVersion", currentVersion)
                .put("allowedVersions", allowedVersions)
                .put("supportEmail", "support@talvinex.test")
                .put("supportPhone", "+7 800 000-00-00")
                // the streams served are of vendor 0, played from their hlsUrl, and IMG (6)
                .put("allowedVendorMobile", new JSONArray().put(0).put(6))
                .put("allowedVendorTablet", new JSONArray().put(0).put(6))
                .put("fullscreenMobile", new JSONArray().put(0).put(6))
                .put("fullscreenTablet", new JSONArray().put(0).put(6))
                .put("liveLivescore", true)
                .put("prematchLivescore", true)
                .put("cashOutStatus", new JSONArray().put("BANKINGCARD").put("QIWI").put("YAD").put("WEBMONEY").put("INTERNAL"))
                .put("cashOutDocument", new JSONArray().put("INTERNAL"))
                .put("topicStatusPriority", true)
                .put("priority", new JSONObject()
                        .put("sport", new JSONObject().put("live", sportsLine).put("line", sportsLine))
                        .put("topic", new JSONObject().put("live", live.topicPriority()).put("line", topicsLine)))
                .put("FederalLaw", page("federalLaw"))
                .put("Rules", page("bettingRules"))
                .put("License", page("license"))
                .put("AboutCompany", page("about"))
                .put("Registrationtext", "Registration is open from the age of 18. Your e-mail is your login.")
                .put("switchToNewAuthService", false);
    }

    private String page(String name) {
        return baseUrl + "/content/" + name + ".html";
    }

    /** The promotion: a final counted down to, three days after the server started. */
    private JSONObject banner() throws JSONException {
        final SimpleDateFormat plain = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        final SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        final long day = 86_400_000L;
        final long event = (boot + 3 * day) / 3_600_000L * 3_600_000L;
        return new JSONObject()
                .put("id", "final-" + (event / day))
                .put("backgroundImage", baseUrl + "/banner/background.png")
                .put("logoImage", baseUrl + "/banner/logo.png")
                .put("start", plain.format(new Date(boot - day)))
                .put("end", plain.format(new Date(event + 7 * day)))
                .put("eventStart", zoned.format(new Date(event)))
                .put("eventEnd", plain.format(new Date(event + 2 * 3_600_000L)))
                .put("beforeTitle", "The cup final starts in {Counter}")
                .put("beforeSubtitle", "Bets are open in the line")
                .put("nowTitle", "The cup final is on")
                .put("nowSubtitle", "Follow it live")
                .put("afterTitle", "The cup final is over")
                .put("afterSubtitle", "See your bets in My bets")
                .put("url", page("promo"));
    }

    /** A PNG picture of a diagonal gradient between two colours (0xRRGGBB), encoded by hand. */
    private static byte[] image(int width, int height, int from, int to) throws IOException {
        final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            pixels.write(0);
            for (int x = 0; x < width; x++) {
                final double t = (x / (double) width + y / (double) height) / 2;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    final int a = (from >> shift) & 0xff;
                    final int b = (to >> shift) & 0xff;
                    pixels.write((int) Math.round(a + (b - a) * t));
                }
            }
        }
        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(pixels.toByteArray());
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        final ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height);
        header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        final byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        final CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- video ----

    /** The IMG provider's token for a timestamp: a hash of it with this server's secret. */
    private String imgToken(String ts) {
        if (ts == null || !ts.matches("\\d{1,19}")) {
            throw new Http.ApiError(400, "The ts parameter must be a timestamp");
        }
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest((imgSecret + ts).getBytes(StandardCharsets.UTF_8));
            final StringBuilder token = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                token.append(String.format("%02x", hash[i]));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The IMG service's link of a running IMG stream, for the token of the timestamp. */
    private void imgStream(Http request, String externalId, long now) throws IOException, JSONException {
        final String timestamp = request.param("timestamp");
        if (!imgToken(timestamp).equals(request.param("auth"))) {
            throw new Http.ApiError(401, "The token is not valid");
        }
        final long eventId = live.imgStreamEvent(number(externalId), now);
        if (eventId < 0) {
            throw new Http.ApiError(404, "No such stream");
        }
        request.sendJson(new JSONObject().put("hlsUrl", baseUrl + "/video/hls/" + eventId + ".m3u8").put("rtmpUrl", JSONObject.NULL));
    }

    /** The HLS playlist of a live event's stream, while the event is on. */
    private void playlist(Http request, String eventId, long now) throws IOException, JSONException {
        final long id;
        try {
            id = Long.parseLong(eventId);
        } catch (NumberFormatException e) {
            throw new Http.ApiError(404, "No such stream");
        }
        if (!live.isStreaming(id, now)) {
            throw new Http.ApiError(404, "The stream has ended");
        }
        final String text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:"
                + live.tick(now) + "\n";
        request.send(200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- pages ----

    private void content(Http request, String name, long now) throws IOException {
        final String title;
        final String text;
        switch (name) {
            case "termsAndConditions":
                title = "Terms and conditions";
                text = "Bets are accepted from registered clients aged 18 or over. A bet is accepted when it is "
                        + "booked with a barcode; its stake is taken from the bookmaker account at once.";
                break;
            case "bettingRules":
                title = "Betting rules";
                text = "Singles, express bets and system bets are accepted on open outcomes within the stake limits "
                        + "of each outcome. Bets are settled when the event ends; winnings are credited to the account.";
                break;
            case "underAgeGambling":
                title = "Under-age gambling";
                text = "Betting is not allowed under the age of 18. Registration asks for the date of birth.";
                break;
            case "bankingCards":
                title = "Paying by bank card";
                text = "Enter the amount; the payment page opens and the money is credited to the account.";
                break;
            case "beeline":
            case "mts":
                title = "Paying from a mobile account";
                text = "Enter the amount and the phone number, then confirm the payment by the SMS you receive.";
                break;
            case "qiwi":
                title = "Paying with QIWI";
                text = "Enter the amount and the wallet's phone number, then confirm the payment in the wallet.";
                break;
            case "license":
                title = "Licence";
                text = "The bookmaker works under a licence for taking bets on sports events.";
                break;
            case "federalLaw":
                title = "Federal law";
                text = "Bets are taken in accordance with the law on gambling.";
                break;
            case "about":
                title = "About the company";
                text = "TalviNex takes bets on football, ice hockey, basketball, tennis and volleyball, before and "
                        + "during the matches.";
                break;
            case "promo":
                title = "The cup final";
                text = "Bet on the cup final in the line; the match will also be shown live.";
                break;
            case "cabinet":
                cabinet(request, now);
                return;
            default:
                throw new Http.ApiError(404, "No such page");
        }
        request.sendHtml(200, title, "<p>" + Http.escape(text) + "</p>");
    }

    /** The web cabinet: the client of the posted token with their balance. */
    private void cabinet(Http request, long now) throws IOException {
        final String token = request.param("token");
        synchronized (bank) {
            try {
                final Bank.User user = bank.user(token, now);
                request.sendHtml(200, "Personal folder", "<p>" + Http.escape(user.firstName + " " + user.lastName)
                        + "</p><p>Account " + Http.escape(user.bookmaker.number) + ": "
                        + Http.escape(Http.money(user.bookmaker.balance)) + "</p>");
            } catch (Http.ApiError error) {
                request.sendHtml(401, "Personal folder", "<p>Please log in to the app first.</p>");
            }
        }
    }

    private void payment(Http request, String id) throws IOException {
        synchronized (bank) {
            final Bank.Payment payment = bank.payments.get(id);
            if (payment == null) {
                throw new Http.ApiError(404, "No such payment");
            }
            request.sendHtml(200, payment.kind + " " + payment.id, "<p>" + Http.escape(Http.money(payment.amount))
                    + " by " + Http.escape(payment.method) + " for account " + Http.escape(payment.user.bookmaker.number)
                    + " — done.</p>");
        }
    }

    /** The mails sent to an address (registration, password recovery), newest first. */
    private void mail(Http request, String address) throws IOException {
        final StringBuilder html = new StringBuilder();
        synchronized (bank) {
            for (int i = bank.outbox.size() - 1; i >= 0; i--) {
                final Bank.Mail mail = bank.outbox.get(i);
                if (mail.to.equalsIgnoreCase(address)) {
                    html.append("<h3>").append(Http.escape(mail.subject)).append("</h3><p>")
                            .append(Http.escape(new Date(mail.time).toString())).append("</p><p>")
                            .append(Http.escape(mail.text)).append("</p>");
                }
            }
        }
        request.sendHtml(200, "Mail to " + address, html.length() == 0 ? "<p>No mail.</p>" : html.toString());
    }
}
