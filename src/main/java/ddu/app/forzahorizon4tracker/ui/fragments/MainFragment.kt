/*
 * Shows a list of Car objects in a RecyclerView, styled from a stored theme setting, as a vertical
 * list or a two-column grid, and loads it in pages. carList holds the full sorted list and
 * pagedCarList holds the prefix handed to the adapter. load fills the first page, a scroll
 * listener calls loadMore near the end, and loadMore appends the next page after a delay and swaps
 * it into the adapter. A custom edge effect moves visible holders while overscrolling and starts
 * their animations on release or fling. selectAll writes owned state for every adapter car on a
 * background thread, and updateList then re-sorts while keeping the shown page size.
 */
package ddu.app.forzahorizon4tracker.ui.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EdgeEffect
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.paris.Paris
import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.Functions
import ddu.app.forzahorizon4tracker.tools.GridLayoutManagerWrapper
import ddu.app.forzahorizon4tracker.tools.LinearLayoutManagerWrapper
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.tools.container.AppService
import ddu.app.forzahorizon4tracker.ui.adapters.AbstractViewHolder
import ddu.app.forzahorizon4tracker.ui.adapters.CarAdapter
import ddu.app.forzahorizon4tracker.ui.items.EmptyItem
import ddu.app.forzahorizon4tracker.ui.items.LoadingItem
import ddu.app.forzahorizon4tracker.ui.popup.PopUpWindow
import es.dmoral.toasty.Toasty
import jp.wasabeef.recyclerview.animators.FadeInAnimator

class MainFragment : Fragment() {

    private val layoutId = R.layout.fragment_layout
    private val recyclerViewId = R.id.recycler_view_fragment
    private var root: View? = null
    private var listRecycleView: RecyclerView? = null
    private var viewCarManager: LinearLayoutManager? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    private var mListState: Parcelable? = null
    private var carAdapter: CarAdapter? = null
    /**
     * Bound to the main looper so loadMore's delayed task runs on the UI thread; clearMemory sets
     * it to null, after which loadMore posts nothing.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Paging starts once the last fully visible position is within this many items of the item
     * count.
     */
    private var visibleThreshold = 5
    var carList: MutableList<Car> = ArrayList<Car>()
    var pagedCarList: MutableList<Car> = ArrayList<Car>()
    private var firstVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    private var lastCompleteVisibleItem: Int = 0
    private var firstCompleteVisibleItem: Int = 0
    private var isLoading: Boolean = false
    /**
     * Overscroll moves items by pull distance times recycler width times this fraction; fling
     * velocity is scaled by flingTranslationMagnitude below.
     */
    val overscrollTranslationMagnitude = 0.4f
    val flingTranslationMagnitude = 0.2f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        root = inflater.inflate(layoutId, container, false)
        listRecycleView = root?.findViewById(recyclerViewId)
        carAdapter = CarAdapter(inflater)

        // Theme values other than these two leave the root unstyled.
        if (MainApplication.getStringState("theme") == "default")
            Paris.style(root).apply(R.style.DefaultTheme_Fragment)
        else if (MainApplication.getStringState("theme") == "blue_indigo")
            Paris.style(root).apply(R.style.BlueIndigo_Fragment)

        // Replaced by a FadeInAnimator further down once the try block gets that far.
        listRecycleView?.itemAnimator = DefaultItemAnimator()

