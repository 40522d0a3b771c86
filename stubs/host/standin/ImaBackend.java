/*
 * Stand-in for the IMA back end, the server that commands the alarm panels and that can't be had
 * here. A plain in-memory HTTP server on 127.0.0.1 (JDK HttpServer) that answers every endpoint
 * the app calls: accounts (creation, login, ping, me, logout), delegations (list, read, delete,
 * redeem), panel state and partial support, system availability, the terms page and the panels'
 * branding logos. Calls under api/ other than creation, login and availability must carry a valid
 * OAuth 1.0a HMAC-SHA1 signature (consumer = api key and secret, token = the caller's). Tests and
 * runs start it in process and add panels, delegation tokens and availability through its methods.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

public final class ImaBackend {

    private static final Pattern DELEGATION = Pattern.compile("/api/2\\.0/delegations/([^/]+)/");
    private static final Pattern PANEL = Pattern.compile("/api/2\\.0/panels/(\\d+)/(state|partial)/");
    private static final Pattern LOGO = Pattern.compile("/logos/(\\d+)\\.png");
    private static final List<String> STATES = Arrays.asList("full_off", "part_on", "full_on");

    private static final class User {
        int id;
        String username, password, firstName = "", lastName = "", email = "";
        boolean cguAccepted;
        byte[] avatar;
        final Set<Delegation> delegations = new LinkedHashSet<>();
    }

    private static final class Panel {
        int pk;
        String ownerFirstName, ownerLastName, streetNumber, streetName, zipCode, city;
        boolean partial, logo;
        String state = "full_off";
        double latitude = 48.85, longitude = 2.35;
    }

    private static final class Delegation {
        int pk;
        String token, creationTime;
        Panel panel;
        boolean verified;
        double radius;
    }

    private final int port;
    private HttpServer server;
    private final String apiKey;
    private final String apiSecret;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>(); // key -> {secret, username}
    private final Map<Integer, Panel> panels = new LinkedHashMap<>();
    private final Map<String, Delegation> delegations = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private boolean available = true;
    private String unavailabilityReason = "";
    private int availabilityStatus = 200;
    private int nextId = 1;

    private ImaBackend(int port, String apiKey, String apiSecret) throws IOException {
        this.port = port;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        restart();
    }

    /** Starts the stand-in on the loopback interface, at the given port. */
    public static ImaBackend start(int port, String apiKey, String apiSecret) throws IOException {
        return new ImaBackend(port, apiKey, apiSecret);
    }

    /** Stops answering; what it holds is kept. */
    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Answers again, on the same port, with what it held. */
    public void restart() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ---------------------------------------------------------------- set-up and inspection

    /** Adds a panel and returns its pk. A panel with a logo gets a branding_logo_url here. */
    public synchronized int addPanel(String ownerFirstName, String ownerLastName, String streetNumber, String streetName,
                                     String zipCode, String city, boolean partialSupport, String state, boolean logo) {
        Panel panel = new Panel();
        panel.pk = nextId++;
        panel.ownerFirstName = ownerFirstName;
        panel.ownerLastName = ownerLastName;
        panel.streetNumber = streetNumber;
        panel.streetName = streetName;
        panel.zipCode = zipCode;
        panel.city = city;
        panel.partial = partialSupport;
        panel.state = state;
        panel.logo = logo;
        panels.put(panel.pk, panel);
        return panel.pk;
    }

    /** Adds a delegation on a panel and returns its token, which a user can then redeem. */
    public synchronized String addDelegation(int panelPk, boolean verified, double radius) {
        Delegation delegation = new Delegation();
        delegation.pk = nextId++;
        delegation.token = UUID.randomUUID().toString().replace("-", "");
        delegation.panel = panels.get(panelPk);
        delegation.verified = verified;
        delegation.radius = radius;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        delegation.creationTime = format.format(new Date());
        delegations.put(delegation.token, delegation);
        return delegation.token;
    }

    /** Sets what the availability endpoint answers; a status other than 200 answers that error. */
    public synchronized void setAvailability(boolean available, String reason, int status) {
        this.available = available;
        this.unavailabilityReason = reason;
        this.availabilityStatus = status;
    }

    public synchronized String panelState(int pk) {
        return panels.get(pk).state;
    }

    public synchronized List<String> usernames() {
        return new ArrayList<>(users.keySet());
    }

    /** A user's first_name, last_name, email or cgu_accepted, as stored here. */
    public synchronized String userField(String username, String field) {
        User user = users.get(username);
        switch (field) {
            case "first_name": return user.firstName;
            case "last_name": return user.lastName;
            case "email": return user.email;
            case "cgu_accepted": return String.valueOf(user.cguAccepted);
            default: throw new IllegalArgumentException(field);
        }
    }

    public synchronized byte[] avatar(String username) {
        return users.get(username).avatar;
    }

    public synchronized List<String> delegationTokens(String username) {
        List<String> result = new ArrayList<>();
        for (Delegation delegation : users.get(username).delegations) {
            result.add(delegation.token);
        }
        return result;
    }

    public synchronized boolean isTokenValid(String tokenKey) {
        return tokens.containsKey(tokenKey);
    }

    /** Every request received, as "METHOD path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Reply json(int status, String body) {
        return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status) {
        return json(status, "{}");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            reply = json(500, "{\"error\": \"" + e + "\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, byte[]> form = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);

        if (path.equals("/templates/access-plus/access-plus-cgu.html")) {
            return new Reply(200, "text/html; charset=utf-8",
                    "<html><body><h1>Conditions d'utilisation</h1><p>Service de pilotage à distance des alarmes déléguées.</p></body></html>"
                            .getBytes(StandardCharsets.UTF_8));
        }
        Matcher logo = LOGO.matcher(path);
        if (logo.matches()) {
            return new Reply(200, "image/png", logoPng());
        }
        if (path.equals("/api/1.0/availability/")) {
            if (availabilityStatus != 200) {
                return status(availabilityStatus);
            }
            return json(200, "[{\"model\": \"availability.availability\", \"pk\": 1, \"fields\": {\"available\": " + available
                    + ", \"update_time\": \"\", \"scheduled_maintenance_info\": \"\", \"current_unavailability_reason\": "
                    + quote(unavailabilityReason) + "}}]");
        }
        if (method.equals("POST") && path.equals("/api/1.0/accounts/creation/")) {
            return create(form);
        }
        if (method.equals("POST") && path.equals("/api/1.0/accounts/login/")) {
            return login(form);
        }
        if (!path.startsWith("/api/")) {
            return status(404);
        }

        String tokenKey = authenticate(exchange);
        if (tokenKey == null) {
            return status(401);
        }
        User user = users.get(tokens.get(tokenKey)[1]);

        if (path.equals("/api/1.0/accounts/ping/")) {
            return status(200);
        }
        if (path.equals("/api/1.0/accounts/me/")) {
            if (method.equals("PUT")) {
                update(user, form);
            }
            return json(200, userJson(user));
        }
        if (method.equals("POST") && path.equals("/api/1.0/accounts/logout/")) {
            tokens.remove(tokenKey);
            return status(200);
        }
        if (path.equals("/api/2.0/delegations/")) {
            StringBuilder array = new StringBuilder("[");
            for (Delegation delegation : user.delegations) {
                array.append(array.length() > 1 ? ", " : "").append(delegationJson(delegation));
            }
            return json(200, array.append("]").toString());
        }
        if (method.equals("POST") && path.equals("/api/1.1/delegations/redeem/")) {
            Delegation delegation = delegations.get(text(form, "token"));
            if (delegation == null) {
                return status(404);
            }
            user.delegations.add(delegation);
            return status(201);
        }
        Matcher delegationPath = DELEGATION.matcher(path);
        if (delegationPath.matches()) {
            Delegation delegation = delegations.get(delegationPath.group(1));
            if (delegation == null) {
                return status(404);
            }
            if (method.equals("DELETE")) {
                return status(user.delegations.remove(delegation) ? 204 : 404);
            }
            return json(200, delegationJson(delegation));
        }
        Matcher panelPath = PANEL.matcher(path);
        if (panelPath.matches()) {
            Panel panel = panels.get(Integer.valueOf(panelPath.group(1)));
            if (panel == null || !holds(user, panel)) {
                return status(401);
            }
            if (panelPath.group(2).equals("partial")) {
                return json(200, "{\"partial\": " + panel.partial + "}");
            }
            if (method.equals("PUT")) {
                String state = text(form, "state");
                if (!STATES.contains(state) || (state.equals("part_on") && !panel.partial)) {
                    return status(400);
                }
                panel.state = state;
            }
            return json(200, "{\"state\": " + quote(panel.state) + "}");
        }
        return status(404);
    }

    private Reply create(Map<String, byte[]> form) {
        String username = text(form, "username");
        if (username == null || text(form, "password") == null || users.containsKey(username)) {
            return status(400);
        }
        User user = new User();
        user.id = nextId++;
        user.username = username;
        user.password = text(form, "password");
        update(user, form);
        users.put(username, user);
        return status(201);
    }

    private Reply login(Map<String, byte[]> form) {
        User user = users.get(text(form, "username"));
        if (!apiKey.equals(text(form, "api_key")) || user == null || !user.password.equals(text(form, "password"))) {
            return status(401);
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        tokens.put(key, new String[]{secret, user.username});
        return json(200, "{\"token_key\": " + quote(key) + ", \"token_secret\": " + quote(secret) + ", \"user_id\": \"" + user.id + "\"}");
    }

    private static void update(User user, Map<String, byte[]> form) {
        if (form.containsKey("first_name")) user.firstName = text(form, "first_name");
        if (form.containsKey("last_name")) user.lastName = text(form, "last_name");
        if (form.containsKey("email")) user.email = text(form, "email");
        if (form.containsKey("cgu_accepted")) user.cguAccepted = "1".equals(text(form, "cgu_accepted"));
        if (form.containsKey("avatar")) user.avatar = form.get("avatar");
    }

    private static boolean holds(User user, Panel panel) {
        for (Delegation delegation : user.delegations) {
            if (delegation.panel == panel) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the key of the token the request is signed with, or null when its signature, consumer
     * or token is not valid.
     */
    private String authenticate(final HttpExchange exchange) {
        HttpParameters oauth = OAuth.oauthHeaderToParamsMap(exchange.getRequestHeaders().getFirst("Authorization"));
        String consumerKey = OAuth.percentDecode(oauth.getFirst(OAuth.OAUTH_CONSUMER_KEY));
        String tokenKey = OAuth.percentDecode(oauth.getFirst(OAuth.OAUTH_TOKEN));
        String signature = OAuth.percentDecode(oauth.getFirst(OAuth.OAUTH_SIGNATURE));
        if (!apiKey.equals(consumerKey) || !tokens.containsKey(tokenKey) || signature == null) {
            return null;
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            oauth.putAll(OAuth.decodeForm(query));
        }
        final String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                + (query != null ? "?" + query : "");
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(apiSecret);
        signer.setTokenSecret(tokens.get(tokenKey)[0]);
        try {
            String expected = signer.sign(new ServerRequest(exchange.getRequestMethod(), url), oauth);
            return expected.equals(signature) ? tokenKey : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The received request, as signpost's signer reads it. */
    private static final class ServerRequest implements oauth.signpost.http.HttpRequest {
        private final String method;
        private final String url;

        ServerRequest(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override public String getMethod() { return method; }
        @Override public String getRequestUrl() { return url; }
        @Override public void setRequestUrl(String url) { throw new UnsupportedOperationException(); }
        @Override public void setHeader(String name, String value) { throw new UnsupportedOperationException(); }
        @Override public String getHeader(String name) { return null; }
        @Override public Map<String, String> getAllHeaders() { return new HashMap<>(); }
        @Override public InputStream getMessagePayload() { return null; }
        @Override public String getContentType() { return null; }
        @Override public Object unwrap() { return this; }
    }

    // ---------------------------------------------------------------- representations

    private static String userJson(User user) {
        return "{\"model\": \"accounts.user\", \"pk\": " + user.id + ", \"fields\": {\"first_name\": " + quote(user.firstName)
                + ", \"last_name\": " + quote(user.lastName) + ", \"email\": " + quote(user.email)
                + ", \"cgu_accepted\": " + user.cguAccepted + "}}";
    }

    private String delegationJson(Delegation delegation) {
        Panel panel = delegation.panel;
        String logoUrl = panel.logo ? quote("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + port + "/logos/" + panel.pk + ".png") : "null";
        return "{\"model\": \"delegations.delegation\", \"pk\": " + delegation.pk + ", \"fields\": {\"token\": "
                + quote(delegation.token) + ", \"creation_time\": " + quote(delegation.creationTime) + ", \"verified\": "
                + delegation.verified + ", \"radius\": " + delegation.radius + ", \"panel\": {\"model\": \"panels.panel\", \"pk\": "
                + panel.pk + ", \"fields\": {\"owner_first_name\": " + quote(panel.ownerFirstName) + ", \"owner_last_name\": "
                + quote(panel.ownerLastName) + ", \"street_number\": " + quote(panel.streetNumber) + ", \"street_name\": "
                + quote(panel.streetName) + ", \"zip_code\": " + quote(panel.zipCode) + ", \"city\": " + quote(panel.city)
                + ", \"branding_logo_url\": " + logoUrl + ", \"latitude\": " + panel.latitude + ", \"longitude\": "
                + panel.longitude + "}}}}";
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static byte[] logoPng() throws IOException {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, 0x005EB8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- multipart/form-data

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            return parts;
        }
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundaryMatcher.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
