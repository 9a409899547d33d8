/*
 * Lets a ComponentActivity pick an image or video from a chooser, optionally alongside camera
 * capture, and hands back a MediaFile or null. show stores the callback, requests storage (below
 * Q) and camera permissions, then launches the chooser for a result. The host activity must
 * forward onActivityResult and onRequestPermissionsResult, and both ignore any other request code.
 * The stored callbacks and the pending camera URI carry state from the start of a pick to its
 * later result.
 */
package io.lorralor.sharedmodule.media

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import io.lorralor.sharedmodule.utils.KmmPermissionManager
import java.util.Date

class MediaPicker(
  val activity: ComponentActivity
) {
  companion object {
    /**
     * One code serves both the permission request and the activity result, and each handler
     * filters on it.
     */
    private val REQUEST_CODE = 4999
  }
  
  enum class PickType(
    val mimeType: Array<String>
  ) {
    IMAGE(arrayOf("image/*")),
    VIDEO(arrayOf("video/*")),
    ALL(arrayOf("image/*", "video/*"))
  }
  
  private var onMediaPicked: (MediaFile?) -> Unit = {}
  private var onPermissionResult: (Boolean) -> Unit = {}
  /**
   * Output URI of the photo capture, used when the result Intent has no data URI; this class never
   * resets it.
   */
  private var pendingCameraUri: String? = null
  
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE) return
    
    if (resultCode != Activity.RESULT_OK) {
      onMediaPicked(null)
      return
    }
    
    // Prefers the returned data URI and falls back to the camera output URI.
    val target = data?.dataString ?: pendingCameraUri
    if (target.isNullOrEmpty()) {
      onMediaPicked(null)
      return
    }
    
    // A URI that is neither image nor video, or that can't be read, gives null.
    val mediaFile = try { MediaFile.fromUri(activity, Uri.parse(target)) } catch (_: Throwable) { null }
    onMediaPicked(mediaFile)
  }
  
  fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    // false lets the caller route foreign codes elsewhere; true means the outcome went to the
    // stored permission callback.
    if (requestCode != REQUEST_CODE) return false
    
    with(KmmPermissionManager) {
      activity.handleDeniedPermissions(permissions, grantResults) { granted ->
        onPermissionResult(granted)
      }
    }
    
    return true
  }
  
  fun show(pickType: PickType, withCamera: Boolean, onMediaPicked: (MediaFile?) -> Unit) {
    // Replaces any earlier callback, so only the latest show call receives a result.
    this.onMediaPicked = onMediaPicked
    checkPermissions(withCamera) { granted ->
      if (!granted) {
        onMediaPicked(null)
        return@checkPermissions
      }
      startPickerIntent(withCamera, pickType)
    }
  }
  
  private fun checkPermissions(withCamera: Boolean, callback: (Boolean) -> Unit) {
    val requiredPermissions = mutableListOf<String>()
    
    // From Q on no storage permission is asked for, so without camera the list can be empty.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      requiredPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      requiredPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    if (withCamera) {
      requiredPermissions.add(android.Manifest.permission.CAMERA)
    }
    
    // When this returns true the callback runs at once and the stored one is cleared; otherwise it
    // waits for onRequestPermissionsResult.
    if (KmmPermissionManager.getPermissions(
        activity,
        requiredPermissions.toTypedArray(),
        REQUEST_CODE
      )
    ) {
      onPermissionResult = {}
      callback(true)
    } else {
      onPermissionResult = callback
    }
  }
  
  private fun startPickerIntent(withCamera: Boolean, type: PickType) {
    val cameraIntents = mutableListOf<Intent>()
    
    // Photo capture is offered only for ALL or IMAGE, only if some app handles the action and only
    // if a MediaStore row could be inserted to receive the file.
    if (withCamera && (type == PickType.ALL || type == PickType.IMAGE)) {
      val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        if (resolveActivity(activity.packageManager) != null) {
          val imageUri = createImageUri(activity.applicationContext)
          if (imageUri != null) {
            pendingCameraUri = imageUri.toString()
            putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            cameraIntents.add(this)
          }
        }
      }
    }
    
    // Video capture gets no EXTRA_OUTPUT, so its result depends on the returned data URI.
    if (withCamera && (type == PickType.ALL || type == PickType.VIDEO)) {
      val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
        if (resolveActivity(activity.packageManager) != null) {
          cameraIntents.add(this)
        }
      }
    }
    
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, type.mimeType)
    val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
      putExtra(Intent.EXTRA_INTENT, intent)
      // Camera intents appear as extra choices next to the content picker.
      putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
    }
    activity.startActivityForResult(chooserIntent, REQUEST_CODE)
  }
  
  private fun createImageUri(context: Context): Uri? {
    // Q and above insert into the primary external volume; earlier versions use the external
    // images URI.
    val imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      MediaStore.Images.Media.getContentUri("external_primary")
    } else {
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    
    val cv = ContentValues()
    // The name is photo_ plus the current epoch millis plus .jpg.
    cv.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_${Date().time}.jpg")
    // A null result means no photo capture intent is offered.
    return context.contentResolver.insert(imageUri, cv)
  }
}
