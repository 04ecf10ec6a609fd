/*
 * Lists actions by their label strings and calls the callback with the tapped one, in list order.
 */
package tv.vhx.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import tv.vhx.controllers.ItemActionsController

class ItemActionsDialog : DialogFragment() {

    /**
     * Set only by newInstance; neither field is written into the arguments.
     */
    private var actions: List<ItemActionsController.Action> = emptyList()
    private var onAction: (ItemActionsController.Action) -> Unit = {}

    companion object {
        fun newInstance(actions: List<ItemActionsController.Action>, onAction: (ItemActionsController.Action) -> Unit) =
            ItemActionsDialog().also {
                it.actions = actions
                it.onAction = onAction
            }
    }

    /**
     * Tapping a list entry also dismisses the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setItems(actions.map { getString(it.label) }.toTypedArray()) { _, which -> onAction(actions[which]) }
            .create()
}
