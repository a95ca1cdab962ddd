/*
 * Checks the ICustomTabsService proxy end to end without a real service. A local Binder plays the
 * service: it decodes each transaction by code, records what it read and writes a reply. The test
 * then asserts both the proxy's return values and the recorded calls, in order.
 */
package android.support.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ICustomTabsServiceTest {
    @Test
    public void callsReachTheServiceWithTokenCodeAndArgumentsAndReturnItsAnswer() throws Exception {
        final IBinder callbackBinder = new Binder();
        final List<String> calls = new ArrayList<>();
        // The service side: it answers true to warmup and mayLaunchUrl, false to newSession.
        IBinder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy writes the interface token first; enforceInterface reads and checks
                // it, throwing SecurityException on a mismatch, before any argument is read.
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                // Codes 2, 3 and 10 are the ones the proxy's warmup, newSession and mayLaunchUrl
                // send, as the asserted call list shows.
                if (code == 2) {
                    calls.add("warmup " + data.readLong());
                } else if (code == 3) {
                    calls.add("newSession " + (data.readStrongBinder() == callbackBinder));
                } else if (code == 10) {
                    boolean sameCallback = data.readStrongBinder() == callbackBinder;
                    // A nullable Bundle travels as an int flag, nonzero when present, followed by
                    // the Bundle itself.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    calls.add("mayLaunchUrl " + sameCallback + " " + (bundle == null ? null : bundle.getString("url")));
                } else {
                    // Any other code is reported as not handled.
                    return false;
                }
                reply.writeNoException();
                // After the no-exception header the boolean answer is sent as an int: newSession
                // gets 0, which reads as false, and the others get 1.
                reply.writeInt(code == 3 ? 0 : 1);
                return true;
            }
        };
        ICustomTabsCallback callback = ICustomTabsCallback.Stub.asInterface(callbackBinder);
        ICustomTabsService proxy = ICustomTabsService.Stub.asInterface(service);
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://tuner.example/");

        assertTrue(proxy.warmup(7));
        assertFalse(proxy.newSession(callback));
        assertTrue(proxy.mayLaunchUrl(callback, bundle));
        // Nulls take the other branches: a null callback arrives as a null binder, so sameCallback
        // is false, and a null bundle writes flag 0, so url is null.
        assertTrue(proxy.mayLaunchUrl(null, null));
        assertEquals(List.of("warmup 7", "newSession true", "mayLaunchUrl true http://tuner.example/",
                "mayLaunchUrl false null"), calls);
    }
}
