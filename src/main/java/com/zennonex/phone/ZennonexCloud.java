/*
 * Keeps one account session for the app in a private preferences file and uses it for two links to
 * a PC through the same server. Password or mailed-code login goes through auth and send, and keep
 * stores the returned token and email. Every later call attaches that token as a bearer header.
 * startRelay runs a daemon thread that polls for tasks left for the phone, runs each with the
 * currently chosen agent and posts the answer back. askPc posts a task for the PC and polls for
 * its answer for up to two minutes. Both links need a stored token and an ok licence, and logout
 * stops the relay before wiping the file.
 */
package com.zennonex.phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * 잇츠톰 계정(PC 잇츠톰과 같은 계정): 비밀번호·메일 인증번호 로그인, 세션 보관, 그리고 PC 연결.
 * PC 연결(폰이 PC 의 일을 받아 하는 relay, PC 에 일을 맡기는 askPc)은 이용 권한이 있을 때만 돈다.
 */
final class ZennonexCloud {

    /**
     * Thrown by askPc when there is no token or the licence refresh is not ok; CloudTest compares
     * against this exact text.
     */
    static final String NEED = "PC 연결은 잇츠톰 이용 신청 후에 쓸 수 있어요.";

    private static ZennonexCloud shared;

    /**
     * Synchronized so that concurrent first calls build only one instance; the Context passed on
     * later calls is ignored.
     */
    static synchronized ZennonexCloud get(Context c) {
        if (shared == null) shared = new ZennonexCloud(c);
        return shared;
    }

    private final Context ctx;
    /**
     * Holds the thread that currently owns the relay loop, or null. It is volatile because the
     * loop reads it from its own thread on each pass.
     */
    private volatile Thread relay;

    private ZennonexCloud(Context c) {
        // The application context is kept so the long-lived singleton never holds an Activity.
        ctx = c.getApplicationContext();
    }

    private SharedPreferences sp() {
        return ctx.getSharedPreferences("zennonex_cloud", Context.MODE_PRIVATE);
    }

    /**
     * Only checks that a token is stored; an expired token still counts until a call fails.
     */
    boolean loggedIn() { return !sp().getString("token", "").isEmpty(); }

    String email() { return sp().getString("email", ""); }

    // ---- 로그인 ----

    void passwordLogin(String email, String password) throws Exception {
        keep(auth("/auth/v1/token?grant_type=password",
                new JSONObject().put("email", email).put("password", password), "로그인하지 못했어요"));
    }

    /** 메일로 6자리 인증번호를 보내게 한다. verifyCode 가 쓰도록 메일 주소를 기억한다. */
    void sendCode(String email) throws Exception {
        auth("/auth/v1/otp", new JSONObject().put("email", email), "인증번호를 보내지 못했어요");
        // Runs only after auth has returned, since a failed request throws first; verifyCode reads
        // this address back.
        sp().edit().putString("otp_email", email).apply();
    }

    void verifyCode(String code) throws Exception {
        String email = sp().getString("otp_email", "");
        // sendCode must succeed first, otherwise there is no address to verify against.
        if (email.isEmpty()) throw new Exception("먼저 메일로 인증번호를 받아 주세요");
        keep(auth("/auth/v1/verify", new JSONObject().put("type", "email").put("email", email)
                .put("token", code), "인증번호를 확인하지 못했어요"));
    }

    void logout() {
        // The relay is stopped first so the loop does not keep polling with a cleared, empty
        // token; clear also drops any pending otp_email.
        stopRelay();
        sp().edit().clear().apply();
    }

    /**
     * getString throws when access_token is absent, so a reply without a token writes nothing.
     * otp_email is removed, so a new code is needed for the next code login.
     */
    private void keep(JSONObject session) throws Exception {
        JSONObject user = session.optJSONObject("user");
        sp().edit().putString("token", session.getString("access_token"))
                .putString("email", user != null ? user.optString("email") : "")
                .remove("otp_email").apply();
    }

    private static JSONObject auth(String path, JSONObject body, String fail) throws Exception {
        try {
            return send("POST", path, body, "");
        } catch (Exception e) {
            // Puts the caller's text before the server's reason. For example, a wrong password
            // yields 로그인하지 못했어요 (Invalid login credentials).
            throw new Exception(fail + " (" + e.getMessage() + ")");
        }
    }

