/*
 * Small string and array helpers: reformat word-wraps text by splitting it on whitespace and
 * letting lineify fill each line greedily, shuffle permutes an array in place with a Fisher-Yates
 * pass, and trimSuffix removes one trailing copy of a suffix.
 */
import java.util.StringTokenizer;
import java.util.Vector;

class Utils {

  // =========================================================
  private static class Pair {

    Pair(String fst, int snd) {
      this.fst = fst;
      this.snd = snd;
    }

    // Instance data:
    String fst;
    int snd;
  }

  // =========================================================
  private static Pair lineify(String[] tokens, int n, int lineWidth) {
    // The first word is always taken, even when longer than lineWidth, so each call advances at
    // least one token and reformat always ends.
    StringBuilder accum = new StringBuilder(tokens[n++]);
    // The strict test keeps lines shorter than lineWidth: with width 10, "abcd" plus " efgh" makes
    // 9 and fits, but then adding " ij" would make 12.
    while ( // Add 1 for the spaces between the words on a line:
        n < tokens.length &&
            (accum.length() + 1 + tokens[n].length() < lineWidth)) {
      // Add the next token for this line.
      accum.append(" ").append(tokens[n++]);
    }
    return new Pair(accum.toString(), n);
  }

  // =========================================================
  static String[] reformat(String raw, int lineWidth) {
    Vector<String> buf = new Vector<>();

    String[] tokens = tokenize(raw);
    int n = 0;
    while (n < tokens.length) {
      Pair pair = lineify(tokens, n, lineWidth);
      buf.add(pair.fst);
      n = pair.snd;
    }

    return buf.toArray(new String[0]);
  }

  // ========================================================
  static <T> T[] shuffle(T[] a) {
    for (int i = a.length - 1; i > 0; i--) {
      // j is uniform over 0 to i, so element i may stay in place.
      int j = (int) ((i + 1) * Math.random());
      T tmp = a[i];
      a[i] = a[j];
      a[j] = tmp;
    }
    return a;
  }

  // =========================================================
  private static String[] tokenize(String raw) {
    Vector<String> accum = new Vector<>();
    StringTokenizer stk = new StringTokenizer(raw);
    while (stk.hasMoreTokens()) {
      accum.add(stk.nextToken());
    }
    return accum.toArray(new String[0]);
  }

  static String trimSuffix(String s, String suffix) {
    return s.endsWith(suffix) ?
        s.substring(0, s.length() - suffix.length()) :
        s;
  }

}
