/*
 * Draws an item header: a 16:9 thumbnail, a column of title, subtitle and reference, and an
 * options button. bind copies an immutable State into the views and routes taps on the reference
 * and the options button to the state's onAction.
 */
package tv.vhx.ui.item.header

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.imaging.loadImage

class ItemHeaderView(context: Context) : LinearLayout(context) {

    data class State(
        val title: String = "",
        val subtitle: String = "",
        val thumbnailUrl: String = "",
        val reference: ItemReference? = null,
        val onAction: (Action) -> Unit = {}
    ) {
        sealed class Action {
            class ItemReferenceSelected(val reference: ItemReference) : Action()
            class MetadataSelected(val metadata: SearchableMetadata) : Action()
            object OptionsSelected : Action()
        }

        // What the header links to: either a collection, by id with its context parent, or a live
        // event, by title.
        sealed class ItemReference {
            class Collection(val id: Long, val parent: ContextParent?) : ItemReference()
            class LiveEvent(val title: String) : ItemReference()
        }
    }

    private val thumbnailView = ImageView(context)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    private val referenceView = TextView(context)
    /**
     * The text is a single glyph, so the content description gives it a spoken label.
     */
    private val optionsButton = TextView(context).apply {
        text = "\u22EE"
        contentDescription = context.getString(R.string.video_details_options)
    }

    init {
        val width = resources.getDimensionPixelSize(R.dimen.video_details_thumbnail_width)
        // The height follows a 16:9 ratio by integer division, so a width of 320 px gives a height
        // of 180 px.
        addView(thumbnailView, LayoutParams(width, width * 9 / 16))
        // The column is given zero width with weight 1, so it takes the space left between the
        // thumbnail and the options button.
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(titleView)
            addView(subtitleView)
            addView(referenceView)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(optionsButton)
    }

    fun bind(state: State) {
        thumbnailView.isVisible = state.thumbnailUrl.isNotBlank()
        // The image is loaded only when a URL is present; a blank URL leaves the thumbnail hidden.
        if (state.thumbnailUrl.isNotBlank()) thumbnailView.loadImage(state.thumbnailUrl)
        titleView.text = state.title
        subtitleView.text = state.subtitle
        // Hidden only when empty, so a subtitle made of spaces still shows.
        subtitleView.isVisible = state.subtitle.isNotEmpty()
        val reference = state.reference
        referenceView.isVisible = reference != null
        // A collection shows a fixed label rather than its name.
        referenceView.text = when (reference) {
            is State.ItemReference.LiveEvent -> reference.title
            is State.ItemReference.Collection -> context.getString(R.string.video_details_reference_collection)
            null -> ""
        }
        // The listener is always set, but a tap does nothing while there is no reference.
        referenceView.setOnClickListener { reference?.let { state.onAction(State.Action.ItemReferenceSelected(it)) } }
        optionsButton.setOnClickListener { state.onAction(State.Action.OptionsSelected) }
    }
}
