/*
 * Turns a failed connection into one IOException whose message starts with advice for the stage
 * the connection had reached and ends with the cause's own message, with the cause kept as the
 * chained exception.
 */
package app.dalletia.vendor.wirelesstest;

import java.io.IOException;

/** A failed connection: what the vendor can do at the stage it reached, then the cause. */
final class ConnectionFailure extends IOException {
  ConnectionFailure(WirelessAdb.Stage stage, IOException cause) {
    // The advice and the cause's message are joined by one space, so the vendor reads the fix
    // first and the technical reason after it.
    super(advice(stage) + " " + cause.getMessage(), cause);
  }

  private static String advice(WirelessAdb.Stage stage) {
    // TLS and HELLO share one piece of advice, and any stage not listed here falls to the default
    // text.
    switch (stage) {
      case OPENING:
        return "The customer phone could not be reached. Check the connection address and that both phones are on the same Wi-Fi.";
      case UPGRADING:
        return "This is not the Wireless-debugging port. Enter the IP address and port shown at the top of Wireless debugging.";
      case TLS:
      case HELLO:
        return "The customer phone refused this encrypted connection. End this session and pair again.";
      default:
        return "The customer phone was connected but not confirmed.";
    }
  }
}
