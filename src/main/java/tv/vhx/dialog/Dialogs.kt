/*
 * Shows the app's alert dialogs from a fragment, each built on the fragment's context and shown at
 * once, with callbacks tied to its buttons or to its dismissal.
 */
package tv.vhx.dialog

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

private fun Fragment.alert(message: String) = AlertDialog.Builder(requireContext()).setMessage(message)

/**
 * onDismiss runs on every dismissal, whether by OK or by cancelling, not only on OK.
 */
private fun Fragment.showMessage(message: String, onDismiss: () -> Unit = {}) {
    alert(message)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { onDismiss() }
        .show()
}

fun Fragment.showCouldNotLoadContentError(onDismiss: () -> Unit) =
    showMessage(getString(R.string.core_dialog_could_not_load_content), onDismiss)

fun Fragment.showStoreUnavailableError(onDismiss: () -> Unit) =
    showMessage(getString(R.string.core_dialog_store_unavailable), onDismiss)

fun Fragment.showComingSoonMessage(message: String, onDismiss: () -> Unit) = showMessage(message, onDismiss)

fun Fragment.showUnsupportedDrmError() = showMessage(getString(R.string.core_dialog_unsupported_drm))

/**
 * onConfirm runs only on OK; Cancel or back closes the dialog and calls nothing.
 */
fun Fragment.showRestoreMessage(message: String, onConfirm: () -> Unit) {
    alert(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Each callback is tied to its own button; closing with back runs neither.
 */
fun Fragment.showFileNotFoundError(onDownload: () -> Unit, onCancel: () -> Unit) {
    alert(getString(R.string.core_dialog_file_not_found))
        .setPositiveButton(R.string.core_dialog_download) { _, _ -> onDownload() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
        .show()
}
