/*
 * Stores short text items as one JSON object per line in brain/memories.jsonl under the app's
 * files directory, and finds them again with local scoring. add appends a line, load parses every
 * line back into Item objects, remove rewrites the file without matching items, and search scores
 * all loaded items against a normalized query. One shared instance from get is used, and add,
 * remove and search synchronize on it, so a rewrite in remove cannot interleave with an append.
 * Queries are stemmed by stem and words, but stored text is only lowercased at search time, so
 * matching relies on a stem being a prefix of the full word.
 */
package com.zennonex.phone;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * The brain's text store: one append-only .jsonl file of stored items, searched locally
 * (keywords over stemmed tokens plus character bigrams).
 */
final class TextMemory {

  /**
   * One stored record; score is filled in only by search and is otherwise zero.
   */
  static final class Item {
    long t;
    String kind;   // "how" or "fact"
    String topic;
    String text;
    double score;
  }

  private final File file;

  /**
   * Uses the application context so the shared instance does not hold on to an activity; the brain
   * directory is created up front so later writes can create the file.
   */
  private TextMemory(Context ctx) {
    File d = new File(ctx.getApplicationContext().getFilesDir(), "brain");
    //noinspection ResultOfMethodCallIgnored
    d.mkdirs();
    file = new File(d, "memories.jsonl");
  }

  private static TextMemory shared;

  /**
   * The first caller's context builds the instance, and contexts passed on later calls are
   * ignored.
   */
  static synchronized TextMemory get(Context ctx) {
    if (shared == null) shared = new TextMemory(ctx);
    return shared;
  }

  // --- Korean-ish normalization: strip sentence-ending and particles ------

  private static final String[] ENDINGS = {
      "했었습니다", "했습니다", "합니다", "하였다", "했었다", "하세요", "해주세요", "해줘요", "해줘",
      "입니다", "이에요", "예요", "이다", "였다", "이었다", "한다", "했다", "하는", "하던",
      "했던", "하기", "하고", "해서", "해요", "하면", "할", "에서는", "에게서", "으로는",
      "에서", "에게", "한테", "께서", "으로", "부터", "까지", "처럼", "보다", "이랑", "랑",
      "은", "는", "이", "가", "을", "를", "에", "로", "와", "과", "도", "만", "의", "께", "요"};

  static String stem(String w) {
    // Punctuation and typographic quotes are removed first. Endings are then tried in array order,
    // and only the first ending that passes both checks is stripped. Example: "서울에서" first matches
    // "에서", leaving "서울", which is two syllables and Korean, so it returns "서울".
    String t = w.replaceAll("[\\p{Punct}“”‘’·…]+", "");
    for (String e : ENDINGS) {
      if (t.length() > e.length() && t.endsWith(e)) {
        String rest = t.substring(0, t.length() - e.length());
        // Keep at least two chars of stem (single-syllable particles could eat real words).
        int needed = e.length() == 1 ? 2 : 1;
        // The Korean check keeps Latin words such as "abc은" from being cut, and a failed check
        // falls through to the remaining endings.
        if (rest.codePointCount(0, rest.length()) >= needed && isKorean(rest)) return rest;
      }
    }
    return t;
  }

