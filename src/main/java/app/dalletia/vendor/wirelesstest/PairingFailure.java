/*
 * Turns a failed pairing into one IOException whose message is advice for the stage the pairing
 * reached, followed by the cause's message in parentheses, with the cause kept as the chained
 * exception.
 */
package app.dalletia.vendor.wirelesstest;

import io.github.beltetia.adb.PairingConnectionCtx;

import java.io.IOException;

/** A failed pairing: what the vendor can do at the stage it reached, then the cause. */
final class PairingFailure extends IOException {
  PairingFailure(PairingConnectionCtx.Stage stage, IOException cause) {
    super(advice(stage) + " (" + cause.getMessage() + ")", cause);
  }

  private static String advice(PairingConnectionCtx.Stage stage) {
    // Only CONNECTING and HANDSHAKE get their own advice; every later stage is treated as the
    // phone refusing, such as a wrong or expired code.
    switch (stage) {
      case CONNECTING:
        return "The customer phone could not be reached. Check the pairing address and that both phones are on the same Wi-Fi.";
      case HANDSHAKE:
        return "This is not the pairing port. Enter the address shown under Pair device with pairing code.";
      default:
        return "The customer phone refused the pairing. Check the code, or open Pair device with pairing code again for a new one.";
    }
  }
}