    /** 세션 토큰을 붙여 서버를 부른다. */
    JSONObject call(String method, String path, JSONObject body) throws Exception {
        return send(method, path, body, sp().getString("token", ""));
    }

    /** JSON 요청 하나. 4xx·5xx 는 서버가 준 이유를 메시지로 던진다. */
    private static JSONObject send(String method, String path, JSONObject body, String token)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Updater.HOST + path).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(40_000);
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // Auth requests pass an empty token, so they go out without an Authorization header.
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For error codes the body comes from the error stream, which can be null; the text
            // then stays empty.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream i = in) {
                    text = new String(Updater.readAll(i), StandardCharsets.UTF_8).trim();
                }
            }
            // A body that is not a JSON object becomes an empty object, so callers' optString
            // lookups return empty strings.
            JSONObject o = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (code >= 400) {
                // The first non-empty key in this order wins. For a body with msg a and error b,
                // the message is a; with none of the keys, it is HTTP plus the code, e.g. HTTP
                // 500.
                for (String k : new String[]{"error_description", "msg", "message", "error"}) {
                    if (!o.optString(k).isEmpty()) throw new Exception(o.optString(k));
                }
                throw new Exception("HTTP " + code);
            }
            return o;
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            c.disconnect();
        }
    }

    // ---- PC 연결 ----

    /** PC 가 폰에 남긴 일을 받아 지금 고른 AI 로 하고 답을 돌려주는 루프. 권한이 있어야 돈다. */
    synchronized void startRelay() {
        // Uses the cached licence without contacting the server. A second start while a thread
        // exists does nothing.
        if (relay != null || !loggedIn() || !License.cached(ctx).ok) return;
        Thread t = new Thread(this::relayLoop, "pc-relay");
        t.setDaemon(true);
        // Assigned before start so the loop's first identity check already matches this thread.
        relay = t;
        t.start();
    }

    synchronized void stopRelay() {
        Thread t = relay;
        // Clearing the field ends the loop at its next check, even if the interrupt lands outside
        // a blocking call.
        relay = null;
        if (t != null) t.interrupt();
    }

    private void relayLoop() {
        while (relay == Thread.currentThread()) {
            try {
                JSONObject task = call("GET", "/functions/v1/relay?for=phone", null);
                // An empty reply, or one without an id, means no work; the loop polls again after
                // three seconds.
                if (task.optString("id").isEmpty()) {
                    Thread.sleep(3000);
                    continue;
                }
                // One-element arrays let the anonymous listener hand the result back to this
                // thread.
                final String[] out = new String[1];
                final boolean[] bad = new boolean[1];
                CountDownLatch done = new CountDownLatch(1);
                Agents.current(ctx).run(task.optString("task"), Agents.model(ctx), null,
                        new ClaudeRuntime.Listener() {
                            @Override public void status(String s) { }
                            @Override public void done(String text, boolean error) {
                                out[0] = text;
                                bad[0] = error;
                                done.countDown();
                            }
                        });
                // Blocks until the agent reports done. An interrupt here ends the loop through the
                // InterruptedException branch.
                done.await();
                call("POST", "/functions/v1/relay", new JSONObject().put("id", task.getString("id"))
                        .put("answer", out[0]).put("error", bad[0]));
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Network, server or JSON failures pause ten seconds before the next poll instead
                // of ending the thread.
                try { Thread.sleep(10_000); } catch (InterruptedException x) { return; }
            }
        }
    }

    /** PC 잇츠톰에 일을 맡기고 답을 기다린다(Codex 도구 제한 130초 안). */
    String askPc(String task) throws Exception {
        // Unlike startRelay, this asks the server for a fresh licence state on each call.
        if (!loggedIn() || !License.refresh(ctx).ok) throw new Exception(NEED);
        String id = call("POST", "/functions/v1/pc-ask", new JSONObject().put("task", task)).getString("id");
        // With a two-second pause per poll, the 120-second window allows about sixty polls before
        // the timeout message.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            JSONObject r = call("GET", "/functions/v1/pc-ask?id=" + URLEncoder.encode(id, "UTF-8"), null);
            if (r.optBoolean("done")) {
                // A task that finished but failed surfaces its answer text as the exception
                // message.
                if (r.optBoolean("error")) throw new Exception(r.optString("answer"));
                return r.optString("answer");
            }
            Thread.sleep(2000);
        }
        throw new Exception("PC 잇츠톰이 제때 답하지 않았어요");
    }
}
