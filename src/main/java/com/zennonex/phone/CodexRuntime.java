/*
 * Installs, configures and drives a command-line agent binary on the device, and implements the
 * Agent interface as a process-wide singleton. install reads the latest release metadata and
 * streams the gzip tar archive through a progress counter and a SHA-256 digest. It extracts the
 * first tar entry while rewriting a hard-coded resolver path, then records the version. Every
 * process launch goes through command, which rewrites the resolver file, may refresh the
 * certificate bundle and sets the environment. run hands work to a background thread that writes
 * the prompt to stdin and turns JSON event lines into status and final-answer callbacks, with
 * running, taken, threadId and lastRun carrying state between calls.
 */
package com.zennonex.phone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** OpenAI Codex CLI (GitHub 바이너리) 설치·실행·ChatGPT 로그인 관리. */
final class CodexRuntime implements Agent {

    /**
     * Name of the release asset that install looks for; only an asset with exactly this name is
     * accepted.
     */
    private static final String ASSET =
            "codex-aarch64-unknown-linux-musl.tar.gz";
    /**
     * Release metadata endpoint; the zennonex.codex.releases system property replaces it,
     * otherwise the latest-release URL is used.
     */
    private static final String RELEASES = System.getProperty("zennonex.codex.releases",
            "https://api.github.com/repos/openai/codex/releases/latest");

    /**
     * Lazily created singleton; get is synchronized, so concurrent first calls build only one
     * instance.
     */
    private static CodexRuntime shared;

    static synchronized CodexRuntime get(Context ctx) {
        if (shared == null) shared = new CodexRuntime(ctx);
        return shared;
    }

    /**
     * The application context is kept, so the singleton does not hold on to an activity.
     */
    private final Context ctx;
    /**
     * Layout under files/codex: home is the working directory and HOME and holds the resolver file
     * r; home/.codex is CODEX_HOME and holds the models cache; beside them sit the binary,
     * version.txt, cacert.pem and the temporary codex.download.
     */
    private final File root;
    private final File home;
    private final File codexHome;
    private final File bin;

    /**
     * Conversation thread id from the last run's thread.started event, reused for resume;
     * resetConversation clears it.
     */
    private String threadId;
    /**
     * Time the last run finished, successful or not; runBlocking resumes the thread only within 30
     * minutes of it.
     */
    private long lastRun;

    /**
     * Non-null only while a run's process is alive; busy and cancel read it, and runBlocking
     * clears it in its finally block.
     */
    private volatile Process running;
    /** run 이 일을 맡은 뒤 일꾼 스레드가 프로세스를 띄우기 전에도 다음 run 을 막는다. */
    private volatile boolean taken;

    private CodexRuntime(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        root = new File(this.ctx.getFilesDir(), "codex");
        home = new File(root, "home");
        codexHome = new File(home, ".codex");
        bin = new File(root, "codex");
    }

    @Override public String name() { return "ChatGPT"; }

    @Override public boolean installed() {
        // A binary whose executable bit could not be set counts as not installed.
        return bin.isFile() && bin.canExecute();
    }

    @Override public boolean busy() { return running != null; }

    @Override public void cancel() {
        Process p = running;
        // Destroying the process ends the reader loop in runBlocking at EOF, and that finally
        // block then clears running; cancel itself changes no field.
        if (p != null) p.destroy();
    }

    @Override public void resetConversation() {
        threadId = null;
    }

