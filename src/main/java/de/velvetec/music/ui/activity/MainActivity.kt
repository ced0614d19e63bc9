/*
 * Hosts the main screen: a navigation drawer that swaps one content fragment into a placeholder,
 * plus a now-playing fragment with a bottom sheet. After a license check, onCreate either starts
 * the intro for a result or makes sure storage permissions are held, then sets up navigation.
 * currentFragment is the shared state: start-page selection, drawer picks and restore write it,
 * showFragment commits it, and saving and back handling read it. Each resume re-registers with
 * Assent, then runs and clears any playback action carried by the launching intent.
 */
package de.velvetec.music.ui.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.SearchManager
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.MenuItem
import com.afollestad.assent.Assent
import com.afollestad.assent.AssentCallback
import com.afollestad.assent.PermissionResultSet
import com.afollestad.materialdialogs.MaterialDialog
import de.velvetec.music.R
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.fragment.FolderBrowserFragment
import de.velvetec.music.ui.fragment.HomeFragment
import de.velvetec.music.ui.fragment.LibraryFragment
import de.velvetec.music.ui.fragment.NowPlayingFragment
import de.velvetec.music.ui.fragment.RadioFragment
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.ThemeUtils.setStateCollapsed as collapse
import de.velvetec.music.util.ThemeUtils.isNightMode
import de.velvetec.music.util.ThemeUtils.isSheetExpanded as isExpanded
import de.velvetec.music.util.IntroPrefsKt.isIntroShown
import de.velvetec.music.util.ArtworkUtils.isNetworkConnected as isNetworkAvailable
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util.IntroPrefsKt.markIntroShown

class MainActivity : AudioActivity(), NavigationView.OnNavigationItemSelectedListener {

  /**
   * Set by start-page selection, drawer picks and onRestoreInstanceState. showFragment asserts it
   * is non-null.
   */
  private var currentFragment: Fragment? = null

  /**
   * Looked up on each access rather than cached, so it works only after setContentView has
   * inflated the layout.
   */
  private val navigationView: NavigationView
    get() = findViewById(R.id.activity_main_navigation_view)

  val drawerLayout: DrawerLayout
    get() = findViewById(R.id.activity_main_drawerlayout)

  /**
   * Resolved once, on first use, from the inflated layout. Touching it before setContentView would
   * fail the lookup or the cast.
   */
  private val nowPlayingFragment: NowPlayingFragment by lazy {
    supportFragmentManager.findFragmentById(R.id.activity_main_fragment_nowplaying) as NowPlayingFragment
  }

