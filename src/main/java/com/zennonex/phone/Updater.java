package com.zennonex.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Auto-update engine.

 Everything is downloaded from the storage bucket over HTTPS and verified
 against the sha256 published next to it, so a tampered file is rejected.
 Three jobs, all quiet:

 • checkApp       – new phone build? Pre-download it (any network) and
                     notify. Installing still needs the user's tap.
 • pending/install – install the pre-downloaded build via the system installer.
 • tick           – about once a day on Wi-Fi: refresh the installed Claude
                     Code and Codex runtimes in the background. */
final class Updater {
    /** The vendor's host: this storage bucket and ZennonexCloud's endpoints. */
    static final String HOST = System.getProperty("zennonex.host", "https://updates.example");
    static final String BASE = HOST + "/storage/v1/object/public/downloads/";
    static final String MANIFEST = BASE + "phone-latest.json";

    private static final String CHANNEL = "zennonex-update";
    private static final long DAY = 86_400_000L;

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    /** a > b by numeric major.minor.patch. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int xi = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int yi = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (xi != yi) return xi > yi;
        }
        return false;
    }

    private static boolean wifi(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetwork() != null && !cm.isActiveNetworkMetered();
    }

    /** Periodic hook: app-update check every call, tool upkeep once a day. */
    static void tick(Context c) {
        try { checkApp(c); } catch (Exception ignored) {}

        // The timestamp is written before the installs run, so a failing install waits a full day
        // before it is retried.
        if (System.currentTimeMillis() - sp(c).getLong("tools_at", 0) < DAY) return;
        // Any active unmetered network passes this check, not only Wi-Fi.
        if (!wifi(c) || Agents.anyBusy(c)) return; // don't fetch while an agent is busy
        sp(c).edit().putLong("tools_at", System.currentTimeMillis()).apply();

        ClaudeRuntime.Progress quiet = s -> {};
        // Runtimes are only refreshed here, never installed for the first time.
        try { if (ClaudeRuntime.get(c).installed())   ClaudeRuntime.get(c).install(quiet); }     catch (Exception ignored) {}
        // Busy is checked again because the Claude install can run long, and an agent may have
        // started in the meantime.
        try { if (CodexRuntime.get(c).installed() && !Agents.anyBusy(c)) CodexRuntime.get(c).install(quiet); } catch (Exception ignored) {}
    }

    static String pending(Context c) { // version number, or "" if none
        String v = sp(c).getString("ready_version", "");
        File f = apk(c);
        // Only a version above the literal 0.4.1 with its APK still on disk counts as pending. A
        // failed rename in checkApp leaves no APK, so this returns "".
        return (v.isEmpty() || !f.isFile() || !newer(v, "0.4.1")) ? "" : v;
    }

    private static File apk(Context c) {
        return new File(new File(c.getFilesDir(), "update"), "zennonex-phone.apk");
    }

