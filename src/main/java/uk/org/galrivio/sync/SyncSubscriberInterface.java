/*
 * Defines a one-method Binder interface that hands a SyncSubscriberActivity to the sync subscriber
 * service, using the usual Stub and Proxy split. Callers get an implementation from
 * Stub.asInterface, which returns the in-process object directly or wraps a remote IBinder in
 * Proxy. Proxy.setSubscriberActivity writes the interface token and the activity's binder into a
 * parcel and sends it under a fixed transaction code. On the service side, Stub.onTransact checks
 * the token, rebuilds the activity the same local-or-proxy way and calls the concrete
 * setSubscriberActivity. Both sides must agree on the descriptor string and the code.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the sync subscriber service.
 */
public interface SyncSubscriberInterface extends IInterface {

	void setSubscriberActivity(SyncSubscriberActivity activity) throws RemoteException;

	/**
	 * Subscriber stub
	 */
	public abstract static class Stub extends Binder implements SyncSubscriberInterface {

		/** Read by the proxy when a transaction is not handled */
		public static final int UNHANDLED_TRANSACTION = 0;

		/**
		 * The only call code: Proxy sends it and onTransact switches on it, so the two must stay
		 * in step.
		 */
		private static final int TRANSACTION_setSubscriberActivity = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface on this binder return this
			// object, which is how asInterface skips the proxy in the same process.
			this.attachInterface(this, "uk.org.galrivio.sync.ISyncSubscriberService");
		}


		/** The local object when the service runs in this process, else a proxy. */
		public static SyncSubscriberInterface asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberService");
			// Any binder whose local interface is not a SyncSubscriberInterface, including every
			// remote one, gets a new Proxy on each call.
			return local instanceof SyncSubscriberInterface ? (SyncSubscriberInterface) local : new Proxy(binder);
		}

		@Override
		public final IBinder asBinder() {
			return this;
		}

		@Override
		public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

			switch (code) {
				case INTERFACE_TRANSACTION: {
					// Answers the framework's descriptor query with the same string the
					// constructor registered.
					reply.writeString("uk.org.galrivio.sync.ISyncSubscriberService");
					return true;
				}

				case TRANSACTION_setSubscriberActivity: {
					// Rejects a parcel whose leading token differs from this descriptor; Proxy
					// writes that token with writeInterfaceToken.
					data.enforceInterface("uk.org.galrivio.sync.ISyncSubscriberService");
					IBinder binder = data.readStrongBinder();
					SyncSubscriberActivity activity;
					// A null binder, which the proxy sends for a null activity, arrives here and
					// is passed on as a null activity.
					if (binder == null) {
						activity = null;
					} else {
						// Use the local object if there is one, otherwise talk to it through a proxy
						IInterface localInterface = binder.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberActivity");
						activity = localInterface instanceof SyncSubscriberActivity
								? (SyncSubscriberActivity) localInterface
								: new SyncSubscriberActivity.Stub.Proxy(binder);
					}
					setSubscriberActivity(activity);
					// Marks success in the reply; Proxy reads this back with readException.
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		public static final class Proxy implements SyncSubscriberInterface {

			public IBinder remote;

			public Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public final IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void setSubscriberActivity(SyncSubscriberActivity subActivity) throws RemoteException {
				// Both parcels come from a pool and go back to it in the finally block, whatever
				// the outcome.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("uk.org.galrivio.sync.ISyncSubscriberService");
					data.writeStrongBinder(subActivity != null ? subActivity.asBinder() : null);
					// Flags 0 makes this a blocking call that waits for the reply.
					boolean _status = this.remote.transact(TRANSACTION_setSubscriberActivity, data, reply, 0);
					if (!_status) {
						int unhandled = Stub.UNHANDLED_TRANSACTION;
					}

					// Rethrows on the caller's side any exception that the service wrote into the
					// reply.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
