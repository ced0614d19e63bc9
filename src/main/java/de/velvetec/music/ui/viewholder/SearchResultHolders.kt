/*
 * Holds the row holders for radio search results. SearchResultHolder shows a Station's name and
 * genre at once. It then looks up the station details through the api in a coroutine and loads the
 * details image with Glide. RadioStationViewHolder fills the hooks of BaseMediaViewHolder: the
 * touch target, clearing the row, building a color generator from the station's artwork, and
 * tinting both texts with the result.
 */
package de.velvetec.music.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import color.palette.core.ColorPackage
import color.palette.core.ColorGenerator
import de.velvetec.music.R
import de.velvetec.music.api.DarFmClient
import de.velvetec.music.api.Station
import de.velvetec.music.radio.RadioStation
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.launchOnMain
import kotlinx.coroutines.Job

abstract class SearchResultHolders {

    class SearchResultHolder(parent: ViewGroup, onClickListener: (SearchResultHolder, View, Station) -> Unit, onLongClickListener: ((SearchResultHolder, View, Station) -> Boolean)? = null, private val api: DarFmClient) : ClickableViewHolder<SearchResultHolder, Station>(R.layout.item_radio_search, parent, onClickListener, onLongClickListener) {

        /**
         * Each read calls findViewById again, because these inline getters cache nothing.
         */
        val title inline get() = itemView.findViewById<TextView>(R.id.item_title)

        val description inline get() = itemView.findViewById<TextView>(R.id.item_description)

        val image inline get() = itemView.findViewById<ImageView>(R.id.item_image)

        /** The details lookup of the station bound last, cancelled when the row is bound again. */
        private var detailsJob: Job? = null

        override fun bind(item: Station, position: Int) {
            super.bind(item, position)

            title.text = item.name
            description.text = item.genre
            // A recycled row drops the earlier station's lookup and image before this one's loads.
            detailsJob?.cancel()
            Glide.clear(image)

            detailsJob = launchOnMain {
                // The second argument is always false here; the details may come back null.
                val details = awaitWithContext { api.getStationDetails(item, false) }
                // A null imageUrl makes contains yield null, so the comparison with false skips
                // both a missing URL and one containing "darimg". In either case the image stays
                // as cleared above.
                if (details != null && details.imageUrl?.contains("darimg") == false) {
                    Glide.with(image.context).load(details.imageUrl).placeholder(R.drawable.placeholder_album).error(R.drawable.placeholder_album).centerCrop().dontAnimate().into(image)
                }
            }
        }

    }

    class RadioStationViewHolder(parent: ViewGroup, onClickListener: (RadioStationViewHolder, View, RadioStation) -> Unit, onLongClickListener: ((RadioStationViewHolder, View, RadioStation) -> Boolean)?) : BaseMediaViewHolder<RadioStationViewHolder, RadioStation>(R.layout.item_album_normal, parent, onClickListener, onLongClickListener) {

        val tintable inline get() = itemView.findViewById<FrameLayout>(R.id.item_tintable)

        val title inline get() = itemView.findViewById<TextView>(R.id.item_title)

        val description inline get() = itemView.findViewById<TextView>(R.id.item_artist)

        val image inline get() = itemView.findViewById<ImageView>(R.id.item_artwork)

        /**
         * The base class gets the tintable frame, not the whole row, as the touch target.
         */
        override fun getTouchTarget(): View = tintable

        override fun clearContent() {
            title.text = null
            description.text = null
            Glide.clear(image)
            image.setImageDrawable(null)
        }

        /**
         * The artwork is loaded with the tintable's context and given to the shared generator
         * instance.
         */
        override fun createColors(item: RadioStation): ColorGenerator {
            val context = tintable.context
            return ColorGenerator.instance.build(item.loadArtwork(context))
        }

        override fun applyColors(colors: ColorPackage) {
            // Title and artist both use textPrimary from the package.
            title.setTextColor(colors.textPrimary)
            description.setTextColor(colors.textPrimary)
        }

        /**
         * Super runs first, and the texts and artwork are filled in afterwards.
         */
        override fun bind(item: RadioStation, position: Int) {
            super.bind(item, position)
            title.text = item.title
            description.text = item.artist
            item.showArtwork(image)
        }

    }

}