    /**
     * Returns the tag written by the last successful install, or an empty string when version.txt
     * is missing or unreadable, so install then proceeds.
     */
    String version() {
        try {
            return new String(Files.readAllBytes(new File(root, "version.txt").toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- 설치 ----

    /** GitHub latest 에서 현재 기기에 맞는 바이너리를 내려받아 설치. 버전이 같으면 건너뜀. */
    void install(ClaudeRuntime.Progress progress) throws Exception {
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        codexHome.mkdirs();

        progress.update("최신 버전 확인 중…");
        // get sends the JSON Accept header, and the whole body is parsed as one object.
        JSONObject release = new JSONObject(new String(
                get(RELEASES), StandardCharsets.UTF_8));
        // Strips a leading "rust-v" so the tag matches the bare version stored in version.txt.
        String tag = release.getString("tag_name").replaceFirst("^rust-v", "");
        // The download is skipped only when the binary is present and executable and its recorded
        // version equals this tag.
        if (installed() && tag.equals(version())) {
            progress.update("이미 최신 버전이에요 (" + tag + ")");
            return;
        }
        JSONArray assets = release.getJSONArray("assets");
        JSONObject asset = null;
        // The loop does not break, so if several assets share the name, the last one is used.
        for (int i = 0; i < assets.length(); i++) {
            if (ASSET.equals(assets.getJSONObject(i).optString("name"))) {
                asset = assets.getJSONObject(i);
            }
        }
        if (asset == null) throw new Exception("이 버전에는 안드로이드에 맞는 Codex 파일이 없어요");

        // The digest field looks like "sha256:<hex>"; without it expectedSha is empty and the
        // comparison after the download is skipped.
        String expectedSha = asset.optString("digest", "").replaceFirst("^sha256:", "");
        // A missing size gives 0, and CountingStream then reports no percentages.
        long totalBytes = asset.optLong("size");
        // The binary is written under a temporary name, so an interrupted download never replaces
        // a working binary.
        File tmp = new File(root, "codex.download");
        HttpURLConnection conn = (HttpURLConnection)
                new URL(asset.getString("browser_download_url")).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Stream order is network, then byte counter, then SHA-256, then gunzip, so the digest
        // covers the compressed archive as downloaded, not the extracted binary.
        try (InputStream raw = conn.getInputStream()) {
            CountingStream in = new CountingStream(raw, totalBytes, progress);
            DigestInputStream hashIn = new DigestInputStream(in, sha);
            GZIPInputStream gz = new GZIPInputStream(hashIn, 65536);
            // tar 의 첫 엔트리는 codex 바이너리. 512바이트 헤더에서 크기만 읽는다.
            byte[] header = new byte[512];
            readFully(gz, header);
            // In the tar header format the size field sits at offset 124 as octal ASCII digits;
            // for example "00000001750" parses to 1000 bytes.
            long size = Long.parseLong(
                    new String(header, 124, 11, StandardCharsets.US_ASCII).trim(), 8);
            try (OutputStream out = new FileOutputStream(tmp)) {
                // Only the first entry's data is copied; tar padding and any later entries stay in
                // the stream.
                copyPatched(gz, out, size);
            }
            // 남은 내려받기 데이터도 끝까지 읽어야 sha256 이 파일 전체를 덮는다.
            byte[] rest = new byte[65536];
            // Reads through hashIn, below the gzip layer, so the trailing compressed bytes also
            // reach the digest.
            while (hashIn.read(rest) > 0) { }
        } finally {
            conn.disconnect();
        }

        StringBuilder got = new StringBuilder();
        // Builds lowercase hex, which is compared case-insensitively against the published digest.
        for (byte b : sha.digest()) got.append(String.format("%02x", b));
        // On a mismatch the temporary file is deleted and any installed binary is left untouched.
        if (!expectedSha.isEmpty() && !expectedSha.equalsIgnoreCase(got.toString())) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new Exception("받은 파일의 확인값이 맞지 않아요. 다시 시도해 주세요");
        }
        // renameTo may fail when the target exists, so the old binary is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(bin)) {
            //noinspection ResultOfMethodCallIgnored
            bin.delete();
            if (!tmp.renameTo(bin)) throw new Exception("파일을 옮기지 못했어요");
        }
        //noinspection ResultOfMethodCallIgnored
        bin.setExecutable(true, false);
        // The version is written last, so an install that stops earlier leaves a mismatching
        // version.txt and the next install downloads again.
        Files.write(new File(root, "version.txt").toPath(), tag.getBytes(StandardCharsets.UTF_8));
        progress.update("설치 완료 (" + tag + ")");
    }

    /** Codex 바이너리 안의 하드코딩 경로를 안드로이드에서 되는 경로로 같은 길이로 바꿔 쓴다. */
    private static final byte[] OLD_PATH = "/etc/resolv.conf".getBytes(StandardCharsets.US_ASCII);
    /**
     * Both paths are 16 ASCII bytes, so the replacement keeps every offset in the binary
     * unchanged; /proc/self/cwd/r resolves to r in the process working directory, which command
     * sets to home.
     */
    private static final byte[] NEW_PATH = "/proc/self/cwd/r".getBytes(StandardCharsets.US_ASCII);

    /**
     * Copies exactly size bytes from in to out and replaces every occurrence of OLD_PATH with
     * NEW_PATH, including matches that span two reads.
     */
    private static void copyPatched(InputStream in, OutputStream out, long size) throws Exception {
        // The extra OLD_PATH length beyond the 1 MiB chunk leaves room for the bytes carried over
        // from the previous pass.
        byte[] buf = new byte[1048576 + OLD_PATH.length];
        int keep = 0;
        long left = size;
        while (left > 0) {
            // Never asks for more than the bytes left, so data after the tar entry stays in the
            // stream for the digest drain.
            int n = in.read(buf, keep, (int) Math.min(buf.length - keep, left));
            if (n < 0) throw new Exception("압축 파일이 중간에 끊겼어요");
            left -= n;
            int avail = keep + n;
            outer:
            for (int i = 0; i + OLD_PATH.length <= avail; i++) {
                if (buf[i] != OLD_PATH[0]) continue;
                for (int j = 1; j < OLD_PATH.length; j++) {
                    if (buf[i + j] != OLD_PATH[j]) continue outer;
                }
                System.arraycopy(NEW_PATH, 0, buf, i, NEW_PATH.length);
            }
            // While data remains, the last 15 bytes are held back because the next read might
            // complete a match that starts in them; for example, avail 1,048,576 sends 1,048,561
            // and keeps 15. On the final pass everything is written.
            int sendUpto = left > 0 ? Math.max(0, avail - (OLD_PATH.length - 1)) : avail;
            out.write(buf, 0, sendUpto);
            keep = avail - sendUpto;
            // Moves the held-back tail to the front of the buffer for the next read.
            System.arraycopy(buf, sendUpto, buf, 0, keep);
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; EOF before buf is full throws.
     */
    private static void readFully(InputStream in, byte[] buf) throws Exception {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) throw new Exception("압축 파일을 읽지 못했어요");
            off += n;
        }
    }

    /**
     * Reads the whole response into memory; an HTTP error status makes getInputStream throw, and
     * the exception propagates to the caller.
     */
    static byte[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** 다운로드 진행률을 Progress 로 흘려보내는 카운팅 입력. */
    private static final class CountingStream extends FilterInputStream {
        private final ClaudeRuntime.Progress progress;
        /**
         * shown starts at -1, so the first percentage is always reported; when size is 0 the
         * percentage stays -1 and nothing is reported.
         */
        private long got, shown = -1, size;

        CountingStream(InputStream base, long size, ClaudeRuntime.Progress progress) {
            super(base);
            this.size = size;
            this.progress = progress;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                got += n;
                // For example, size 52,428,800 with got 26,214,400 gives 50, shown as "50%
                // (25/50MB)".
                long pct = size > 0 ? got * 100 / size : -1;
                // Reports only when the whole-number percentage changes, which limits updates to
                // about one per percent.
                if (pct != shown) {
                    shown = pct;
                    progress.update("Codex 받는 중… " + pct + "%"
                            + " (" + got / 1048576 + "/" + size / 1048576 + "MB)");
                }
            }
            return n;
        }
    }

    // ---- 환경 ----

    /**
     * home/r — nameserver 목록. 패치된 바이너리가 /etc/resolv.conf 대신
     * 작업 디렉터리(home)의 r 을 읽는다.
     */
    private void writeResolv() {
        // The device's IPv4 DNS servers come first and fixed fallbacks follow, so the file has at
        // least two nameserver lines even when no active network is known.
        StringBuilder ns = new StringBuilder();
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm.getActiveNetwork();
            LinkProperties lp = active != null ? cm.getLinkProperties(active) : null;
            if (lp != null) {
                for (InetAddress a : lp.getDnsServers()) {
                    if (a instanceof Inet4Address) {
                        ns.append("nameserver ").append(a.getHostAddress()).append('\n');
                    }
                }
            }
        } catch (Exception ignored) { }
        ns.append("nameserver 8.8.8.8\nnameserver 1.1.1.1\n");
        try {
            // Write failures are ignored; the binary then reads whatever r already holds, if
            // anything.
            Files.write(new File(home, "r").toPath(),
                    ns.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }

    /** 기기 시스템 인증서를 PEM 묶음으로 모은다(7일마다 새로). */
    private File certBundle() {
        // The bundle is reused for 7 days (7 × 86,400,000 ms) after its last modification; an
        // older or missing bundle is rebuilt.
        File f = new File(root, "cacert.pem");
        if (f.isFile() && System.currentTimeMillis() - f.lastModified() < 7L * 86_400_000) {
            return f;
        }
        try (OutputStream out = new FileOutputStream(f)) {
            // Concatenates every file in the system certificate directory, each followed by a
            // newline; unreadable files are skipped, and the path is returned even if writing
            // fails.
            File[] files = new File("/system/etc/security/cacerts").listFiles();
            if (files != null) {
                for (File c : files) {
                    try {
                        out.write(Files.readAllBytes(c.toPath()));
                        out.write('\n');
                    } catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) { }
        return f;
    }

    /**
     * Every process launch goes through here, so each one rewrites home/r first and may refresh
     * the certificate bundle.
     */
    private ProcessBuilder command(String... args) {
        //noinspection ResultOfMethodCallIgnored
        home.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        codexHome.mkdirs();
        writeResolv();
        List<String> cmd = new ArrayList<>();
        cmd.add(bin.getAbsolutePath());
        cmd.addAll(Arrays.asList(args));
        // Using home as the working directory is what makes the patched /proc/self/cwd/r point at
        // the file writeResolv just wrote.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(home);
        Map<String, String> env = pb.environment();
        env.put("HOME", home.getAbsolutePath());
        env.put("CODEX_HOME", codexHome.getAbsolutePath());
        env.put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
        env.put("SSL_CERT_FILE", certBundle().getAbsolutePath());
        env.put("SHELL", "/system/bin/sh");
        env.put("PATH", "/system/bin:/system/xbin");
        env.put("TERM", "dumb");
        // The bearer token for the phone tool server travels in this variable, which runBlocking's
        // config names.
        env.put("ZENNONEX_PHONE_TOKEN", Token.get(ctx));
        return pb;
    }

    /**
     * stderr is merged into stdout, and stdin is closed at once so the command does not wait for
     * input.
     */
    private String runOnce(int timeoutSec, String... args) throws Exception {
        Process p = command(args).redirectErrorStream(true).start();
        // The watchdog destroys the process after timeoutSec, which closes its output and ends the
        // read loop below.
        destroyAfter(p, timeoutSec);
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        // waitFor bounds the wait after EOF, and destroy ends anything that is still running.
        p.waitFor(timeoutSec, TimeUnit.SECONDS);
        p.destroy();
        return out.toString("UTF-8");
    }

    /** sec 초 안에 끝나지 않은 p 를 끝내, 출력을 끝까지 읽는 쪽이 마냥 막히지 않게 한다. interrupt 하면 그만둔다. */
    static Thread destroyAfter(Process p, int sec) {
        // The thread is a daemon, so a pending watchdog never keeps the VM alive; when interrupted
        // it returns without destroying the process, and startLogin relies on that.
        Thread t = new Thread(() -> {
            try { if (!p.waitFor(sec, TimeUnit.SECONDS)) p.destroy(); } catch (InterruptedException ignored) { }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    // ---- 로그인 ----

    /** codex login status 출력으로 로그인 여부를 확인한다. */
    boolean loggedIn() {
        // The result is judged only from the output text; any exception, including a timeout,
        // counts as logged out.
        if (!installed()) return false;
        try {
            String out = runOnce(30, "login", "status");
            return out.contains("Logged in") && !out.contains("Not logged in");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The login process stays alive after the URL is returned so it can finish the sign-in; a new
     * startLogin destroys the previous one.
     */
    private volatile Process loginProc;

    /**
     * 로그인 시작 — codex login 을 띄우고 auth.openai.com 로그인 주소가 나올 때까지만
     * 읽는다. 프로세스는 살려두고 남은 출력은 뒤에서 비운다.
     */
    String startLogin() throws Exception {
        if (loginProc != null) loginProc.destroy();
        Process p = command("login").redirectErrorStream(true).start();
        loginProc = p;
        // Bounds the wait to 30 s: if no URL appears, the process is destroyed and readLine
        // returns null.
        Thread watchdog = destroyAfter(p, 30);
        BufferedReader in = new BufferedReader(new InputStreamReader(
                p.getInputStream(), StandardCharsets.UTF_8));
        Pattern url = Pattern.compile("https://auth\\.openai\\.com/\\S+");
        long deadline = System.currentTimeMillis() + 30_000;
        StringBuilder log = new StringBuilder();
        String line;
        // The deadline is checked only between lines; a readLine that blocks is ended by the
        // watchdog instead.
        while (System.currentTimeMillis() < deadline && (line = in.readLine()) != null) {
            log.append(line).append('\n');
            Matcher m = url.matcher(line);
            if (m.find()) {
                // Stops the watchdog so the login process outlives the 30 s limit while the user
                // signs in.
                watchdog.interrupt();
                // 이후 로그는 버려도 되지만 파이프를 막지 않게 드레인만.
                Thread drain = new Thread(() -> {
                    try { while (in.readLine() != null) { } } catch (Exception ignored) { }
                    // Clears the field only if no newer login has replaced this process.
                    if (loginProc == p) loginProc = null;
                });
                drain.setDaemon(true);
                drain.start();
                return m.group();
            }
        }
        p.destroy();
        // The collected output is included so the caller can show why no URL appeared.
        throw new Exception("로그인 주소를 받지 못했어요\n" + log);
    }

    void logout() {
        try { runOnce(30, "logout"); } catch (Exception ignored) { }
    }

    // ---- 모델 목록 ----

    /** models_cache.json 새로고침. */
    boolean refreshModels() {
        // Runs the models command only for its side effect of writing the cache; success is judged
        // by the file existing, so an older cache also counts.
        if (!installed()) return false;
        try {
            runOnce(45, "debug", "models");
        } catch (Exception ignored) { }
        return new File(codexHome, "models_cache.json").isFile();
    }

    boolean modelsStale() {
        File f = new File(codexHome, "models_cache.json");
        // The cache is stale when it is missing or older than 24 hours (86,400,000 ms).
        return !f.isFile() || System.currentTimeMillis() - f.lastModified() > 24L * 3600_000;
    }

    /** [slug, 표시이름] — 첫 항목은 기본값("기본 모델"). visibility 가 hide/none 인 건 빼고 priority 순. */
    List<String[]> models() {
        List<String[]> out = new ArrayList<>();
        // The empty slug stands for the default model: runBlocking adds no -m flag for an empty
        // model.
        out.add(new String[]{"", "기본 모델"});
        try {
            String body = new String(Files.readAllBytes(
                    new File(codexHome, "models_cache.json").toPath()), StandardCharsets.UTF_8);
            JSONArray arr = new JSONObject(body).optJSONArray("models");
            List<JSONObject> list = new ArrayList<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.getJSONObject(i);
                    String vis = m.optString("visibility");
                    // Entries with no slug, or with visibility hide or none, are dropped.
                    if (!m.optString("slug").isEmpty()
                            && !vis.equals("hide") && !vis.equals("none")) {
                        list.add(m);
                    }
                }
            }
            // Sorts by ascending priority, with a missing priority counting as 99; List.sort is
            // stable, so equal priorities keep file order. For example, priorities 3, missing and
            // 1 come out as 1, 3, missing.
            list.sort((a, b) -> Integer.compare(
                    a.optInt("priority", 99), b.optInt("priority", 99)));
            for (JSONObject m : list) {
                // display_name falls back to the slug.
                out.add(new String[]{m.getString("slug"), m.optString("display_name", m.getString("slug"))});
            }
        } catch (Exception ignored) { }
        // A read or parse error still leaves at least the default entry in the list.
        return out;
    }

    // ---- 실행 ----

    /** 두 CLI(Codex·Claude Code)에 요청 앞에 붙여 주는 에이전트 지침. */
    static final String INSTRUCTIONS = "너는 '잇츠톰 폰' — 사용자의 안드로이드 폰 안에서 도는 AI 에이전트다.\n"
            + "사용자는 폰 화면 위의 말풍선으로 일을 맡긴다. 폰 작업은 phone_* 도구로 직접 한다: "
            + "먼저 phone_screen 으로 화면을 읽고, 요소 번호로 phone_tap·phone_type 을 부른다. "
            + "동작 도구는 바뀐 화면을 함께 돌려준다.\n"
            + "PC 에서 할 일(PC 파일·엑셀·PC 브라우저 등)은 pc_ask 로 사용자의 PC 잇츠톰에 맡긴다.\n"
            + "앱은 phone_open 으로 연다. 웹 검색·사이트 작업은 잇츠톰 브라우저(browser_* 도구)로 뒤에서 한다 — 화면을 가리지 않는다. "
            + "결과를 직접 보여 줘야 하면 browser_show. 일이 끝나면 AI 가 연 탭은 browser_close.\n"
            + "돈이 나가거나(결제·송금), 메시지·메일을 실제로 보내거나, 무언가를 지우기 직전에는 멈추고 사용자에게 확인을 받는다.\n"
            + "비밀번호·인증번호는 사용자가 직접 넣게 한다.\n"
            + "기억: 너의 장기기억은 이 폰의 제네시스 뇌(memory_* 도구)에 있다. 사용자가 과거·사람·약속·선호를 물으면 먼저 memory_recall 로 핵심 낱말을 넣어 떠올린 뒤 답한다. 기억에 없는 사실(이름·약속·과거)은 절대 지어내지 말고 \"아직 안 배웠어요, 알려 주세요\"라고 한다.\n"
            + "사용자가 새 사실·선호·결정을 알려주면 그 자리에서 memory_save 로 새긴다. 기억을 바로잡으면 memory_forget 후 다시 memory_save.\n"
            + "일하는 방법: 여러 단계가 필요한 폰 작업은 시작 전에 memory_how 로 저장된 방법을 먼저 본다(있으면 그대로 따라 해서 헤매지 않는다). 새 방법으로 3번 이상 조작해 성공했으면 끝난 뒤 memory_save_how 로 짧게 새긴다. 저장된 방법이 이제 안 맞으면 memory_forget 후 새 방법을 저장한다.\n"
            + "답은 한국어로 짧고 분명하게. 마크다운 표는 쓰지 말고 짧은 문장이나 줄 목록으로.\n\n"
            + "사용자 요청:\n";

    /**
     * Returns at once. Because the method is synchronized and checks taken, a second call is
     * refused even in the gap before the worker sets running, and the refusal is reported through
     * listener.done as an error. resumeId is not used.
     */
    @Override public synchronized void run(String prompt, String model, String resumeId,
            ClaudeRuntime.Listener listener) {
        if (running != null || taken) {
            listener.done("이미 다른 일을 하고 있어요. 끝나거나 멈춘 뒤에 다시 맡겨 주세요.", true);
            return;
        }
        taken = true;
        Thread worker = new Thread(() -> runBlocking(prompt, model, listener), "codex-run");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Always ends with exactly one listener.done call, whether the process fails to start, reports
     * errors or finishes normally.
     */
    private void runBlocking(String prompt, String model, ClaudeRuntime.Listener listener) {
        String answer = "";
        String failure = null;
        try {
            // Options for the exec run: JSON event output, plus the phone MCP server at the local
            // URL, with its token taken from ZENNONEX_PHONE_TOKEN, which command sets.
            List<String> globals = new ArrayList<>(Arrays.asList(
                    "--json", "--skip-git-repo-check", "--dangerously-bypass-approvals-and-sandbox",
                    "-c", "mcp_servers.phone.url=\"http://127.0.0.1:47811/mcp\"",
                    "-c", "mcp_servers.phone.bearer_token_env_var=\"ZENNONEX_PHONE_TOKEN\"",
                    "-c", "mcp_servers.phone.tool_timeout_sec=130"));
            if (model != null && !model.isEmpty()) {
                globals.add("-m");
                globals.add(model);
            }
            List<String> argv = new ArrayList<>();
            argv.add("exec");
            // 30분 안에 이어지는 요청이면 이전 스레드를 이어 간다.
            if (threadId != null && System.currentTimeMillis() - lastRun < 30 * 60_000L) {
                argv.add("resume");
                argv.add(threadId);
            }
            argv.addAll(globals);
            // The trailing "-" goes with the prompt written to stdin below.
            argv.add("-");

            Process p = command(argv.toArray(new String[0])).start();
            // Set only after start succeeds, so cancel and busy see the live process.
            running = p;
            // stderr is drained and discarded so a full error pipe cannot stall the process while
            // stdout is being read.
            Thread drain = new Thread(() -> {
                try (InputStream err = p.getErrorStream()) {
                    byte[] b = new byte[8192];
                    //noinspection StatementWithEmptyBody
                    while (err.read(b) > 0) { }
                } catch (Exception ignored) { }
            });
            drain.setDaemon(true);
            drain.start();

            // Closing stdin after the instructions and prompt marks the end of input.
            try (OutputStream out = p.getOutputStream()) {
                out.write((INSTRUCTIONS + prompt).getBytes(StandardCharsets.UTF_8));
            }

            listener.status("생각하는 중…");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines that look like JSON objects are parsed; other output and malformed
                // lines are skipped.
                if (!line.startsWith("{")) continue;
                JSONObject ev;
                try {
                    ev = new JSONObject(line);
                } catch (Exception e) {
                    continue;
                }
                String type = ev.optString("type");
                if (type.equals("thread.started")) {
                    // Keeps the previous id if the event lacks one.
                    threadId = ev.optString("thread_id", threadId);
                } else if (type.equals("item.started") || type.equals("item.completed")) {
                    JSONObject item = ev.optJSONObject("item");
                    if (item == null) continue;
                    String itype = item.optString("type");
                    if (itype.equals("agent_message") && type.equals("item.completed")) {
                        // Each completed agent message replaces the previous one, so the last
                        // message becomes the answer.
                        answer = item.optString("text", answer);
                    } else if (itype.equals("mcp_tool_call") && type.equals("item.started")) {
                        listener.status(ClaudeRuntime.doing(item.optString("tool")));
                    } else if (itype.equals("web_search") && type.equals("item.started")) {
                        listener.status("웹에서 찾는 중…");
                    }
                } else if (type.equals("turn.failed") || type.equals("error")) {
                    JSONObject err = ev.optJSONObject("error");
                    // A later failure overwrites an earlier one, and a nested error message is
                    // preferred over a top-level one.
                    failure = err != null ? err.optString("message")
                            : ev.optString("message", "Codex 오류");
                }
            }
            p.waitFor();
        } catch (Exception e) {
            failure = "Codex 를 실행하지 못했어요: " + e.getMessage();
        } finally {
            // Cleared on every path so the next run is accepted; lastRun is stamped even after a
            // failure.
            running = null;
            taken = false;
            lastRun = System.currentTimeMillis();
        }
        // A failure that mentions 401, login or auth is replaced by a request to sign in again.
        if (failure != null && (failure.contains("401") || failure.toLowerCase().contains("login")
                || failure.contains("auth"))) {
            failure = "ChatGPT 로그인이 필요해요. 잇츠톰 폰 앱을 열어 'ChatGPT 계정'에서 로그인해 주세요.";
        }
        // An answer takes precedence over a failure; with neither, a fixed completion message is
        // reported as success.
        if (answer.isEmpty() && failure != null) {
            listener.done(failure, true);
        } else {
            listener.done(answer.isEmpty() ? "끝냈어요." : answer, false);
        }
    }
}
