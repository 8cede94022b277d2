// Stand-in for the operator's HTTP API, the parts the app's profile.ProfileStorage,
// network.ServerRequestSender and rates.RateFetcher use: UploadDownloadFile.do (chat files),
// profilePictureHandler.do (profile pictures, nickname and email) and api/salamAPI.jsp (first
// profile set-up, offer, call rates). Requests and replies are the ones ProfileStorage,
// ims/transfer/FileDownloader, ProgressMultipartEntity, ServerRequestSender and RateFetcher make
// and read.
package operatorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The HTTP API on 127.0.0.1. Every request carries user, password and nonce (query or form
 * parts); password must be the MD5 hex of nonce + user + the user's password, else the reply is
 * status 401. Text replies are "&lt;r&gt;status=N,name=value,...&lt;/r&gt;" with URL-encoded
 * values.
 * <ul>
 * <li>.../UploadDownloadFile.do, multipart with part "file": keeps the file, replies status 200
 * and fileName, the name to download it by.</li>
 * <li>.../UploadDownloadFile.do?fileName=..: the kept file's bytes, or status 404.</li>
 * <li>.../profilePictureHandler.do, multipart with part "file": the user's new picture, status
 * 200.</li>
 * <li>.../profilePictureHandler.do?fileName=number: that number's picture as image/jpeg, or
 * status 404.</li>
 * <li>.../profilePictureHandler.do?nickname=..&amp;email=..: stores them, status 200.</li>
 * <li>.../profilePictureHandler.do with credentials only: status 200, nickname, email and
 * photoUrl ("null" when unset).</li>
 * </ul>
 * .../api/salamAPI.jsp replies in text "errorCode=N&lt;br/&gt;...". A request with an empty nonce,
 * signed as above with the empty nonce, gets "errorCode=106&lt;br/&gt;nonce=..", a nonce good for
 * one request signed with it; that request is answered by its requesttype:
 * <ul>
 * <li>4 with nickname and email: stores them, errorCode=0; errorCode=5904 when the user has a
 * nickname already (the profile was set up before).</li>
 * <li>5: errorCode=0 and, after "&lt;br/&gt;", the user's offer type (0 for none).</li>
 * <li>2 with tvNumber (a dialing code): "errorCode=0;code;rate", the rate per minute the table
 * holds for that code; a code with no rate is status 404.</li>
 * </ul>
 * Unsigned requests get errorCode=401, unknown request types errorCode=400.
 */
final class HttpApi {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File files;
    private final File pictures;
    private final Map<String, String> users;
    private final Map<String, String> nicknames = new ConcurrentHashMap<>();
    private final Map<String, String> emails = new ConcurrentHashMap<>();
    private final Map<String, Integer> offerTypes = new ConcurrentHashMap<>();
    /** The call rate per minute of each dialing code, as text (e.g. "0.15"). */
    private final Map<String, String> rates = new ConcurrentHashMap<>();
    /** Nonces handed out by api/salamAPI.jsp and not used yet, as user + " " + nonce. */
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong uploads = new AtomicLong();

