package app.transport;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;

import s4.d_2;

public final class IpcAddress implements s4.a_2.a_3 {
  public String path;
  public final InetSocketAddress primary;
  public final InetSocketAddress secondary;

  public IpcAddress(String address) {
    // Example: "foo;bar" gives two parts, while "foo;" gives one because split drops trailing
    // empty strings, leaving secondary null.
    String[] parts = address.split(";");

    // Also sets path; the secondary call below leaves it at the primary part.
    this.primary = resolveAddress(parts[0], false);
    if (parts.length == 2 && !"".equals(parts[1])) {
      this.secondary = resolveAddress(parts[1], true);
    } else {
      this.secondary = null;
    }
  }

  @Override
  public final InetSocketAddress a() {
    return this.secondary;
  }

  @Override
  public final d_2 b() {
    return d_2.INET;
  }

  @Override
  public final InetSocketAddress c() {
    return this.primary;
  }

  public final InetSocketAddress resolveAddress(String address, boolean secondary) {
    if (!secondary) {
      this.path = address;
    }

    // Calculate the IPC port from the string hash code
    int hashCode = address.hashCode();
    boolean auto = "*".equals(address);
    int port;

    if (auto) {
      port = 0;
    } else {
      // Example: a hash of 123456 gives 123456 % 55536 = 12384, plus 10000, so port 22384; a given
      // string maps to the same port every time.
      port = (((hashCode < 0) ? -hashCode : hashCode) % 55536 + 10000);
    }

    try {
      Enumeration<NetworkInterface> nienum = NetworkInterface.getNetworkInterfaces();

      while (nienum.hasMoreElements()) {
        Enumeration<InetAddress> ienum = nienum.nextElement().getInetAddresses();

        // Use the first non-loopback IPv4 address
        while (ienum.hasMoreElements()) {
          InetAddress inetAddress = ienum.nextElement();
          // Interfaces and their addresses are scanned in the order the system lists them, and the
          // first match is returned.
          if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
            return new InetSocketAddress(inetAddress, port);
          }
        }
      }
    } catch (SocketException error) {
      // A lookup failure, like finding no qualifying address below, surfaces as
      // IllegalArgumentException and aborts the constructor.
      throw new IllegalArgumentException(error);
    }

    throw new IllegalArgumentException("no address found " + "IPV4" + "");
  }

  /** Returns the address string to report for a wildcard address bound to the given port. */
  public final String toAddressString(int port) {
    // Only a wildcard path is rewritten, built by f5.d_2.c from the bound port minus 10000; any
    // other path returns the toString form.
    if("*".equals(this.path)) {
      SecureRandom random = f5.d_2.a;
      StringBuilder builder = new StringBuilder();
      f5.d_2.c(builder, port - 10000);
      return "ipc://" + builder.toString();
    }

    return this.toString();
  }

  @Override
  public String toString() {
    return this.path == null ? "" : "ipc://" + this.path;
  }
}
