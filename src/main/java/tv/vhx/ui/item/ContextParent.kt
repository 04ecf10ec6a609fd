package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable

// Where an item was opened from; sent with analytics and playback extras.
sealed class ContextParent : Parcelable {
    abstract val id: Long?
    abstract val type: String
    open val parent: ContextParent? get() = null

    // A parent of the same kind with its id and parent replaced.
    abstract fun copy(first: Long?, second: ContextParent?): ContextParent

    class LiveEvent(val liveEventId: Long?, override val parent: ContextParent?) : ContextParent() {
        override val id get() = liveEventId
        override val type get() = "live_event"
        override fun copy(first: Long?, second: ContextParent?) = LiveEvent(first, second)
    }

    class Product(val productId: Long?) : ContextParent() {
        override val id get() = productId
        override val type get() = "product"
        override fun copy(first: Long?, second: ContextParent?) = Product(first)
    }

    open class Collection(val collectionId: Long?, override val parent: ContextParent?) : ContextParent() {
        override val id get() = collectionId
        override val type get() = "collection"
        override fun copy(first: Long?, second: ContextParent?): ContextParent = Collection(first, second)

        class Category(categoryId: Long?, parent: ContextParent?) : Collection(categoryId, parent) {
            override val type get() = "category"
            override fun copy(first: Long?, second: ContextParent?) = Category(first, second)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeValue(id)
        dest.writeParcelable(parent, flags)
    }

    companion object {
        // Found by every subtype through Class.getField.
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent> {
            override fun createFromParcel(source: Parcel): ContextParent {
                val type = source.readString()
                val id = source.readValue(Long::class.java.classLoader) as Long?
                val parent = source.readParcelable<ContextParent>(ContextParent::class.java.classLoader)
                return when (type) {
                    "live_event" -> LiveEvent(id, parent)
                    "product" -> Product(id)
                    "category" -> Collection.Category(id, parent)
                    else -> Collection(id, parent)
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<ContextParent>(size)
        }
    }
}
