/*
 * Holds UI helpers. It builds a loading snackbar, reads the search view's private card through
 * reflection, reads and sets bottom sheet states, and checks night mode and orientation from the
 * current configuration. The sheet helpers only set or compare BottomSheetBehavior.state; any
 * animation is left to the behavior.
 */
package de.velvetec.music.util

import android.content.Context
import android.content.res.Configuration
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.Snackbar
import android.support.v7.widget.CardView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.arlib.floatingsearchview.FloatingSearchView
import android.support.v4.app.Fragment
import java.lang.reflect.Field

object ThemeUtils {

    // Indefinite snackbar with an indeterminate progress indicator added to its content
    @JvmStatic
    fun makeLoadingSnackbar(view: View, messageId: Int): Snackbar {
        val snackbar: Snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE)
        // The snackbar's root is a FrameLayout, and its first child is the content layout; the
        // spinner is appended after the existing message.
        val layout = (snackbar.view as FrameLayout).getChildAt(0) as ViewGroup
        val progress = ProgressBar(view.context)
        // A 30dp square, converted to pixels against the progress bar, centred vertically beside
        // the text.
        val params = LinearLayout.LayoutParams(DimensionUtilsKt.dpToPx(progress, 30), DimensionUtilsKt.dpToPx(progress, 30))
        params.gravity = Gravity.CENTER_VERTICAL
        progress.layoutParams = params
        progress.isIndeterminate = true
        layout.addView(progress)
        // Returned without being shown. Because it is indefinite, the caller must show it and
        // later dismiss it.
        return snackbar
    }

    // Reads the search view's private card field through reflection
    @JvmStatic
    fun getSearchCardView(searchView: FloatingSearchView): CardView {
        // Throws NoSuchFieldException if the library has no field by this name.
        val field: Field = FloatingSearchView::class.java.getDeclaredField("mQuerySection")
        if (!field.isAccessible) field.isAccessible = true
        return field.get(searchView) as CardView
    }

    @JvmStatic
    fun hideBottomSheet(behavior: BottomSheetBehavior<*>) {
        // Hideable is set first so that the hidden state is allowed on sheets that were created
        // non-hideable.
        behavior.setHideable(true)
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    @JvmStatic
    fun isNightMode(context: Context): Boolean {
        // Masks the night bits of uiMode; only UI_MODE_NIGHT_YES gives true, while NO and
        // UNDEFINED give false.
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    @JvmStatic
    fun isPortrait(context: Context): Boolean {
        // Landscape and undefined orientations both return false.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun isPortraitFragment(fragment: Fragment): Boolean {
        // Reads the orientation through the fragment's host activity.
        return isPortrait(fragment.activity)
    }

    @JvmStatic
    fun setStateCollapsed(behavior: BottomSheetBehavior<*>) {
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    @JvmStatic
    fun expandSheet(behavior: BottomSheetBehavior<*>) {
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    @JvmStatic
    fun isSheetHidden(behavior: BottomSheetBehavior<*>): Boolean {
        // These checks compare only the current state, so while a sheet is dragging or settling
        // all three return false.
        return behavior.state == BottomSheetBehavior.STATE_HIDDEN
    }

    @JvmStatic
    fun isSheetExpanded(behavior: BottomSheetBehavior<*>): Boolean {
        return behavior.state == BottomSheetBehavior.STATE_EXPANDED
    }

    @JvmStatic
    fun isSheetCollapsed(behavior: BottomSheetBehavior<*>): Boolean {
        return behavior.state == BottomSheetBehavior.STATE_COLLAPSED
    }

}
