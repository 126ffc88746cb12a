/*
 * Wraps a Play Billing client that is built and connected on construction, and acknowledges
 * purchases on request, reporting success through the ABBilling callback. The constructor chosen
 * decides who receives purchase updates: this object or a caller-supplied listener. The
 * no-argument constructor leaves the client null. acknowledge then relies on the client set up by
 * the constructor.
 */
package com.telradex.common.billing

import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ABBillingImpl : PurchasesUpdatedListener {

    /**
     * Stays null with the no-argument constructor; connect and acknowledge of an unacknowledged
     * purchase then do nothing because of the safe calls.
     */
    var billingClient: BillingClient? = null

    constructor() {
    }

    constructor(context: Context) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        connect()
    }

    constructor(context: Context, listener: PurchasesUpdatedListener) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases()
            .build()
        connect()
    }

    /**
     * Empty body: with the context-only constructor, purchase updates arrive here and go no
     * further.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }

    fun connect() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {

            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }

    fun acknowledge(purchase: Purchase, listener: ABBilling) {
        // An already acknowledged purchase is reported at once on the caller's thread, with no
        // client call.
        if (!purchase.isAcknowledged) {

            CoroutineScope(Dispatchers.IO).launch {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                withContext(Dispatchers.IO) {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build(),
                        AcknowledgePurchaseResponseListener { result: BillingResult -> // Check result.responseCode to determine if acknowledgement was successful
                            if (result.responseCode == BillingClient.BillingResponseCode.OK)
                                // Called only on an OK response code; any other result leaves the
                                // listener uncalled.
                                listener.onAcknowledged(purchase)

                        })
                }
            }
        } else {
            listener.onAcknowledged(purchase)
        }
    }
}
