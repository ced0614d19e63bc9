/*
 * Holds two clickable view holders whose row view is itself an ImageView. Binding runs the base
 * bind first and then lets the ArtworkSource item draw its own artwork into that view. Only the
 * horizontal card can release its image again.
 */
package de.velvetec.music.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import de.velvetec.music.R
import de.velvetec.music.model.ArtworkSource

class ImageViewHolders {

    class AlbumCardHolder<T : ArtworkSource> internal constructor(parent: ViewGroup, onClickListener: (AlbumCardHolder<T>, View, T) -> Unit, onLongClickListener: ((AlbumCardHolder<T>, View, T) -> Boolean)? = null)
        : ClickableViewHolder<AlbumCardHolder<T>, T>(R.layout.item_image_horizontal, parent, onClickListener, onLongClickListener) {

        override fun bind(item: T, position: Int) {
            super.bind(item, position)
            // The cast requires the root of item_image_horizontal to be an ImageView; any other
            // root throws at bind.
            item.showArtwork(itemView as ImageView)
        }

        /**
         * Glide's request is cleared before the drawable is nulled, so a pending load cannot put
         * the image back afterwards.
         */
        fun unloadImage() {
            Glide.clear(itemView as ImageView)
            (itemView as ImageView).setImageDrawable(null)
        }

    }

    class VerticalImageHolder<T : ArtworkSource> internal constructor(parent: ViewGroup, onClickListener: (VerticalImageHolder<T>, View, T) -> Unit, onLongClickListener: ((VerticalImageHolder<T>, View, T) -> Boolean)? = null)
        : ClickableViewHolder<VerticalImageHolder<T>, T>(R.layout.item_image_vertical, parent, onClickListener, onLongClickListener) {

        override fun bind(item: T, position: Int) {
            super.bind(item, position)
            item.showArtwork(itemView as ImageView)
        }

    }

}
