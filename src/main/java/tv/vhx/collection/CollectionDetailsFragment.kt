/*
 * Loads the collection named by its arguments into a fragment-scoped ItemDetailsViewModel, then
 * draws every view state while the view is at least started: content, an optional title, a seasons
 * row for series, and the item total. For the lifetime of its view it is the model's UiActions, so
 * errors, navigation, option dialogs and list clicks raised by the model come back here and go on
 * to HomeActivity. The selected season lives in the model, and the button row only mirrors it.
 * seasonsShownFor stops the row from being rebuilt on every state and is cleared with the view, so
 * a new view builds its own row.
 */
package tv.vhx.collection

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.isSeries
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.video.ItemContentView

// Phone screen of a collection: its details, a series' seasons, and the listed items with their total.
class CollectionDetailsFragment : Fragment(R.layout.collection_details_fragment), ItemDetailsViewModel.UiActions {
    /**
     * Scoped to this fragment, so the model and its loaded item are kept when the fragment is
     * re-created and onCreate can skip the request.
     */
    private val model: ItemDetailsViewModel by viewModels { ItemDetailsViewModel.Factory(hideDetailsSection = false) }

    /**
     * Id of the series whose seasons row was requested for the current view; null before that and
     * after onDestroyView.
     */
    private var seasonsShownFor: Long? = null
    /**
     * The provider is called at each perform, so the site client is read when an action runs, not
     * when the fragment is built.
     */
    private val itemActionsController = ItemActionsController { BrandInteractor.siteApiClient }
    /**
     * Kept in a field so the same listener instance can be removed in onDestroyView.
     */
    private val totalUpdater = ViewTreeObserver.OnGlobalLayoutListener { showItemsTotal() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained model that already holds an item is not asked to load it again.
        if (model.itemDetailsViewState.value.itemContext == null) {
            // COLLECTION_ID is set only by newInstance, and requireArguments throws without
            // arguments. firstOrError takes the first emission and turns an empty source into an
            // error.
            model.loadItem(BrandInteractor.siteApiClient.collection(requireArguments().getLong(COLLECTION_ID)).get().firstOrError())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before collecting so callbacks raised while loading reach this view; cleared in
        // onDestroyView.
        model.uiActions = this
        // A new content view is made and added for each view, because the old one went with the
        // previous view.
        val content = ItemContentView(requireContext())
        view.findViewById<FrameLayout>(R.id.collection_content).addView(content)
        val titleView = view.findViewById<TextView>(R.id.collection_title)
        view.findViewById<Button>(R.id.collection_sort).setOnClickListener { showSortDialog() }
        // The total is known once the first page is loaded, which shows as a new layout of the list.
        view.viewTreeObserver.addOnGlobalLayoutListener(totalUpdater)
        // Unlocking a product can change which call to actions apply, so the model rebuilds them;
        // the observer ends with the view.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) { model.reloadCallToActions() }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and starts again on return, so a stopped screen does
            // no rendering.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.itemDetailsViewState.collect { state ->
                    content.bind(state.itemContentState)
                    // Without a details section (generic collections), the screen names the collection.
                    val title = state.itemContext?.item?.title?.takeUnless { model.includeDetailsSection }
                    titleView.text = title
                    titleView.isVisible = title != null
                    // Builds the row once per series id per view. A later state for the same
                    // series skips this, and a different series id builds it again.
                    state.itemContext?.item?.takeIf { it.isSeries && it.id != seasonsShownFor }?.let(::showSeasons)
                    // Runs on every state; with no buttons yet, the loop does nothing.
                    updateSeasonButtons()
                    // The total can also become known through a new state, not only through a
                    // layout pass.
                    showItemsTotal()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Each view adds its own listener, so this view's listener is removed before the view
        // goes.
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(totalUpdater)
        model.uiActions = null
        // Reset so the next view loads and builds its own seasons row.
        seasonsShownFor = null
        super.onDestroyView()
    }

    /**
     * The id is marked before the asynchronous load so states that arrive meanwhile do not start a
     * second load. On failure it stays marked, so this view does not try again.
     */
    private fun showSeasons(series: Item) {
        seasonsShownFor = series.id
        viewLifecycleOwner.lifecycleScope.launch {
            val seasons = try {
                model.loadSeasons(series)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showErrorMessage(e)
                return@launch
            }
            // The coroutine runs in the view's lifecycle scope, so it is cancelled with the view
            // and requireView finds it here.
            val row = requireView().findViewById<LinearLayout>(R.id.collection_seasons)
            // Cleared first so a rebuild does not add a second set of buttons.
            row.removeAllViews()
            seasons.forEach { season ->
                row.addView(Button(requireContext()).apply {
                    text = season.title
                    // updateSeasonButtons compares this tag with selectedSeasonId.
                    tag = season.id
                    setOnClickListener {
                        // The model owns the selection; this row only shows it.
                        model.selectedSeasonId = season.id
                        updateSeasonButtons()
                    }
                })
            }
            // With no saved season, the first one is listed.
            if (model.selectedSeasonId == null) seasons.firstOrNull()?.let { model.selectedSeasonId = it.id }
            // Applies the selection, whether it was saved earlier or just defaulted to the first
            // season.
            updateSeasonButtons()
        }
    }

    private fun updateSeasonButtons() {
        // Returns quietly when called after the view is gone, as asynchronous paths can do.
        val row = view?.findViewById<LinearLayout>(R.id.collection_seasons) ?: return
        // A button is disabled when it is the current season. With selectedSeasonId 7 and tags 5,
        // 7 and 9, only 7 is disabled. != compares the boxed ids with equals, so equal Long values
        // match.
        for (i in 0 until row.childCount) row.getChildAt(i).isEnabled = row.getChildAt(i).tag != model.selectedSeasonId
    }

    private fun showItemsTotal() {
        val totalView = view?.findViewById<TextView>(R.id.collection_items_total) ?: return
        // Null until the total is known, and then the label stays hidden.
        val total = model.getItemsTotal()
        totalView.isVisible = total != null
        // The plural form is chosen by total and total fills the format, so 1 uses the singular
        // form and 12 the plural.
        if (total != null) totalView.text = resources.getQuantityString(R.plurals.collection_items_total, total, total)
    }

    private fun showSortDialog() {
        // The dialog starts at the current ordering, and the chosen ordering is written back to
        // the model.
        SortItemsDialogFactory.create(requireContext(), model.currentOrdering) { model.currentOrdering = it }.show()
    }

    /**
     * Collections open collection details and every other item opens video details; the parent
     * context is passed on in both cases.
     */
    private fun openItem(itemContext: ItemContext<*>) {
        val item = itemContext.item
        navigateTo(
            if (item is Collection) NavigationTarget.CollectionDetails(item.id, itemContext.parent)
            else NavigationTarget.VideoDetails(item.id, itemContext.parent)
        )
    }

    override fun showErrorMessage(error: Exception) {
        // Every error shows the same message; the exception itself is not shown.
        VHXApplication.showToast(R.string.collection_load_error)
    }

    override fun showOptionsDialogForItem(itemContext: ItemContext<*>) {
        // Only unlocked actions are listed, and a download that still fails its access check calls
        // onAccessDenied.
        ItemActionsDialog.newInstance(ItemActionsController.getUnlockedActions(itemContext)) { action ->
            itemActionsController.perform(requireContext(), action, itemContext, ::onAccessDenied)
        }.show(childFragmentManager, ItemActionsDialog::class.java.name)
    }

    // A locked action leads to the gate that unlocks it.
    private fun onAccessDenied(accessDenied: AccessResult.AccessDenied) {
        // Runs in the fragment's scope rather than the view's.
        lifecycleScope.launch {
            try {
                // The Rx Single from the factory is awaited, then turned into a navigation target
                // for the collection detail screen.
                val gateAction = GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied).await()
                navigateTo(GateActionRouter(Screen.COLLECTION_DETAIL).getTargetFor(gateAction))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showErrorMessage(e)
            }
        }
    }

