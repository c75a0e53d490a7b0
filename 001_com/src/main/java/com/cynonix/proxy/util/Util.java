package com.cynonix.proxy.util;

import java.io.File;

/**
 * Small helpers shared by the tunnel's worker threads and servers.
 */
public class Util {

  /**
   * Sleeps for the given number of milliseconds; nothing happens for zero or less.
   */
  public static void delay(long millis) throws InterruptedException {
    if (millis > 0)
      Thread.sleep(millis);
  }

  /**
   * Gives a directory path with this platform's separators and no trailing separator;
   * an empty path is the working directory.
   */
  public static String correctPath(String path) {
    // Both slash kinds become the platform separator: "a/b\c/" gives "a\b\c" on Windows.
    path = (path == null) ? "" : path.trim().replace('/', File.separatorChar).replace('\\', File.separatorChar);
    // The length check keeps a lone root "/" intact.
    while (path.length() > 1 && path.endsWith(File.separator))
      path = path.substring(0, path.length() - 1);
    return path.length() == 0 ? "." : path;
  }
}
