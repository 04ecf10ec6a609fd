package tv.vhx.util.imaging

import android.widget.ImageView
import tv.vhx.R

// No image fetching exists here: the view shows a placeholder and keeps the url in its tag.
fun ImageView.loadImage(url: String?) {
    // Every call sets the placeholder; a null url also clears the tag.
    setImageResource(R.drawable.placeholder_thumbnail)
    tag = url
}