        listRecycleView?.edgeEffectFactory =
            object : RecyclerView.EdgeEffectFactory() {
                override fun createEdgeEffect(
                    recyclerView: RecyclerView,
                    direction: Int
                ): EdgeEffect {

                    return object : EdgeEffect(recyclerView.context) {
                        override fun onPull(deltaDistance: Float) {
                            super.onPull(deltaDistance)
                            handlePull(deltaDistance)
                        }

                        override fun onPull(deltaDistance: Float, displacement: Float) {
                            super.onPull(deltaDistance, displacement)
                            handlePull(deltaDistance)
                        }

                        private fun handlePull(deltaDistance: Float) {
                            // At the bottom edge items move up (negative), at the top they move
                            // down. Example: width 1080, deltaDistance 0.1 gives 1080 * 0.1 * 0.4
                            // = 43.2 px, or -43.2 at the bottom.
                            val sign = if (direction == DIRECTION_BOTTOM) -1 else 1
                            val translationYDelta =
                                sign * recyclerView.width * deltaDistance * overscrollTranslationMagnitude
                            for (i in 0 until recyclerView.childCount) {
                                // The cast expects every child holder to be an AbstractViewHolder;
                                // any other holder type throws ClassCastException.
                                val child = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as AbstractViewHolder
                                // A running translation animation is cancelled first so it does
                                // not overwrite the offset added by hand.
                                child.translationY.cancel()
                                child.itemView.translationY = child.itemView.translationY + translationYDelta
                            }
                        }

                        override fun onRelease() {
                            super.onRelease()
                            // Starts each visible holder's rotation and translationY animations
                            // from wherever the pull left them.
                            recyclerView.forEachVisibleHolder<AbstractViewHolder> { holder ->
                                holder.rotation.start()
                                holder.translationY.start()
                            }
                        }

                        override fun onAbsorb(velocity: Int) {
                            super.onAbsorb(velocity)
                            val sign = if (direction == DIRECTION_BOTTOM) -1 else 1
                            // Example: velocity 2000 gives a start velocity of 400, or -400 at the
                            // bottom edge.
                            val translationVelocity = sign * velocity * flingTranslationMagnitude
                            recyclerView.forEachVisibleHolder<AbstractViewHolder> { holder ->
                                holder
                                    .translationY
                                    .setStartVelocity(translationVelocity)
                                    .start()
                            }
                        }
                    }.apply {
                        // Glow color follows the same theme check as the fragment style; unknown
                        // themes keep the default color.
                        if (MainApplication.getStringState("theme") == "default")
                            color = ContextCompat.getColor(
                                recyclerView.context,
                                R.color.transParentGlowFragment
                            )
                        else if (MainApplication.getStringState("theme") == "blue_indigo")
                            color = ContextCompat.getColor(
                                recyclerView.context,
                                R.color.transFragmentDarkBlue
                            )
                    }
                }
            }

        // Vertical list by default; the card setting swaps in a grid below.
        viewCarManager = LinearLayoutManagerWrapper(MainApplication.applicationContext(),
            LinearLayoutManager.VERTICAL,
            false)


