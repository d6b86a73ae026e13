package app.dalletia.vendor.wirelesstest;

public final class R { private R() {}
  public static final class xml { private xml() {}
    public static int data_extraction_rules = 0x7f0b0000;
  }
  public static final class drawable { private drawable() {}
    public static int ic_vendor = 0x7f040001;
    public static int ic_setup_notification = 0x7f040000;
  }
  public static final class style { private style() {}
    public static int VendorTheme = 0x7f090005;
  }
}
