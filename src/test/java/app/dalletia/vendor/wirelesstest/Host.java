package app.dalletia.vendor.wirelesstest;

import java.security.Security;

/** The host's part in the tests: Android's keystore stand-in and one vendor-service stand-in. */
final class Host {
  static final String EMAIL = "vendor@corner-phones.example";
  private static VendorServiceStandIn vendor;

  private Host() { }

  static synchronized VendorServiceStandIn vendor() throws Exception {
    if (vendor == null) {
      Security.addProvider(new AndroidKeyStoreStandIn());
      vendor = new VendorServiceStandIn(System.getProperty("standin.keystore"), "Corner Phones",
          "A-100=app.dalletia.android", "B-200=app.dalletia.android");
    }
    return vendor;
  }
}
