/*
 * Fixed shell commands for the read-only checks. Each constant holds its full command text, so no
 * caller input reaches a read.
 */
package app.dalletia.vendor.wirelesstest;

enum ReadCommand {
  GUID("getprop persist.adb.wifi.guid"),
  SERIAL("getprop ro.serialno"),
  MANUFACTURER("getprop ro.product.manufacturer"),
  MODEL("getprop ro.product.model"),
  SDK("getprop ro.build.version.sdk"),
  ACCOUNTS("dumpsys account"),
  POLICY("dumpsys device_policy"),
  CHROME("pm list packages --user 0 com.android.chrome");

  final String shell;
  ReadCommand(String shell) { this.shell = shell; }
}
