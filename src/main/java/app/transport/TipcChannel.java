package app.transport;

import zmq.Options;
import zmq.io.IOThread;
import zmq.io.SessionBase;
import zmq.io.net.Address;
import zmq.io.net.tcp.TcpConnecter;

/**
 * Channel that behaves as the base class, except that kind 1 is rejected.
 */
public final class TipcChannel extends TcpConnecter {
  public TipcChannel(IOThread ioThread, SessionBase session,
      Options options, Address address,
      boolean delayedStart, int kind) {

    // The base constructor runs before the kind check, so it runs even for kind 1.
    super(ioThread, session, options, address, delayedStart);
    // Kind 1 is not supported yet; every other kind works as the base class.
    if (kind == 1) {
      throw new UnsupportedOperationException("TODO implement Tipc");
    }
  }
}
