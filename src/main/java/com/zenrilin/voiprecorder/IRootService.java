/*
 * Declares a Binder interface whose calls carry audio-style settings, byte arrays, a Bundle and
 * file descriptors between processes, together with both ends of its marshalling. A caller turns
 * an IBinder into an IRootService through RootServiceStub.asInterface and gets either the
 * in-process object or a Proxy. Each Proxy method writes the interface token and its arguments
 * into a Parcel, calls transact with a fixed code, and reads the reply in the same order that
 * RootServiceStub.onTransact wrote it. A server extends RootServiceStub and implements the
 * abstract methods that onTransact dispatches to. When the remote end reports a code as unhandled,
 * the proxy sends the call to a process-wide default implementation if one was registered;
 * NullRootService is an implementation of the same interface that does nothing.
 */
package com.zenrilin.voiprecorder;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException because a Proxy forwards it across processes. The order
 * of arguments and results declared here must stay in step with both the Proxy writers and the
 * onTransact readers below.
 */
public interface IRootService extends IInterface {

    /**
     * Sent as three ints in parameter order and answered with a reply that holds only the
     * exception header, so the caller blocks until the remote call returns.
     */
    void applySettings(int audioSource, int samplingRate, int channelConfig) throws RemoteException;

    /**
     * Only the contents of data and the length of buffer travel to the remote side. The remote
     * fills a fresh array of that length, and that array is copied back into buffer. The returned
     * descriptor is null when the remote returns none.
     */
    ParcelFileDescriptor openDescriptor(byte[] data, byte[] buffer)
            throws RemoteException;

    /**
     * The boolean crosses the wire as an int, 1 for true and 0 for false.
     */
    boolean isEnabled(int audioSource, int samplingRate) throws RemoteException;

    /**
     * This is a one-way call: the Proxy passes no reply parcel, so it returns once the transaction
     * is sent and hears of no remote exception. A null descriptor is sent as a 0 marker.
     */
    void attach(byte[] clientId, ParcelFileDescriptor writeDescriptor) throws RemoteException;

    /**
     * This call, like reset, is blocking and returns no result; the reply holds only the exception
     * header, which the Proxy rethrows if it is set.
     */
    void stop() throws RemoteException;

    /**
     * One-way, like attach; the byte array is the only argument and nothing comes back.
     */
    void submit(byte[] data) throws RemoteException;

    int getLevel() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void reset() throws RemoteException;

    /**
     * pid and uid are sent as two ints in that order, and the boolean comes back as 1 or 0.
     */
    boolean checkPermission(int pid, int uid) throws RemoteException;

    int getCount() throws RemoteException;

    /**
     * A null Bundle is sent as a 0 marker and arrives as null; otherwise a 1 marker comes before
     * the Bundle's parcel form.
     */
    int configure(Bundle args) throws RemoteException;

    int queryState(int type) throws RemoteException;

    /**
     * Four ints are sent in parameter order, and the reply holds only the exception header.
     */
    void setRange(int samplingRate, int period, int channelIndex, int wordLength) throws RemoteException;

    /**
     * Follows the same in/out pattern as openDescriptor. The contents of buffer are sent, but only
     * the length of clientId. The remote's filled copy is written back into clientId after the int
     * result.
     */
    int readData(byte[] buffer, byte[] clientId) throws RemoteException;

    int getVersion() throws RemoteException;

    /**
     * Combines the readData in/out arrays with an optional descriptor that follows them, marked 1
     * when present and 0 when null.
     */
    int transferData(byte[] buffer, byte[] clientId, ParcelFileDescriptor writeDescriptor)
            throws RemoteException;

    int getStatus() throws RemoteException;

    /**
     * Server-side base class. A subclass implements the interface methods, and onTransact maps
     * each incoming code to one of them. The constructor registers the object under DESCRIPTOR,
     * which lets asInterface return it directly within the same process.
     */
    abstract class RootServiceStub extends Binder implements IRootService {

