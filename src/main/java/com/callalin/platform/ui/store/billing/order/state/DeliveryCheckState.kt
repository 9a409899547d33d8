/*
 * Checks through the delivery tracker that an issued stamp was delivered; this is the order state
 * whose success marks the transaction Finished. process fails early on a forced error or an empty
 * stampId. It then stores the tracker's stamp status on the transaction and returns only when that
 * status is Finished; every other outcome throws.
 */
package com.callalin.platform.ui.store.billing.order.state

import com.callalin.core_ktx.core.log.model.Store
import com.callalin.core_ktx.core.networking.rpcs.stamp.NXPStampStatus
import com.callalin.platform.ui.store.NUIStoreError
import com.callalin.platform.ui.store.NUIStoreErrors
import com.callalin.platform.ui.store.NUIStoreLog
import com.callalin.platform.ui.store.billing.delivery.NUIBillingDeliveryTracker
import com.callalin.platform.ui.store.billing.order.state.interfaces.NUIOrderState
import com.callalin.platform.ui.store.model.NUIStoreMutableTransaction
import com.callalin.platform.ui.store.model.NUIStoreTransactionStatus

internal class DeliveryCheckState(
    override val transaction: NUIStoreMutableTransaction,
    val forceError: NUIStoreError? = null,
) : NUIOrderState {
    override val status: NUIStoreTransactionStatus = NUIStoreTransactionStatus.Finished

    override suspend fun process() {
        NUIStoreLog.dd("[Billing] Attempt to check delivery status at stamp.")

        // A preset error makes the state fail before the stamp id is read or the tracker is
        // started.
        if (this.forceError != null) {
            throw this.forceError
        }
        val stampId = this.transaction.stampId

        // IssueState fills stampId after a successful issue, so an empty id means no check can
        // run; the failure is logged with the full transaction and reported as a parameter error.
        if (stampId.isEmpty()) {
            NUIStoreLog.e(
                logModule = Store.BILLING,
                msg = "[delivery check - failed] Parameter is invalid. stampId:${stampId}",
                mapOf(
                    NUIStoreLog.StoreFeatureKey.StoreTransaction to this.transaction.toString(),
                )
            )
            throw NUIStoreErrors.billingParameterInvalidError(message = "Parameter is invalid. stampId:${stampId}")
        }

        // The tracker's status is written to the transaction before it is judged, so it stays
        // recorded even when one of the branches below throws.
        NUIBillingDeliveryTracker(stampId = stampId).start().also { (stampStatus, stampError) ->
            this.transaction.deliveryStatus = stampStatus

            when (stampStatus) {
                NXPStampStatus.Finished -> {
                    NUIStoreLog.dd("finished transaction.")
                }

                // A refunded stamp counts as a failure and throws a generic error that names the
                // status.
                NXPStampStatus.Refund -> {
                    NUIStoreLog.dd("refunded transaction.")
                    throw NUIStoreErrors.unknownError(message = "Refunded transaction. stampStatus:$stampStatus")
                }

                else -> {
                    NUIStoreLog.dd("failed transaction.")
                    // Any status other than Finished or Refund fails with the tracker's own error
                    // if it returned one, otherwise with a generic error that names the status.
                    stampError?.let { throw stampError } ?: throw NUIStoreErrors.unknownError(message = "Unable to check error. stampStatus:$stampStatus")
                }
            }
        }
    }
}
