package app.dalletia.vendor.wirelesstest;

import java.io.IOException;

/** One Wireless-debugging address, as the customer phone shows it: "IP:port". */
final class Endpoint {
  final String host;
  final int port;

  private Endpoint(String host, int port) {
    this.host = host;
    this.port = port;
  }

  static Endpoint parse(String text) throws IOException {
    String[] parts = text.trim().split(":");
    int port = parts.length == 2 && parts[1].matches("[0-9]{1,5}") ? Integer.parseInt(parts[1]) : 0;
    // An IPv4 address and a port from 1 to 65535, so host never names a server by name.
    if (parts.length != 2 || !parts[0].matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])")
        || port < 1 || port > 65535) {
      throw new IOException("Enter the address exactly as the customer phone shows it: its IP address, a colon and the port.");
    }
    return new Endpoint(parts[0], port);
  }
}
