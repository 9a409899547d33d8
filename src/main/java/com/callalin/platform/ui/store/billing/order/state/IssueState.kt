/*
 * Asks the stamp service to issue a stamp for the order's first payment product, then stores the
 * returned stamp id and encrypted user id on the transaction for DeliveryCheckState to use later.
 * The state's status is Issued. A Restore issue type changes only the logged name and the
 * issueType sent to the server. Every failure leaves process as an exception: an empty product
 * list, an empty stamp id in the response or a failed call.
 */
package com.callalin.platform.ui.store.billing.order.state

import com.callalin.core_ktx.core.log.model.Store
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.core_ktx.core.networking.rpcs.stamp.NXPStampApi
import com.callalin.core_ktx.core.networking.rpcs.stamp.NXPStampApiService
import com.callalin.core_ktx.core.networking.rpcs.stamp.NXPStampIssueType
import com.callalin.platform.ui.store.NUIStore
import com.callalin.platform.ui.store.NUIStoreErrors
import com.callalin.platform.ui.store.NUIStoreLog
import com.callalin.platform.ui.store.billing.order.state.interfaces.NUIOrderState
import com.callalin.platform.ui.store.model.NUIStoreMutableTransaction
import com.callalin.platform.ui.store.model.NUIStoreTransactionStatus

internal class IssueState(
    override val transaction: NUIStoreMutableTransaction,
    private val issueType: NXPStampIssueType,
) : NUIOrderState {
    override val status: NUIStoreTransactionStatus = NUIStoreTransactionStatus.Issued

    /**
     * For Restore, the name is the default name with "Recover" in front, so the handler's events
     * read WILL_Recover… and DID_Recover…; other types keep the default name.
     */
    override val stateName: String = when (issueType) {
        NXPStampIssueType.Restore -> "Recover${super.stateName}"
        else -> super.stateName
    }

    override suspend fun process() {
        NUIStoreLog.dd("[Billing] Attempt to issue at stamp. issueType:$issueType")

        // Only the first product is issued and its quantity is sent as orderCount; with no
        // products, the service is never called.
        val product = transaction.paymentProducts.firstOrNull()
            ?: throw NUIStoreErrors.billingParameterInvalidError(message = "in IssueState, transaction.paymentProducts is empty.")
        // Store identity comes from NUIStore and the user from transaction.userId; the optional
        // payloads and the cart id are passed as they stand.
        NXPStampApiService().issue(
            NXPStampApi.Sdk(NXPStampApi.SdkApi.Issue(
                ticket = NUIStore.ticket,
                clientId = NUIStore.clientId,
                storePackageName = NUIStore.packageName,
                neoplId = transaction.userId,
                platformId = "toy",
                marketType = NUIStore.marketType,
                productId = product.productId,
                issueType = issueType.rawValue,
                name = product.name,
                price = product.price,
                productPayload = product.meta,
                servicePayload = transaction.meta,
                gamePayload = transaction.servicePayload,
                stampPayload = transaction.stampPayload,
                presentFlag = transaction.presentFlag,
                presentPayload = transaction.presentMeta,
                inflowPath = transaction.inflowPath,
                orderCount = product.quantity,
                cartId = transaction.cartId,
            ))
        )
            .onSuccess { issueResponse ->
                NUIStoreLog.dd("[issue - success] response:$issueResponse")

                // A success with an empty stampId is treated as an invalid response, because the
                // later delivery check needs the id; the transaction is then left unchanged.
                if (issueResponse.stampId.isEmpty()) {
                    throw NUIStoreErrors.serverResponseInvalidError()
                } else {
                    transaction.stampId = issueResponse.stampId
                    transaction.encryptedUserId = issueResponse.encryptedUserId
                }
            }.onFailure { exception ->
                val error = exception as NXPError
                NUIStoreLog.e(
                    logModule = Store.BILLING,
                    msg = "[issue - fail]",
                    mapOf(
                        NUIStoreLog.StoreFeatureKey.StoreError to error.toJsonString().toString(),
                    )
                )
                throw NUIStoreErrors.stampError(error)
            }
    }
}
