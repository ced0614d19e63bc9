/*
 * Gives fragments a shared base: each subclass names a layout resource that onCreateView inflates
 * unattached, and gets typed access to the hosting MainActivity and the StyleMusic application.
 */
package de.velvetec.music.ui.fragment

import android.support.v4.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.velvetec.music.StyleMusic
import de.velvetec.music.ui.activity.MainActivity

abstract class BaseFragment : Fragment() {

    abstract val layoutResId: Int

    /**
     * Casts on every access, so it throws unless the fragment is attached to a MainActivity.
     */
    val mainActivity: MainActivity
        get() = activity as MainActivity

    val styleMusic: StyleMusic
        get() = mainActivity.application as StyleMusic

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(layoutResId, container, false)
    }

}
