/*
 * A leanback list adapter for one row's items, drawn by the given presenter.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

class ItemsRowAdapter(presenter: Presenter) : ArrayObjectAdapter(presenter)