    HttpApi(int port, File folder, Map<String, String> users) throws IOException {
        this.users = users;
        files = new File(folder, "files");
        pictures = new File(folder, "pictures");
        files.mkdirs();
        pictures.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "<r>status=500</r>");
            } finally {
                exchange.close();
            }
        });
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, MultipartForm.Part> form = contentType != null && contentType.startsWith("multipart/form-data")
                ? MultipartForm.parse(body, contentType) : new HashMap<>();
        for (Map.Entry<String, MultipartForm.Part> part : form.entrySet()) {
            if (part.getValue().fileName == null) {
                params.put(part.getKey(), part.getValue().text());
            }
        }
        if (path.endsWith("/api/salamAPI.jsp")) {
            handleApi(exchange, params);
            return;
        }
        boolean fileTransfer = path.endsWith("/UploadDownloadFile.do");
        if (!fileTransfer && !path.endsWith("/profilePictureHandler.do")) {
            reply(exchange, 404, "<r>status=404</r>");
            return;
        }
        String user = params.get("user");
        if (!isSigned(user, params.get("password"), params.get("nonce"))) {
            reply(exchange, 200, "<r>status=401</r>");
            return;
        }
        MultipartForm.Part upload = form.get("file");
        String fileName = params.get("fileName");
        if (fileTransfer && upload != null) {
            String name = uploads.incrementAndGet() + "-" + upload.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(files, name).toPath(), upload.data);
            reply(exchange, 200, "<r>status=200,fileName=" + encode(name) + "</r>");
        } else if (fileTransfer) {
            sendFile(exchange, files, fileName, "application/octet-stream");
        } else if (upload != null) {
            Files.write(new File(pictures, user + ".jpg").toPath(), upload.data);
            reply(exchange, 200, "<r>status=200</r>");
        } else if (fileName != null) {
            sendFile(exchange, pictures, fileName + ".jpg", "image/jpeg");
        } else if (params.containsKey("nickname")) {
            nicknames.put(user, params.get("nickname"));
            emails.put(user, params.containsKey("email") ? params.get("email") : "");
            reply(exchange, 200, "<r>status=200</r>");
        } else {
            String photoUrl = new File(pictures, user + ".jpg").exists()
                    ? "http://" + exchange.getRequestHeaders().getFirst("Host") + path + "?fileName=" + encode(user)
                    : "null";
            reply(exchange, 200, "<r>status=200,nickname=" + encode(valueOrNull(nicknames.get(user)))
                    + ",email=" + encode(valueOrNull(emails.get(user))) + ",photoUrl=" + encode(photoUrl) + "</r>");
        }
    }

    /** Sets the offer type (1 or 2; 0 for none) that api/salamAPI.jsp request 5 answers user. */
    void setOfferType(String user, int type) {
        offerTypes.put(user, type);
    }

    /** Sets the call rate (per minute) that api/salamAPI.jsp request 2 answers for a dialing code. */
    void setRate(String dialingCode, String rate) {
        rates.put(dialingCode, rate);
    }

    /** api/salamAPI.jsp: hands out a nonce, or answers a request signed with one. */
    private void handleApi(HttpExchange exchange, Map<String, String> params) throws IOException {
        String user = params.get("user");
        String nonce = params.get("nonce");
        if (nonce == null || nonce.isEmpty()) {
            if (!isSigned(user, params.get("password"), "")) {
                reply(exchange, 200, "errorCode=401");
                return;
            }
            String issued = Long.toHexString(random.nextLong());
            nonces.add(user + " " + issued);
            reply(exchange, 200, "errorCode=106<br/>nonce=" + issued);
            return;
        }
        if (!nonces.remove(user + " " + nonce) || !isSigned(user, params.get("password"), nonce)) {
            reply(exchange, 200, "errorCode=401");
            return;
        }
        String type = params.get("requesttype");
        if ("4".equals(type)) {
            if (nicknames.containsKey(user)) {
                reply(exchange, 200, "errorCode=5904");
                return;
            }
            nicknames.put(user, params.containsKey("nickname") ? params.get("nickname") : "");
            emails.put(user, params.containsKey("email") ? params.get("email") : "");
            reply(exchange, 200, "errorCode=0");
        } else if ("5".equals(type)) {
            reply(exchange, 200, "errorCode=0<br/>" + offerTypes.getOrDefault(user, 0));
        } else if ("2".equals(type)) {
            String code = params.get("tvNumber");
            String rate = code == null ? null : rates.get(code);
            if (rate == null) {
                reply(exchange, 404, "errorCode=404");
                return;
            }
            reply(exchange, 200, "errorCode=0;" + code + ";" + rate);
        } else {
            reply(exchange, 200, "errorCode=400");
        }
    }

    /** True when digest is the MD5 hex of nonce + user + user's password, as the app signs. */
    private boolean isSigned(String user, String digest, String nonce) {
        String password = user == null ? null : users.get(user);
        return password != null && digest != null && digest.equals(md5Hex(nonce + user + password));
    }

    /** Sends folder/name as contentType, or status 404 when there is no such file there. */
    private static void sendFile(HttpExchange exchange, File folder, String name, String contentType) throws IOException {
        File file = name == null ? null : new File(folder, name);
        if (file == null || !name.equals(file.getName()) || !file.isFile()) {
            reply(exchange, 200, "<r>status=404</r>");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String valueOrNull(String value) {
        return value == null ? "null" : value;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
