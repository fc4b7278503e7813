package com.quateza.pocket.host;

/**
 * Resource IDs for package com.quateza.pocket.host.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}
    public static int Theme_PocketHost = 0x7f0a0005;
  }
}
