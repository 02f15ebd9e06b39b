package net.zalsavio.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

// Vietnamese / English switch, read from an INI file:
//   <external files dir>/Data/lang.ini   ->  Language=1 selects English, anything else Vietnamese
final class Lang {

  /**
   * volatile, so a flag written by load on one thread is seen by tr on another.
   */
  private static volatile boolean sEn = false;

  private Lang() {}

  /** Pick the Vietnamese or English string from the cached flag. */
  public static String tr(String vi, String en) {
    return sEn ? en : vi;
  }

  /** Convenience: load from the external files dir. */
  public static void load(Context c) {
    // With no external files dir, the flag stays as it was.
    File dir = c.getExternalFilesDir(null);
    if (dir != null) {
      load(dir);
    }
  }

  /** Read the INI into the cached flag. Missing file/key keeps Vietnamese. */
  public static void load(File appFilesDir) {
    boolean en = false;
    try {
      File f = new File(new File(appFilesDir, "Data"), "lang.ini");
      if (f.isFile()) {
        // A single read of at most 256 bytes; anything past that, including a Language line, is
        // not seen.
        byte[] buf = new byte[256];
        FileInputStream in = new FileInputStream(f);
        int r = in.read(buf);
        in.close();
        String text = r > 0 ? new String(buf, 0, r, "UTF-8") : "";
        // trim drops a trailing '\r'. The last Language line wins, and only the exact value "1"
        // selects English.
        for (String line : text.split("\n")) {
          line = line.trim();
          int eq = line.indexOf('=');
          if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase("Language")) {
            en = line.substring(eq + 1).trim().equals("1");
          }
        }
      }
    } catch (Throwable t) {
      // Missing/unreadable INI -> keep what was read so far; never break the launcher over a language file.
    }
    sEn = en;
  }
}
