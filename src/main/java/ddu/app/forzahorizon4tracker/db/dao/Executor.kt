/*
 * Runs car-database reads and the settings import on background threads and hands the outcome back
 * to the UI thread. Each finder creates its own single-thread executor, runs one CarDAO query
 * there and posts the resulting list to Functions.getCars through a main-looper Handler, so every
 * lookup feeds the same display path. The DAO is fetched once from MainApplication.database, so
 * the database must exist before the companion is first used. importDialog wraps an ownership
 * reset and a settings import in a loading dialog with toast feedback.
 */
package ddu.app.forzahorizon4tracker.db.dao

import android.app.Dialog
import android.os.Handler
import android.os.Looper

import ddu.app.forzahorizon4tracker.activities.SettingsActivity
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.Functions
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.ui.popup.PopUpWindow

import es.dmoral.toasty.Toasty

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Executor {
    companion object {
        /**
         * Initialised on first access to the companion object and shared by every method below.
         */
        private  val carDao: CarDAO = MainApplication.database.carDao()

        /**
         * The query runs on a worker thread because Room rejects main-thread queries by default.
         * The result is posted back through a main-looper Handler, so Functions.getCars runs on
         * the UI thread. shutdown() lets the submitted task finish and then ends the thread.
         */
        fun getAll() {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val cars = carDao.getAll()

                handler.post { Functions.getCars(cars) }
            }
            service.shutdown()
        }

        /**
         * Each call gets a fresh executor, so two quick calls run on separate threads and their
         * lists may reach Functions.getCars in either order.
         */
        fun getByManufacture(manufacture: String) {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val cars = carDao.findByManufacture(manufacture)

                handler.post { Functions.getCars(cars) }
            }
            service.shutdown()
        }

        fun getByCountry(country: String) {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val cars = carDao.findByCountry(country)
                handler.post { Functions.getCars(cars) }
            }
            service.shutdown()
        }

        fun getByClass(classType: String) {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val cars = carDao.findByClass(classType)
                handler.post { Functions.getCars(cars) }
            }
            service.shutdown()
        }

        fun getByRarity(rarity: String) {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val cars = carDao.findByRarity(rarity)
                handler.post { Functions.getCars(cars) }
            }
            service.shutdown()
        }

        fun getByType(type: String) {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val cars = carDao.findByType(type)
                handler.post { Functions.getCars(cars) }
            }
            service.shutdown()
        }

        fun getByTypeUnlock(type: String) {
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val cars: MutableList<Car>
                // Some categories group several unlock types together
                val list = ArrayList<Car>()
                // For "Horizon Life" the list holds the HL matches sorted by model, followed by
                // the Purchase matches sorted by model; the two groups are not sorted against each
                // other.
                if (type == "Horizon Life") {
                    for (car in carDao.findByTypeUnlock("HL")) {
                        list.add(car)
                    }
                    for (car in carDao.findByTypeUnlock("Purchase")) {
                        list.add(car)
                    }
                    cars = list
                } else if (type == "Unobtainable") {
                    for (car in carDao.findByTypeUnlock("Only playable")) {
                        list.add(car)
                    }
                    for (car in carDao.findByTypeUnlock("Unreleased")) {
                        list.add(car)
                    }
                    cars = list
                } else {
                    // Any other label is passed straight to the DAO, which matches it as a
                    // substring of typeUnlock.
                    cars = carDao.findByTypeUnlock(type)
                }
                handler.post { Functions.getCars(cars) }
            }
            service.shutdown()
        }

        fun importDialog(file: String, activity: SettingsActivity) {
            // The dialog is created on the calling thread before the worker starts.
            val dialog = PopUpWindow.showLoading(activity)
            val service: ExecutorService = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                // Each call runs on a new executor thread, so prepare is called only once per
                // thread.
                Looper.prepare()
                activity.runOnUiThread {
                    dialog.show()
                }
                try {
                    // Reset ownership before applying the imported settings
                    val cars = carDao.getAll()
                    // Each car is written by its own update call, so the reset is not one atomic
                    // step.
                    for (car in cars) {
                        car.owned = false
                        carDao.update(car)
                    }

                    // Runs only after every ownership flag has been cleared, so ownership from
                    // before the import is not kept.
                    Functions.readSettings(activity, file, null)
                    activity.runOnUiThread { Toasty.info(activity, "Done!", Toasty.LENGTH_SHORT, true).show() }
                } catch (e: Exception) {
                    activity.runOnUiThread { Toasty.error(activity, e.toString(), Toasty.LENGTH_SHORT, true).show() }
                }
                // Reached after both success and failure, so the loading dialog is always
                // dismissed.
                handler.post { dialog.dismiss() }
                // quitSafely is requested before loop starts, so loop handles only messages
                // already due on this thread's looper and then returns, letting the thread finish.
                Looper.myLooper()?.quitSafely()
                Looper.loop()
            }
            service.shutdown()
        }
    }
}
