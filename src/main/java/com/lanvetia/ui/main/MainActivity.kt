/*
 * Runs the main screen: a navigation graph inside a host fragment, a side drawer, and a bottom
 * sheet with mood and search controls. onCreate binds the views, reads the saved token from shared
 * preferences and posts it to the view model's token LiveData. onResume observes that LiveData and
 * rebuilds the drawer menu depending on whether the token is empty. Drawer items navigate within
 * the graph, start login for a result, clear preferences and relaunch, or open an external page.
 * Login results post a new token into the same LiveData, and detail-screen results post a search
 * query and move to the search destination.
 */
package com.lanvetia.ui.main

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.lanvetia.R
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.ui.BaseActivity
import com.lanvetia.ui.detail.DetailActivity
import com.lanvetia.ui.loginregister.LoginRegisterActivity
import com.lanvetia.util.AUTH_REQUEST
import com.lanvetia.util.DETAIL_ACTIVITY
import com.lanvetia.util.EXTERNAL_URL
import com.lanvetia.adapters.VideoListAdapter

/**
 * The activity is its own listener for drawer item selection and for bottom-sheet clicks, so those
 * events arrive at onNavigationItemSelected and onClick.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    override val TAG = "MainActivity"

    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var moodsAdapter: VideoListAdapter? = null
    private val shortcuts = hashMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The view model must exist before the token is posted below and before onResume observes
        // it; being scoped to this activity, it survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // Must follow setContentView, because every lookup in initializeValues searches the layout
        // that was just set.
        initializeValues()

        sharedPrefs = getSharedPreferences(getString(R.string.prefs), android.content.Context.MODE_PRIVATE)

        // A missing preference yields "" through the default and the elvis fallback, so mToken is
        // never null here, and the empty string is what the onResume observer treats as signed
        // out.
        mToken = getSharedPreferences(getString(R.string.prefs), android.content.Context.MODE_PRIVATE).getString(getString(R.string.pref_token), "") ?: ""
        Log.e(TAG, "mToken loaded, empty = ${mToken.isEmpty()}")
        // postValue delivers later on the main thread, and LiveData keeps the latest value, so the
        // observer registered in onResume still receives this token.
        viewModel.token.postValue(mToken)
        val allEntries = getSharedPreferences(getString(R.string.prefs), android.content.Context.MODE_PRIVATE).all
        for ((key, _) in allEntries) {
            Log.e(TAG, "pref key = $key")
        }

        setSupportActionBar(findViewById(com.longtailvideo.jwplayer.R.id.toolbar))

        // Without a NavHostFragment in the layout, onCreate stops here and skips the navigation
        // setup, the drawer listener and the network check below.
        val navHostFrag = supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment) as NavHostFragment? ?: return
        val navController = navHostFrag.navController

        appBarConfiguration = AppBarConfiguration(
            navController.graph, drawerLayout = null
        ) { false }

        val drawerLayout: DrawerLayout? = findViewById(R.id.drawer_layout)

        // Only main_dest counts as top level, so every other destination shows an Up arrow while
        // main_dest shows the drawer toggle; the lambda returning false means a failed navigateUp
        // reports it was not handled.
        appBarConfiguration = AppBarConfiguration(setOf(R.id.main_dest), drawerLayout = drawerLayout) { false }

        setupActionBar(navController, appBarConfiguration)
        setupNavigationMenu(navController)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // This replaces the item listener that setupWithNavController installed, so drawer taps go
        // through onNavigationItemSelected instead of navigating automatically by matching ids.
        navigationView.setNavigationItemSelectedListener(this)

        navController.addOnDestinationChangedListener { _, destination, _ ->
            var dest: String = try {
                // Destinations whose id has no resource name throw NotFoundException and are
                // logged by their numeric id instead.
                resources.getResourceName(destination.id)
            } catch (e: Resources.NotFoundException) {
                Integer.toString(destination.id)
            }

            Log.d(TAG, "Navigated to $dest")
        }
        // With no connection, getData is skipped and the dialog's OK button finishes the activity.
        if (isNetworkConnected()) {
            getData()
        } else {
            AlertDialog.Builder(this)
                .setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    finish()
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    /**
     * Registers this activity as click listener on the tappable controls only; onClick then
     * decides which of them do anything.
     */
    fun initializeValues() {
        etSearch = findViewById(R.id.et_search)
        ivAllMoods = findViewById(R.id.iv_all_moods)
        designBottomSheet = findViewById(R.id.design_bottom_sheet)
        ivSearch = findViewById(R.id.iv_search)
        ivMood1 = findViewById(R.id.iv_mood1)
        ivMood2 = findViewById(R.id.iv_mood2)
        ivMood3 = findViewById(R.id.iv_mood3)
        ivMood4 = findViewById(R.id.iv_mood4)
        ivMood5 = findViewById(R.id.iv_mood5)
        ivMood6 = findViewById(R.id.iv_mood6)
        tvFeel = findViewById(R.id.tv_feel)
        spMood = findViewById(R.id.sp_mood)
        tvMood = findViewById(R.id.tv_mood)
        rvSubMoods = findViewById(R.id.rv_sub_moods)
        ibClear = findViewById(R.id.ib_clear)
        llMoodChoice = findViewById(R.id.ll_mood_choice)
        ivLoader = findViewById(R.id.iv_loader)

        designBottomSheet.setOnClickListener(this)
        ivAllMoods.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
        ivMood1.setOnClickListener(this)
        ivMood2.setOnClickListener(this)
        ivMood3.setOnClickListener(this)
        ivMood4.setOnClickListener(this)
        ivMood5.setOnClickListener(this)
        ivMood6.setOnClickListener(this)
        tvFeel.setOnClickListener(this)
        ibClear.setOnClickListener(this)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        Log.e(TAG, "item = $item")

        when (item.itemId) {
            R.id.nav_profile -> {
                findNavController(R.id.my_nav_host_fragment).navigate(R.id.profile_dest, null, null)
            }
            R.id.nav_login -> {
                val intent = Intent(this, LoginRegisterActivity::class.java)
                // The login screen returns its token through onActivityResult under AUTH_REQUEST.
                intent.putExtra("fromMenu", false)
                startActivityForResult(intent, AUTH_REQUEST)
            }
            R.id.nav_logout -> {
                // Clearing every preference also removes the saved token. CLEAR_TASK with NEW_TASK
                // then discards the current task and starts a fresh MainActivity, whose onCreate
                // reads an empty token and shows the reduced menu.
                sharedPrefs.edit().clear().apply()
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            R.id.nav_blocked_users -> {
                findNavController(R.id.my_nav_host_fragment).navigate(R.id.blocked_users_dest, null, null)
            }
            R.id.nav_about -> {
                // The page number string fills the placeholder in EXTERNAL_URL, and the resulting
                // link opens in whatever app handles ACTION_VIEW.
                val url = String.format(EXTERNAL_URL, "1")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            R.id.nav_temrs -> {
                val url = String.format(EXTERNAL_URL, "4")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            R.id.nav_dmca -> {
                val url = String.format(EXTERNAL_URL, "3")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            R.id.nav_privacy -> {
                val url = String.format(EXTERNAL_URL, "5")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        // The drawer closes after any item, including ids with no branch, and returning true marks
        // the item as selected.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }

    override fun onItemClick(item: VideoData) {
        Log.e(TAG, "item = $item")
        Log.e(TAG, "item.id = ${item.id}")

        val intent = Intent(this, DetailActivity::class.java)
        // putExtra only accepts VideoData if it is Parcelable or Serializable; the detail screen's
        // answer comes back under DETAIL_ACTIVITY.
        intent.putExtra("videoData", item)
        startActivityForResult(intent, DETAIL_ACTIVITY)
    }

    private fun setupActionBar(navController: NavController, appBarConfig: AppBarConfiguration) {
        // Keeps the toolbar title and the Up arrow in step with the current destination, using the
        // top-level set from appBarConfiguration.
        setupActionBarWithNavController(navController, appBarConfig)
    }

    private fun setupNavigationMenu(navController: NavController) {
        findViewById<NavigationView>(R.id.nav_view)?.let {
            it.setupWithNavController(navController)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.e(TAG, "onOptionsItemSelected")
        Log.e(TAG, "item = ${item.title}")
        Log.e(TAG, "item = ${item.itemId}")

        // A menu item whose id matches a destination in the graph navigates there; any other item
        // falls through to the default handling.
        return item.onNavDestinationSelected(findNavController(R.id.my_nav_host_fragment))
                || super.onOptionsItemSelected(item)

    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.my_nav_host_fragment)
        // At main_dest this opens the drawer; on other destinations it pops back toward the start
        // destination.
        return navController.navigateUp(appBarConfiguration)
    }

    override fun onResume() {
        super.onResume()
        // A new observer replaces the one of the last resume. Each token value rebuilds the drawer
        // menu. The menu is cleared first because inflateMenu adds items to the ones already there.
        viewModel.token.removeObservers(this)
        viewModel.token.observe(
            this, Observer<String> {
                Log.e(TAG, "token changed, empty = ${it.isEmpty()}")
                mToken = it
                // Signed-out users get the reduced drawer menu
                if (mToken == "") {
                    findViewById<NavigationView>(R.id.nav_view).menu.clear()
                    findViewById<NavigationView>(R.id.nav_view).inflateMenu(R.menu.activity_main2_drawer_simple)
                } else {
                    findViewById<NavigationView>(R.id.nav_view).menu.clear()
                    findViewById<NavigationView>(R.id.nav_view).inflateMenu(R.menu.activity_main2_drawer)
                }
            }
        )

    }

    override fun onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // shut.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult")
        // Cancelled or failed results are ignored, and a missing data intent is skipped by the
        // safe calls.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AUTH_REQUEST) {
                data?.let {
                    mToken = it.getStringExtra(getString(R.string.pref_token))
                    // Posting the new token triggers the onResume observer, which swaps in the
                    // full drawer menu.
                    viewModel.token.postValue(mToken)
                }
            } else if (requestCode == DETAIL_ACTIVITY) {
                data?.let {
                    Log.e(TAG, "DETAIL_ACTIVITY")
                    val searchQuery = it.getStringExtra("search")
                    Log.e(TAG, "search = $searchQuery")
                    // The query is posted before navigating, so the search destination finds it
                    // already in the view model.
                    viewModel.search.postValue(searchQuery)
                    findNavController(R.id.my_nav_host_fragment).navigate(R.id.search_dest, null, null)

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun search() {
        // An empty search field does nothing.
        if (etSearch.text.isNotEmpty()) {
            viewModel.search.postValue(etSearch.text.toString())
            // Moving focus to etDump first takes focus away from the search field, so hiding the
            // keyboard leaves no field focused.
            findViewById<EditText>(R.id.etDump).requestFocus()
            hideKeyboard()
            // Only an expanded sheet is collapsed, so the sheet stays out of the way when the
            // search results are shown.
            if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            findNavController(R.id.my_nav_host_fragment).navigate(R.id.search_dest, null, null)
        }
    }

    override fun onClick(v: View?) {
        when {
            v == ivAllMoods -> {
                // Toggles the sheet: COLLAPSED becomes EXPANDED, and any other state, including
                // dragging or settling, becomes COLLAPSED.
                if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            // Tapping the label opens the spinner as if the spinner itself had been tapped.
            v == tvFeel -> spMood.performClick()
            // The six mood icons pass the filter values "1" to "6" in the order of their views.
            v == ivMood1 -> moodFilter("1")
            v == ivMood2 -> moodFilter("2")
            v == ivMood3 -> moodFilter("3")
            v == ivMood4 -> moodFilter("4")
            v == ivMood5 -> moodFilter("5")
            v == ivMood6 -> moodFilter("6")
            v == ivSearch -> search()
        }
    }
}