        try {
            // Runs before any swap call has filled carList, so if carList is still empty, load
            // computes an index of -1 and adds nothing.
            load()

            if (MainApplication.getStringState("radio_item_view") == "card"){
                mLayoutManager = GridLayoutManagerWrapper(MainApplication.applicationContext(), 2)
                (mLayoutManager as GridLayoutManagerWrapper).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
                    override fun getSpanSize(position: Int): Int {
                        // A null adapter yields a null view type, which falls to the else branch
                        // and spans both columns.
                        val viewType = carAdapter?.getItemViewType(position)
                        // Only view type 1 takes a single column, everything else spans the full row
                        return when (viewType) {
                            0 -> 2
                            1 -> 1
                            2 -> 2
                            3 -> 2
                            else -> 2
                        }
                    }

                }
                // GridLayoutManager extends LinearLayoutManager, so the scroll listener's
                // find-position calls also work in grid mode.
                viewCarManager = mLayoutManager as GridLayoutManagerWrapper
            }
            listRecycleView?.let {
                it.setHasFixedSize(true)
                it.layoutManager = viewCarManager
                val animator = FadeInAnimator()
                animator.moveDuration = 150
                it.itemAnimator = animator
                it.adapter = carAdapter
            }
            addScrollerListener()

        }
        catch (e: Exception) {
            Toasty.error(requireContext(), e.toString(), Toasty.LENGTH_SHORT, false).show()
        }

        return root
    }

    private fun addScrollerListener() {
        listRecycleView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // These non-null assertions throw if scrolling happens after clearMemory has
                // nulled the manager.
                totalItemCount = viewCarManager!!.itemCount
                lastCompleteVisibleItem = viewCarManager!!.findLastCompletelyVisibleItemPosition()
                firstCompleteVisibleItem = viewCarManager!!.findFirstCompletelyVisibleItemPosition()
                firstVisibleItem = viewCarManager!!.findFirstVisibleItemPosition()
                mListState = listRecycleView?.layoutManager?.onSaveInstanceState()

                // End has been reached
                if (!isLoading
                    && totalItemCount <= lastCompleteVisibleItem + visibleThreshold
                    && pagedCarList.size < carList.size
                ) {
                    //add a loading item, so the adapter shows a progress bar at the bottom
                    carAdapter?.mRecyclerView?.post(Runnable {
                        carAdapter?.carItems?.add(LoadingItem())
                        val position = carAdapter?.carItems?.size?.minus(1)
                        if (position != null) carAdapter?.notifyItemInserted(position)
                    })
                    loadMore()
                    // loadMore only schedules work, so the flag is set before that work runs.
                    isLoading = true
                }

                // Add empty if size == 0
                if (totalItemCount == 0) {
                    // Adds an EmptyItem placeholder and refreshes the whole adapter on the next
                    // frame.
                    carAdapter?.mRecyclerView?.post(Runnable {
                        carAdapter?.carItems?.add(EmptyItem())
                        carAdapter?.notifyDataSetChanged()
                    })
                }
            }
        })
    }

    private fun load() {
        // Index of the last item in the first page. Example: loadingSize 20 with 7 cars gives 6,
        // so indexes 0..6 are added; with 50 cars it gives 19. Items are appended without
        // clearing, so callers reset pagedCarList first.
        val i = if (carList.size > MainApplication.loadingSize - 1) MainApplication.loadingSize - 1 else carList.size - 1

        if (i >= 0)
            for (ii in 0..i) pagedCarList.add(carList[ii])
    }

    private fun loadMore() {
        // After 800 ms, copies the next loadingSize cars. Example: 20 paged, loadingSize 20, 35
        // cars gives an end of 40, clamped to 35, so indexes 20..34 are added.
        handler?.postDelayed({
            var i = pagedCarList.size
            var ii = i + MainApplication.loadingSize
            if (ii > carList.size) {
                ii = carList.size
            }
            while (i < ii) {
                pagedCarList.add(carList[i])
                i++
            }
            // When checked cars are set to disappear, cars that no longer fit the current tab are
            // dropped from both lists.
            if (MainApplication.getStringState("radio_item_check") == "disappears") {
                if (MainApplication.getStringState("nav_view_bottom") == "navigation_not_owned") {
                    try {
                        pagedCarList.removeAll { it.owned }
                        carList.removeAll { it.owned }
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (MainApplication.getStringState("nav_view_bottom") == "navigation_owned") {
                    try {
                        pagedCarList.removeAll { it.owned == false }
                        carList.removeAll { it.owned == false }
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The swap goes to the activity's UI thread; if mainActivity is null the adapter is
            // not updated, but isLoading is still cleared.
            AppService.container.mainActivity?.runOnUiThread {
                carAdapter?.swap(pagedCarList)
            }
            isLoading = false
        }, 800)
    }

    fun selectAll(state: Boolean) {
        // Toasts are built up front so the worker thread only has to post show calls.
        val toastInfo = Toasty.info(MainApplication.applicationContext(), "Garage is full", Toasty.LENGTH_SHORT, true)
        toastInfo.setGravity(Gravity.CENTER, 0, 600)
        val toastSuccess = Toasty.success(MainApplication.applicationContext(), "Success", Toasty.LENGTH_SHORT, true)
        toastSuccess.setGravity(Gravity.CENTER, 0, 600)
        val dialog = PopUpWindow.showLoading(AppService.container.mainActivity!!)
        val handler = Handler(Looper.getMainLooper())
        var isBreak = false
        // The database sum is read on the calling thread, before the worker starts.
        val sumQuantity = MainApplication.database.carDao().getSumQuantity()
        var freeSpace = MainApplication.garageSpace - sumQuantity
        // Example for state true: garageSpace 10 and sum 8 leave 2 free. A car with quantity 0
        // costs 1, leaving 1; a next car with quantity 3 does not fit, so the loop breaks after
        // the info toast. Cars already written stay saved, and already owned cars cost nothing but
        // still get at least quantity 1. For state false every car gets quantity 0.
        Thread {
            AppService.container.mainActivity?.runOnUiThread {
                dialog.show()
            }
            for (car in getCarAdapter().carList) {
                if (state) {
                    if (!car.owned) {
                        val diffQuantity = car.quantity.let { if (it == 0) 1 else it }
                        if (freeSpace < diffQuantity) {
                            AppService.container.mainActivity?.runOnUiThread {
                                toastInfo.show()
                            }
                            isBreak = true
                            break
                        }
                        freeSpace -= diffQuantity
                    }
                    if (car.quantity == 0) car.quantity = 1
                }
                else if (!state) {
                    car.quantity = 0
                }
                car.owned = state
                MainApplication.database.carDao().update(car)
            }
            // Runs on the main looper after the loop, so updateList touches the adapter on the UI
            // thread; the success toast shows only when no car was refused.
            handler.post {
                AppService.container.mainActivity?.runOnUiThread {
                    dialog.dismiss()
                }
                updateList()
                if (!isBreak) {
                    toastSuccess.show()
                }
            }
        }.start()
    }

    private fun updateList() {
        // Rebuilds from the shared firstListSet and tries to keep the number of shown cars.
        // Example: new sorted size 30, carList 25, paged 20 gives 30 - 25 + 20 = 25. New size 22
        // gives 20. New size 18 is at or below 20 and stays 18. If nothing was paged, the whole
        // list is shown.
        val listSet = MainApplication.firstListSet.toMutableList()
        var pagedSize = sortList(listSet).size
        val carListSize = carList.size
        val pagedCarListSize = pagedCarList.size

        if (pagedCarListSize > 0) {
            if (pagedSize > carListSize) {
                pagedSize = pagedSize - carListSize + pagedCarListSize
            }
            else if (pagedSize > pagedCarListSize) {
                pagedSize = pagedCarListSize
            }
        }

        carList = sortList(listSet).toMutableList()

        // The sublist is copied so later changes to pagedCarList do not write through to carList.
        pagedCarList = carList.subList(0, pagedSize).toMutableList()
        carAdapter?.swap(pagedCarList)

        Functions.updateToolbarAndBottomNavigation("", "Quantity ${carList.size}")
    }

    /**
     * Also empties the shared MainApplication.firstListSet, so a later updateList would rebuild
     * from an empty list.
     */
    private fun clearMemory() {
        listRecycleView?.adapter = null
        listRecycleView = null
        viewCarManager = null
        mLayoutManager = null
        handler = null
        carList = arrayListOf()
        pagedCarList = arrayListOf()
        carAdapter = null
        mListState = null
        root = null
        MainApplication.firstListSet = arrayListOf()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearMemory()
        try {
            Runtime.getRuntime().gc()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sortList(list: MutableList<Car>): List<Car> {
        // An unknown tab value returns the list unchanged and unsorted.
        return when (MainApplication.getStringState("nav_view_bottom")) {
            "navigation_all" -> Functions.sortAllFragment(list)
            "navigation_owned" -> Functions.sortOwnedFragment(list)
            "navigation_not_owned" -> Functions.sortNotOwnedFragment(list)
            else -> list
        }
    }

    /**
     * Replaces both lists, sorts the input, loads the first page and pushes it to the adapter;
     * isLoading is left as it was.
     */
    fun swap(list: MutableList<Car>) {
        carList = ArrayList()
        pagedCarList = ArrayList()
        carList.addAll(sortList(list))
        load()
        carAdapter?.swap(pagedCarList)
    }

    fun getRecyclerView(): RecyclerView? {
        return listRecycleView
    }

    fun getCarAdapter(): CarAdapter {
        // Throws before onCreateView has run and after onDestroy has cleared the adapter.
        return carAdapter!!
    }

    /**
     * Calls action on every attached child's holder; the unchecked cast to T fails only when
     * action uses the holder as T.
     */
    inline fun <reified T : RecyclerView.ViewHolder> RecyclerView.forEachVisibleHolder(action: (T) -> Unit) {
        for (i in 0 until childCount) {
            action.invoke(getChildViewHolder(getChildAt(i)) as T)
        }
    }
}
