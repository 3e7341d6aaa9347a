/*
 * Wraps a Google Play BillingClient to look up in-app products and subscriptions, launch
 * purchases, and acknowledge or consume completed purchases. Each public operation goes through
 * onConnected, which starts a connection and then runs its request. The class is the client's
 * purchase listener, so results of launchBillingFlow come back to onPurchasesUpdated. That method
 * reports them to whichever OnPurchaseListener the latest purchase call stored. Product, purchase
 * and subscription lookups answer through the listener passed to each call.
 */
package com.maven.mavenflip.util

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.maven.mavenflip.R

class BillingUtil(private val context: Context) : PurchasesUpdatedListener {

    /**
     * Pending purchases are enabled, and the client sends every purchase update to this object's
     * onPurchasesUpdated.
     */
    private val billingClient: BillingClient =
        BillingClient
            .newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

    fun disconnect() {
        billingClient.endConnection()
    }

    /*
     * Queries products from Google Play billing server
     * using a given sku
     */
    fun queryProducts(sku: String, listener: OnQueryProductsListener) {
        queryProducts(arrayListOf(sku), listener)
    }

    /*
     * Queries products from Google Play billing server
     * using a sku list
     */
    fun queryProducts(skuList: List<String>, listener: OnQueryProductsListener) {
        queryProductsForType(
            skuList,
            BillingClient.SkuType.INAPP,
            SkuDetailsResponseListener { billingResult, mutableList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    // The client may hand back a null list, which reaches the listener as an empty
                    // list, so callers always get a non-null list on success.
                    listener.onQuerySuccess(mutableList ?: mutableListOf())
                else
                    listener.onQueryFailure(
                        BillingError(
                            billingResult.responseCode,
                            billingResult.debugMessage
                        )
                    )
            })
    }



    fun querySubscription(listener: OnQueryProductsListener) {
        val productList: ArrayList<String> = ArrayList()
        // Subscription SKUs come from the products_array string resource rather than from the
        // caller, and each entry is copied into the request list.
        val products = context.resources.getStringArray(R.array.products_array)

        for (item in products) {
            productList.add(item)
        }
        val skuDetailsResponseListener =
            SkuDetailsResponseListener { billingResult, productList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    listener.onQuerySuccess(productList ?: mutableListOf())
                else
                    listener.onQueryFailure(
                        BillingError(
                            billingResult.responseCode,
                            billingResult.debugMessage
                        )
                    )
            }
// Query the subscription details async
        queryProductsForType(productList, BillingClient.SkuType.SUBS,skuDetailsResponseListener)

    }

    private fun queryProductsForType(
        productList: List<String>,
        productType: String,
        listener: SkuDetailsResponseListener
    ) {
        // The SKU details request is sent only after setup finishes, and the response goes
        // straight to the given listener.
        onConnected {
            billingClient.querySkuDetailsAsync(
                SkuDetailsParams
                    .newBuilder()
                    .setSkusList(productList)
                    .setType(productType)
                    .build(), listener
            )
        }
    }

    /**
     * Every call starts a new connection and runs the block from onBillingSetupFinished. A lost
     * connection is ignored, so a request whose connection drops before setup gets no answer.
     */
    private fun onConnected(block: () -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                block.invoke()
            }
        })
    }

    /**
     * Shared by all purchases: each purchase call replaces it, so results of an earlier flow are
     * reported to the most recent listener.
     */
    var onPurchaseListener: OnPurchaseListener? = null

    fun purchase(activity: Activity, product: SkuDetails, onPurchaseListener: OnPurchaseListener) {
        this.onPurchaseListener = onPurchaseListener
        // The flow is launched on the activity's UI thread, because the setup callback may arrive
        // on another thread.
        onConnected { activity.runOnUiThread { billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(product).build()) } }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null purchase list with an OK code reports nothing to either listener.
                purchases?.run {
                    for (purchase in this) {
                        // Pending and other non-purchased states are skipped and are never
                        // reported as success.
                        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                            continue
                        }
                        // A purchase whose first SKU equals the SkuType.SUBS value is
                        // acknowledged, and any other purchase is consumed. Either way, success is
                        // reported only when the Play response arrives.
                        if (purchase.getSkus()[0].equals(BillingClient.SkuType.SUBS)) {
                            acknowledgePurchase(purchase, object : AcknowledgePurchaseResponseListener {
                                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                                    onPurchaseListener?.onPurchaseSuccess(purchase)
                                }
                            })
                        } else {
                            consumePurchase(purchase, object : ConsumeResponseListener {
                                override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                                    onPurchaseListener?.onPurchaseSuccess(purchase)
                                }
                            })
                        }
                    }
                }
            }
            else -> {
                // Every non-OK code, including user cancellation, becomes a failure that carries
                // the response code and the debug message.
                onPurchaseListener?.onPurchaseFailure(
                    BillingError(
                        billingResult.responseCode,
                        billingResult.debugMessage
                    )
                )
            }
        }
    }
    private fun acknowledgePurchase(purchase: Purchase,  callback: AcknowledgePurchaseResponseListener) {
        onConnected {
            // An already acknowledged or non-purchased purchase sends no request, so the callback
            // never fires and onPurchaseSuccess is not called for it.
            purchase.takeIf {it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                ?.let { AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(it.purchaseToken)
                    .build()
                }
                ?.let { billingClient.acknowledgePurchase(it, callback) }
        }
    }
    fun getProductsOwned(callback: OnQueryPurchaseListener) {
        onConnected {
            // The owned in-app purchases are passed to getPurchaseProducts and the billing result
            // is not inspected.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP)
            { _, purchaseList -> // purchaseList for "inapp"
                callback.getPurchaseProducts(purchaseList)
            }
        }
    }
    fun hasSubscriptions(callback: OnQueryPurchaseListener) {
        onConnected {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
            { _, purchaseList -> // purchaseList for "subs"
                callback.hasSubscription(purchaseList.size > 0)
            }
        }
    }

    private fun consumePurchase(purchase: Purchase, callback: ConsumeResponseListener) {
        onConnected {
            // Consuming uses only the purchase token, and the callback receives the Play result
            // and the token.
            billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build(), callback
            )
        }
    }
    /**
     * Answers getProductsOwned through getPurchaseProducts and hasSubscriptions through
     * hasSubscription, so an implementer may receive either or both callbacks.
     */
    interface OnQueryPurchaseListener {
        fun getPurchaseProducts(listSku: List<Purchase>)
        fun hasSubscription(result : Boolean)

    }
    /**
     * Filled in by purchase and called from onPurchasesUpdated: once per purchase that is
     * acknowledged or consumed, or once per failed update.
     */
    interface OnPurchaseListener {
        fun onPurchaseFailure(billingError: BillingError)
        fun onPurchaseSuccess(purchase: Purchase)
    }
    /**
     * Receives the result of queryProducts and querySubscription. On success the list may be
     * empty, and on failure it gets the billing response code and message.
     */
    interface OnQueryProductsListener {
        fun onQueryFailure(billingError: BillingError)
        fun onQuerySuccess(products: List<SkuDetails>)
    }
}
