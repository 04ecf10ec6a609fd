/*
 * Lays out an item's detail page as a vertical stack: header, call-to-action buttons, description,
 * expand button and metadata rows. The view keeps no logic of its own; bind redraws it from an
 * immutable State. Every tap is sent back as an Action through the state's onAction, so the owner
 * can build the next State.
 */
package tv.vhx.ui.item

import android.content.Context
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.header.ItemHeaderView

class ItemDetailsView(context: Context) : LinearLayout(context) {

    /**
     * Compared in bind by data-class equality. onAction and the call-to-action states compare by
     * identity, so a new lambda or a new button state always makes a state differ.
     */
    data class State(
        val headerViewState: ItemHeaderView.State = ItemHeaderView.State(),
        val description: CharSequence = "",
        val cast: List<SearchableMetadata> = emptyList(),
        val crew: List<SearchableMetadata> = emptyList(),
        val tags: List<SearchableMetadata> = emptyList(),
        val expandState: ExpandState = ExpandState.Collapsed,
        val onAction: (Action) -> Unit = {},
        val callToActions: List<CallToActionButton.State> = emptyList()
    ) {
        sealed class Action {
            class MetadataSelected(val searchableMetadata: SearchableMetadata) : Action()
            class ExpandButtonPressed(val currentState: ExpandState) : Action()
        }

        // Collapsed limits the description to three lines and shows a "more" button. Expanded
        // shows the whole text with "less", and AlwaysExpanded shows it all with no button.
        enum class ExpandState { Collapsed, Expanded, AlwaysExpanded }
    }

    private val padding = resources.getDimensionPixelSize(R.dimen.video_details_padding)
    private val headerView = ItemHeaderView(context)
    private val callToActionsContainer = LinearLayout(context).apply { orientation = VERTICAL }
    private val descriptionView = TextView(context)
    private val expandButton = Button(context)
    private val metadataContainer = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * The last state drawn, used to skip a redraw when bind receives an equal state.
     */
    private var boundState: State? = null

    init {
        orientation = VERTICAL
        setPadding(padding, padding, padding, padding)
        listOf(headerView, callToActionsContainer, descriptionView, expandButton, metadataContainer).forEach {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * The button containers are emptied and rebuilt on each redraw, so no views from the previous
     * state remain.
     */
    fun bind(state: State) {
        if (state == boundState) return
        boundState = state
        headerView.bind(state.headerViewState)

        callToActionsContainer.removeAllViews()
        state.callToActions.forEach { callToAction ->
            callToActionsContainer.addView(CallToActionButton(context).apply { setState(callToAction) })
        }

        val collapsed = state.expandState == State.ExpandState.Collapsed
        descriptionView.text = state.description
        descriptionView.maxLines = if (collapsed) 3 else Int.MAX_VALUE
        // The button is also hidden when the description is blank, since there is nothing to
        // expand.
        expandButton.isVisible = state.expandState != State.ExpandState.AlwaysExpanded && state.description.isNotBlank()
        expandButton.setText(if (collapsed) R.string.video_details_more else R.string.video_details_less)
        // Sends the current state, not the next one; the owner decides what a press turns it into.
        expandButton.setOnClickListener { state.onAction(State.Action.ExpandButtonPressed(state.expandState)) }

        metadataContainer.removeAllViews()
        // Rows come in the order cast, crew, tags, and an empty list adds no row.
        addMetadataRow(R.string.video_details_cast, state.cast, state.onAction)
        addMetadataRow(R.string.video_details_crew, state.crew, state.onAction)
        addMetadataRow(R.string.video_details_tags, state.tags, state.onAction)
    }

    /**
     * Each row is a horizontally scrollable line: the label, then one padded, tappable name per
     * entry that sends MetadataSelected.
     */
    private fun addMetadataRow(@StringRes label: Int, metadata: List<SearchableMetadata>, onAction: (State.Action) -> Unit) {
        if (metadata.isEmpty()) return
        val row = LinearLayout(context)
        row.addView(TextView(context).apply { setText(label) })
        metadata.forEach { entry ->
            row.addView(TextView(context).apply {
                text = entry.name
                setPadding(padding, 0, 0, 0)
                setOnClickListener { onAction(State.Action.MetadataSelected(entry)) }
            })
        }
        metadataContainer.addView(HorizontalScrollView(context).apply { addView(row) })
    }
}