  /**
   * Returns true if any char falls in the Unicode Hangul syllables block U+AC00 to U+D7A3.
   */
  private static boolean isKorean(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '\uAC00' && c <= '\uD7A3') return true;
    }
    return false;
  }

  static List<String> words(String s) {
    List<String> out = new ArrayList<>();
    // Empty or blank input yields a single empty token, which is dropped, so the result is an
    // empty list. Duplicates keep their first position.
    for (String w : s.trim().split("\\s+")) {
      w = stem(w).toLowerCase(Locale.ROOT);
      if (!w.isEmpty() && !out.contains(w)) out.add(w);
    }
    return out;
  }

  /** Stemmed, lowercased tokens joined by spaces. */
  static String normalize(String s) {
    return String.join(" ", words(s));
  }

  // --- Persist ------------------------------------------------------------

  synchronized void add(String kind, String topic, String text) throws Exception {
    // The timestamp is epoch milliseconds. JSONObject.toString escapes newlines inside the text,
    // so each record stays on one line, and CREATE makes the first add create the file.
    JSONObject o = new JSONObject()
        .put("t", System.currentTimeMillis()).put("kind", kind)
        .put("topic", topic).put("text", text);
    Files.write(file.toPath(), (o.toString() + "\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /** Remove items mentioning a phrase; returns the removed items. */
  synchronized List<Item> remove(String needle) throws Exception {
    needle = needle.trim();
    List<Item> removed = new ArrayList<>();
    if (needle.length() < 2) return removed; // refuse needles shorter than two chars
    List<Item> all = load();
    List<String> keep = new ArrayList<>();
    int drop = 0;
    for (Item it : all) {
      // Matches a case-sensitive substring of the raw text, or the topic exactly, with no
      // stemming.
      if (it.text.contains(needle) || it.topic.equals(needle)) {
        drop++;
        removed.add(it);
      } else {
        // Kept items are re-serialized from their parsed fields, so lines that load could not
        // parse are not written back.
        JSONObject o = new JSONObject().put("t", it.t).put("kind", it.kind)
            .put("topic", it.topic).put("text", it.text);
        keep.add(o.toString());
      }
    }
    if (drop > 0) {
      // A trailing newline keeps the next append on its own line. If nothing is kept, the file is
      // written empty.
      Files.write(file.toPath(),
          (String.join("\n", keep) + (keep.isEmpty() ? "" : "\n")).getBytes(StandardCharsets.UTF_8));
    }
    return removed;
  }

  /**
   * A missing file gives an empty list. An unparseable line is skipped, and a read failure also
   * gives an empty list. A missing kind defaults to "fact".
   */
  private List<Item> load() {
    List<Item> all = new ArrayList<>();
    if (!file.isFile()) return all;
    try {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        if (line.isEmpty()) continue;
        try {
          JSONObject o = new JSONObject(line);
          Item it = new Item();
          it.t = o.optLong("t");
          it.kind = o.optString("kind", "fact");
          it.topic = o.optString("topic");
          it.text = o.optString("text");
          all.add(it);
        } catch (Exception ignored) {
        }
      }
    } catch (Exception ignored) {
    }
    return all;
  }

  /** Ranked lookup: query-word coverage plus character-bigram overlap; items scoring at
   *  least 0.34 are returned, best first, newer items breaking ties. */
  synchronized List<Item> search(String query, String kindFilter, int limit) {
    // Example: the query "서울에서 날씨" gives the words [서울, 날씨] and the bigrams {서울, 울날, 날씨}. The
    // haystack "날씨 서울 맑음" contains both words, for a coverage of 1.0, and two of the three
    // bigrams, adding 0.5*2/3 ≈ 0.333, for 1.333 in total. The maximum score is 1.5.
    List<String> words = words(query);
    String whole = String.join("", words);
    Set<String> qGrams = grams(whole);
    List<Item> hits = new ArrayList<>();
    for (Item it : load()) {
      // A null filter accepts every kind.
      if (kindFilter != null && !kindFilter.equals(it.kind)) continue;
      String haystack = (it.topic + " " + it.text).toLowerCase(Locale.ROOT);
      // Word coverage: fraction of query words contained in the item.
      double score = 0;
      for (String w : words) {
        if (w.length() < 1) continue;
        if (haystack.contains(w)) score += 1;
      }
      if (!words.isEmpty()) score /= words.size();
      // Character-bigram overlap across word boundaries.
      Set<String> itemGrams = grams(haystack.replaceAll("\\s+", ""));
      if (!qGrams.isEmpty()) {
        int shared = 0;
        for (String g : qGrams) if (itemGrams.contains(g)) shared++;
        score += 0.5 * shared / qGrams.size();
      }
      // With three query words, one word hit alone gives 0.333, which is just below the cutoff, so
      // some bigram overlap is also needed.
      if (score >= 0.34) {
        it.score = score;
        hits.add(it);
      }
    }
    Collections.sort(hits, (x, y) -> {
      if (x.score != y.score) return Double.compare(y.score, x.score);
      return Long.compare(y.t, x.t);
    });
    return hits.size() > limit ? hits.subList(0, limit) : hits;
  }

  /**
   * Works on code points so characters outside the BMP are never split. Strings shorter than two
   * code points give an empty set, which makes the bigram term skip.
   */
  private static Set<String> grams(String s) {
    Set<String> out = new HashSet<>();
    int[] cps = s.codePoints().toArray();
    for (int i = 0; i + 1 < cps.length; i++) out.add(new String(cps, i, 2));
    return out;
  }

  static String format(List<Item> items) {
    // Dates use the device's default time zone, and the locale only affects formatting symbols.
    // Text is cut to 400 chars with an ellipsis and flattened to one line.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
    StringBuilder sb = new StringBuilder();
    for (Item it : items) {
      String text = it.text.length() > 400 ? it.text.substring(0, 400) + "…" : it.text;
      sb.append("- [").append(it.kind.equals("how") ? "방법" : "사실")
          .append(" · ").append(fmt.format(new Date(it.t))).append("] ")
          .append(it.topic).append(" → ").append(text.replace('\n', ' ')).append('\n');
    }
    return sb.toString();
  }
}
