/*
 * Shows the name of a searchable metadata item in a plain TextView. newInstance stores the name in
 * the fragment arguments, which survive recreation. The view is filled from those arguments once
 * it exists, and refreshIfEmpty writes only into empty text, so calling it again keeps what is
 * shown.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata

class MetadataSearchFragment : Fragment() {

    companion object {
        private const val NAME_EXTRA = "metadataName"

        fun newInstance(metadata: SearchableMetadata) = MetadataSearchFragment().apply {
            arguments = bundleOf(NAME_EXTRA to metadata.name)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshIfEmpty()
    }

    /**
     * Does nothing while there is no view. requireArguments throws if the fragment was built
     * without arguments, but it is reached only when the view exists and is empty.
     */
    fun refreshIfEmpty() {
        (view as? TextView)?.takeIf { it.text.isEmpty() }?.text = requireArguments().getString(NAME_EXTRA)
    }
}
