/*
 * Serves the auth, licence and download endpoints the app calls, plus a Codex release listing,
 * from one local HTTP server whose files are built in memory by the constructor. Accounts come
 * from the constructor's pairs. Mailed codes and issued tokens live in concurrent maps. pointApp
 * sets the system properties that name these hosts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN, not the real service. One small HTTP server on 127.0.0.1 that stands for two hosts the
 * app can't reach here:
 * - the vendor's host (zennonex.host): Supabase-style auth (password sign-in, a mailed 6-digit code,
 *   its verification; the "mail" is printed to standard output), the licence endpoint, which always
 *   refuses, and the public storage bucket with phone-latest.json and Claude Code's
 *   claude-latest.json, each with its file and real sha256;
 * - GitHub's latest-release API for Codex (zennonex.codex.releases), with the tar.gz built from
 *   stubs/codex.
 * The accounts it knows are given at start as email/password pairs.
 */
public final class VendorHost {

    public final int port;
    /** Publishes wrong hashes beside every file, for tests of the hash checks. */
    public volatile boolean wrongHashes;

    private final HttpServer http;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> mailed = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bucket = new ConcurrentHashMap<>();
    private final byte[] codexTarGz;

    public VendorHost(String stubsDir, String... emailPassword) throws Exception {
        for (int i = 0; i + 1 < emailPassword.length; i += 2) accounts.put(emailPassword[i], emailPassword[i + 1]);
        // A newer phone build: bytes of its own, so the download shows progress and a real hash.
        byte[] apk = new byte[300_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + i / 977);
        bucket.put("zennonex-phone-0.5.0.apk", apk);
        bucket.put("claude-2.0.0", Files.readAllBytes(new File(stubsDir, "claude").toPath()));
        codexTarGz = tarGz("codex", Files.readAllBytes(new File(stubsDir, "codex").toPath()));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vendor-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        port = http.getAddress().getPort();
    }

    public String host() { return "http://127.0.0.1:" + port; }

    /** Points the app's settings at this host. */
    public VendorHost pointApp() {
        System.setProperty("zennonex.host", host());
        System.setProperty("zennonex.codex.releases", host() + "/repos/openai/codex/releases/latest");
        return this;
    }

    /** The code last mailed to this address (what the user reads in the mail). */
    public String mailedCode(String email) { return mailed.get(email); }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery();
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            String storage = "/storage/v1/object/public/downloads/";
            if (path.startsWith(storage)) {
                String name = path.substring(storage.length());
                if (name.equals("phone-latest.json")) json(x, 200, manifest("0.5.0", "zennonex-phone-0.5.0.apk"));
                else if (name.equals("claude-latest.json")) json(x, 200, manifest("2.0.0", "claude-2.0.0"));
                else if (bucket.containsKey(name)) send(x, 200, "application/octet-stream", bucket.get(name));
                else json(x, 404, new JSONObject().put("message", "Object not found"));
            } else if (path.equals("/repos/openai/codex/releases/latest")) {
                String name = "codex-aarch64-unknown-linux-musl.tar.gz";
                json(x, 200, new JSONObject().put("tag_name", "rust-v0.50.0").put("assets", new JSONArray()
                        .put(new JSONObject().put("name", name).put("size", codexTarGz.length)
                                .put("digest", "sha256:" + sha256(codexTarGz))
                                .put("browser_download_url", host() + "/download/" + name))));
            } else if (path.startsWith("/download/")) {
                // Any name under /download/ gets the one Codex archive, whereas GitHub serves an
                // asset only at its own URL.
                send(x, 200, "application/gzip", codexTarGz);
            } else if (path.equals("/auth/v1/token") && query.contains("grant_type=password")) {
                String email = body.optString("email");
                if (body.optString("password").equals(accounts.get(email)) && !email.isEmpty()) json(x, 200, session(email));
                else json(x, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"));
            } else if (path.equals("/auth/v1/otp")) {
                String email = body.optString("email");
                if (!accounts.containsKey(email)) {
                    json(x, 422, new JSONObject().put("msg", "Signups not allowed for otp"));
                    return;
                }
                String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
                mailed.put(email, code);
                System.out.println("[vendor stand-in] mail to " + email + ": 잇츠톰 인증번호 " + code);
                json(x, 200, new JSONObject());
            } else if (path.equals("/auth/v1/verify")) {
                String email = body.optString("email");
                // This stub checks only email and token and ignores the type field that Supabase's
                // verify endpoint uses to tell kinds of code apart.
                if (body.optString("token").equals(mailed.remove(email))) json(x, 200, session(email));
                else json(x, 403, new JSONObject().put("msg", "Token has expired or is invalid"));
            } else if (path.equals("/functions/v1/license")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !sessions.containsKey(auth.replaceFirst("^Bearer ", ""))) {
                    json(x, 401, new JSONObject().put("message", "Invalid JWT"));
                } else {
                    json(x, 200, new JSONObject().put("ok", false).put("badge", "")
                            .put("message", "이용 권한이 없어요. 이용 신청을 하면 7일 무료예요."));
                }
            } else {
                json(x, 404, new JSONObject().put("message", "not found"));
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Unlike a Supabase session, this one has no refresh_token or expiry; its token stays valid
     * for as long as this server runs.
     */
    private JSONObject session(String email) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        return new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("user", new JSONObject().put("email", email));
    }

    private JSONObject manifest(String version, String file) throws Exception {
        byte[] b = bucket.get(file);
        return new JSONObject().put("version", version).put("file", file).put("size", b.length)
                .put("sha256", sha256(b));
    }

    private static void json(HttpExchange x, int code, JSONObject o) throws IOException {
        send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    private String sha256(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte d : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", d));
        return (wrongHashes && b.length > 0) ? hex.reverse().toString() : hex.toString();
    }

    /** A ustar archive of one executable file, gzipped. */
    private static byte[] tarGz(String name, byte[] file) throws IOException {
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, "0000755");
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        put(h, 124, String.format("%011o", file.length));
        put(h, 136, "00000000000");
        h[156] = '0';
        put(h, 257, "ustar");
        put(h, 263, "00");
        for (int i = 148; i < 156; i++) h[i] = ' ';
        int sum = 0;
        for (byte b : h) sum += b & 0xff;
        put(h, 148, String.format("%06o", sum));
        h[154] = 0;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
            gz.write(h);
            gz.write(file);
            gz.write(new byte[(512 - file.length % 512) % 512 + 1024]);
        }
        return bo.toByteArray();
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
    }
}
