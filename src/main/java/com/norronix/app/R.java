package com.norronix.app;

public final class R {
  private R() {}

  public static final class array {
    private array() {}
    public static int watchlist_assistant_queries = 0x7f030003;
  }

  public static final class bool {
    private bool() {}
    public static int watchlist_appfunctions_enabled = 0x7f050006;
  }

  public static final class color {
    private color() {}
    public static int black = 0x7f060021;
    public static int ic_launcher_background = 0x7f06005d;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_splash_logo = 0x7f0801ab;
    public static int ic_splash_logo_fixed = 0x7f0801ac;
    public static int mobile_home_backdrop = 0x7f0801b7;
    public static int tv_banner = 0x7f08020f;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f11001c;
  }

  public static final class style {
    private style() {}
    public static int Theme_NorroNix = 0x7f120137;
    public static int Theme_NorroNix_Splash = 0x7f120138;
  }

  public static final class xml {
    private xml() {}
    public static int watchlist_shortcuts = 0x7f140001;
  }
}
