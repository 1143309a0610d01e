package app.transport;

import j4.e;

import k4.d_2;
import k4.f_2;

/**
 * Channel that behaves as the base class, except that kind 1 is rejected.
 */
public final class TipcChannel extends w4.c_2 {
  public TipcChannel(d_2 id, f_2 channelList,
      e requestor, s4.a_2 address,
      boolean join, int kind) {

    // The base constructor runs before the kind check, so it runs even for kind 1.
    super(id, channelList, requestor, address, join);
    // Kind 1 is not supported yet; every other kind works as the base class.
    if (kind == 1) {
      throw new UnsupportedOperationException("TODO implement Tipc");
    }
  }
}
