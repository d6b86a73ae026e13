package app.dalletia.vendor.wirelesstest;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The customer's order as the vendor service returns it. */
final class InstallOrder {
  final String reference;
  final String pkg;
  final long size;
  final String hash;
  final String download;

  InstallOrder(JSONObject json) throws JSONException {
    reference = json.getString("reference");
    pkg = json.getString("package");
    size = json.getLong("size");
    hash = json.getString("sha256");
    download = json.getString("download");
  }

  /** The bytes written to the phone: the claimed activation details with this transfer's ID. */
  byte[] handoff(JSONObject claimed, String transferId) throws JSONException {
    return new JSONObject().put("transferId", transferId).put("activation", claimed.get("activation"))
        .toString().getBytes(StandardCharsets.UTF_8);
  }
}