  private fun setupNavigation(savedInstanceState: Bundle?) {
    navigationView.setNavigationItemSelectedListener(this)

    // On a restore the fragment manager brings back the saved fragment, so a start fragment is
    // built only when no fragment was saved.
    if (savedInstanceState?.containsKey("fragment") != true) {
      // Failures while building the start fragment are printed rather than thrown, so the activity
      // stays open with an empty placeholder.
      try {
        selectStartFragment()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Called from every onResume. Each list branch starts playback at index 0. Only ACTION_SHUFFLE
   * asks for shuffled order.
   */
  private fun handleIntentAction() {
    when (intent.action) {
      Intent.ACTION_VIEW -> PlaybackController.playFromUri(intent.data, intent.extras ?: Bundle.EMPTY)

      MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH -> PlaybackController.playFromSearch(intent.getStringExtra(SearchManager.QUERY), intent.extras)

      // The observer removes itself on the first non-null list, so later library updates do not
      // restart playback.
      ACTION_PLAY_FAVORITES -> SettingsProvider.getApp(this).libraryModel.songSummaries.observe(this, object : Observer<List<Song>> {
        override fun onChanged(data: List<Song>?) {
          if (data != null) {
            SettingsProvider.getApp(this@MainActivity).libraryModel.songSummaries.removeObserver(this)
            PlaybackController.play(data, 0, PlaybackStateCompat.SHUFFLE_MODE_NONE)
          }
        }
      })

      ACTION_SHUFFLE -> SettingsProvider.getApp(this).libraryModel.songs.observe(this, object : Observer<List<Song>> {
        override fun onChanged(data: List<Song>?) {
          if (data != null) {
            // Same one-shot pattern as the favorites branch; only this branch plays shuffled.
            SettingsProvider.getApp(this@MainActivity).libraryModel.songs.removeObserver(this)
            PlaybackController.play(data, 0, PlaybackStateCompat.SHUFFLE_MODE_ALL)
          }
        }
      })

      ACTION_PLAY_LAST_ADDED -> SettingsProvider.getApp(this).homeModel.songs.observe(this, object : Observer<List<Song>> {
        override fun onChanged(data: List<Song>?) {
          if (data != null) {
            SettingsProvider.getApp(this@MainActivity).homeModel.songs.removeObserver(this)
            PlaybackController.play(data, 0, PlaybackStateCompat.SHUFFLE_MODE_NONE)
          }
        }
      })
    }

    // Clearing the action keeps a later resume of the same intent from replaying it.
    intent.action = null
  }

  private fun showFragment() {
    supportFragmentManager.beginTransaction()
      .replace(R.id.activity_main_fragment_placeholder, currentFragment!!)
      .commit()
  }

  /**
   * A missing preference falls back to page 0. Any other page leaves currentFragment unchanged; if
   * it is still null, the non-null assertion in showFragment throws to the catch in
   * setupNavigation.
   */
  private fun selectStartFragment() {
    val startPage = SettingsProvider.getApp(this).prefManagement.startPage() ?: 0

    // The page number doubles as the menu index, so page 1 checks the second drawer item.
    navigationView.menu.getItem(startPage).apply {
      isChecked = true
    }

    currentFragment = when(startPage) {
      0 -> HomeFragment()
      1 -> LibraryFragment()
      2 -> FolderBrowserFragment()
      else -> currentFragment
    }
    showFragment()
  }

  /**
   * Returns true when a new fragment was shown or another activity was launched. Re-picking the
   * fragment already shown still checks the item but returns false.
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    drawerLayout.closeDrawer(Gravity.START)
    return when (item.itemId) {
      R.id.nav_home -> {
        item.setChecked(true)
        if (currentFragment !is HomeFragment) {
          currentFragment = HomeFragment()
          showFragment()
          true
        } else false
      }
      R.id.nav_library -> {
        item.setChecked(true)
        if (currentFragment !is LibraryFragment) {
          currentFragment = LibraryFragment()
          showFragment()
          true
        } else false
      }
      R.id.nav_folder_browser -> {
        item.setChecked(true)
        if (currentFragment !is FolderBrowserFragment) {
          currentFragment = FolderBrowserFragment()
          showFragment()
          true
        } else false
      }
      R.id.nav_radio -> {
        // Without a connection the radio item is neither checked nor shown; only a snackbar
        // appears.
        if (isNetworkAvailable(this)) {
          item.setChecked(true)
          if (currentFragment !is RadioFragment) {
            currentFragment = RadioFragment()
            showFragment()
            true
          } else false
        } else {
          Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_network), Snackbar.LENGTH_SHORT).show()
          false
        }
      }
      R.id.nav_settings -> {
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        // Started for a result so onActivityResult can react to what the settings screen returns.
        startActivityForResult(settingsIntent, REQUEST_SETTINGS)
        true
      }
      R.id.nav_about -> {
        startActivity(Intent(this, AboutActivity::class.java))
        true
      }
      else -> false
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The theme is set before setContentView so the layout inflates with it. A null amoled
    // preference counts as off.
    setTheme(if (isNightMode(this) && SettingsProvider.getApp(this).prefManagement.amoled() == true) R.style.MainActivityTheme_Amoled else R.style.MainActivityTheme)

    // Registration has to come before the permission request below so Assent can route its result
    // back here.
    Assent.setActivity(this, this)

    setContentView(R.layout.activity_main)

    if (SettingsProvider.getApp(this).isLicenseValid()) {
      // The intro flag is read through the coroutine helpers before deciding what to show
      launchOnMain {
        if (awaitWithContext { isIntroShown(this@MainActivity) }) {
          // When either storage permission is missing, both are requested, and navigation is set
          // up only if the callback reports success.
          if (!Assent.isPermissionGranted(READ_EXTERNAL_STORAGE) || !Assent.isPermissionGranted(WRITE_EXTERNAL_STORAGE)) {
            Assent.requestPermissions(object : AssentCallback {
              override fun onPermissionResult(result: PermissionResultSet?) {
                // A denied permission leaves navigation unset, so no content fragment is shown.
                if (result!!.allPermissionsGranted()) setupNavigation(savedInstanceState)
              }
            }, PERMISSION_RC, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
          } else {
            setupNavigation(savedInstanceState)
          }
        } else {
          val introIntent = Intent(this@MainActivity, AppIntroActivity::class.java)
          startActivityForResult(introIntent, REQUEST_INTRO)
        }
      }
    } else {
      // The dialog cannot be dismissed; its only button finishes the activity.
      MaterialDialog.Builder(this)
        .title("License validation")
        .content("License validation failed.")
        .cancelable(false)
        .positiveText(R.string.ok)
        .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
          finish()
        })
        .show()
    }
  }

  override fun onPause() {
    super.onPause()
    // Assent is released only when the activity is really finishing; onResume registers it again
    // after a plain pause.
    if (isFinishing) Assent.setActivity(this, null)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
      REQUEST_SETTINGS -> {
        when (resultCode) {
          // Settings answer with 17 when the activity has to be rebuilt
          17 -> recreate()
        }
      }
      REQUEST_INTRO -> {
        when (resultCode) {
          Activity.RESULT_OK -> {
            markIntroShown(this)
            // A null bundle makes setupNavigation always build the start fragment. Any other intro
            // result ends the process.
            setupNavigation(null)
          }
          else -> System.exit(0)
        }
      }
    }
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)

    try {
      // Reads back the fragment that onSaveInstanceState stored under the same key. Exceptions are
      // printed and leave the field as it was.
      currentFragment = supportFragmentManager.getFragment(savedInstanceState, "fragment")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onResume() {
    super.onResume()
    Assent.setActivity(this, this)
    handleIntentAction()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // State is saved only when both permissions are held and a fragment exists. Otherwise nothing
    // is written, so no "fragment" key survives and setupNavigation builds a start fragment next
    // time.
    if (Assent.isPermissionGranted(READ_EXTERNAL_STORAGE) && Assent.isPermissionGranted(WRITE_EXTERNAL_STORAGE)) {
      if (currentFragment != null) {
        super.onSaveInstanceState(outState)
        supportFragmentManager.putFragment(outState, "fragment", currentFragment)
      }
    }
  }

  override fun onBackPressed() {
    // Checks run in order: the open drawer closes first, then an expanded sheet. If toggleQueue
    // returns false, the sheet is collapsed instead. Only after that is finishing considered.
    when {
      drawerLayout.isDrawerOpen(Gravity.START) -> drawerLayout.closeDrawer(Gravity.START)
      isExpanded(nowPlayingFragment.mainBottomSheet) -> if(!nowPlayingFragment.toggleQueue()) collapse(nowPlayingFragment.mainBottomSheet)
      else -> if(currentFragment !is FolderBrowserFragment || (currentFragment as FolderBrowserFragment).shouldFinish()) finish()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // Hands the result to Assent, which calls the callback passed to requestPermissions in
    // onCreate.
    Assent.handleResult(permissions, grantResults)
  }

  companion object {
    private const val ACTION_PLAY_LAST_ADDED = "com.example.music.action.PLAY_LAST_ADDED"
    private const val ACTION_SHUFFLE = "com.example.music.action.SHUFFLE"
    private const val ACTION_PLAY_FAVORITES = "com.example.music.action.PLAY_FAVORITES"
    /**
     * These request codes tell results apart in onActivityResult; PERMISSION_RC tags the storage
     * permission request.
     */
    private const val REQUEST_SETTINGS = 16
    private const val REQUEST_INTRO = 12
    private const val PERMISSION_RC = 11
  }

}
