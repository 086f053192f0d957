package com.zennonex.phone;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

/** The per-install access token, generated once and saved to token.txt in the app's
 *  external files directory (or the internal files directory when that is unavailable). */
final class Token {
  private static String cached;

  private Token() {}

  static synchronized String get(Context ctx) {
    if (cached != null) return cached;
    File dir = ctx.getExternalFilesDir(null);
    File f = new File(dir != null ? dir : ctx.getFilesDir(), "token.txt");
    try {
      if (f.exists()) {
        String t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        // A stored value shorter than 32 characters is replaced with a new one. Tokens made here
        // are 48 characters long.
        if (t.length() >= 32) return cached = t;
      }
      // 24 random bytes become 48 lowercase hex characters.
      byte[] buf = new byte[24];
      new SecureRandom().nextBytes(buf);
      StringBuilder sb = new StringBuilder();
      for (byte b : buf) sb.append(String.format("%02x", b));
      String t = sb.toString();
      try (FileOutputStream out = new FileOutputStream(f)) {
        out.write(t.getBytes(StandardCharsets.UTF_8));
      }
      return cached = t;
    } catch (Exception e) {
      // cached stays null on failure, so the next call tries again.
      throw new RuntimeException("토큰을 만들지 못했어요: " + e.getMessage());
    }
  }
}
