/*
 * Builds and refreshes the car list screen: it sorts and filters car lists from database queries
 * according to the bottom tab and saved sort options, groups them under manufacturer headers with
 * owned counts, and pushes the result into the shared fragment and toolbar held by
 * AppService.container. Navigation state is kept as strings ("nav_view", "nav_type",
 * "nav_view_bottom") through setState and getStringState, so launchInitViews stores defaults
 * before navViewItemResolver picks an Executor query from them. Ownership is backed up by
 * serializing the ownedCars map that getAllOwned fills, and restored by reading a map back through
 * a stream that accepts only listed classes and writing each entry to the car DAO.
 */
package ddu.app.forzahorizon4tracker.tools

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.activities.MainActivity
import ddu.app.forzahorizon4tracker.db.dao.Executor
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.applicationContext
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.firstListSet
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.database
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.getStringState
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.ownedCars
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.setState
import ddu.app.forzahorizon4tracker.tools.container.AppService
import ddu.app.forzahorizon4tracker.ui.items.CarItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderMainItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderModelItem
import ddu.app.forzahorizon4tracker.ui.items.ListItem
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.io.OutputStream

class Functions {
    companion object {
        fun setByNavViewFragment(list : MutableList<Car>) {
            // A fresh list is filled from the given one, so firstListSet ends up as a copy of the
            // sorted and filtered list rather than the list the caller keeps.
            firstListSet = ArrayList()
            val size = list.size
            firstListSet.addAll(list)

            AppService.container.fragment.swap(list)
            // The subtitle carries the count, e.g. 12 cars give "Quantity 12"; the empty title
            // leaves the current title in place.
            updateToolbarAndBottomNavigation("", "Quantity $size")
            // Jumps back to the top so a new list does not open at the old scroll offset; if the
            // fragment has no RecyclerView yet, the call is skipped.
            AppService.container.fragment.getRecyclerView()?.scrollToPosition(0)
        }

        fun setByNavViewBottomFragment(itemNavView : String) {
            // The query is rerun only when a navigation item is stored (not "0") and it matches
            // the given item.
            if (getStringState("nav_view") != "0") {
                if (getStringState("nav_view") == itemNavView) {
                    Functions.navViewItemResolver(itemNavView)
                }
            }
        }

        fun updateToolbarAndBottomNavigation(title : String, subtitle : String?) {
            // An empty title keeps the existing one, while the subtitle is always replaced, even
            // with null.
            if (title.isNotEmpty())
                AppService.container.mainActivity?.supportActionBar!!.title = title
            AppService.container.mainActivity?.supportActionBar!!.subtitle = subtitle
        }

        fun launchInitViews(nav_view: NavigationView, nav_view_bottom: BottomNavigationView) {
            // Every start resets the drawer selection to "All", whatever was stored before.
            setState("nav_view", "All")
            when (getStringState("nav_type")) {
                "0" -> {
                    // A nav_type of "0" counts as never chosen, so it defaults to "by Model" and
                    // stores that; any unlisted value leaves the menu as it was.
                    setState("nav_type", "by Model")
                    navViewMenuUpdate(nav_view, R.menu.nav_menu_model)
                }
                "by Country" -> navViewMenuUpdate(nav_view, R.menu.nav_menu_country)
                "by Class" -> navViewMenuUpdate(nav_view, R.menu.nav_menu_class)
                "by Model" -> navViewMenuUpdate(nav_view, R.menu.nav_menu_model)
                "by Rarity" -> navViewMenuUpdate(nav_view, R.menu.nav_menu_rarity)
                "by Type" -> navViewMenuUpdate(nav_view, R.menu.nav_menu_type)
                "by Unlock" -> navViewMenuUpdate(nav_view, R.menu.nav_menu_unlock)
            }

            nav_view_bottom.selectedItemId = R.id.navigation_all

            // The number is left off until a list arrives and setByNavViewFragment writes the real
            // count.
            updateToolbarAndBottomNavigation("All", "Quantity ")
        }

        fun navViewItemResolver(title : String) {
            // The title is stored first so later list building (header choice in
            // convertToCarItems) sees the new selection.
            setState("nav_view",title)
            updateToolbarAndBottomNavigation(title, "Quantity ")

            if (title != "All") {
                // For "by Class" only the text before the first space is passed, e.g. "A 800"
                // queries "A"; a title without a space is passed whole. An unlisted nav_type runs
                // no query.
                when (getStringState("nav_type")) {
                    "by Class" -> Executor.getByClass(title.substringBefore(' '))
                    "by Type" -> Executor.getByType(title)
                    "by Rarity" -> Executor.getByRarity(title)
                    "by Unlock" -> Executor.getByTypeUnlock(title)
                    "by Model" -> Executor.getByManufacture(title)
                    "by Country" -> Executor.getByCountry(title)
                }
            }
            else Executor.getAll()
        }

        fun navViewMenuUpdate(nav_view : NavigationView, menu: Int) {
            // inflateMenu adds to the existing menu, so clearing first keeps entries from doubling
            // when the grouping changes.
            nav_view.menu.clear()
            nav_view.inflateMenu(menu)
            nav_view.setCheckedItem(R.id.nav_all)
            // A null tint list shows the menu icons in their own colors.
            nav_view.itemIconTintList = null
        }

        fun getCars(list : MutableList<Car>){
            firstListSet = list

            // An unrecognized tab value shows nothing new, and firstListSet stays as the unsorted
            // list assigned above.
            when(getStringState("nav_view_bottom")){
                "navigation_all" -> Functions.setByNavViewFragment(Functions.sortAllFragment(list))
                "navigation_owned" -> Functions.setByNavViewFragment(Functions.sortOwnedFragment(list))
                "navigation_not_owned" -> Functions.setByNavViewFragment(Functions.sortNotOwnedFragment(list))
            }
        }

        fun getAllOwned(){
            // Builds the map id -> (owned, quantity) that writeSettings serializes; if two rows
            // share an id, toMap keeps the last.
            ownedCars = database.carDao().getAllOwned(true).map { car ->
                    car.id to Pair(car.owned, car.quantity)
                }.toMap()
        }

        fun menuItemResolver(activity: MainActivity, type: String, state: Boolean){
            try {
                // An empty list ("Quantity 0") gives the info toast, selecting on the tab already
                // named by type gives the confused toast, and otherwise the fragment selects or
                // clears all items.
                if (activity.supportActionBar!!.subtitle != "Quantity 0") {
                    if (getStringState("nav_view_bottom")!=type) {
                        AppService.container.fragment.selectAll(state)
                    }
                    else activity.toastConfused.show()
                }
                else activity.toastInfo.show()
            } catch (e: Exception) {
                activity.toastError.show()
                e.printStackTrace()
            }
        }

        fun getBaseDir(dir : File) : String {
            val filePath = dir.absolutePath
            // Cuts at the first "/Android", e.g. "/storage/emulated/0/Android/data/x/files"
            // becomes "/storage/emulated/0"; a path without it is returned unchanged.
            return if (filePath.contains("/Android"))
                filePath.split("/Android")[0]
            else filePath
        }

        fun checkPermissions(context : Context): Boolean {
            var result: Int
            val permissions = listOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, )
            var granted = true
            // Both permissions are checked without stopping early, and the result is true only if
            // each one is granted.
            for (p in permissions) {
                result = ContextCompat.checkSelfPermission(context, p)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false

                }
            }
            return granted
        }

        fun convertToCarList(carItems: List<ListItem>): MutableList<Car> {
            val carList = mutableListOf<Car>()
            for (item in carItems) {
                // Only items of type 1 are kept and cast to CarItem; header items (types 0 and 10
                // in convertToCarItems) are dropped.
                if (item.type == 1) {
                    carList.add((item as CarItem).car)
                }
            }
            return carList
        }

        fun convertModelNames(car :Car): String{
            // Lowercases and joins the parts, then turns punctuation into underscores, e.g. "Aston
            // Martin", "DB5", 1964 gives "car_aston_martin_db5_1964".
            return "car_${car.manufacturer.lowercase()}_${car.model.lowercase()}_${car.year}"
                .replace(" ","_")
                .replace("#","_")
                .replace("-","_")
                .replace("(","_")
                .replace(")","_")
                .replace("\"","_")
                .replace("/","_")
                .replace(".","_")
                .replace("\'","_")
                .replace("__","_")
                .replace(" ","_")
                .replace("é","e")
                .replace("/","_")
                .replace("-","_")
                .replace("+","_")
                .replace("ó","o")
                .replace("á","a")
                .replace("ü","u")
                .replace("ë","e")
                .replace(":","_")
        }

        fun getDrawable(str : String): Int{
            // getIdentifier returns 0 when no drawable of that name exists, so callers get 0
            // rather than an exception.
            return applicationContext().resources
                .getIdentifier(str, "drawable", applicationContext().packageName)
        }

        // Backup Functions
        fun writeSettings(context: Context, path : String?, os: OutputStream?) {
            val file: File?
            var fos: FileOutputStream? = null
            var oos: ObjectOutputStream? = null
            // Without a caller stream the backup goes to backup.owned inside the given directory,
            // or inside filesDir + "/files" when path is null.
            if (os == null) {
                val dir = if (path!=null) File(path)
                else File(context.filesDir.absolutePath + "/files")
                if (!dir.exists()) dir.mkdirs()
                file = File(dir, "backup.owned")

                // Any old backup is deleted and recreated, so the write starts from an empty file.
                file.delete()
                if (!file.exists()) file.createNewFile()
            } else file = null

            try {
                // A file stream is opened only for the backup file; a caller stream is wrapped
                // directly.
                fos = if (os == null) FileOutputStream(file) else null
                oos = if (os == null) ObjectOutputStream(fos)
                else ObjectOutputStream(os)
                // Writes the whole id -> (owned, quantity) map as one object, so getAllOwned must
                // run first for the backup to be current.
                oos.writeObject(ownedCars)
                oos.flush()
                Toasty.info(applicationContext(), "Done!", Toast.LENGTH_SHORT, true).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toasty.error(applicationContext(), e.toString(), Toast.LENGTH_SHORT, true).show()
            } finally {
                try {
                    // The object stream is closed before the stream under it. A caller-supplied
                    // stream is flushed and closed here, so the caller must not use it afterwards.
                    oos?.close()
                    if (os == null) { fos?.flush()
                        fos!!.close()
                    } else { os.flush()
                        os.close()
                    }
                } catch (e: Exception) {
                    // failures while closing are ignored
                }
            }
        }

        fun readSettings(context: Context, path : String?, input: InputStream?) {
            var file: File?
            var fis: FileInputStream? = null
            var ois: ObjectInputStream? = null
            if (input == null) {
                // A given path is opened as the backup file itself, while a null path means the
                // backup.owned file in filesDir + "/files".
                file = if (path!=null) File(path)
                else File(context.filesDir.absolutePath + "/files")
                // A missing path or directory returns silently; a missing backup.owned inside an
                // existing directory fails on open and is only logged.
                if (!file.exists()) return
                if (path == null) {
                    file = File(file, "backup.owned")
                }
            } else file = null
            try {
                fis = if (input==null) FileInputStream(file) else null
                // Both sources go through openSettingsStream, so only the listed classes can be
                // read.
                ois = if (input==null) openSettingsStream(fis!!)
                else openSettingsStream(input)
                // Anything other than a map fails the cast and is caught below, so nothing is
                // restored.
                val settings = ois.readObject() as Map<*, *>
                for (entry in settings) {
                    val key = entry.key
                    val value = entry.value
                    // A Boolean value sets owned with quantity 1; a Pair sets both, where quantity
                    // 0 becomes 1. E.g. 7 -> (true, 0) stores owned true, quantity 1. Entries
                    // written before a failing one stay written.
                    if (value is Boolean)  {
                        database.carDao().updateOwn(value,key as Int)
                        database.carDao().updateQuantity(1,key)
                    } else {
                        val pairsValue = value as Pair<*, *>
                        val boolValue = pairsValue.first
                        val qtyValue = if (pairsValue.second == 0) 1 else pairsValue.second as Int
                        database.carDao().updateOwn(boolValue as Boolean,key as Int)
                        database.carDao().updateQuantity(qtyValue,key)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // A caller-supplied input is closed here too, so the caller must not reuse it.
                    if (input==null) fis?.close()
                    else input.close()
                    ois?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Class names a serialized Map<Int, Pair<Boolean, Int>> needs; Number is listed because
         * Integer's superclass descriptor is also resolved. Any other map type or value type is
         * rejected.
         */
        private val settingsClasses = setOf(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.Collections\$SingletonMap",
            "java.util.Collections\$EmptyMap",
            "kotlin.collections.EmptyMap",
            "kotlin.Pair",
            "java.lang.Integer",
            "java.lang.Number",
            "java.lang.Boolean"
        )

        /**
         * resolveClass runs for each class descriptor in the stream; an unlisted name throws
         * InvalidClassException, which readSettings catches and logs.
         */
        private fun openSettingsStream(stream: InputStream): ObjectInputStream =
            object : ObjectInputStream(stream) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (desc.name !in settingsClasses) throw InvalidClassException(desc.name, "Unexpected class")
                    return super.resolveClass(desc)
                }
            }

        fun carItemsHeaderInit(carList: List<Car>) : MutableList<ListItem> {
            // The tag picks the header text in the count methods: 1 for the owned tab, 2 for not
            // owned, 0 otherwise.
            return when(getStringState("nav_view_bottom")){
                "navigation_owned" -> convertToCarItems(carList, 1)
                "navigation_not_owned" -> convertToCarItems(carList, 2)
                else -> convertToCarItems(carList, 0)
            }
        }

        fun convertToCarItems(carList: List<Car>, tag: Int): MutableList<ListItem> {
            val listItems = mutableListOf<ListItem>()
            var lastManufacturer = ""
            for (car in carList) {
                // A header goes in whenever the manufacturer differs from the previous car, so a
                // list not grouped by manufacturer (e.g. sorted by year) repeats headers. Counts
                // cover the whole list, not just the run.
                if (lastManufacturer != car.manufacturer) {
                    val countAllDB = database.carDao()
                        .getCountAll(car.manufacturer)
                    val notOwned = carList
                        .count { car2 -> car2.manufacturer == car.manufacturer && !car2.owned }
                    val owned = carList
                        .count { car2 -> car2.manufacturer == car.manufacturer && car2.owned }
                    val countAll = carList
                        .count { car2 -> car2.manufacturer == car.manufacturer }
                    // Only "by Model" with a specific manufacturer selected uses HeaderModelItem;
                    // everything else uses HeaderMainItem.
                    if (getStringState("nav_type") == "by Model") {
                        if (getStringState("nav_view") == "All") {
                            listItems.add(HeaderMainItem(car.manufacturer))
                        }
                        else {
                            listItems.add(HeaderModelItem(car.manufacturer))
                        }
                    } else {
                        println("!!! "+ getStringState("nav_type"))
                        listItems.add(HeaderMainItem(car.manufacturer))
                    }
                    // The casts rely on HeaderMainItem having type 0 and HeaderModelItem type 10.
                    when (listItems.last().type) {
                        0 -> Functions.headerCountMainItem(listItems.last() as HeaderMainItem,
                            owned,notOwned,countAll,countAllDB,tag)

                        10 -> Functions.headerCountModelItem(listItems.last() as HeaderModelItem,
                            owned,notOwned,countAll,countAllDB,tag)
                    }
                    lastManufacturer = car.manufacturer
                }
                val carListItem = CarItem()
                carListItem.car = car
                listItems.add(carListItem)
            }

            return listItems
        }

        //sort methods

        private fun sortModelAsc(list : MutableList<Car>): MutableList<Car> =
            list.sortedWith(compareBy({ it.manufacturer.lowercase() }, { it.year })).toMutableList()

        /**
         * Only the year is reversed; manufacturers stay in A to Z order.
         */
        private fun sortModelDesc(list : MutableList<Car>): MutableList<Car> =
            list.sortedWith(compareBy<Car> { it.manufacturer.lowercase() }
                .thenByDescending { it.year }).toMutableList()

        /**
         * Manufacturer ties are compared case-sensitively here, unlike the model sorts.
         */
        private fun sortYearAsc(list : MutableList<Car>): MutableList<Car> =
            list.sortedWith(compareBy({ it.year }, { it.manufacturer })).toMutableList()

        /**
         * The descending sort is stable, so within a year manufacturers stay ascending: (2010
         * BMW), (2018 Audi), (2018 Ford) becomes 2018 Audi, 2018 Ford, 2010 BMW.
         */
        private fun sortYearDesc(list : MutableList<Car>): MutableList<Car> =
            list.sortedWith(compareBy({ it.year }, { it.manufacturer }))
                .sortedByDescending { it.year }.toMutableList()

        /**
         * Each stable sort becomes the primary key, so the final order is not owned before owned,
         * then quantity ascending, then manufacturer and model.
         */
        private fun sortQuantityAsc(list : MutableList<Car>): MutableList<Car> =
            list.sortedWith(compareBy({ it.manufacturer.lowercase() }, { it.model.lowercase() }, { it.quantity }))
                .sortedBy { it.quantity }
                .sortedBy { it.owned }.toMutableList()

        /**
         * Owned cars come first, then higher quantities; ties keep manufacturer and model
         * ascending from the first sort.
         */
        private fun sortQuantityDesc(list : MutableList<Car>): MutableList<Car> =
            list.sortedWith(compareBy({ it.manufacturer.lowercase() }, { it.model.lowercase() }, { it.quantity }, { it.owned }))
                .sortedByDescending { it.quantity }
                .sortedByDescending { it.owned }.toMutableList()

        //sort options

        fun sortAllFragment(list : MutableList<Car>): MutableList<Car> {
            var sorted : MutableList<Car> = ArrayList()
            // An unrecognized sort state leaves sorted empty, so nothing is shown.
            when(getStringState("radio_items_sort_all")){
                "ModelAsc" -> sorted = sortModelAsc(list)
                "ModelDesc" -> sorted = sortModelDesc(list)
                "YearAsc" -> sorted = sortYearAsc(list)
                "YearDesc" -> sorted = sortYearDesc(list)
                "QuantityAsc" -> sorted = sortQuantityAsc(list)
                "QuantityDesc" -> sorted = sortQuantityDesc(list)
            }
            return sorted
        }

        fun sortOwnedFragment(list : MutableList<Car>): MutableList<Car> {
            var sorted : MutableList<Car> = ArrayList()

            when(getStringState("radio_items_sort_owned")){
                "ModelAsc" -> sorted = sortModelAsc(list)
                "ModelDesc" -> sorted = sortModelDesc(list)
                "YearAsc" -> sorted = sortYearAsc(list)
                "YearDesc" -> sorted = sortYearDesc(list)
                "QuantityAsc" -> sorted = sortQuantityAsc(list)
                "QuantityDesc" -> sorted = sortQuantityDesc(list)
            }
            // Filtering after sorting keeps the chosen order; an unrecognized sort state still
            // yields an empty list.
            return sorted.filter { it.owned }.toMutableList()
        }

        fun sortNotOwnedFragment(list : MutableList<Car>): MutableList<Car> {
            var sorted : MutableList<Car> = ArrayList()
            when(getStringState("radio_items_sort_not_owned")){
                "ModelAsc" -> sorted = sortModelAsc(list)
                "ModelDesc" -> sorted = sortModelDesc(list)
                "YearAsc" -> sorted = sortYearAsc(list)
                "YearDesc" -> sorted = sortYearDesc(list)
                "QuantityAsc" -> sorted = sortQuantityAsc(list)
                "QuantityDesc" -> sorted = sortQuantityDesc(list)
            }
            // Keeps only cars not owned, in the order chosen by the not-owned sort state.
            return sorted.filter{ !it.owned }.toMutableList()
        }

        // header count

        fun headerCountMainItem(headerMain: HeaderMainItem, owned : Int, notOwned: Int, countAll: Int, countAllDB: Int = 0, tag : Int) {
            // Tag 0 counts within the list, e.g. 2 of 5 gives "2 of 5 cars owned". Tag 1 compares
            // with the database count, so 3 owned of 5 gives "3 cars owned". Tag 2 counts what is
            // left, e.g. 1 gives "1 car left".
            when(tag) {
                0 -> if (owned == countAll) headerMain.quantity = "all cars owned"
                else if (countAll > 1) headerMain.quantity = "$owned of $countAll cars owned"
                else headerMain.quantity = "$owned of $countAll car owned"

                1 -> if (countAllDB == owned) headerMain.quantity = "all cars owned"
                else if (owned > 1) headerMain.quantity = "$owned cars owned"
                else if (owned == 0) headerMain.quantity = "0 cars owned"
                else headerMain.quantity = "$owned car owned"

                2 -> if (notOwned > 1) headerMain.quantity = "$notOwned cars left"
                else if (notOwned == 0) headerMain.quantity = "all cars owned"
                else headerMain.quantity = "$notOwned car left"
            }
        }

        /**
         * Same text rules as headerCountMainItem, applied to a HeaderModelItem.
         */
        fun headerCountModelItem(headerModel: HeaderModelItem, owned : Int, notOwned: Int, countAll: Int, countAllDB: Int = 0, tag : Int )
        {
            when(tag) {
                0 -> if (owned == countAll) headerModel.quantity = "all cars owned"
                else if (countAll > 1) headerModel.quantity = "$owned of $countAll cars owned"
                else headerModel.quantity = "$owned of $countAll car owned"

                1 -> if (countAllDB == owned) headerModel.quantity = "all cars owned"
                else if (owned > 1) headerModel.quantity = "$owned cars owned"
                else if (owned == 0) headerModel.quantity = "0 cars owned"
                else headerModel.quantity = "$owned car owned"

                2 -> if (notOwned > 1) headerModel.quantity = "$notOwned cars left"
                else if (notOwned == 0) headerModel.quantity = "all cars owned"
                else headerModel.quantity = "$notOwned car left"
            }
        }
    }
}
