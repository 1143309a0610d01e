/*
 * Adapts the w4 channel to ipc-style address strings: l0 parses them with IpcAddress and passes
 * host:port to the base class, and k0 reports the address back, so k0 needs l0 to have set address
 * first.
 */
package app.transport;

import j4.e;
import j4.i_2;

import java.net.InetSocketAddress;

import w4.d_2;

public final class IpcChannel extends d_2 {
  public IpcAddress address;

  public IpcChannel(k4.d_2 channelId, i_2 channelSink,
      e requestor) {

    super(channelId, channelSink, requestor);
  }

  @Override
  public final String k0() {
    // A wildcard address reports the port that was actually bound
    if(this.address.primary.getPort() == 0) {
      // A primary port of 0 comes from the "*" wildcard, so the port actually bound is read from
      // the socket.
      return address.toAddressString(m.socket().getLocalPort());
    }

    return this.address.toString();
  }

  @Override
  public final boolean l0(String address) {
    this.address = new IpcAddress(address);
    InetSocketAddress peer = this.address.primary;
    // The base class receives only the primary part, formatted as host address, a colon, then the
    // hashed port.
    return super.l0(peer.getAddress().getHostAddress() + ":" + peer.getPort());
  }
}
