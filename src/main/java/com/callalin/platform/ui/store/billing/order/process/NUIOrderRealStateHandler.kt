/*
 * Runs one order state between billing hooks and analytics events, and tags all of that state's
 * logs with a serial number held by this handler. process logs the state and sends a WILL_ event.
 * It then calls the billing processor's willProcess, runs the state, copies the state's status
 * onto the shared transaction, sends a DID_ event and calls didProcess. processFail follows the
 * same path. Each event flattens the transaction, its products and its error into one JSON
 * payload.
 */
package com.callalin.platform.ui.store.billing.order.process

import com.callalin.core_ktx.core.extensions.base64EncodeStr
import com.callalin.core_ktx.core.utils.NXPJsonUtil
import com.callalin.platform.stat.NXPNXLog
import com.callalin.platform.ui.store.NUIStoreBillingProcessor
import com.callalin.platform.ui.store.NUIStoreLog
import com.callalin.platform.ui.store.billing.order.state.interfaces.NUIOrderState
import com.callalin.platform.ui.store.model.NUIStoreMutableTransaction

class NUIOrderRealStateHandler(override var transaction: NUIStoreMutableTransaction, val requestAPIType: String) :
    NUIOrderStateHandler {
    /**
     * Taken once per handler from the shared counter, so the first handler gets 1111, the next
     * 1112, and so on; the number ties together the WILL_ and DID_ events of one order.
     */
    private val loggerSerialNumber: UInt = NUIOrderRealStateHandler.generateSerialNumber()

    override suspend fun process(state: NUIOrderState) {
        NUIStoreLog.dd("[Billing#$loggerSerialNumber] ${state.stateName} will process.")
        NUIStoreLog.dd("transaction:${this.transaction}")

        // Sent before the status changes, so transaction_status in this event still holds the
        // previous status.
        sendNXLog("WILL_${state.stateName}")

        NUIStoreBillingProcessor.willProcess(state.status, this.transaction.get())
        // If the state throws here, the exception leaves process before the status update, the
        // DID_ event and didProcess run, so the transaction keeps its old status.
        state.process()
        this.transaction.status = state.status
        NUIStoreLog.dd("[Billing#$loggerSerialNumber] ${state.stateName} did process.")

        sendNXLog("DID_${state.stateName}")

        NUIStoreBillingProcessor.didProcess(state.status, this.transaction.get())
    }

    /**
     * A failing state goes through exactly the same hooks, events and status update as a normal
     * one.
     */
    override suspend fun processFail(state: NUIOrderState) {
        this.process(state)
    }

    private fun sendNXLog(processState: String) {
        // Missing optional product fields become "N/A" through getOrNA, and counts and flags are
        // sent as strings.
        val products = transaction.paymentProducts.map { product ->
            mapOf(
                "product_id" to product.productId,
                "quantity" to product.quantity,
                "product_name" to product.name.getOrNA(),
                "price" to product.price.getOrNA(),
                "discount_flag" to product.discountFlag.getOrNA(),
                "product_meta" to product.meta.getOrNA(),
                "product_type" to product.productType.rawValue,
                "available_quantity" to product.availableQuantity.toString(),
                "multi_quantity_enabled" to product.multiQuantityEnabled.toString(),
                "restricted" to product.restricted.toString(),
            )
        }

        // With no error, the error fields fall back to code 0 and empty strings; the underlying
        // error is sent as the base64 form of its toString text.
        val error = transaction.error
        val payload = mapOf<String, Any>(
            "request_sdk_api" to requestAPIType,
            "serial_order_number" to loggerSerialNumber.toString(),
            "product_array" to products,
            "process_state" to processState,
            "transaction_type" to transaction.billingPlanType.toString(),
            "transaction_status" to transaction.status.rawValue,
            "transaction_status_name" to transaction.status,
            "transaction_status_histories" to transaction.statusHistories,
            "stamp_id" to transaction.stampId,
            "purchase_data" to transaction.purchaseData,
            "stamp_payload" to transaction.stampPayload,
            "game_meta" to transaction.meta,
            "service_payload" to transaction.servicePayload,
            "present_flag" to transaction.presentFlag.getOrNA(),
            "present_meta" to transaction.presentMeta.getOrNA(),
            "inflow_path" to transaction.inflowPath.getOrNA(),
            "cart_id" to transaction.cartId.getOrNA(),
            "vendor_country_code" to transaction.vendorCountryCode,
            "error_code" to (error?.code ?: 0),
            "error_message" to (error?.errorDescription ?: ""),
            "failure_reason" to (error?.failureReason ?: ""),
            "underlying_error" to (error?.underlyingError?.toString()?.base64EncodeStr() ?: ""),
        )

        // The whole payload is sent as one JSON string under the TOY_Billing_Order event name.
        NXPNXLog.sendNXLog("TOY_Billing_Order", NXPJsonUtil.toJsonString(payload))
    }

    private fun String?.getOrNA(): String = this ?: "N/A"

    private companion object {
        /**
         * Shared by all handlers and only advanced, never reset, so serial numbers keep rising for
         * as long as the process lives.
         */
        private var globalSerialNumberCounter: UInt = 1111u

        // Returns the current counter value and advances it for the next handler.
        fun generateSerialNumber(): UInt {
            return globalSerialNumberCounter.also { globalSerialNumberCounter++ }
        }
    }
}
