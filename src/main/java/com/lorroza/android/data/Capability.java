package com.lorroza.android.data;

public enum Capability {

  TextOnly("text-only"),
  Quickpost("quickpost");

  String key;

  private Capability(String key) {
    this.key = key;
  }

  /**
   * Match is exact and case-sensitive; returns null when no key matches, and testKey must not be
   * null.
   */
  public static Capability fromKey(String testKey) {
    for (Capability c : Capability.values()) {
      if (testKey.equals(c.key)) {
        return c;
      }
    }

    return null;
  }

  /**
   * Whitespace around each key is trimmed; input like "text-only, quickpost" decodes both values.
   * Capabilities never set (null) decode to none.
   */
  public static Capability[] allFromKeys(String keys) {
    if (keys == null) {
      return new Capability[0];
    }
    String[] capStrs = keys.split(",");
    Capability[] ret = new Capability[capStrs.length];
    for (int i = 0; i < capStrs.length; i++) {
      String capStr = capStrs[i];
      ret[i] = fromKey(capStr.trim());
    }
    return ret;
  }

  /**
   * A null array gives null, which getCapabilities decodes to none; an empty array gives an empty
   * string.
   */
  public static String toKeys(Capability[] caps) {
    if (caps == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < caps.length; i++) {
      if (i > 0) {
        builder.append(",");
      }
      Capability cap = caps[i];
      // A null element here throws.
      builder.append(cap.key);
    }
    return builder.toString();
  }

}
