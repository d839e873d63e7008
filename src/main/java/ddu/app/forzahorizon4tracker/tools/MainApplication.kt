/*
 * Holds app-wide state: each instance registers itself on construction so the companion can return
 * its context, and onCreate opens the database and default preferences. The companion also shares
 * mutable list, size and ownership values. database, pref and instance are lateinit, so reading
 * them before setup throws.
 */
package ddu.app.forzahorizon4tracker.tools

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import ddu.app.forzahorizon4tracker.db.AppDatabase
import ddu.app.forzahorizon4tracker.db.models.Car

class MainApplication : Application() {

    /**
     * Set at construction, before onCreate runs, so applicationContext() already works inside
     * onCreate.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        database = AppDatabase.getDatabase(applicationContext())
        pref = PreferenceManager.getDefaultSharedPreferences(applicationContext())
    }

    companion object {
        private lateinit var instance: MainApplication
        const val backupFolder = "/ForzaTracker"

        var firstListSet: MutableList<Car> = ArrayList()
        lateinit var database: AppDatabase

        var loadingSize = 100
        var garageSpace = 1000
        const val carQuantity = 1000

        var ownedCars = mapOf<Int, Pair<Boolean, Int>>()

        private lateinit var pref: SharedPreferences

        fun applicationContext(): Context = instance.applicationContext

        /**
         * Returns "0" when the key is missing or stored as null.
         */
        fun getStringState(name: String): String = pref.getString(name, "0") ?: "0"

        /**
         * apply() persists in the background and returns before the write finishes.
         */
        fun setState(name: String, state: String) {
            pref.edit().putString(name, state).apply()
        }
    }
}
