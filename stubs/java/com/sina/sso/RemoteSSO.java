/*
 * Stand-in for com.sina.sso.RemoteSSO, the AIDL interface of the Sina Weibo app's sign-in service (the Weibo app
 * is a host, not rebuilt), written the way aidl generates it, with the methods the app calls.
 */
package com.sina.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteSSO extends IInterface {

	public static abstract class Stub extends Binder implements RemoteSSO {
		private static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";

		static final int TRANSACTION_getPackageName = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getActivityName = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static RemoteSSO asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof RemoteSSO) {
				return (RemoteSSO) iin;
			}
			return new RemoteSSO.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getPackageName: {
				data.enforceInterface(DESCRIPTOR);
				String result = this.getPackageName();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_getActivityName: {
				data.enforceInterface(DESCRIPTOR);
				String result = this.getActivityName();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements RemoteSSO {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String getPackageName() throws RemoteException {
				return transactForString(TRANSACTION_getPackageName);
			}

			@Override
			public String getActivityName() throws RemoteException {
				return transactForString(TRANSACTION_getActivityName);
			}

			private String transactForString(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public String getPackageName() throws RemoteException;

	public String getActivityName() throws RemoteException;
}
