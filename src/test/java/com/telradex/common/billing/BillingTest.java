/*
 * Exercises ABBillingImpl's acknowledge path under Robolectric where no Play Store exists, so the
 * billing client never becomes ready. A purchase whose JSON says it is not acknowledged must never
 * reach the unlock callback, while one already acknowledged reaches it at once.
 */
package com.telradex.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.telradex.common.HostApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Billing on the real Play Billing library, with no store on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BillingTest {

    /** A purchase as the store reports one; made here, in the test. */
    private static Purchase purchase(boolean acknowledged) throws JSONException {
        // Purchase parses this JSON; the acknowledged flag is the only part that differs between
        // the purchases the test builds.
        return new Purchase("{\"orderId\":\"T-1\",\"packageName\":\"com.telmerel.bdx\",\"productId\":\"upgrade\","
                + "\"purchaseState\":1,\"purchaseToken\":\"token-1\",\"acknowledged\":" + acknowledged + "}", "");
    }

    @Test
    public void withNoStoreAPurchaseIsNeverAcknowledgedAndOnlyAnAcknowledgedOnePasses() throws Exception {
        ABBillingImpl billing = new ABBillingImpl(RuntimeEnvironment.getApplication());
        List<Purchase> unlocked = new CopyOnWriteArrayList<>();
        // Runs queued main-looper work so that any connection attempt started by the constructor
        // has settled before readiness is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.getBillingClient().isReady());

        billing.acknowledge(purchase(false), unlocked::add);
        // About a second of sleeping and looper draining gives any delayed callback time to fire;
        // unlocked staying empty afterwards shows the unacknowledged purchase was held back.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(unlocked.isEmpty());

        Purchase paid = purchase(true);
        // There is no waiting after this call, so the assertion right after it shows the callback
        // runs synchronously for an already acknowledged purchase.
        billing.acknowledge(paid, unlocked::add);
        assertEquals(List.of(paid), unlocked);
    }
}
