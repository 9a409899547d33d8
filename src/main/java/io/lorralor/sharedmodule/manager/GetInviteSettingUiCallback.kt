/*
 * Delivers the stored invite setting to the callback on the UI thread when invoked, and never
 * passes an error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmInviteSetting

class GetInviteSettingUiCallback(
    private val callback: (KmmInviteSetting?, Throwable?) -> Unit,
    private val setting: KmmInviteSetting
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(setting, null)
        }
    }

}
