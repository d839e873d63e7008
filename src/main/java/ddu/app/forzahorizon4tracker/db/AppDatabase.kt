/*
 * Provides the app's single Room database over the fh4_cars table, shipped prefilled as an APK
 * asset and upgraded in place by a chain of hand-written SQL migrations. getDatabase builds one
 * instance on its first call, keeps it in the companion object and returns that same instance
 * afterwards. createDatabase registers every step from version 1 to 11, so Room can walk an older
 * file on the device up to the current version one step at a time. Most migrations add car rows by
 * positional INSERT. One adds the Quantity column, and one corrects fields of existing rows.
 */
package ddu.app.forzahorizon4tracker.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ddu.app.forzahorizon4tracker.db.dao.CarDAO
import ddu.app.forzahorizon4tracker.db.models.Car

/**
 * Room compares the version stored in the opened file with version = 11 and runs the registered
 * migrations in between. When a step in that path has no migration and no destructive fallback is
 * set, Room throws when it opens the database. exportSchema = false means no schema JSON is
 * written at build time.
 */
@Database(entities = [Car::class], version = 11, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the body of this method, so callers reach the car queries only through the
     * instance that getDatabase returns.
     */
    abstract fun carDao(): CarDAO

    companion object {

        /**
         * Each INSERT has no column list, so its values must match the table's column count and
         * order at version 1. Each row here has 16 values, starting with an explicit id (728, 729,
         * 730).
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (728, 'Legendary', 1990, 'Porsche', '911 reimagined by Singer', 'Hard-to-Find: Festival reward', '1,800,000 CR', 8.0, 7.4, 8.5, 9.8, 7.8, 'S1 855', '0', 'Germany', 'Track Toys')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (729, 'Rare', 1995, 'BMW', '850CSi', 'Hard-to-Find: Festival reward', '250,000 CR', 7.3, 5.2, 6.1, 7.8, 5.1, 'B 612', '0', 'Germany', 'Retro Sports Cars')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (730, 'Legendary', 1987, 'Mercedes-Benz', 'AMG Hammer Coupe', 'Hard-to-Find: Festival reward', '250,000 CR', 7.8, 5.7, 5.9, 6.9, 5.7, 'A 701', '0', 'Germany', 'Retro Saloons')")
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite rejects adding a NOT NULL column without a default, so DEFAULT 0 is
                // needed, and every existing row gets Quantity 0. This statement must run before
                // the INSERTs below, because they supply 17 values, one more than the 16 used in
                // MIGRATION_1_2.
                database.execSQL("ALTER TABLE " + "fh4_cars" + " ADD COLUMN Quantity INTEGER DEFAULT 0 NOT NULL")
                // From this step on, every inserted row ends with a value for the new Quantity
                // column, after the group name.
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (731, 'Legendary', 2058, 'Quadra', 'Turbo-R V-Tech', 'HL: _NIGHTCITY.EXE_ - Street Scene event in Edinburgh', '1,000,000 CR', 9.7, 8.4, 10.0, 10.0, 8.8, 'S1 890', '0', 'USA', 'Modern Super Cars', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (732, 'Epic', 1979, 'Triumph', 'TR7 Roadster', 'HL: Horizon Super7  - Tier 7', '250,000 CR', 5.0, 4.7, 4.2, 5.4, 4.4, 'D 245', '0', 'United Kingdom', 'Classic Sports Cars', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (733, 'Legendary', 2020, 'Koenigsegg', 'Jesko', 'Hard-to-Find: Festival reward', '2,800,000 CR', 10.0, 9.7, 8.3, 9.6, 10.0, 'S2 998', '0', 'Sweden', 'Extreme Track Toys', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (734, 'Epic', 1974, 'Hoonigan', 'Ford Bronco', 'Hard-to-Find: Festival reward', '250,000 CR', 5.8, 6.5, 8.4, 10.0, 6.2, 'A 721', '0', 'USA', 'Offroad', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (735, 'Rare', 1975, 'FIAT', 'X 1/9', 'Hard-to-Find: Festival reward', '250,000 CR', 4.8, 4.1, 4.0, 5.7, 3.7, 'D 127', '0', 'Italy', 'Classic Sports Cars', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (736, 'Legendary', 1924, 'Austin', 'Seven', 'HL: Horizon Super7  - Tier 5', '250,000 CR', 3.1, 4.1, 3.0, 3.0, 4.4, 'D 100', '0', 'United Kingdom', 'Rare Classics', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (737, 'Epic', 1992, 'Alfa Romeo', '155 Q4', 'Hard-to-Find: Festival reward', '250,000 CR', 6.2, 5.0, 5.8, 7.9, 4.7, 'C 547', '0', 'Italy', 'Retro Saloons', 0)")
            }
        }

        /**
         * These rows continue the id sequence straight after 737, the last id inserted by
         * MIGRATION_2_3.
         */
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (738, 'Rare', 1970, 'Honda', 'S800', 'Hard-to-Find: Festival reward', '250,000 CR', 4.7, 4.0, 5.3, 6.8, 3.9, 'D 193', '0', 'Japan', 'Cult Cars', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (739, 'Epic', 2020, 'Chevrolet', 'Corvette Stingray Coupe', 'Hard-to-Find: Festival reward', '250,000 CR', 7.5, 7.6, 7.7, 9.2, 7.7, 'S1 830', '0', 'USA', 'Modern Super Cars', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (740, 'Rare', 1990, 'Chevrolet', 'Camaro IROC-Z', 'Hard-to-Find: Festival reward', '250,000 CR', 6.5, 4.6, 5.1, 6.4, 3.9, 'C 512', '0', 'USA', 'Retro Muscle', 0)")
            }
        }

        /**
         * These add ids 741 and 742, keeping the same 17-value layout as the earlier steps.
         */
        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (741, 'Epic', 2020, 'Ford', 'Mustang Shelby GT500', 'Hard-to-Find: Festival reward', '250,000 CR', 7.9, 7.9, 7.0, 8.6, 8.4, 'S1 863', '0', 'USA', 'Modern Muscle', 0)")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (742, 'Epic', 2012, 'Shelby', '1000', 'Hard-to-Find: Festival reward', '105,000 CR', 8.7, 6.0, 6.2, 7.8, 6.3, 'A 782', '0', 'USA', 'Modern Muscle', 0)")
            }
        }

        /**
         * These add eight rows with ids 743 to 750. Rows 743 to 748 are the ones that
         * MIGRATION_7_8 later targets by id.
         */
        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (743, 'Legendary', 2018, 'Hot Wheels', '2JetZ', 'DLC: Hot Wheels Legends', '100,000 CR', 7.2, 8.0, 8.3, 9.7, 8.3, 'S1 889', '0', 'USA', 'Rods and Customs', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (744, 'Legendary', 1972, 'Hot Wheels', 'Chevrolet LUV', 'DLC: Hot Wheels Legends', '100,000 CR', 6.1, 5.2, 7.0, 8.2, 5.4, 'B 663', '0', 'USA', 'Rods and Customs', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (745, 'Legendary', 1949, 'Hot Wheels', 'Ford F-5 Dually Custom Hot Rod', 'DLC: Hot Wheels Legends', '100,000 CR', 5.6, 6.5, 7.0, 8.7, 5.7, 'B 634', '0', 'USA', 'Rods and Customs', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (746, 'Legendary', 1969, 'Hot Wheels', 'International-Harvester Loadstar CO-1600', 'DLC: Hot Wheels Legends', '100,000 CR', 5.2, 5.2, 6.0, 7.0, 6.1, 'C 563', '0', 'USA', 'Rods and Customs', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (747, 'Legendary', 1957, 'Hot Wheels', 'Nash Metropolitan Custom', 'DLC: Hot Wheels Legends', '100,000 CR', 6.4, 4.7, 5.2, 6.6, 4.5, 'C 559', '0', 'USA', 'Rods and Customs', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (748, 'Legendary', 1957, 'Hot Wheels', 'Studebaker Golden Hawk Dream Roadster', 'DLC: Hot Wheels Legends', '100,000 CR', 6.2, 5.3, 6.3, 7.6, 5.9, 'A 701', '0', 'USA', 'Rods and Customs', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (749, 'Legendary', 2007, 'Peugeot', '207 Super 2000', 'Hard-to-Find: Festival reward', '250,000 CR', 6.1, 7.8, 7.4, 8.8, 8.1, 'A 774', '0', 'France', 'Rally Monsters', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (750, 'Legendary', 2019, 'RAESR', 'Tachyon Speed', 'Hard-to-Find: Festival reward', '1,050,000 CR', 8.7, 8.5, 6.9, 8.6, 8.9, 'S2 969', '0', 'USA', 'Hypercars', '0')")
            }
        }

        /**
         * These add ids 751 and 752 and nothing else.
         */
        private val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (751, 'Epic', 1968, 'Pontiac', 'Firebird', 'Hard-to-Find: Festival reward', '250,000 CR', 5.9, 4.4, 5.0, 6.2, 4.3, 'C 509', '0', 'USA', 'Classic Muscle', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (752, 'Epic', 1960, 'Porsche', '356 RSR From Emory Motorsport', 'Hard-to-Find: Festival reward', '250,000 CR', 7.1, 7.7, 7.4, 9.0, 8.1, 'S1 846', '0', 'Germany', 'Extreme Track Toys', '0')")
            }
        }

        /**
         * This step changes existing rows by id instead of inserting. An UPDATE whose WHERE
         * matches no row changes nothing and does not fail, so a file that lacks one of these ids
         * still migrates.
         */
        private val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows 496, 497 and 504 come from the prefilled asset, not from any migration
                // here. Each UPDATE overwrites only the columns named in its SET clause.
                database.execSQL("UPDATE " + "fh4_cars" + " SET Model = 'MGA Twin-Cam' WHERE id = 496")
                database.execSQL("UPDATE " + "fh4_cars" + " SET Model = 'MGB GT', Year = '1966' WHERE id = 497")
                database.execSQL("UPDATE " + "fh4_cars" + " SET Year = '2013' WHERE id = 504")
                // These six statements set TypeUnlock on ids 743 to 748, the rows added by
                // MIGRATION_5_6. On a file that passed through that step, all six rows are
                // present.
                database.execSQL("UPDATE " + "fh4_cars" + " SET TypeUnlock = 'DLC: Hot Wheels Legends' WHERE id = 743")
                database.execSQL("UPDATE " + "fh4_cars" + " SET TypeUnlock = 'DLC: Hot Wheels Legends' WHERE id = 744")
                database.execSQL("UPDATE " + "fh4_cars" + " SET TypeUnlock = 'DLC: Hot Wheels Legends' WHERE id = 745")
                database.execSQL("UPDATE " + "fh4_cars" + " SET TypeUnlock = 'DLC: Hot Wheels Legends' WHERE id = 746")
                database.execSQL("UPDATE " + "fh4_cars" + " SET TypeUnlock = 'DLC: Hot Wheels Legends' WHERE id = 747")
                database.execSQL("UPDATE " + "fh4_cars" + " SET TypeUnlock = 'DLC: Hot Wheels Legends' WHERE id = 748")
            }
        }

        /**
         * These add ids 753 to 755.
         */
        private val MIGRATION_8_9: Migration = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (753, 'Epic', 1975, 'Citroen', 'DS 23', 'Hard-to-Find: Festival reward', '250,000 CR', 5.1, 4.6, 4.2, 5.8, 4.4, 'D 262', '0', 'France', 'Cult Cars', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (754, 'Legendary', 2020, 'Jeep', 'Gladiator Rubicon', 'Hard-to-Find: Festival reward', '250,000 CR', 5.7, 4.8, 5.4, 7.1, 4.7, 'D 498', '0', 'USA', 'Offroad', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (755, 'Epic', 1993, 'Porsche', '928 GTS', 'Hard-to-Find: Festival reward', '250,000 CR', 7.0, 5.9, 6.6, 7.9, 6.0, 'B 698', '0', 'Germany', 'Retro Sports Cars', '0')")
            }
        }

        /**
         * These add ids 756 to 758.
         */
        private val MIGRATION_9_10: Migration = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (756, 'Epic', 1972, 'Mazda', 'Cosmo 110S Series II', 'Hard-to-Find: Festival reward', '250,000 CR', 5.5, 4.5, 4.9, 6.0, 4.4, 'D 363', '0', 'Japan', 'Classic Sports Cars', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (757, 'Epic', 1973, 'Mazda', 'RX-3', 'Hard-to-Find: Festival reward', '250,000 CR', 5.3, 4.5, 5.3, 6.7, 4.4, 'D 365', '0', 'Japan', 'Classic Sports Cars', '0')")
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (758, 'Epic', 2018, 'Saleen', 'S1', 'Hard-to-Find: Festival reward', '250,000 CR', 7.0, 8.0, 7.9, 9.3, 8.5, 'S1 837', '0', 'USA', 'Modern Super Cars', '0')")
            }
        }

        private val MIGRATION_10_11: Migration = object : Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("INSERT INTO " + "fh4_cars" + " VALUES (759, 'Legendary', 2017, 'Vuhl', '05RR', 'Hard-to-Find: Festival reward', '250,000 CR', 6.9, 10.0, 9.1, 10.0, 10.0, 'S2 926', '0', 'Mexico', 'Extreme Track Toys', '0')")
            }
        }

        /**
         * This is the file name Room uses inside the app's private databases directory on the
         * device.
         */
        private const val DATABASE_NAME = "forza.db"
        /**
         * This is a path inside the APK's assets folder, which createFromAsset reads from. It is
         * not the location of the file on the device.
         */
        private const val DATABASE_DIR = "databases/$DATABASE_NAME"
        /**
         * This stays null until the first getDatabase call, then holds the built instance for the
         * life of the process.
         */
        private var dbInstance: AppDatabase? = null

        /**
         * The first call builds the database, and every later call returns the cached object. The
         * !! cannot fail, because the null branch just assigned the non-null result of
         * createDatabase.
         */
        fun getDatabase(context: Context): AppDatabase {
            if (dbInstance == null) {
                dbInstance = createDatabase(context)
            }
            return dbInstance!!
        }

        /**
         * build() does not open the file. Room opens it, copies the asset if needed and runs any
         * migrations on first use. Room chooses the migration path from each Migration's start and
         * end versions, not from the order of the list. allowMainThreadQueries stops Room from
         * throwing when DAO calls run on the UI thread. createFromAsset copies the asset only when
         * no database file exists yet. After that, upgrades go through the migrations.
         */
        private fun createDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(context, AppDatabase::class.java, DATABASE_NAME)
                 .addMigrations(
                     MIGRATION_1_2,
                     MIGRATION_2_3,
                     MIGRATION_3_4,
                     MIGRATION_4_5,
                     MIGRATION_5_6,
                     MIGRATION_6_7,
                     MIGRATION_7_8,
                     MIGRATION_8_9,
                     MIGRATION_9_10,
                     MIGRATION_10_11
                ).allowMainThreadQueries()
                 .createFromAsset(DATABASE_DIR)
                 .build()
        }
    }
}