    override fun showMetadataSearch(searchableMetadata: SearchableMetadata) {
        navigateTo(NavigationTarget.MetadataSearch(searchableMetadata))
    }

    /**
     * Does nothing when the host activity is not a HomeActivity.
     */
    override fun navigateTo(navigationTarget: NavigationTarget) {
        (activity as? HomeActivity)?.navigateTo(navigationTarget)
    }

    /**
     * Starting to watch goes through openItem, so it opens the details screen.
     */
    override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) = openItem(itemContext)

    override fun onItemsListAction(itemsListAction: ItemsListAction) {
        // The list has no header here: sorting is the sort button's.
        if (itemsListAction !is ItemsListAction.ListItemAction) return
        // Covers both list item actions of the sealed class.
        when (val action = itemsListAction.listItemAction) {
            is VHXListItemHolder.ListItemAction.Selected -> openItem(action.itemContext)
            is VHXListItemHolder.ListItemAction.OptionsSelected -> showOptionsDialogForItem(action.itemContext)
        }
    }

    // Reminders are set on the item's own details screen.
    override fun setReminder(itemContext: ItemContext<*>) = openItem(itemContext)

    companion object {
        // Bundle key for the collection id, read in onCreate.
        private const val COLLECTION_ID = "collection_id"

        // The only way the fragment gets its argument; one made otherwise fails in onCreate.
        fun newInstance(collectionId: Long) = CollectionDetailsFragment().apply {
            arguments = bundleOf(COLLECTION_ID to collectionId)
        }
    }
}
