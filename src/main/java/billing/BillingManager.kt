/*
 * Wraps one Google Play BillingClient that connects on demand, loads product details, launches
 * purchases and turns purchase results into a VIP flag. Every public suspend entry point runs its
 * work through withConnection, which uses a ready client or waits for a connection attempt first.
 * Live purchase-flow results and restored purchase queries both end in onPurchasesUpdated. That
 * method rebuilds the shared purchases list from purchased, signature-checked orders, acknowledges
 * them, notifies VIP listeners, stores the flag and forwards the result to the external listener
 * of the current purchase screen. Queried product details collect in queriedProducts, kept unique
 * by product id.
 */
package billing

import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.core.AppState
import app.core.AppUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.FeatureType
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import prefs.PreferenceDelegate
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Google Play 结算管理：建立连接、查询商品与订单、发起购买并确认订单。
 *
 * 错误码参考：
 * -3=SERVICE_TIMEOUT 0=OK	1=USER_CANCELED	2=SERVICE_UNAVAILABLE	3=BILLING_UNAVAILABLE	4=ITEM_UNAVAILABLE
 * 5=DEVELOPER_ERROR	6=ERROR	7=ITEM_ALREADY_OWNED	8=ITEM_NOT_OWNED	-2=FEATURE_NOT_SUPPORTED	-1=SERVICE_DISCONNECTED	其他=UNKNOWN
 */
object BillingManager : PurchasesUpdatedListener {
    private const val TAG = "Billing"

    /**
     * Read only through isEnabled(), which ignores it outside debuggable builds.
     */
    private var isEnabled: Boolean = false

    fun isVipAvailable(): Boolean = existValidPurchase

    fun isEnabled(): Boolean {
        // Non-debuggable builds always get false here, whatever the field holds.
        return if (AppState.isDebuggable) isEnabled else false
    }

    /**
     * Returns true in every case, without consulting billingClient.
     */
    fun isBillingSupported(): Boolean {
        return true
    }

    /**
     * Returns true in every case.
     */
    fun isPurchaseEnabled(): Boolean {
        return true
    }

    /**
     * Holds the valid orders from the latest OK update. It is cleared and rebuilt on each OK
     * result, and whether it is empty decides the VIP flag.
     */
    private val purchases: MutableList<Purchase> = Collections.synchronizedList(java.util.ArrayList())

