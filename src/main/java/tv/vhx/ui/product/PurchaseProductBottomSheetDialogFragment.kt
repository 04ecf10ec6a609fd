/*
 * Shows an item's product options as a dialog pinned to the bottom of the screen, with a cancel
 * button added below whatever the superclass lays out. Cancelling the dialog, whether by that
 * button or by any other route, sends TvodGateFragment.DIALOG_CANCELED as a step event through the
 * parent fragment manager.
 */
package tv.vhx.ui.product

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.stepviews.sendStepEvent

class PurchaseProductBottomSheetDialogFragment : ProductOptionsFragment() {

    companion object {
        fun newInstance(itemContext: ItemContext<*>) = PurchaseProductBottomSheetDialogFragment().withItem(itemContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        super.onCreateView(inflater, container, savedInstanceState).apply {
            // The superclass's root view must be a ViewGroup; the cancel button is appended after
            // its children, so it sits last.
            addView(Button(context).apply {
                setText(android.R.string.cancel)
                setOnClickListener { dialog?.cancel() }
            })
        }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart; full width with wrapped height turns it into a
        // bottom sheet.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        sendStepEvent(TvodGateFragment.DIALOG_CANCELED)
    }
}
