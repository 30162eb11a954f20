package com.example.new2;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f050060;

    public static int purple_200 = 0x7f0503a4;

    public static int purple_500 = 0x7f0503a5;

    public static int purple_700 = 0x7f0503a6;

    public static int teal_200 = 0x7f0503b3;

    public static int teal_700 = 0x7f0503b4;

    public static int white = 0x7f0503b7;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070093;

    public static int ic_launcher_foreground = 0x7f070094;
  }

  public static final class id {
    private id() {}

    public static int btnSkip = 0x7f080066;

    public static int btnUpdate = 0x7f080067;

    public static int contentLayout = 0x7f080082;

    public static int fullscreenContainer = 0x7f0800cd;

    public static int hideRoot = 0x7f0800d9;

    public static int hideWebView = 0x7f0800da;

    public static int loading = 0x7f0800fb;

    public static int loadingLayout = 0x7f0800fc;

    public static int main = 0x7f0800fe;

    public static int progressBar = 0x7f080173;

    public static int tvUpdateMessage = 0x7f0801f4;

    public static int tvVersionInfo = 0x7f0801f5;

    public static int webView = 0x7f080205;
  }

  public static final class layout {
    private layout() {}

    public static int activity_app_update = 0x7f0b001c;

    public static int activity_hide = 0x7f0b001d;

    public static int activity_main = 0x7f0b001e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_New2 = 0x7f1002b8;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;
  }
}
