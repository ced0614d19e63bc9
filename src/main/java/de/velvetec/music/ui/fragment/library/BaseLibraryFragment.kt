/*
 * Gives library pages whose root view is a RecyclerView a shared layout, a check for whether the
 * list has left the top, and plain or smooth scrolling to a position.
 */
package de.velvetec.music.ui.fragment.library

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import de.velvetec.music.R
import de.velvetec.music.ui.fragment.BaseFragment

private const val layoutId = R.layout.fragment_library_child

abstract class BaseLibraryFragment : BaseFragment() {

    override val layoutResId = layoutId

    open fun isScrolledFromTop(): Boolean {
        // True once the list has moved down by any pixel; an offset of zero means it is at the
        // top.
        return (view as RecyclerView).computeVerticalScrollOffset() > 0
    }

    open fun scrollToPosition(position: Int, smooth: Boolean) {
        (view as RecyclerView).run {
            when {
                smooth -> smoothScrollToPosition(position)
                else -> scrollToPosition(position)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view as RecyclerView).setHasFixedSize(true)
    }

}
