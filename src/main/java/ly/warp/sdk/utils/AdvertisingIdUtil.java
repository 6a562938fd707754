/*
 * Looks up the device advertising ID and its limit-ad-tracking flag. It first tries the Play
 * services client, loaded by reflection, and falls back to binding the identifier service directly
 * and talking to it over raw Binder transactions. getAdvertisingInfo drives both paths and must
 * run off the main thread, because the service path blocks until the binding callback hands over a
 * binder. The connection class carries that binder across threads in a one-slot queue, and the
 * proxy class turns it into the two-field AdvertisingInfo result. Each path returns null on
 * failure, so callers get null when neither works.
 */
package ly.warp.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import static app.constants.ConfigKeys.DEBUG;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdUtil {

        /**
         * Immutable pair handed to callers. id can be "" when the service path's transaction
         * fails, since fetchAdvertisingId starts from "".
         */
        public final static class AdvertisingInfo {
            private final String id;
            private final boolean limitAdTracking;

            AdvertisingInfo(final String id, final boolean limitAdTracking) {
                this.id = id;
                this.limitAdTracking = limitAdTracking;
            }

            public String getId() {
                return id;
            }

            public boolean getLimitAdTracking() {
                return limitAdTracking;
            }
        }

        /**
         * Returns null when both paths fail. The main-thread check matters because the service
         * path waits in takeBinder for onServiceConnected, which the platform delivers on the main
         * thread, so a main-thread caller would be waiting on itself.
         */
        public static AdvertisingInfo getAdvertisingInfo(final Context context) {
            if (Looper.myLooper() == Looper.getMainLooper())
                throw new IllegalStateException("Cannot be called from the main thread");

            // A Play services result wins; the bind path runs only when the reflective path
            // returns null.
            AdvertisingInfo adInfo = loadViaPlayServices(context);
            if (adInfo == null)
                adInfo = loadViaService(context);
            return adInfo;
        }

        /**
         * Reflection keeps this usable without the Play services library on the classpath: a
         * missing class or method throws, lands in the catch and returns null, which sends
         * getAdvertisingInfo to the bind path.
         */
        private static AdvertisingInfo loadViaPlayServices(final Context context) {
            try {
                Class GooglePlayServicesUtil = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
                // invoke returns a boxed Integer, so the check below uses equals against Integer
                // 0; any other status returns null.
                Method isGooglePlayServicesAvailable = GooglePlayServicesUtil.getMethod("isGooglePlayServicesAvailable", Context.class);
                // 0 means Google Play services are available
                if (!isGooglePlayServicesAvailable.invoke(null, context).equals(0))
                    return null;

                Class AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfo = AdvertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
                // The returned Info object is read only through the reflected getters below.
                Object advertisingInfo = getAdvertisingIdInfo.invoke(null, context);

                Class AdvertisingInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method getId = AdvertisingInfoClass.getMethod("getId");
                Method isLimitAdTrackingEnabled = AdvertisingInfoClass.getMethod("isLimitAdTrackingEnabled");

                return new AdvertisingInfo((String) getId.invoke(advertisingInfo), (Boolean) isLimitAdTrackingEnabled.invoke(advertisingInfo));
            } catch (Exception e) {
                if (DEBUG)
                    e.printStackTrace();
                return null;
            }
        }

        /**
         * setPackage limits the action intent to the Play services package. If bindService returns
         * false nothing is read and null is returned; exceptions, including an
         * InterruptedException from takeBinder, also give null.
         */
        private static AdvertisingInfo loadViaService(final Context context) {

            AdvertisingServiceConnection connection = null;
            try {
                connection = new AdvertisingServiceConnection();
                final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    // Blocks until onServiceConnected puts the binder in the queue.
                    AdvertisingIdProxy proxy = new AdvertisingIdProxy(connection.takeBinder());
                    return proxy.getInfo();
                }
            } catch (Exception e) {
                if (DEBUG)
                    e.printStackTrace();
            } finally {
                // Unbinding runs on every exit once a connection object exists, after the proxy
                // has finished its transactions.
                if (connection != null) {
                    context.unbindService(connection);
                }
            }
            return null;
        }

        /**
         * Hands the binder from the callback thread to the waiting worker. The queue holds at most
         * one binder, so a second onServiceConnected before the first is taken would block in put.
         */
        private static class AdvertisingServiceConnection implements ServiceConnection {
            private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
            /**
             * Set by the first takeBinder, so one connection object yields its binder only once.
             */
            boolean taken = false;

            public void onServiceConnected(final ComponentName name, final IBinder service) {
                try {
                    binderQueue.put(service);
                } catch (final InterruptedException e) {
                    if (DEBUG)
                        e.printStackTrace();
                }
            }

            public void onServiceDisconnected(final ComponentName name) {
            }

            /**
             * A second call throws IllegalStateException instead of waiting on the queue again.
             */
            public IBinder takeBinder() throws InterruptedException {
                if (taken)
                    throw new IllegalStateException();
                taken = true;
                return binderQueue.take();
            }
        }

        /**
         * Minimal client-side proxy that builds each Parcel by hand: interface token, then
         * arguments, then transact, then readException before reading the result.
         */
        private static class AdvertisingIdProxy implements IInterface {
            private IBinder remote;

            public AdvertisingIdProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            private String fetchAdvertisingId() {
                String id = "";
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor the service enforces, or the remote side
                    // rejects the call.
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // Transaction code 1 with no arguments; flags 0 make it a blocking two-way
                    // call whose reply holds a string.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply before the string is
                    // read.
                    reply.readException();
                    id = reply.readString();
                } catch (RemoteException e) {
                    if (DEBUG)
                        e.printStackTrace();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // Still "" when the transaction threw RemoteException.
                return id;
            }

            /**
             * Sends the flag as int 1 or 0 with transaction code 2 and reads back an int. Any
             * nonzero reply gives true; a RemoteException leaves result at 0, giving false.
             */
            private boolean requestLimitAdTracking(boolean flag) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    data.writeInt(flag ? 1 : 0);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } catch (RemoteException e) {
                    if (DEBUG)
                        e.printStackTrace();
                } finally {
                    // Both parcels go back to the pool they were obtained from on every path.
                    reply.recycle();
                    data.recycle();
                }
                return result != 0;
            }

            public AdvertisingInfo getInfo() {
                // The id is fetched first and the flag second, each in its own transaction; true
                // is always passed as the argument.
                return new AdvertisingInfo(fetchAdvertisingId(), requestLimitAdTracking(true));
            }
        }
    }
