/*
 * Main screen of the app. It applies the stored theme, registers itself and a new MainFragment on
 * the shared container, writes default settings, then sets up the drawer, bottom navigation and
 * toasts before passing the initial view state to Functions. Settings are read and written as
 * strings through getStringState and setState, and navigation choices are written back there. The
 * options menu connects search text to the container fragment's adapter filter, and the other menu
 * items to PopUpWindow, Functions and SettingsActivity.
 */
package ddu.app.forzahorizon4tracker.activities

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.tools.Functions
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.getStringState
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.setState
import ddu.app.forzahorizon4tracker.tools.container.AppService.container
import ddu.app.forzahorizon4tracker.ui.fragments.MainFragment
import ddu.app.forzahorizon4tracker.ui.popup.PopUpWindow

import es.dmoral.toasty.Toasty

class MainActivity : AppCompatActivity() {

    /**
     * Nullable because it is only created in onCreateOptionsMenu. The bottom navigation listener
     * can fire before that, so it uses safe calls.
     */
    private var searchView: SearchView? = null

    private lateinit var navView: NavigationView
    private lateinit var navViewBottom: BottomNavigationView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toolbar: Toolbar

    /**
     * These toasts are assigned in viewInit. If anything reads one before then, or after viewInit
     * threw inside onCreate's try, an UninitializedPropertyAccessException is raised.
     */
    lateinit var toastSuccess: Toast
    lateinit var toastError: Toast
    lateinit var toastConfused: Toast
    lateinit var toastInfo: Toast

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme runs before super.onCreate and setContentView so the inflated views pick up the
        // theme. Any other stored value, including the unset "0", falls back to DefaultTheme.
        if (getStringState("theme") == "default"){
            setTheme(R.style.DefaultTheme)
        }else if(getStringState("theme") == "blue_indigo"){
            setTheme(R.style.BlueIndigo)
        }else
            setTheme(R.style.DefaultTheme)

