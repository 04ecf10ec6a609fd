/*
 * Draws each item as a text card showing its title, with one shared instance for all rows.
 */
package tv.vhx.tv.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.vimeo.player.ott.models.Item
import tv.vhx.R

class CardPresenter private constructor() : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_card, parent, false))

    /**
     * The card root must be a TextView and each item an Item, else a ClassCastException is thrown.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        (viewHolder.view as TextView).text = (item as Item).title
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit

    companion object {
        private val instance = CardPresenter()

        fun getInstance() = instance
    }
}
