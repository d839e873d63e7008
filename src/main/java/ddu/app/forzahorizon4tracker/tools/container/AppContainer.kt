package ddu.app.forzahorizon4tracker.tools.container

import androidx.fragment.app.Fragment
import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.activities.MainActivity
import ddu.app.forzahorizon4tracker.ui.fragments.MainFragment

// Коммон контейнер со всеми использованными фрагментами
class AppContainer() {

    private var mainActivity: MainActivity? = null

    private var mainFragment: Fragment? = null

    fun getMainActivity() = mainActivity

    fun setMainActivity(activity: MainActivity) { mainActivity = activity }

    fun setMainFragment(fragment: MainFragment) { this.mainFragment = fragment }

    /**
     * Throws if setMainFragment was not called first.
     */
    fun getFragment() = mainFragment as MainFragment

    /**
     * Does nothing when no activity has been set.
     */
    fun fragmentInit() {
        mainActivity?.supportFragmentManager
            ?.beginTransaction()
            ?.add(R.id.nav_host_fragment, getFragment())
            ?.commit()
    }
}
