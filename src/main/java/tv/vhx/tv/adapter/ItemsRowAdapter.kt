package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/** The items of one browse row. */
class ItemsRowAdapter(presenter: Presenter) : ArrayObjectAdapter(presenter)
