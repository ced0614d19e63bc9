/*
 * Implements a breadcrumb folder browser: a toolbar, a scrollable tab row with one tab per
 * directory level, and a RecyclerView listing the current directory. Opening a directory either
 * selects an existing breadcrumb tab or rebuilds the tabs, then restarts loader 0, whose
 * background FolderLoader lists and filters the directory and hands the array to FileAdapter. The
 * directories list and the tab row are kept index-aligned, so tab i always stands for
 * directories[i]. Subclasses supply the settings and react to taps on files.
 */
package de.velvetec.music.folderbrowser

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.AsyncTaskLoader
import android.support.v4.content.Loader
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import de.velvetec.music.R
import kotterknife.bindView
import java.io.File

/**
 * Subclasses must provide createConfiguration and onDirectorySelected, and may override the two
 * file hooks.
 */
abstract class FolderBrowserFragment : Fragment(), TabLayout.OnTabSelectedListener, LoaderManager.LoaderCallbacks<Array<File>> {

    val recyclerView by bindView<FolderBrowserRecyclerView>(R.id.mfb_fragment_folder_browser_recycler_view)
    val toolbar by bindView<Toolbar>(R.id.mfb_fragment_folder_browser_toolbar)
    private val appBarLayout by bindView<AppBarLayout>(R.id.mfb_fragment_folder_browser_appbar_layout)
    val tabLayout by bindView<TabLayout>(R.id.mfb_fragment_folder_browser_tab_layout)
    val emptyText by bindView<TextView>(R.id.mfb_fragment_folder_browser_empty_text)

    private var selectedDirectory: File? = null
    private val adapter = FileAdapter()
    /**
     * Deferred so createConfiguration runs once, on first use, which is onViewCreated at the
     * earliest.
     */
    private val configurationLazy = lazy { createConfiguration() }
    val configuration: FolderBrowserSettings
        get() = configurationLazy.value
    /**
     * Breadcrumb path, parallel to the tabs: index 0 is startDirectory and each later entry is a
     * child of the one before it.
     */
    val directories = arrayListOf<File>()

    /**
     * Falls back to rootDirectory until a directory has been opened.
     */
    val currentDirectory: File?
        get() = selectedDirectory ?: configuration.rootDirectory

    abstract fun createConfiguration(): FolderBrowserSettings
    abstract fun onDirectorySelected(directory: File)

    /**
     * Returning true makes FileViewHolder set the default file icon, and false leaves the image to
     * the override.
     */
    open fun onFileImageClick(imageView: ImageView, file: File): Boolean {
        return true
    }

    /**
     * FileViewHolder ignores the returned value.
     */
    open fun onFileMoreClick(file: File, anchor: View): Boolean {
        return false
    }

    fun setCurrentDirectory(directory: File?) {
        selectedDirectory = directory
    }

    /**
     * Returns false when the current directory has no parent, for example at "/", so nothing is
     * opened.
     */
    fun navigateUp(): Boolean {
        val parent = currentDirectory?.parentFile

        return if (parent != null) {
            openDirectory(parent)
            true
        } else {
            false
        }
    }

