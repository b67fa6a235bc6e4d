/*
 * Builds and immediately shows Material alert dialogs from static helpers, so callers need no
 * instance. Two helpers make a non-cancelable dialog whose buttons hand clicks to the caller's
 * listeners. The list helper passes the tapped item's index to a callback and leaves the dialog
 * cancelable.
 */
package com.solmeza.facedetection.controller

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DialogController {

    companion object {
        fun showDialog(
            activity: Activity, message: String, posLabel: String, posListener: DialogInterface.OnClickListener?
        ) {
            // Because cancelable is false, a back press or an outside tap does not close it, so
            // the positive button is the only way out. A null listener still dismisses the dialog.
            val builder = MaterialAlertDialogBuilder(activity)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(posLabel, posListener)
            builder.show()
        }

        fun listShow(context: Context, title: String, items: Array<String>, callback: (Int) -> Unit) {
            MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setItems(items) { _, which ->
                    callback(which)
                }
                .show()
        }

        fun showTwoButtonDialog(
            activity: Activity, title: String, message: String, posLabel: String,
            negLabel: String, posListener: DialogInterface.OnClickListener, negListener: DialogInterface.OnClickListener
        ) {
            val builder = MaterialAlertDialogBuilder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(posLabel, posListener)
                .setNegativeButton(negLabel, negListener)
            builder.show()
        }
    }
}
