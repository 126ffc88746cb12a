/*
 * Callback for a purchase whose acknowledgement has completed or was already done.
 */
package com.telradex.common.billing

import com.android.billingclient.api.Purchase

interface ABBilling {
    fun onAcknowledged(product: Purchase)
}
