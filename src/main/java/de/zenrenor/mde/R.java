package de.zenrenor.mde;

/**
 * Wrapper class for references to application resources.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int cdv_splashscreen_background = 0x7f06002a;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_cdv_splashscreen = 0x7f08008d;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_monochrome = 0x7f100003;
  }

  public static final class string {
    private string() {}
    public static int SUMUP_API_KEY = 0x7f130000;
    public static int activity_name = 0x7f130028;
    public static int app_name = 0x7f130029;
    public static int launcher_name = 0x7f130031;
  }

  public static final class style {
    private style() {}
    public static int Theme_App_SplashScreen = 0x7f1401bd;
  }

  public static final class xml {
    private xml() {}
    public static int cdv_core_file_provider_paths = 0x7f160000;
    public static int config = 0x7f160001;
  }
}
