/*
 * Checks a fixed set of audio, Bluetooth and storage permissions for an activity and reacts to the
 * system's answer. checkAndRequestPermission asks only for the ones still missing. The activity
 * then passes the system's result to permissionResult, which either runs the caller's callback or
 * shows one dialog. That dialog either asks again through checkAndRequestPermission or sends the
 * user to the app's system settings and finishes the activity.
 */
package com.solmeza.microphone.controller

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.solmeza.facedetection.controller.DialogController
import com.solmeza.microphone.R

class PermissionController {
    companion object {
        const val PERMISSION_REQUEST = 1

        private const val PACKAGE = "package"

        /**
         * Returns true only when every entry of appPermissions is already granted. Otherwise it
         * requests just the missing ones and returns false, and the real answer arrives later
         * through the activity's permission result.
         */
        fun checkAndRequestPermission(activity: Activity): Boolean {
            val listPermissionNeeded =
                    appPermissions
                            .filterNot { permission ->
                                ContextCompat.checkSelfPermission(activity, permission) ==
                                        PackageManager.PERMISSION_GRANTED
                            }
                            .toTypedArray()

            return if (listPermissionNeeded.isNotEmpty()) {
                ActivityCompat.requestPermissions(activity, listPermissionNeeded, PERMISSION_REQUEST)
                false
            } else {
                true
            }
        }

        fun permissionResult(
                activity: Activity,
                permissions: Array<out String>,
                grantResults: IntArray,
                callback: () -> Unit
        ) {
            // Collects each denied permission with its result; permissions and grantResults are
            // parallel arrays, so index it pairs a name with its result.
            val listPermissionsNeeded: HashMap<String, Int> = HashMap()
            var count = 0
            grantResults.indices.forEach {
                if (grantResults[it] == PackageManager.PERMISSION_DENIED) {
                    listPermissionsNeeded[permissions[it]] = grantResults[it]
                    count++
                }
            }
            // With no denials, including an empty grantResults, the callback runs; it never runs
            // when anything was denied.
            if (count == 0) {
                callback()
                return
            }
            // Both branches break, so only the first denied entry the HashMap yields decides which
            // dialog appears, and HashMap order need not match request order.
            for (entry in listPermissionsNeeded.entries) {
                // Check if user has denied the permission before or never asked
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, entry.key)) {
                    DialogController.showDialog(
                            activity,
                            activity.getString(R.string.msg_permission_denied),
                            activity.getString(R.string.ok),
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                // Asks again for whatever is still missing, which leads back to
                                // permissionResult.
                                checkAndRequestPermission(activity)
                            }
                    )
                    break
                } else {
                    // A denial with no rationale is treated as a permanent refusal, so the only
                    // ways on are the settings screen or closing the activity.
                    DialogController.showTwoButtonDialog(
                            activity,
                            title = "",
                            message = activity.getString(
                                    R.string.msg_permission_never_show_again
                            ),
                            posLabel = activity.getString(R.string.yes_setting),
                            negLabel = activity.getString(R.string.no),
                            posListener = DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                // Opens this app's details page in system settings, addressed by a
                                // package URI built from its own package name.
                                val intent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts(
                                                PACKAGE,
                                                activity.packageName,
                                                null
                                        )
                                )
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(intent)
                                // The activity finishes on either button, leaving the grant to be
                                // made in settings.
                                activity.finish()
                            },
                            negListener = DialogInterface.OnClickListener { _, _ ->
                                activity.finish()
                            }
                    )
                    break
                }
            }
        }

        /**
         * Uses the same filter as checkAndRequestPermission but makes no request, so it only
         * reports whether all are granted.
         */
        fun isPermissionsGranted(context: Context): Boolean {
            val listPermissionNeeded =
                    appPermissions
                            .filterNot { permission ->
                                ContextCompat.checkSelfPermission(context, permission) ==
                                        PackageManager.PERMISSION_GRANTED
                            }
                            .toTypedArray()
            return listPermissionNeeded.isEmpty()
        }

        private val appPermissions = arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )

    }
}
