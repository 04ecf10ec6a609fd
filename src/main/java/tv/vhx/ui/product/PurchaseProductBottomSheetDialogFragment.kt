package tv.vhx.ui.product

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext

/** The phone purchase options, in a sheet at the bottom; canceling it tells the gate. */
class PurchaseProductBottomSheetDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(itemContext: ItemContext<*>) = PurchaseProductBottomSheetDialogFragment().apply {
            arguments = productArguments(itemContext)
        }
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createProductOptions(disposables).apply {
            addView(Button(context).apply {
                setText(android.R.string.cancel)
                setOnClickListener { dialog?.cancel() }
            })
        }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT, GateFragment.stepEvent(TvodGateFragment.DIALOG_CANCELED))
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
