package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The class abstracts the process of dispatching the transactions through the stub side of
 * the communication.
 */
public class zab extends Binder implements IInterface {

    /**
     * Handles an application-defined transaction; returns whether it was handled.
     */
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    public zab(String stubInterfaceName) {
        // With the interface attached, queryLocalInterface returns this object for the descriptor
        // within the same process.
        attachInterface(this, stubInterfaceName);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        // Codes above LAST_CALL_TRANSACTION belong to the system and go to Binder. Application
        // codes must first carry the matching interface token, or enforceInterface throws.
        if (code > 0xffffff) { // 16777215
            // System defined transaction
            handled = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        // dispatchTransaction also sees system codes that Binder did not handle.
        return handled || dispatchTransaction(code, data, reply, flags);
    }
}
