/*
 * Binder interface a client uses to drive the publisher service: registerActivity hands over a
 * callback binder and dispatch sends a type and value pair. Stub receives calls and unpacks them
 * in onTransact, while Proxy packs arguments into a Parcel behind the interface token. asInterface
 * chooses between the local object and a Proxy. Transaction codes and argument order must match on
 * both sides.
 */
package uk.org.galrivio.sync;

/**
 * Publisher service interface
 */
public interface SyncPublisherServiceApi extends android.os.IInterface
{
    /**
     * Local-side IPC implementation stub.
     */
    public static abstract class Stub extends android.os.Binder implements uk.org.galrivio.sync.SyncPublisherServiceApi
    {
        private static final java.lang.String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherService";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a SyncPublisherServiceApi interface,
         * generating a proxy if needed.
         */
        public static SyncPublisherServiceApi asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A binder from this process carrying this descriptor returns the object itself, so
            // calls skip parceling; any other binder gets a Proxy.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof SyncPublisherServiceApi))) {
                return ((SyncPublisherServiceApi)iin);
            }
            return new uk.org.galrivio.sync.SyncPublisherServiceApi.Stub.Proxy(obj);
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
                    // Replies with the descriptor so the framework can identify the interface,
                    // with no token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerActivity:
                {
                    // Rejects the call with SecurityException when the token written by the
                    // caller's Proxy names another interface.
                    data.enforceInterface(DESCRIPTOR);
                    SyncPublisherActivity _arg0;
                    // Turns the raw binder back into a callback, a Proxy when the activity lives
                    // in another process; a null binder gives a null callback.
                    _arg0 = uk.org.galrivio.sync.SyncPublisherActivity.Stub.asInterface(data.readStrongBinder());
                    this.registerActivity(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dispatch:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Strings are read in the order the Proxy wrote them, type then value; either
                    // may be null.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.dispatch(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        public static final class Proxy implements uk.org.galrivio.sync.SyncPublisherServiceApi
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
            @Override public void registerActivity(SyncPublisherActivity activity) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null activity is sent as a null binder rather than failing on asBinder.
                    _data.writeStrongBinder((((activity!=null))?(activity.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_registerActivity, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void dispatch(java.lang.String type, java.lang.String value) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    _data.writeString(value);

                    mRemote.transact(Stub.TRANSACTION_dispatch, _data, _reply, 0);

                    // Rethrows any exception the service side wrote into the reply.
                    _reply.readException();
                }
                finally {
                    // Recycling in finally returns both pooled parcels even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * onTransact selects the method by these codes, so they must stay distinct and identical
         * for caller and callee.
         */
        static final int TRANSACTION_registerActivity = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_dispatch = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
    public void registerActivity(SyncPublisherActivity activity) throws android.os.RemoteException;
    public void dispatch(java.lang.String type, java.lang.String value) throws android.os.RemoteException;

}
