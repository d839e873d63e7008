package ddu.app.forzahorizon4tracker

import android.database.sqlite.SQLiteDatabase
import ddu.app.forzahorizon4tracker.tools.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {
    @Test
    fun aVersionOneFileIsMigratedToElevenKeepingOwnedFlags() {
        val path = RuntimeEnvironment.getApplication().getDatabasePath("forza.db")
        path.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE fh4_cars (id INTEGER NOT NULL, rarity TEXT NOT NULL, year INTEGER NOT NULL, " +
                "manufacturer TEXT NOT NULL, model TEXT NOT NULL, typeUnlock TEXT NOT NULL, value TEXT NOT NULL, " +
                "speed REAL NOT NULL, handling REAL NOT NULL, acceleration REAL NOT NULL, launch REAL NOT NULL, " +
                "breaking REAL NOT NULL, PI TEXT NOT NULL, owned INTEGER NOT NULL, country TEXT NOT NULL, " +
                "type TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("INSERT INTO fh4_cars VALUES (497, 'Common', 1965, 'MG', 'MGB', 'Autoshow', '25,000 CR', " +
                "4.9, 4.1, 4.2, 4.9, 3.9, 'D 226', 1, 'United Kingdom', 'Classic Sports Cars')")
            db.execSQL("INSERT INTO fh4_cars VALUES (1, 'Rare', 2013, 'Ford', 'Fiesta ST', 'Autoshow', '22,000 CR', " +
                "5.8, 5.9, 5.4, 5.8, 5.7, 'B 618', 0, 'USA', 'Hot Hatch')")
            db.version = 1
        }

        val cars = MainApplication.database.carDao().getAll().associateBy { it.id }
        assertEquals(11, MainApplication.database.openHelper.readableDatabase.version)
        assertEquals((728..759).toSet() + setOf(1, 497), cars.keys)
        assertTrue(cars.getValue(497).owned)
        assertEquals("MGB GT" to 1966, cars.getValue(497).let { it.model to it.year })
        assertEquals(0, cars.getValue(759).quantity)
        assertEquals(listOf(497), MainApplication.database.carDao().getAllOwned(true).map { it.id })
    }
}