    /**
     * Registers the listener and ties its removal to the view: when the view detaches from its
     * window, AttachStateListener removes it from listeners.
     */
    fun addVipListener(view: View, listener: VipStatusListener) {
        listeners.add(listener)
        //视图分离时解绑
        val listener4Detached = AttachStateListener(listener)
        view.addOnAttachStateChangeListener(listener4Detached)
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice per change, and each detach
     * removes only one occurrence.
     */
    private val listeners = mutableListOf<VipStatusListener>()

    /**
     * Built once with the application context from AppState. This object is the
     * PurchasesUpdatedListener, so every purchase-flow result arrives in onPurchasesUpdated.
     * Pending purchases are enabled for one-time products and prepaid plans.
     */
    private val billingClient = BillingClient.newBuilder(AppState.appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enablePrepaidPlans()
                .enableOneTimeProducts()
                .build()
        )
        .build()

    /**
     * 从Google Play查询到的可购买商品信息
     */
    val queriedProducts: CopyOnWriteArraySet<ProductDetails> = CopyOnWriteArraySet()

    /**
     * VIP状态变化监听
     */
    fun interface VipStatusListener {
        // Called with true when at least one valid order remains after an OK update, and with
        // false otherwise.
        fun onVipStatusChanged(isVip: Boolean)
    }

    /**
     * Computed from BillingConfig.PUBLIC_KEY through AppUtils.getStringFormatted on the first
     * signature check, then reused.
     */
    private val publicKey: String by lazy { AppUtils.getStringFormatted(BillingConfig.PUBLIC_KEY) }

    /**
     * 校验订单签名
     * @param purchase 由支付回调获取
     * @return 是否有效
     */
    private fun isValidPurchase(purchase: Purchase): Boolean {
        // In debuggable builds a verification exception propagates to the caller. In other builds
        // the catch yields null, which the elvis turns into false, so the order counts as invalid.
        return try {
            val validFlag = SignatureVerifier.verify(this.publicKey, purchase.originalJson, purchase.signature)
            AppUtils.logDebug(TAG, "isValid() 是否有效：$validFlag")
            validFlag
        } catch (e: Exception) {
            if (AppState.isDebuggable) {
                throw e
            }
            null
        } ?: false
    }

    /**
     * If the client is already ready, the block runs at once. Otherwise the coroutine suspends
     * until ConnectionRetryListener resumes it with whether setup returned OK. The result is the
     * block's own Boolean, or false when no connection was reached and the block never ran.
     */
    private suspend fun withConnection(block: suspend () -> Boolean): Boolean {
        if (billingClient.isReady) return block()

        // 把连接失败当成一个正常返回值
        val connected = suspendCancellableCoroutine { cont ->
            billingClient.startConnection(ConnectionRetryListener(cont))
        }

        return if (connected) {
            block()
        } else {
            // After a failed setup, this pause comes before one more readiness check. A connection
            // that completed in the meantime still lets the block run.
            delay(3000)
            if (billingClient.isReady) block() else false
        }
    }

    /**
     * 启动支付流程，最终由onPurchasesUpdated回调通知结果
     * @param activity  ComponentActivity
     * @param productDetails 要购买的商品
     */
    suspend fun launchPurchaseFlow(
        activity: ComponentActivity,
        productDetails: ProductDetails,
        listener: PurchasesUpdatedListener
    ): Boolean {
        // Returns false if no connection can be made. Otherwise it is true only when Play accepted
        // the launch; the real purchase outcome arrives later in onPurchasesUpdated.
        return withConnection {
            launchBillingFlow2(activity, productDetails, listener)
        }
    }

    private fun launchBillingFlow2(
        activity: ComponentActivity,
        productDetails: ProductDetails,
        l: PurchasesUpdatedListener
    ): Boolean {
        // offerToken 取自 subscriptionOfferDetails 的第一项
        val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken

        // Products without subscription offers have null subscriptionOfferDetails, so no offer
        // token is set for them. Subscriptions use their first listed offer.
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .apply {
                if (offerToken != null) {
                    setOfferToken(offerToken)
                }
            }
            .build()

        val productDetailsParamsList = listOf(productDetailsParams)

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setIsOfferPersonalized(true)
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // This result only says whether the Play purchase screen could be opened, not whether
        // anything was bought.
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        val result = billingResult.responseCode == BillingClient.BillingResponseCode.OK

        // The external listener is stored only when the flow starts. An observer on the activity
        // lifecycle clears it on ON_DESTROY, so a destroyed screen no longer receives results.
        // Each successful launch adds another observer and replaces any earlier listener.
        if (result) {
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    externalListener = null
                }
            })
            externalListener = l
        }

        return result
    }

    /**
     * 外部购买结果监听，所在页面销毁时清除
     */
    private var externalListener: PurchasesUpdatedListener? = null

    /**
     * 监听购买过程，在本回调中回复成功或失败，更新相应的订阅订单
     */
    override fun onPurchasesUpdated(result: BillingResult, purchasesRef: MutableList<Purchase>?) {
        // 1️⃣ 成功支付
        if (result.responseCode == BillingResponseCode.OK) {
            // Each OK result replaces the list rather than merging into it, so the VIP state
            // reflects exactly the orders in this callback. A null list leaves the list empty and
            // yields false.
            purchases.clear()
            purchasesRef?.forEach { lineItem ->
                AppUtils.logDebug(TAG, "订单记录：$lineItem")
                // Pending orders and orders failing the signature check are neither acknowledged
                // nor counted. For example, one PURCHASED valid subscription plus one PENDING
                // order leave purchases at size 1, so VIP is true.
                if (lineItem.purchaseState == Purchase.PurchaseState.PURCHASED && isValidPurchase(lineItem)) {
                    acknowledgePurchase(lineItem)
                    purchases.add(lineItem)
                }
            }
            AppUtils.logDebug(
                TAG,
                "onPurchasesUpdated() - 更新订单成功，有效数量：${purchases.size} 确实是否VIP：${purchases.isNotEmpty()}"
            )

            // Listeners are told first and the stored flag is written after. A non-OK result
            // changes neither, so the previous VIP state stays.
            notifyVipStatus(purchases.isNotEmpty())
            setVipStatus(purchases.isNotEmpty())
        } else {
            // On failure, purchases still holds the orders from the previous OK call, and those
            // are what the external listener is handed next.
            AppUtils.logDebug(TAG, "onPurchasesUpdated() 订单更新失败，信息: $result")
        }

        // 对外分发结果
        externalListener?.onPurchasesUpdated(result, purchases)
    }

    /**
     * Writes existValidPurchase, whose storage is handled by PreferenceDelegate with a default of
     * false.
     */
    private fun setVipStatus(value: Boolean) {
        existValidPurchase = value
    }

    /**
     * VIP状态通知
     */
    private fun notifyVipStatus(result: Boolean) {
        // Listeners are called in registration order, synchronously, on the thread that delivered
        // the update.
        for (listener in listeners) {
            listener.onVipStatusChanged(result)
        }
    }

    /**
     * @param purchase 支付返回的订单详情
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        //如果没有确认的话，启动订单确认
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()
            // If the client is not ready, no acknowledgement is sent. The order stays
            // unacknowledged until a later update reaches it again with isAcknowledged false.
            if (billingClient.isReady) {
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgeResponseListener(purchase))
            }
        } else {
            AppUtils.logDebug(TAG, "订单：${purchase.purchaseToken}已确认，无需再次确认")
        }
    }

    /**
     * 是否存在有效订单
     */
    private var existValidPurchase: Boolean by PreferenceDelegate(false)

    /**
     * Keeps the purchase so the asynchronous acknowledgement result can be logged against its
     * token.
     */
    internal class AcknowledgeResponseListener : AcknowledgePurchaseResponseListener {
        private val purchase: Purchase

        constructor(purchase: Purchase) : super() {
            this.purchase = purchase
        }

        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            logAcknowledgeResult(purchase, billingResult)
        }
    }

    /**
     * Maps response codes to the names listed in the class header, for logging. Any code outside
     * -3..8 becomes UNKNOWN; for example, 12 gives UNKNOWN.
     */
    private fun responseCodeName(responseCode: Int): String {
        return when (responseCode) {
            -3 -> "SERVICE_TIMEOUT"
            -2 -> "FEATURE_NOT_SUPPORTED"
            -1 -> "SERVICE_DISCONNECTED"
            0 -> "OK"
            1 -> "USER_CANCELED"
            2 -> "SERVICE_UNAVAILABLE"
            3 -> "BILLING_UNAVAILABLE"
            4 -> "ITEM_UNAVAILABLE"
            5 -> "DEVELOPER_ERROR"
            6 -> "ERROR"
            7 -> "ITEM_ALREADY_OWNED"
            8 -> "ITEM_NOT_OWNED"
            else -> "UNKNOWN"
        }
    }

    private fun logAcknowledgeResult(purchase: Purchase, billingResult: BillingResult) {
        val result = responseCodeName(billingResult.responseCode)
        AppUtils.logDebug(TAG, "确认订单：${purchase.purchaseToken} 结果：$result")
    }

    /**
     * Returns false only when no connection is available. Once connected it returns true, even if
     * both type queries failed.
     */
    suspend fun queryAllPurchases(): Boolean {
        return withConnection { performQueryPurchases() }
    }

    private suspend fun performQueryPurchases(): Boolean {
        // The two queries run one after another, INAPP then SUBS. A type that fails, or SUBS when
        // unsupported, contributes nothing instead of aborting the other.
        val inAppPurchases = queryPurchasesByType(billingClient, BillingClient.ProductType.INAPP)
        val subsPurchases = queryPurchasesByType(billingClient, BillingClient.ProductType.SUBS)

        val validPurchases = mutableListOf<Purchase>()
        inAppPurchases?.let { validPurchases.addAll(it) }
        subsPurchases?.let { validPurchases.addAll(it) }

        // The listener is cleared before the synthetic OK update below, so a purchase restore
        // never reaches a purchase screen's listener.
        externalListener = null  // 防止外部 listener 残留
        AppUtils.logDebug(TAG, "查询订单，总有效订单数：${validPurchases.size}")

        // Feeds the combined list through the same path as live purchases, so filtering,
        // acknowledgement, notification and storage all apply. If both queries return nothing, the
        // list is empty and VIP becomes false.
        BillingManager.onPurchasesUpdated(
            BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .build(),
            validPurchases
        )
        return true
    }

    /**
     * 连接断开时最多重试3次
     * @param continuation CancellableContinuation<Boolean>
     */
    class ConnectionRetryListener(private val continuation: CancellableContinuation<Boolean>) : BillingClientStateListener {
        /**
         * Counts reconnect attempts made from onBillingServiceDisconnected.
         */
        private var retryCount = 0

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            AppUtils.logDebug(
                TAG,
                "与GP客户端成功建立连接，可以执行查询、购买操作了 result.responseCode=${billingResult.responseCode}"
            )
            // Resumes withConnection with true only for an OK setup code; any other code resumes
            // it with false.
            with(AppUtils) { continuation.resumeSafely(billingResult.responseCode == BillingResponseCode.OK) }
        }

        override fun onBillingServiceDisconnected() {
            AppUtils.logDebug(
                TAG, "与GP客户端连接失败，已重试${retryCount}次，" +
                        if (retryCount < 3) "继续重试" else "已达最大重试次数：${retryCount + 1}"
            )
            // With retryCount at 0, 1 or 2, a new connection starts and the count rises, so there
            // are at most three restarts. A fourth disconnect only logs.
            if (retryCount < 3) {
                billingClient.startConnection(this)
                retryCount++
            }
        }
    }

    /**
     * 查询所有可购买的商品，完成后回调
     */
    suspend fun queryAllProducts(
        afterUpdateAction: ((productDetails: CopyOnWriteArraySet<ProductDetails>) -> Unit)?
    ): Boolean {
        return withConnection {
            // Once three or more details are cached, both type queries are skipped and
            // afterUpdateAction receives the cached set as it is. With fewer, both types are
            // queried again and only new product ids are added. The callback runs only after a
            // connection was reached.
            if (queriedProducts.size < 3) {
                queryProductDetailsByType(BillingClient.ProductType.INAPP)
                queryProductDetailsByType(BillingClient.ProductType.SUBS)
            }
            AppUtils.logDebug(TAG, "完成所有类型可购买商品的查询操作，可购买商品个数：${queriedProducts.size}")
            afterUpdateAction?.invoke(queriedProducts)
            true
        }
    }

    private suspend fun queryProductDetailsByType(productType: String) {
        AppUtils.logDebug(TAG, "开始查询${productType}类型的productDetails")
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(if (productType == BillingClient.ProductType.INAPP) inAppProducts else subsProducts)
            .build()

        // queryProductDetails is the suspending billing extension; here it runs on the IO
        // dispatcher.
        val queryProductDetailsResult = withContext(Dispatchers.IO) {
            billingClient.queryProductDetails(queryProductDetailsParams)
        }

        val billingResult = queryProductDetailsResult.billingResult
        val productDetailsList = queryProductDetailsResult.productDetailsList

        // Duplicates are judged by productId. A product already cached keeps its earlier details,
        // and newer details for the same id are dropped.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // 避免重复加入同一个商品
            val newProducts = mutableListOf<ProductDetails>()
            productDetailsList?.forEach { productDetails ->
                val exists = queriedProducts.any { it.productId == productDetails.productId }
                if (!exists) {
                    newProducts.add(productDetails)
                    AppUtils.logDebug(TAG, "查询${productType}类型的productDetails，$productDetails")
                } else {
                    AppUtils.logDebug(TAG, "查询${productType}类型的productDetails，该商品(${productDetails.productId})已经存在")
                }
            }
            queriedProducts.addAll(newProducts)
        } else {
            AppUtils.logDebug(
                TAG,
                "查询${productType}类型的productDetails失败，responseCode:${billingResult.responseCode}"
            )
        }
    }

    /**
     * Built once, on first use, from the BillingConfig.IN_APP array and then reused.
     */
    private val inAppProducts: List<Product> by lazy {
        buildInAppQueryList()
    }

    private fun buildInAppQueryList(): MutableList<Product> {
        // An empty array still yields an empty product list, which is then passed to
        // setProductList.
        val skuList = AppUtils.getStringArray(BillingConfig.IN_APP)
        if (skuList.isEmpty()) {
            AppUtils.logDebug(TAG, "注意：没有可供购买的sku数据，请检查是否已在app工程中添加billing_sku_in_app数组数据")
        } else {
            AppUtils.logDebug(TAG, "已配置可购买的in_app 内容:${skuList.contentToString()}")
        }
        val skuProductList: MutableList<Product> = ArrayList(skuList.size)
        for (productId in skuList) {
            skuProductList.add(
                Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(ProductType.INAPP)
                    .build()
            )
        }
        return skuProductList
    }

    private val subsProducts: List<QueryProductDetailsParams.Product> by lazy {
        buildSubsQueryList()
    }

    /**
     * 构建subs类型查询用的商品列表
     */
    private fun buildSubsQueryList(): List<Product> {
        // Same as the in-app list, but read from BillingConfig.SUBS and tagged with
        // ProductType.SUBS.
        val skuList = AppUtils.getStringArray(BillingConfig.SUBS)
        if (skuList.isEmpty()) {
            AppUtils.logDebug(TAG, "注意：没有可供购买的sku数据，请检查是否已在app工程中添加billing_sku_subs数组数据")
        } else {
            AppUtils.logDebug(TAG, "已配置可购买的subs 内容:${skuList.contentToString()}")
        }
        val skuProductList: MutableList<Product> = ArrayList(skuList.size)

        for (productId in skuList) {
            skuProductList.add(
                Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(ProductType.SUBS)
                    .build()
            )
        }
        return skuProductList

    }

    /**
     * 查询指定类型的订单，设备不支持订阅或查询失败时返回null
     * @param billingClient BillingClient接入用的对象
     * @param productType 商品类型
     */
    private suspend fun queryPurchasesByType(billingClient: BillingClient, productType: String): List<Purchase>? {
        // Returns null without querying when subscriptions are unsupported; performQueryPurchases
        // then adds no orders for this type.
        if (productType == ProductType.SUBS && !isSubscriptionSupported(billingClient)) {
            return null
        }
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build()
        val result = billingClient.queryPurchasesAsync(queryPurchasesParams)
        AppUtils.logDebug(
            TAG, "查询${productType}订单结束，状态：${result.billingResult}" +
                    " 条数：${result.purchasesList.size}"
        )
        // A non-OK code discards the list and returns null, so a failed query contributes no
        // orders.
        return if (result.billingResult.responseCode == BillingResponseCode.OK) {
            result.purchasesList

        } else {
            null
        }
    }

    /**
     * 检查用户设备上的Google Play版本是否支持订阅商品
     * @param billingClient BillingClient接入用的对象
     * @return 是否支持
     */
    private fun isSubscriptionSupported(billingClient: BillingClient): Boolean {
        // Only OK counts as supported; every other code counts as unsupported.
        val billingResult = billingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS)
        return billingResult.responseCode == BillingResponseCode.OK
    }

    /**
     * 视图分离时移除VIP状态监听
     */
    internal class AttachStateListener(private val listener4Detached: VipStatusListener) : View.OnAttachStateChangeListener {
        /**
         * Attaching again does not re-register the listener. Once removed, it stays removed until
         * addVipListener is called again.
         */
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Removes one occurrence of the listener. The attach-state listener itself stays
            // registered on the view.
            listeners.remove(listener4Detached)
        }
    }
}
