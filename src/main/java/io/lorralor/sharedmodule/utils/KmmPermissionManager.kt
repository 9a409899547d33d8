/*
 * Checks and requests Android runtime permissions, explains the denied ones in a popup, and opens
 * this app's system settings pages. A caller first calls getPermissions, which returns true when
 * everything is already granted and otherwise starts a system request and returns false. The grant
 * results come back to the Activity, which passes them to handleDeniedPermissions. That method
 * filters out the denied entries, builds the popup text with getRationalePermissionMessage, and
 * lets the user jump to the app details settings. appName is shared state and should be set before
 * any message is built, because it is formatted into the header.
 */
package io.lorralor.sharedmodule.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import io.lorralor.sharedmodule.widget.SimplePopup

object KmmPermissionManager {
    /**
     * Inserted into the rationale header through String.format, so with the empty default the
     * header shows no app name.
     */
    var appName = ""
    /**
     * Fallback request code for getPermissions when the caller passes null, so the Activity's
     * result handler must check for this value.
     */
    private val requestCode = 99921

    /**
     * Returns true without prompting when context is null or the list is null or empty. When any
     * permission is missing, context must be an Activity because it is cast at the request call.
     * The false result only means a request was started; the outcome arrives later in the
     * Activity's permission result callback.
     */
    fun getPermissions(context: Context?, permissions: Array<String>?, requestCode: Int?): Boolean {
        var result = true

        if(context == null) return result
        if(permissions.isNullOrEmpty()) return result
        val resultPermissions = permissions.mapIndexed { _, permission ->
            return@mapIndexed ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        // 모든 요청 권한이 허용되어 있으면
        if(resultPermissions.isNotEmpty() && resultPermissions.all { it } == true) return true
        else {
            val code = requestCode ?: this.requestCode
            ActivityCompat.requestPermissions(context as Activity, permissions, code)

            result = false
        }
        return result
    }

    /**
     * Returns "" for a null or empty list; otherwise it returns the header followed by one bullet
     * line per recognised permission. For example, [READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
     * CAMERA] yields the header, one storage line and one camera line. Unrecognised permissions
     * add nothing, so the result can be the header alone.
     */
    fun getRationalePermissionMessage(context: Context, permissions: List<String>?): String {
        if(permissions.isNullOrEmpty()) return ""

        val messageString = StringBuilder()
        // 메시지 '모든 권한' 요청 문구로 해야함
        messageString.append(String.format(getString(context, "android_msg_company_need_permission"), appName))
        messageString.append("\n\n")

        // The copy is edited so the caller's list is left unchanged, while the containment check
        // still reads the original.
        val permissionsCopy = permissions.toMutableList()

        // READ_EXTERNAL_STORAGE 가 WRITE_EXTERNAL_STORAGE permission 에 포함 됨.
        if(permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE) && permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsCopy.remove(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        permissionsCopy.forEach { permission ->
            val text = when(permission) {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> String.format("• %s : %s\n", getString(context, "common_text_nexon_storage_desc"), getString(context, "common_msg_android_permission_storage"))
                Manifest.permission.CAMERA -> String.format("• %s : %s\n", getString(context, "common_text_camera"), getString(context, "common_msg_android_permission_camera"))
                Manifest.permission.RECORD_AUDIO -> String.format("• %s : %s\n", getString(context, "common_text_microphone"), getString(context, "common_msg_android_permission_audio_recording"))
                Manifest.permission.ACCESS_COARSE_LOCATION -> String.format("• %s : %s\n", getString(context, "common_text_location"), getString(context, "common_msg_android_permission_location"))
                Manifest.permission.BLUETOOTH_CONNECT -> String.format("• %s : %s\n",getString(context, "common_text_bluetooth"),getString(context, "common_msg_android_permission_bluetooth_connect"))
                else -> ""
            }
            messageString.append(text)
        }
        return messageString.toString()
    }

    /**
     * grantResults is read by index, so it must line up with permissions in length and order. An
     * empty grantResults has no denied entry and therefore reports true.
     */
    fun Activity.handleDeniedPermissions(permissions: Array<String>, grantResults: IntArray, onGrantedResult: ((granted: Boolean) -> Unit)?) {
        // 권한 요청 결과가 하나라도 false 일때
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            // 권한 거부 된 것
            permissions.filterIndexed { index, permission ->
                return@filterIndexed grantResults[index] != PackageManager.PERMISSION_GRANTED
            }.apply {
                SimplePopup()
                    .setBodyText(getRationalePermissionMessage(this@handleDeniedPermissions, this))
                    .setConfirmBlock {
                        this@handleDeniedPermissions.sendUserToSettingAppDetail()
                    }
                    .setConfirmButtonTextKey("common_text_go_to_set_permissions")
                    .showWithContext(this@handleDeniedPermissions)

                // Reports false right after the popup is shown, without waiting for the user to
                // tap it.
                onGrantedResult?.invoke(false)
            }
            return
        }
        onGrantedResult?.invoke(true)
    }

    /**
     * Targets this app's details page through a package: URI; NEW_TASK lets the settings screen
     * start in its own task.
     */
    fun Activity.sendUserToSettingAppDetail() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            data = Uri.fromParts("package", this@sendUserToSettingAppDetail.packageName, null)
        }
        startActivity(intent)
    }

    /**
     * The app-package extra carrying packageName picks this app's page within the notification
     * settings screen.
     */
    fun Activity.sendUserToSettingNotifications() {
        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        startActivity(intent)
    }


}