    /** Fetch the manifest and download a newer build if offered (hash-checked);
     no-op otherwise. Used by the background check. */
    static void checkApp(Context c) throws Exception {
        // The changing query parameter keeps caches from serving an old manifest.
        HttpURLConnection m = (HttpURLConnection) new URL(MANIFEST + "?t=" + System.currentTimeMillis()).openConnection();
        m.setConnectTimeout(15_000); m.setReadTimeout(20_000);
        JSONObject man;
        try (InputStream in = m.getInputStream()) { man = new JSONObject(new String(readAll(in), "UTF-8")); }
        finally { m.disconnect(); }

        String version = man.getString("version");
        // This skips the download when the offered version is already staged.
        if (!newer(version, "0.4.1") || version.equals(pending(c))) return;

        File out = apk(c), part = new File(out.getParentFile(), "part.apk");
        out.getParentFile().mkdirs();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + man.getString("file")).openConnection();
        conn.setConnectTimeout(15_000); conn.setReadTimeout(60_000);
        // The download goes to part.apk first, so a broken transfer never replaces a verified apk.
        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(part)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) { digest.update(buf, 0, n); os.write(buf, 0, n); }
        } finally { conn.disconnect(); }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        // The digest is formatted as lowercase hex, so the comparison ignores case in case the
        // manifest uses uppercase.
        if (!hex.toString().equalsIgnoreCase(man.getString("sha256"))) { part.delete(); return; }

        out.delete();
        if (!part.renameTo(out)) return;
        sp(c).edit().putString("ready_version", version).apply();
        notifyReady(c, version);
    }

    /** Download the latest build with progress (staged to part.apk, hash-checked,
     then renamed) and hand it to the system installer. */
    static void upgradeToFull(Context c, ClaudeRuntime.Progress p) throws Exception {
        p.update("최신 버전 확인 중…");
        HttpURLConnection m = (HttpURLConnection) new URL(MANIFEST + "?t=" + System.currentTimeMillis()).openConnection();
        m.setConnectTimeout(15_000); m.setReadTimeout(20_000);
        JSONObject man;
        try (InputStream in = m.getInputStream()) { man = new JSONObject(new String(readAll(in), "UTF-8")); }
        finally { m.disconnect(); }

        File out = apk(c), part = new File(out.getParentFile(), "part.apk");
        out.getParentFile().mkdirs();
        download(man, part, "전체 기능 받는 중… ", p);
        out.delete();
        if (!part.renameTo(out)) throw new Exception("파일을 옮기지 못했어요");
        sp(c).edit().putString("ready_version", man.getString("version")).apply();
        p.update("설치 확인 창에서 [업데이트]를 눌러 주세요");
        install(c); // one tap to finish
    }

    /** Streams the manifest's file from the bucket to part while hashing, showing label + percent;
     a part whose sha256 doesn't match the manifest is deleted and refused. */
    static void download(JSONObject man, File part, String label, ClaudeRuntime.Progress p) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // This is 0 when the manifest has no size, which turns the progress display into -1%.
        long expect = man.optLong("size");

        // stream to disk while hashing; progress off the transfer
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + man.getString("file")).openConnection();
        conn.setConnectTimeout(15_000); conn.setReadTimeout(60_000);
        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(part)) {
            byte[] buf = new byte[65536]; int n; long got = 0, shown = -1;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n); os.write(buf, 0, n); got += n;
                // Progress goes out only when the whole percent changes: at most about 101 updates
                // for a 50 MB file read in roughly 800 chunks. A size smaller than the real file
                // can push it past 100.
                long pct = expect > 0 ? got * 100 / expect : -1;
                if (pct != shown) { shown = pct; p.update(label + pct + "%"); }
            }
        } finally { conn.disconnect(); }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(man.getString("sha256"))) {
            part.delete(); throw new Exception("받은 파일의 확인값이 맞지 않아요. 다시 시도해 주세요");
        }
    }

    private static void notifyReady(Context c, String version) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "잇츠톰 폰 업데이트", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, MainActivity.class)
            .setAction("com.zennonex.phone.UPDATE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed id 7 makes a later "ready" notice replace the earlier one.
        nm.notify(7, new Notification.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle("잇츠톰 폰 " + version + " 업데이트 준비됐어요")
            .setContentText("누르면 설치해요. 로그인과 기억은 그대로 남아요.")
            .setContentIntent(PendingIntent.getActivity(c, 7, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true).build());
    }

    /** Hand the pre-downloaded APK to the system installer. */
    static void install(Context c) throws Exception {
        File f = apk(c);
        if (!f.isFile()) throw new Exception("받아 둔 업데이트가 없어요");
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // This limits the session to updating this app's own package.
        p.setAppPackageName(c.getPackageName());
        int id = pi.createSession(p);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(f);
                 OutputStream out = s.openWrite("app.apk", 0, f.length())) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                s.fsync(out);
            }
            Intent cb = new Intent(c, Done.class);
            // The pending intent must be mutable because the installer writes EXTRA_STATUS and
            // EXTRA_INTENT into it. Using the session id as the request code gives each session
            // its own PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            PendingIntent done = PendingIntent.getBroadcast(c, id, cb, flags);
            s.commit(done.getIntentSender()); // pops the system "Update?" dialog
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    /** Shows the system confirmation screen when the install needs the user's approval. */
    public static final class Done extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // -999 is the fallback for a missing status so it can't match a real one. All other
            // outcomes are ignored.
            if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
                    == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                // NEW_TASK is needed because a receiver context has no activity task.
                if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