        /**
         * This interface token is written first in every request and is checked by
         * enforceInterface on receipt, so a parcel that carries a different token is rejected
         * before any argument is read. It is also the key passed to queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.zenrilin.voiprecorder.IBBRootService";

        /**
         * Transaction codes shared by Proxy and onTransact. A call reaches the right method only
         * if both sides use the same number for it, so each value must stay unique in the switch
         * and equal on both ends. The values do not need to be contiguous.
         */
        static final int TRANSACTION_getCount = 102;
        static final int TRANSACTION_getStatus = 103;
        static final int TRANSACTION_getVersion = 104;
        static final int TRANSACTION_configure = 202;
        static final int TRANSACTION_getLevel = 203;
        static final int TRANSACTION_isRunning = 204;
        static final int TRANSACTION_readData = 302;
        static final int TRANSACTION_transferData = 303;
        static final int TRANSACTION_openDescriptor = 304;
        /**
         * These are the codes for the two one-way calls, whose cases in onTransact write nothing
         * to the reply.
         */
        static final int TRANSACTION_submit = 402;
        static final int TRANSACTION_attach = 403;
        static final int TRANSACTION_queryState = 502;
        static final int TRANSACTION_checkPermission = 503;
        static final int TRANSACTION_isEnabled = 504;
        static final int TRANSACTION_applySettings = 512;
        static final int TRANSACTION_reset = 513;
        static final int TRANSACTION_setRange = 522;
        static final int TRANSACTION_stop = 523;

        /**
         * Returns the fallback stored in Proxy, or null if none was registered.
         */
        public static IRootService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Registration happens once. A second call throws even when its argument is null, while a
         * first call with null leaves the slot empty and returns false. Example: setDefaultImpl(x)
         * returns true, and a later setDefaultImpl(y) throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IRootService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public RootServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local object when the binder lives in
         * this process under DESCRIPTOR, and otherwise a new Proxy that marshals every call. The
         * instanceof test rejects a local interface that is registered under the same descriptor
         * but is not an IRootService.
         */
        public static IRootService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IRootService) {
                return (IRootService) localInterface;
            }

            return new RootServiceStub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches on the code. Each case checks the token, reads the arguments in the order the
         * Proxy wrote them, calls the implementation, and writes the exception header before any
         * result. Codes not listed here fall through to Binder's own handling, which returns false
         * for codes it does not know, and the Proxy then turns to the default implementation.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int result;
            int length;
            byte[] buffer;

            switch (code) {
                // Answers a descriptor query with DESCRIPTOR without checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getCount:
                    data.enforceInterface(DESCRIPTOR);
                    result = getCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;

                case TRANSACTION_getStatus:
                    data.enforceInterface(DESCRIPTOR);
                    result = getStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;

                case TRANSACTION_getVersion:
                    data.enforceInterface(DESCRIPTOR);
                    result = getVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;

                case TRANSACTION_configure:
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 marker means the caller sent null; otherwise the Bundle is rebuilt from
                    // the following bytes of the parcel.
                    Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    result = configure(args);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;

                case TRANSACTION_getLevel:
                    data.enforceInterface(DESCRIPTOR);
                    result = getLevel();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;

                case TRANSACTION_isRunning:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isRunning = isRunning();
                    reply.writeNoException();
                    // Booleans travel as ints, and the Proxy treats any non-zero value as true.
                    reply.writeInt(isRunning ? 1 : 0);
                    return true;

                case TRANSACTION_readData:
                    data.enforceInterface(DESCRIPTOR);
                    buffer = data.createByteArray();
                    // Only the length of the caller's output array was sent. A fresh zero-filled
                    // array of that size goes to the implementation to fill, and a length of -1
                    // gives null.
                    length = data.readInt();
                    byte[] clientId = length < 0 ? null : new byte[length];
                    result = readData(buffer, clientId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The filled array follows the result. The Proxy copies it back into the
                    // caller's array, so the reply order of int first and array second must not
                    // change.
                    reply.writeByteArray(clientId);
                    return true;

                case TRANSACTION_transferData:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] id = data.createByteArray();
                    length = data.readInt();
                    byte[] out = length < 0 ? null : new byte[length];
                    // The descriptor comes after the length and is guarded by a 1/0 presence
                    // marker.
                    ParcelFileDescriptor pfd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    result = transferData(id, out, pfd);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(out);
                    return true;

                case TRANSACTION_openDescriptor:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] descIn = data.createByteArray();
                    length = data.readInt();
                    byte[] descOut = length < 0 ? null : new byte[length];
                    ParcelFileDescriptor descPfd = openDescriptor(descIn, descOut);
                    reply.writeNoException();
                    // The 1/0 marker lets the Proxy tell a null result apart from a descriptor.
                    if (descPfd != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which makes
                        // ParcelFileDescriptor close this process's copy once it has been written
                        // into the reply.
                        descPfd.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    // The output array is written after the descriptor, which matches the Proxy's
                    // read order.
                    reply.writeByteArray(descOut);
                    return true;

                case TRANSACTION_reset:
                    data.enforceInterface(DESCRIPTOR);
                    reset();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_submit:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] payload = data.createByteArray();
                    // There is no writeNoException here because submit arrives one-way with no
                    // reply parcel, so nothing can be returned to the caller.
                    submit(payload);
                    return true;

