/*
 * Binder callback that delivers SyncMessage objects to a subscriber activity. Its layout matches
 * the publisher callback, but its own descriptor means a binder of one kind fails
 * queryLocalInterface and enforceInterface as the other. Proxy writes the interface token, a 1 or
 * 0 presence flag and the message fields; Stub.onTransact checks the token, rebuilds the message
 * through SyncMessage.CREATOR and calls onMessage. asInterface hands back a same-process object
 * directly and wraps any other binder in Proxy.
 */
package uk.org.galrivio.sync;

/**
 * Subscriber Callback
 */
public interface SyncSubscriberActivity extends android.os.IInterface
{
    /**
     * Local-side IPC implementation stub.
     */
    public static abstract class Stub extends android.os.Binder implements uk.org.galrivio.sync.SyncSubscriberActivity
    {
        private static final java.lang.String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberActivity";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into a SyncSubscriberActivity interface,
         * generating a proxy if needed.
         */
        public static uk.org.galrivio.sync.SyncSubscriberActivity asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // Returns null for a binder from another process, which then gets wrapped in a Proxy
            // below.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof uk.org.galrivio.sync.SyncSubscriberActivity))) {
                return ((uk.org.galrivio.sync.SyncSubscriberActivity)iin);
            }
            return new uk.org.galrivio.sync.SyncSubscriberActivity.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Lets the framework read the descriptor without a token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMessage:
                {
                    // Fails with SecurityException before reading anything if the token was
                    // written for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    uk.org.galrivio.sync.SyncMessage _arg0;
                    // A 0 flag yields a null message passed to onMessage; otherwise the fields are
                    // read in SyncMessage's parcel order.
                    if ((0!=data.readInt())) {
                        _arg0 = uk.org.galrivio.sync.SyncMessage.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.onMessage(_arg0);
                    // Tells the Proxy's readException that the call completed; an exception thrown
                    // by onMessage skips this line.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        public static final class Proxy implements uk.org.galrivio.sync.SyncSubscriberActivity
        {
            public android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            @Override public void onMessage(uk.org.galrivio.sync.SyncMessage msg) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((msg!=null)) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    // Rethrows locally any exception the subscriber side wrote into the reply.
                    _reply.readException();
                }
                finally {
                    // Both pooled parcels are recycled even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The only call code, also used by onTransact to route to onMessage.
         */
        static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    public void onMessage(SyncMessage message) throws android.os.RemoteException;
}
