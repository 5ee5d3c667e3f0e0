package com.weldelix.musiclibrary.utils;

// No-op logger: all messages are discarded.
public class Logger {

  /**
   * Callers still build their message strings before they are dropped.
   */
  public static void info(String tag, String message) {
  }

  public static void warning(String tag, String message) {
  }

  public static void debug(String tag, String message) {
  }
}