                case TRANSACTION_attach:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] clientIdBytes = data.createByteArray();
                    ParcelFileDescriptor fd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    // Like submit, attach is one-way and leaves the reply untouched.
                    attach(clientIdBytes, fd);
                    return true;

                case TRANSACTION_queryState:
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    result = queryState(state);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;

                case TRANSACTION_checkPermission:
                    data.enforceInterface(DESCRIPTOR);
                    int pid = data.readInt();
                    int uid = data.readInt();
                    boolean permitted = checkPermission(pid, uid);
                    reply.writeNoException();
                    reply.writeInt(permitted ? 1 : 0);
                    return true;

                case TRANSACTION_isEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    int audioSource = data.readInt();
                    int samplingRate = data.readInt();
                    boolean enabled = isEnabled(audioSource, samplingRate);
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    return true;

                case TRANSACTION_applySettings:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three reads land in the same
                    // parameters the Proxy wrote. For example, 1, 2, 3 written in that order
                    // arrive as applySettings(1, 2, 3).
                    applySettings(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setRange:
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same left-to-right reading as applySettings, here for four ints.
                    setRange(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that asInterface returns for a binder in another process.
         * Each method builds a request parcel, calls transact (which blocks unless the call is
         * one-way), and decodes the reply.
         */
        private static class Proxy implements IRootService {

            /**
             * This is the remote binder that every transact goes through. asBinder returns it
             * rather than the proxy object itself.
             */
            private IBinder mRemote;

            // Used instead of the remote side when it does not handle a transaction.
            public static IRootService sDefaultImpl;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token the stub checks; this method is not part of IRootService.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes data, then only the length of out (-1 for null). After the call it reads the
             * int result and copies the remote's filled array into out in place, which is how the
             * remote's output reaches the caller.
             */
            @Override
            public int readData(byte[] data, byte[] out) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeByteArray(data);

                    if (out == null) {
                        dataParcel.writeInt(-1);
                    } else {
                        dataParcel.writeInt(out.length);
                    }

                    // transact returns false when the remote does not handle the code. Only in
                    // that case, and only if a fallback is registered, the call is repeated on the
                    // fallback and the reply parcel is ignored.
                    if (!mRemote.transact(TRANSACTION_readData, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().readData(data, out);
                    }

                    replyParcel.readException();
                    int result = replyParcel.readInt();
                    replyParcel.readByteArray(out);
                    return result;

                } finally {
                    // Both parcels go back to the pool on every path, including when readException
                    // rethrows a remote exception.
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Works like readData, with a descriptor appended after the out length. It is written
             * with flag 0, so the caller's descriptor stays open.
             */
            @Override
            public int transferData(byte[] data, byte[] out, ParcelFileDescriptor pfd) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeByteArray(data);

                    if (out == null) {
                        dataParcel.writeInt(-1);
                    } else {
                        dataParcel.writeInt(out.length);
                    }

                    if (pfd != null) {
                        dataParcel.writeInt(1);
                        pfd.writeToParcel(dataParcel, 0);
                    } else {
                        dataParcel.writeInt(0);
                    }

                    if (!mRemote.transact(TRANSACTION_transferData, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().transferData(data, out, pfd);
                    }

                    replyParcel.readException();
                    int result = replyParcel.readInt();
                    replyParcel.readByteArray(out);
                    return result;

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Returns null when the reply's marker is 0. The out array is read after the
             * descriptor because the stub writes it last.
             */
            @Override
            public ParcelFileDescriptor openDescriptor(byte[] data, byte[] out) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();
                ParcelFileDescriptor result = null;

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeByteArray(data);

                    if (out == null) {
                        dataParcel.writeInt(-1);
                    } else {
                        dataParcel.writeInt(out.length);
                    }

                    if (!mRemote.transact(TRANSACTION_openDescriptor, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().openDescriptor(data, out);
                    }

                    replyParcel.readException();
                    if (replyParcel.readInt() != 0) {
                        result = ParcelFileDescriptor.CREATOR.createFromParcel(replyParcel);
                    }
                    replyParcel.readByteArray(out);
                    return result;

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Blocking call with no result: readException rethrows any exception the remote side
             * recorded in the reply.
             */
            @Override
            public void reset() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_reset, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        getDefaultImpl().reset();
                        return;
                    }

                    replyParcel.readException();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Sent with FLAG_ONEWAY and a null reply, so it does not wait for the remote and gets
             * no exception back from it. The fallback runs only when transact reports false.
             */
            @Override
            public void submit(byte[] data) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeByteArray(data);

                    if (!mRemote.transact(TRANSACTION_submit, dataParcel, null, IBinder.FLAG_ONEWAY) &&
                            getDefaultImpl() != null) {
                        getDefaultImpl().submit(data);
                    }
                } finally {
                    dataParcel.recycle();
                }
            }

            /**
             * One-way, like submit. A 1/0 marker comes before the optional descriptor, which is
             * written with flag 0 so the caller's copy stays open.
             */
            @Override
            public void attach(byte[] clientId, ParcelFileDescriptor pfd) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeByteArray(clientId);

                    if (pfd != null) {
                        dataParcel.writeInt(1);
                        pfd.writeToParcel(dataParcel, 0);
                    } else {
                        dataParcel.writeInt(0);
                    }

                    if (!mRemote.transact(TRANSACTION_attach, dataParcel, null, IBinder.FLAG_ONEWAY) &&
                            getDefaultImpl() != null) {
                        getDefaultImpl().attach(clientId, pfd);
                    }
                } finally {
                    dataParcel.recycle();
                }
            }

            /**
             * Has the same shape as reset, under its own transaction code.
             */
            @Override
            public void stop() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_stop, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        getDefaultImpl().stop();
                        return;
                    }

                    replyParcel.readException();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Checks the reply for a remote exception, then returns the single int it carries.
             */
            @Override
            public int getLevel() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_getLevel, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().getLevel();
                    }

                    replyParcel.readException();
                    return replyParcel.readInt();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Sends the two ints in parameter order and turns the int reply into a boolean, with
             * non-zero meaning true.
             */
            @Override
            public boolean isEnabled(int audioSource, int samplingRate) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeInt(audioSource);
                    dataParcel.writeInt(samplingRate);

                    if (!mRemote.transact(TRANSACTION_isEnabled, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().isEnabled(audioSource, samplingRate);
                    }

                    replyParcel.readException();
                    return replyParcel.readInt() != 0;

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * The parameter names differ from the interface, but the order is the same: the three
             * ints are written as given and the stub reads them back in that order.
             */
            @Override
            public void applySettings(int a, int b, int c) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeInt(a);
                    dataParcel.writeInt(b);
                    dataParcel.writeInt(c);

                    if (!mRemote.transact(TRANSACTION_applySettings, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        getDefaultImpl().applySettings(a, b, c);
                        return;
                    }

                    replyParcel.readException();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Takes no arguments; the 1/0 int in the reply becomes the boolean.
             */
            @Override
            public boolean isRunning() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_isRunning, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().isRunning();
                    }

                    replyParcel.readException();
                    return replyParcel.readInt() != 0;

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * A plain int query. getStatus and getVersion below have the same shape and differ
             * only in their transaction code.
             */
            @Override
            public int getCount() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_getCount, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().getCount();
                    }

                    replyParcel.readException();
                    return replyParcel.readInt();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * A 1/0 marker comes before the Bundle so that null survives the trip, and the Bundle
             * is written with flag 0.
             */
            @Override
            public int configure(Bundle args) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (args != null) {
                        dataParcel.writeInt(1);
                        args.writeToParcel(dataParcel, 0);
                    } else {
                        dataParcel.writeInt(0);
                    }

                    if (!mRemote.transact(TRANSACTION_configure, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().configure(args);
                    }

                    replyParcel.readException();
                    return replyParcel.readInt();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_getStatus, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().getStatus();
                    }

                    replyParcel.readException();
                    return replyParcel.readInt();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_getVersion, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().getVersion();
                    }

                    replyParcel.readException();
                    return replyParcel.readInt();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Sends type as one int before the call and returns the int from the reply unchanged.
             */
            @Override
            public int queryState(int type) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeInt(type);

                    if (!mRemote.transact(TRANSACTION_queryState, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().queryState(type);
                    }

                    replyParcel.readException();
                    return replyParcel.readInt();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Writes pid, then uid, matching the stub's read order, and returns true when the
             * reply int is non-zero. The answer comes from the remote implementation, not from
             * this process.
             */
            @Override
            public boolean checkPermission(int pid, int uid) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeInt(pid);
                    dataParcel.writeInt(uid);

                    if (!mRemote.transact(TRANSACTION_checkPermission, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        return getDefaultImpl().checkPermission(pid, uid);
                    }

                    replyParcel.readException();
                    return replyParcel.readInt() != 0;

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            /**
             * Sends four ints in parameter order and waits for a reply that holds only the
             * exception header.
             */
            @Override
            public void setRange(int a, int b, int c, int d) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeInt(a);
                    dataParcel.writeInt(b);
                    dataParcel.writeInt(c);
                    dataParcel.writeInt(d);

                    if (!mRemote.transact(TRANSACTION_setRange, dataParcel, replyParcel, 0) &&
                            getDefaultImpl() != null) {
                        getDefaultImpl().setRange(a, b, c, d);
                        return;
                    }

                    replyParcel.readException();

                } finally {
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }
        }
    }

    /**
     * An implementation that does nothing. Every query returns 0, false or null, every void call
     * returns at once, and asBinder returns null because no Binder is behind it. None of its
     * methods throws RemoteException.
     */
    class NullRootService implements IRootService {

        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Returns 0 and leaves out unchanged, so a caller's output array keeps whatever it held
         * before.
         */
        @Override
        public int readData(byte[] data, byte[] out) throws RemoteException {
            return 0;
        }

        @Override
        public int transferData(byte[] data, byte[] out, ParcelFileDescriptor pfd) throws RemoteException {
            return 0;
        }

        /**
         * Returns no descriptor and leaves out unchanged.
         */
        @Override
        public ParcelFileDescriptor openDescriptor(byte[] data, byte[] out) throws RemoteException {
            return null;
        }

        @Override
        public void reset() throws RemoteException {}

        @Override
        public void submit(byte[] data) throws RemoteException {}

        @Override
        public void attach(byte[] clientId, ParcelFileDescriptor pfd) throws RemoteException {}

        @Override
        public void stop() throws RemoteException {}

        @Override
        public int getLevel() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isEnabled(int audioSource, int samplingRate) throws RemoteException {
            return false;
        }

        @Override
        public void applySettings(int a, int b, int c) throws RemoteException {}

        @Override
        public boolean isRunning() throws RemoteException {
            return false;
        }

        @Override
        public int getCount() throws RemoteException {
            return 0;
        }

        @Override
        public int configure(Bundle args) throws RemoteException {
            return 0;
        }

        @Override
        public int getStatus() throws RemoteException {
            return 0;
        }

        @Override
        public int getVersion() throws RemoteException {
            return 0;
        }

        @Override
        public int queryState(int type) throws RemoteException {
            return 0;
        }

        @Override
        public boolean checkPermission(int pid, int uid) throws RemoteException {
            return false;
        }

        @Override
        public void setRange(int a, int b, int c, int d) throws RemoteException {}
    }
}