    /**
     * Rebuilds both lists from scratch. For start /storage and current /storage/emulated/0,
     * inserting each level at index 0 yields tabs and directories [storage, emulated, 0].
     */
    private fun updateTabs() {
        if (directories.size > 0)
            directories.clear()

        if (tabLayout.tabCount > 0)
            tabLayout.removeAllTabs()

        // Walks from the current directory up to the start directory, one tab per level
        var currentFile: File? = currentDirectory
        while (currentFile != configuration.startDirectory) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(currentFile!!)), 0, false)
            directories.add(0, currentFile)
            currentFile = currentFile.parentFile
        }

        directories.add(0, configuration.startDirectory)
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(configuration.startDirectory)), 0, false)
        // The last tab is the current directory, and it is selected on the main looper after 100
        // ms rather than immediately.
        val tab = tabLayout.getTabAt(tabLayout.tabCount - 1)
        if (tab?.isSelected != true)
            Handler().postDelayed({ tab?.select() }, 100)
    }

    private fun loadDirectoryContents() {
        val arguments = Bundle()
        arguments.putString("directory", currentDirectory?.path)

        // Restarting id 0 drops any earlier load. forceLoad is needed because FolderLoader does
        // not override onStartLoading, so the loader would not start loading by itself.
        activity.supportLoaderManager.restartLoader(0, arguments, this).forceLoad()
    }

    /**
     * When the directory is already a breadcrumb, its tab is selected and deeper tabs stay, so the
     * user can go forward again. Otherwise the tabs are rebuilt.
     */
    private fun openDirectory(directory: File) {
        setCurrentDirectory(directory)

        if (!directories.contains(directory)) {
            updateTabs()
        } else {
            tabLayout.getTabAt(directories.indexOf(directory))?.select()
        }

        loadDirectoryContents()
    }

    private fun createTabView(directory: File): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.mfb_tab, null, false)

        // File("/").name is empty, so a filesystem-root start directory is labelled "ROOT".
        view.findViewById<TextView>(R.id.mfb_tab_text).text =
                if (directory == configuration.startDirectory && configuration.startDirectory.name.isEmpty())
                    "ROOT" else directory.name

        val imageView = view.findViewById<ImageView>(R.id.mfb_tab_icon)
        imageView.setImageResource(R.drawable.mfb_ic_chevron_right_24dp)

        // The chevron is hidden only on the current directory's tab, so it separates levels
        // without trailing after the last one.
        if (directory == currentDirectory)
            imageView.visibility = View.GONE

        return view
    }

    override fun onCreateLoader(id: Int, args: Bundle?): FolderLoader {
        // The directory path comes from the bundle built in loadDirectoryContents.
        return FolderLoader(activity, File(args!!.getString("directory")), configuration)
    }

    override fun onLoaderReset(loader: Loader<Array<File>>?) {
        Log.d(FolderBrowserFragment::class.java.simpleName, "onLoaderReset()")
    }

    override fun onLoadFinished(loader: Loader<Array<File>>?, data: Array<File>?) {
        // Null data becomes a null list, which gives zero items and shows the empty view.
        adapter.setFiles(data?.toList())
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Relies on the index alignment of tabs and directories.
        openDirectory(directories[tab!!.position])
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The listener is registered after this first open, so tabs added while building the
        // initial breadcrumb do not call onTabSelected synchronously.
        openDirectory(configuration.rootDirectory)

        tabLayout.addOnTabSelectedListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.mfb_fragment_folder_browser, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.title = resources.getString(configuration.titleRes)
        toolbar.inflateMenu(R.menu.mfb_menu_toolbar)
        // Every menu item is reported handled, but only the home item acts.
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.mfb_menu_home_dir)
                openDirectory(configuration.rootDirectory)

            true
        }

        val homeItem = toolbar.menu.findItem(R.id.mfb_menu_home_dir)
        // The home item is shown only when selectDirectories is set.
        if (configuration.selectDirectories)
            homeItem.setIcon(R.drawable.mfb_ic_bookmark_24dp)
        else
            homeItem.isVisible = false

        // Removing the indicator and using scrollable mode makes the tabs read as a breadcrumb
        // trail.
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT)
        tabLayout.setSelectedTabIndicatorHeight(0)
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        // configuration.mode is used as a string resource id here.
        emptyText.text = resources.getString(configuration.mode)
        recyclerView.setEmptyView(emptyText)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    inner class FileAdapter : RecyclerView.Adapter<BaseViewHolder>() {

        private var files: List<File>? = null

        override fun getItemCount(): Int {
            return files?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
            // View type 0 is a file row and 1 is a folder row, matching getItemViewType. No other
            // type is produced.
            return when (viewType) {
                0 -> {
                    FileViewHolder(
                            LayoutInflater.from(parent?.context)
                                    .inflate(R.layout.mfb_item_file, parent, false)
                    )
                }
                1 -> {
                    FolderViewHolder(
                            LayoutInflater.from(parent?.context)
                                    .inflate(R.layout.mfb_item_folder, parent, false)
                    )
                }
                else -> null
            } as BaseViewHolder
        }

        override fun onBindViewHolder(holder: BaseViewHolder?, position: Int) {
            // files must be set before binding. Positions come from getItemCount, so they stay
            // within the list.
            holder?.bind(files!![position])
        }

        fun setFiles(files: List<File>?) {
            this.files = files
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            return if (files!![position].isDirectory) 1 else 0
        }

    }

    /**
     * The whole row is clickable, and subclasses decide what a click does.
     */
    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        var file: File? = null
            private set

        /**
         * A null file skips bindFile and leaves the row's previous contents in place.
         */
        fun bind(file: File?) {
            this.file = file
            if (this.file != null)
                bindFile(this.file!!)
        }

        protected abstract fun bindFile(file: File)

    }

    inner class FileViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val nameView by bindView<TextView>(R.id.mfb_item_file_name)
        val sizeView by bindView<TextView>(R.id.mfb_item_file_size)
        val imageView by bindView<ImageView>(R.id.mfb_item_file_image)
        val moreView by bindView<ImageView>(R.id.mfb_item_file_more)

        init {
            // The row and the more button share one onClick, which tells them apart by view
            // identity.
            moreView.setOnClickListener(this)
        }

        override fun bindFile(file: File) {
            nameView.text = file.name
            // The byte length is passed as a Float to the formatter.
            sizeView.text = FileSizeFormatter.instance.formatSize(file.length().toFloat())

            if (onFileImageClick(imageView, file))
                imageView.setImageResource(R.drawable.mfb_ic_file_24dp)
        }

        override fun onClick(view: View?) {
            when (view) {
                // A tap on the row passes the tapped file to onDirectorySelected.
                itemView -> onDirectorySelected(file!!)
                moreView -> {
                    onFileMoreClick(file!!, moreView)
                }
            }
        }

    }

    inner class FolderViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val nameView by bindView<TextView>(R.id.mfb_item_folder_name)

        override fun bindFile(file: File) {
            nameView.text = file.name
        }

        override fun onClick(view: View?) {
            // The listener is detached so the tab changes below do not re-enter onTabSelected and
            // openDirectory. It is reattached at the end.
            tabLayout.removeOnTabSelectedListener(this@FolderBrowserFragment)

            file!!.let { file ->
                if (!directories.contains(file)) {
                    // A child of the deepest breadcrumb is appended as one new tab instead of
                    // rebuilding. For example, with [/, /music], tapping /music/rock reveals the
                    // chevron on "music" and adds "rock". Any other folder goes through
                    // openDirectory.
                    if (file.parentFile == directories.last()) {
                        val tab = tabLayout.getTabAt(tabLayout.tabCount - 1)
                        tab?.customView?.findViewById<View>(R.id.mfb_tab_icon)?.visibility = View.VISIBLE
                        directories.add(file)
                        setCurrentDirectory(file)

                        val newTab = tabLayout.newTab().setCustomView(createTabView(file))
                        tabLayout.addTab(newTab)
                        Handler().postDelayed({ newTab.select() }, 100)

                        loadDirectoryContents()
                    } else
                        openDirectory(file)
                } else {
                    // A folder already on the path only has its tab selected and its contents
                    // reloaded.
                    tabLayout.getTabAt(directories.indexOf(file))?.select()
                    setCurrentDirectory(file)

                    loadDirectoryContents()
                }
            }

            tabLayout.addOnTabSelectedListener(this@FolderBrowserFragment)
        }

    }

    /**
     * Runs on a background thread and holds only the directory and the settings, not the fragment.
     */
    class FolderLoader(context: Context, private val directory: File, private val configuration: FolderBrowserSettings) : AsyncTaskLoader<Array<File>>(context) {

        override fun loadInBackground(): Array<File> {
            return loadFiles()
        }

        fun loadFiles(): Array<File> {
            // Directories always pass. Files are kept when filterByExtension is true and their
            // extension is listed, or when it is false and their extension is not listed.
            // listFiles returns null on an I/O error or when the path is not a directory, and that
            // case becomes an empty array.
            val files = directory.listFiles { file ->
                if (!file.isDirectory) {
                    // The extension is everything after the last dot, so "a.tar.gz" gives
                    // "gz". A name without a dot gives lastIndexOf -1, so the whole lowercased
                    // name is compared.
                    val extension = file.name.substring(file.name.lastIndexOf(".") + 1).toLowerCase()
                    val hasListedExtension = configuration.extensions.contains(extension)

                    if (configuration.filterByExtension) {
                        hasListedExtension
                    } else !hasListedExtension
                } else true
            } ?: emptyArray()

            // Sorted by name, then files ahead of directories
            if (files.size > 1)
                files.sortBy { it.name }
            if (files.size > 1)
                // This must come after the name sort. Array.sortBy is stable, so name order
                // survives within the file group and within the directory group, because false
                // sorts before true.
                files.sortBy { it.isDirectory }

            return files
        }

    }

}
