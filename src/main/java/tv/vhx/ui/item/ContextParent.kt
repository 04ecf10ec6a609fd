/*
 * Describes the chain of places an item was opened from, each link holding an id, a parent and a
 * type string. Parceling writes the type, the id and the parent in turn. The shared CREATOR reads
 * them back and rebuilds the right subtype from the type through create, nesting down the parent
 * chain.
 */
package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable

// Where an item was opened from.
sealed class ContextParent(val id: Long?, val parent: ContextParent?, val type: String) : Parcelable {

    class LiveEvent(liveEventId: Long?, parent: ContextParent?) : ContextParent(liveEventId, parent, "live_event")

    /**
     * Always has a null parent, so calling copy on a Product drops the parent it is given.
     */
    class Product(productId: Long?) : ContextParent(productId, null, "product")

    open class Collection(collectionId: Long?, parent: ContextParent?, type: String = "collection") :
        ContextParent(collectionId, parent, type) {
        val collectionId: Long? get() = id

        class Category(categoryId: Long?, parent: ContextParent?) : Collection(categoryId, parent, "category")
    }

    // A parent of the same kind with its id and parent replaced.
    fun copy(first: Long?, second: ContextParent?): ContextParent = create(type, first, second)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        // writeValue boxes the id, so a null id survives the round trip.
        dest.writeValue(id)
        dest.writeParcelable(parent, flags)
    }

    companion object {
        /**
         * Only the three listed type strings pick a subtype. Any other string, including a custom
         * type passed to Collection, rebuilds a plain Collection whose type is "collection".
         */
        private fun create(type: String?, id: Long?, parent: ContextParent?) = when (type) {
            "live_event" -> LiveEvent(id, parent)
            "product" -> Product(id)
            "category" -> Collection.Category(id, parent)
            else -> Collection(id, parent)
        }

        // Found by every subtype through Class.getField.
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent> {
            override fun createFromParcel(source: Parcel) = create(
                source.readString(),
                source.readValue(Long::class.java.classLoader) as Long?,
                source.readParcelable(ContextParent::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<ContextParent>(size)
        }
    }
}
