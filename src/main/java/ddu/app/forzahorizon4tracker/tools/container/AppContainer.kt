/*
 * Keeps the main activity and fragment, and fragmentInit adds that fragment into nav_host_fragment
 * and commits. With no activity set, the chain stops early and the fragment is never read.
 */
package ddu.app.forzahorizon4tracker.tools.container

import androidx.fragment.app.Fragment
import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.activities.MainActivity
import ddu.app.forzahorizon4tracker.ui.fragments.MainFragment

// Коммон контейнер со всеми использованными фрагментами
class AppContainer() {

    var mainActivity: MainActivity? = null

    var mainFragment: Fragment? = null

    /**
     * Throws if mainFragment was not set first.
     */
    val fragment get() = mainFragment as MainFragment

    /**
     * Set mainFragment before calling this whenever mainActivity is set.
     */
    fun fragmentInit() {
        mainActivity?.supportFragmentManager
            ?.beginTransaction()
            ?.add(R.id.nav_host_fragment, fragment)
            ?.commit()
    }
}