        // A failure here is only printed and onCreate carries on. Later findViewById calls may
        // then fail, which the second try catches.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_main)
        }catch (e: Exception){
            e.printStackTrace()
        }


        // The container gets this activity and a fresh MainFragment on every creation, before any
        // init step that may reach them through Functions.
        container.mainActivity = this
        container.mainFragment = MainFragment()

        // These calls come before configInit. On a first launch, fragmentInit therefore runs
        // before the defaults below are stored.
        container.fragment.swap(arrayListOf())
        container.fragmentInit()

        // configInit must come before viewInit, because viewInit reads "theme". With one shared
        // try, an exception in configInit skips all view setup and startScreenInit.
        try {
            configInit()
            viewInit()
            startScreenInit()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    // A stored value of "0" means the setting was never set, so the default is written
    private fun configInit(){
        if(getStringState("nav_view") == "0") {
            setState("nav_view", "All")
        }

        if(getStringState("dynamic_loading") == "0") {
            setState("dynamic_loading", "true")
        }

        if(getStringState("theme") == "0") {
            setState("theme", "default")
        }

        if(getStringState("search_model") == "0") {
            setState("search_model", "true")
        }

        if(getStringState("search_country") == "0") {
            setState("search_country", "true")
        }

        if(getStringState("search_year") == "0") {
            setState("search_year", "true")
        }

        if(getStringState("search_rarity") == "0") {
            setState("search_rarity", "true")
        }

        if(getStringState("search_unlock") == "0") {
            setState("search_unlock", "true")
        }

        if(getStringState("search_type") == "0") {
            setState("search_type", "true")
        }

        if(getStringState("radio_item_check") == "0"){
            setState("radio_item_check", "disappears")
        }

        if(getStringState("radio_item_view") == "0"){
            setState("radio_item_view", "card")
        }

        if(getStringState("radio_items_sort_all") == "0"){
            setState("radio_items_sort_all", "ModelAsc")
        }

        if(getStringState("radio_items_sort_owned") == "0"){
            setState("radio_items_sort_owned", "QuantityDesc")
        }

        if(getStringState("radio_items_sort_not_owned") == "0"){
            setState("radio_items_sort_not_owned", "ModelAsc")
        }

        if(getStringState("overlay_enabled") == "0"){
            setState("overlay_enabled", "true")
        }

        // "all" maps to 1000 and the unset "0" maps to 100; any other value is parsed, so "50"
        // gives 50. A value that is not a number throws NumberFormatException, which is caught in
        // onCreate.
        if(getStringState("radio_items_per_page")=="all"){
            MainApplication.loadingSize = 1000
        }else if (getStringState("radio_items_per_page")=="0"){
            MainApplication.loadingSize = 100
        }else{
            MainApplication.loadingSize = getStringState("radio_items_per_page").toInt()
        }
    }

    private fun viewInit(){
        drawerLayout = findViewById(R.id.drawer_layout)
        navViewBottom = findViewById(R.id.nav_view_bottom)
        navView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        // A header and a background colour are only added for the two known theme values. Any
        // other stored theme leaves the layout's own drawer and bottom bar as they are, with no
        // header.
        if (getStringState("theme") == "default"){
            navView.background = ContextCompat.getDrawable(applicationContext, R.color.teal_1000)
            navViewBottom.background = ContextCompat.getDrawable(applicationContext, R.color.teal_1000)
            val view = LayoutInflater.from(this).inflate(R.layout.nav_header_main, findViewById(android.R.id.content), false)
            navView.addHeaderView(view)
        }else if(getStringState("theme") == "blue_indigo"){
            navView.background = ContextCompat.getDrawable(applicationContext, R.color.pureBlack)
            navViewBottom.background = ContextCompat.getDrawable(applicationContext, R.color.pureBlack)
            val view = LayoutInflater.from(this).inflate(R.layout.nav_header_main_alternative, findViewById(android.R.id.content), false)
            navView.addHeaderView(view)
        }

        supportActionBar?.title = "All"
        supportActionBar?.subtitle = "Quantity "

        // The toggle ties the toolbar's drawer icon to drawerLayout. syncState matches the icon to
        // the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        drawerLayout.addDrawerListener(toggle)
        toggle.isDrawerIndicatorEnabled = true
        toggle.syncState()

        bottomNavigationViewListenerInit()
        navigationViewListenerInit()

        // Each toast is built once and reused, so callers can show the same instance repeatedly.
        toastSuccess  = Toasty.success(this, "Success", Toast.LENGTH_SHORT, true)
        toastConfused = Toasty.error(this, "????", Toast.LENGTH_SHORT, true)
        toastError    = Toasty.error(this, "Error", Toast.LENGTH_SHORT, true)
        toastInfo     = Toasty.info(this, "Empty", Toast.LENGTH_SHORT, true)

        toastConfig(toastConfused)
        toastConfig(toastSuccess)
        toastConfig(toastError)
        toastConfig(toastInfo)
    }

    private fun startScreenInit(){
        Functions.launchInitViews(navView, navViewBottom)
    }

    private fun bottomNavigationViewListenerInit(){
        navViewBottom.setOnNavigationItemSelectedListener { menuItem ->
            menuItem.isChecked = true
            // getResourceName returns "ddu.app.forzahorizon4tracker:id/<entry>". After the package
            // prefix is removed, an item whose id is navigation_owned is stored as
            // "navigation_owned".
            val resourceName = resources.getResourceName(menuItem.itemId)
            val result = resourceName.split("\\/")
            setState("nav_view_bottom", result[0].replace("ddu.app.forzahorizon4tracker:id/", ""))

            // The string template turns a null checked drawer item into the text "null".
            Functions.setByNavViewBottomFragment("${navView.checkedItem}")

            // An expanded search view is collapsed when the bottom tab changes. Otherwise it would
            // stay open over the newly selected list.
            if(searchView?.isIconified == false){
                searchView?.onActionViewCollapsed()
            }
            true
        }
    }

    private fun navigationViewListenerInit(){
        // The drawer closes and the item is marked checked. The item is then resolved by its
        // visible title text, so changing a menu title changes what navViewItemResolver receives.
        navView.setNavigationItemSelectedListener { menuItem ->
            drawerLayout.closeDrawers()
            navView.setCheckedItem(menuItem.itemId)

            Functions.navViewItemResolver(menuItem.title.toString())
            true
        }
    }

    private fun toastConfig(toast: Toast){
        // The toast is centred and then shifted 600 pixels down from the centre.
        toast.setGravity(Gravity.CENTER, 0,600)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_bar_main, menu)

        val searchBar  = menu.findItem(R.id.appSearchBar)
        val filter     = menu.findItem(R.id.filter)
        val sort       = menu.findItem(R.id.sort)
        val checkAll   = menu.findItem(R.id.checkAll)
        val unCheckAll = menu.findItem(R.id.unCheckAll)
        val settings   = menu.findItem(R.id.settings)

        // This cast throws ClassCastException if the appSearchBar item's action view is not a
        // SearchView. The maxWidth uses the toolbar width measured when the menu is created.
        searchView = searchBar.actionView as SearchView
        searchView!!.queryHint = "Search..."
        searchView!!.maxWidth = toolbar.width

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returning false leaves submission to the SearchView's default handling. Filtering
            // happens only as the text changes.
            override fun onQueryTextSubmit(query: String?) : Boolean {
                return false
            }

            // On each change the list scrolls to the top and the adapter filter runs with the new
            // text. Any exception, such as data not yet loaded, shows an info toast instead.
            // Returning true marks the change as handled.
            override fun onQueryTextChange(newText: String?) : Boolean {

                try {
                    container.fragment.getRecyclerView()?.scrollToPosition(0)
                    container.fragment.getCarAdapter().filter.filter(newText)
                }catch (e: Exception){
                    Toasty.info(MainApplication.applicationContext(), "Data not loaded yet", Toast.LENGTH_SHORT, true).show()
                }

                return true
            }
        })

        // The filter item opens a new PopUpWindow's showConfig, anchored on the root content view,
        // with the drawer passed along. The sort item below instead calls the static showFilter.
        filter.setOnMenuItemClickListener {
            val popUp = PopUpWindow()
            val view = findViewById<View>(android.R.id.content)
            popUp.showConfig(view, navView, drawerLayout)
            true
        }

        // checkAll and unCheckAll share menuItemResolver but pass opposite targets and flags:
        // "navigation_owned" with true, and "navigation_not_owned" with false.
        checkAll.setOnMenuItemClickListener {
            Functions.menuItemResolver(this@MainActivity, "navigation_owned", true)
            true
        }

        unCheckAll.setOnMenuItemClickListener {
            Functions.menuItemResolver(this@MainActivity, "navigation_not_owned", false)
            true
        }

        sort.setOnMenuItemClickListener {
            PopUpWindow.showFilter()
            true
        }

        // This activity finishes after launching settings, so Back does not return to it. A later
        // MainActivity runs onCreate afresh and reapplies the stored theme.
        settings.setOnMenuItemClickListener {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            finish()
            true
        }

        return super.onCreateOptionsMenu(menu)
    }
}
