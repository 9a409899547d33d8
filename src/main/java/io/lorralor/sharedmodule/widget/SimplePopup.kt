package io.lorralor.sharedmodule.widget

import android.app.AlertDialog
import android.content.Context
import io.lorralor.sharedmodule.utils.KmmStrings

/**
 * A message popup over AlertDialog: title, body, a confirm button, and an optional cancel and
 * third button, each running its block when tapped.
 */
class SimplePopup {
    private var title: String? = null
    private var body: String? = null
    private var hasCancel = false
    private var cancelText: String? = null
    private var confirmText: String? = null
    private var thirdText: String? = null
    private var confirmKey: String? = null
    private var cancelBlock: () -> Unit = {}
    private var confirmBlock: () -> Unit = {}
    private var thirdBlock: () -> Unit = {}
    private var dismissOnOutsideTap = true

    fun setTitleText(text: String?) = apply { title = text }
    fun setBodyText(text: String?) = apply { body = text }
    /** Adds a cancel button; a null text shows the common cancel word. */
    fun addCancelButtonText(text: String?) = apply { hasCancel = true; cancelText = text }
    fun setConfirmButtonText(text: String?) = apply { confirmText = text }
    /** The confirm text by its string name, looked up when shown. */
    fun setConfirmButtonTextKey(key: String) = apply { confirmKey = key }
    /** A third button shows only with a text. */
    fun setThirdButtonText(text: String?) = apply { thirdText = text }
    fun setCancelBlock(block: () -> Unit) = apply { cancelBlock = block }
    fun setConfirmBlock(block: () -> Unit) = apply { confirmBlock = block }
    fun setThirdButtonBlock(block: () -> Unit) = apply { thirdBlock = block }
    fun setDismissOnOutSideTap(dismiss: Boolean) = apply { dismissOnOutsideTap = dismiss }

    fun showWithContext(context: Context) {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(body)
            .setCancelable(dismissOnOutsideTap)
            .setPositiveButton(confirmText ?: confirmKey?.let { KmmStrings.get(context, it) } ?: KmmStrings.confirm(context)) { _, _ -> confirmBlock() }
        if (hasCancel) builder.setNegativeButton(cancelText ?: KmmStrings.cancel(context)) { _, _ -> cancelBlock() }
        thirdText?.let { builder.setNeutralButton(it) { _, _ -> thirdBlock() } }
        builder.create().apply { setCanceledOnTouchOutside(dismissOnOutsideTap) }.show()
    }
}
