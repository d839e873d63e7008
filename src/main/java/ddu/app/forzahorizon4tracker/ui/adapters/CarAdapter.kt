/*
 * Shows a car collection as a RecyclerView list in which car rows sit under manufacturer header
 * rows, with search filtering and in-place ownership editing. swap() and the filter's
 * publishResults replace carList (plain cars) and carItems (the displayed rows, headers included).
 * getItemViewType reads each row's type to choose a holder, and onBindViewHolder fills it. A click
 * or long press on a car row writes the changed Car through database.carDao(), restyles the card
 * with cardViewResolver, then calls disappearingResolver. That call recounts the headers and, on
 * the owned or not-owned tabs in "disappears" mode, removes the row and any header left empty.
 * Preferences read through getStringState choose the layout, image loading, theme and searchable
 * fields.
 */
package ddu.app.forzahorizon4tracker.ui.adapters

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.carItemsHeaderInit
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.convertModelNames
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.convertToCarItems
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.convertToCarList
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.getAllOwned
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.getDrawable
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.headerCountMainItem
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.headerCountModelItem
import ddu.app.forzahorizon4tracker.tools.Functions.Companion.updateToolbarAndBottomNavigation
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.applicationContext
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.database
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.garageSpace
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.getStringState
import ddu.app.forzahorizon4tracker.tools.MainApplication.Companion.loadingSize
import ddu.app.forzahorizon4tracker.tools.container.AppService
import ddu.app.forzahorizon4tracker.ui.fragments.MainFragment
import ddu.app.forzahorizon4tracker.ui.items.CarItem
import ddu.app.forzahorizon4tracker.ui.items.EmptyItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderMainItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderModelItem
import ddu.app.forzahorizon4tracker.ui.items.ListItem
import ddu.app.forzahorizon4tracker.ui.items.LoadingItem
import ddu.app.forzahorizon4tracker.ui.popup.PopUpWindow
import es.dmoral.toasty.Toasty
import java.util.Locale
import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder

/**
 * carItems is the list the RecyclerView indexes. carList holds only the cars; it is rebuilt from
 * carItems after a row is removed, so both must be kept in step whenever either is replaced.
 */
class CarAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),Filterable {
    /**
     * Set from the "radio_item_view" preference in init. It stays 0 when the preference is neither
     * "card" nor "card_list".
     */
    private var itemLayout: Int = 0
    var carList: MutableList<Car> = mutableListOf()
    var carItems: MutableList<ListItem> = mutableListOf()
    private val context: Context = MainApplication.applicationContext()
    /**
     * Manufacturer name set by updateHeader after it recounts a header. The header holders read it
     * in preAnimateAddImpl to keep that header opaque instead of fading it in, and reset it to ""
     * once used.
     */
    private var itemChanged = ""
    /**
     * Both toasts exist from construction so the click handlers can always cancel() the previous
     * one before replacing it with a new one.
     */
    private var toastGarageFull: Toast? = Toasty.info(MainApplication.applicationContext(), "Garage is full", Toast.LENGTH_SHORT, true)
    private var toastError: Toast? = Toasty.error(MainApplication.applicationContext(), "too fast, slow down..", Toast.LENGTH_SHORT, true)

    init {
        // Stable ids come from getItemId, which hashes the row object.
        setHasStableIds(true)
        val itemState = getStringState("radio_item_view")
        if (itemState == "card") {
            itemLayout = R.layout.card_view_item
        } else if (itemState == "card_list") {
            itemLayout = R.layout.list_card_view_item
        }
        // The list starts with one EmptyItem, so a placeholder shows until swap() or the filter
        // supplies real rows.
        carItems.add(EmptyItem()) }

    /**
     * Set when the adapter is attached. Reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRecyclerView: RecyclerView

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.mRecyclerView = recyclerView
    }


    /**
     * View types: 0 is the main header, 1 a car, 2 loading, 3 empty and 10 the model header. Any
     * other type falls back to the empty holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> TitleHolder(inflater, parent, R.layout.header_view_recycle)
            1 -> CarViewHolder(inflater, parent, itemLayout)
            2 -> LoadingViewHolder(inflater, parent, R.layout.loading_view_item)
            3 -> EmptyViewHolder(inflater, parent, R.layout.empty_view_item)
            10 -> TitleModelHolder(inflater, parent, R.layout.header_view_model_recycle)
            else -> EmptyViewHolder(inflater, parent, R.layout.empty_view_item)
        }
    }


    /**
     * Two rows with equal hashCode values would share an id.
     */
    override fun getItemId(position: Int): Long {
        return (carItems[position]).hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return carItems[position].type
    }


    /**
     * Each branch casts the holder and the row to the classes paired with that type in
     * onCreateViewHolder. A row whose type does not match its class throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            carItems[position].apply {
                (holder as TitleHolder).bind(
                    (this as HeaderMainItem).manufacturer,
                    this.quantity
                )
            }
        }
        if (getItemViewType(position) == 1) {
            carItems[position].apply {
                (holder as CarViewHolder).bind((this as CarItem).car, context)
            }
        }
        // The loading text comes from a freshly built LoadingItem, not from the row at this
        // position.
        if (getItemViewType(position) == 2) {
            (holder as LoadingViewHolder).bind(LoadingItem().loading)
        }
        if (getItemViewType(position) == 3) {
            (holder as EmptyViewHolder).bind()
        }
        if (getItemViewType(position) == 10) {
            carItems[position].apply {
                (holder as TitleModelHolder).bind(
                    (this as HeaderModelItem).manufacturer,
                    this.quantity
                )
            }
        }
    }


    override fun getItemCount(): Int {
        return carItems.size
    }


    inner class LoadingViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        itemLayout: Int
    ) :
        AbstractViewHolder(inflater, parent, itemLayout) {

        /**
         * Nullable so a layout without this view leaves bind() doing nothing.
         */
        private val loadingTitle: TextView? = itemView.findViewById(R.id.loading_title)

        fun bind(title: String) {
            loadingTitle?.text = title

        }
    }

    /**
     * Empty placeholder row. On add it starts transparent at 1.5x scale and settles to full size
     * in 100 ms; on remove it does the reverse.
     */
    inner class EmptyViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        itemLayout: Int
    ) :
        AbstractViewHolder(inflater, parent, itemLayout), AnimateViewHolder {

        private val loadingTitle: ImageView? = itemView.findViewById(R.id.image_empty)


        fun bind() {
            loadingTitle?.setImageResource(R.drawable.forza_logo)
        }
        /**
         * Sets the starting state that animateAddImpl then animates away from.
         */
        override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {
            holder.itemView.setAlpha(0F)
            holder.itemView.setScaleX(1.5F)
            holder.itemView.setScaleY(1.5F)

        }

        /**
         * Left empty, so removal starts from whatever alpha and scale the view already has.
         */
        override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder) {

        }

        override fun animateAddImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            // The interpolator passed in is the one the view's animator already holds, so the
            // current timing curve is kept.
            holder.itemView.animate()
                .alpha(1F)
                .scaleX(1F)
                .scaleY(1F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

        override fun animateRemoveImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            holder.itemView.animate()
                .alpha(0F)
                .scaleX(1.5F)
                .scaleY(1.5F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

    }

    /**
     * Main manufacturer header, showing the name, the count text and a logo.
     */
    inner class TitleHolder(inflater: LayoutInflater, parent: ViewGroup, itemLayout: Int) :
        AbstractViewHolder(
            inflater,
            parent,
            itemLayout
        ), AnimateViewHolder {

        private val image: ImageView? = itemView.findViewById(R.id.car_logo)
        private val headerTitle: TextView? = itemView.findViewById(R.id.header_title)
        private val quantityTitle: TextView? = itemView.findViewById(R.id.quantity)

        @SuppressLint("DiscouragedApi")
        fun bind(title: String, quantity: String) {
            headerTitle?.text = title
            quantityTitle?.text = quantity

            // The logo name is built from the title, for example "Aston Martin" gives
            // "car_aston_martin" and "Mercedes-Benz" gives "car_mercedes_benz". If the lookup
            // throws, the trace is printed and the ImageView keeps whatever image it showed
            // before, which may come from a recycled row.
            try {
                image?.setImageDrawable(
                    ContextCompat.getDrawable(
                        MainApplication.applicationContext(),
                        getDrawable("car_" + title.lowercase().replace(" ", "_").replace("-", "_"))
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {
            // The header whose manufacturer updateHeader just recounted stays fully visible and
            // clears itemChanged. Every other header starts transparent and fades in through
            // animateAddImpl.
            if (itemChanged != (holder as TitleHolder).headerTitle?.text){
                holder.itemView.setAlpha(0F)
            } else {
                holder.itemView.setAlpha(1F)
                itemChanged = ""
            }
        }

        override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder) {

        }

        override fun animateAddImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            holder.itemView.animate()
                .alpha(1F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

        override fun animateRemoveImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            holder.itemView.animate()
                .alpha(0F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

    }

    /**
     * Model header. It shows only the logo and the count; the title is used only to find the logo.
     */
    @SuppressLint("DiscouragedApi")
    inner class TitleModelHolder(inflater: LayoutInflater, parent: ViewGroup, itemLayout: Int) :
        AbstractViewHolder(
            inflater,
            parent,
            itemLayout
        ), AnimateViewHolder {

        private val image: ImageView? = itemView.findViewById(R.id.car_logo)
        private val quantityTitle: TextView? = itemView.findViewById(R.id.quantity)

        /**
         * The logo name is built from the title the same way as in TitleHolder.bind.
         */
        fun bind(title: String, quantity: String) {
            quantityTitle?.text = quantity
            try {
                image?.setImageDrawable(
                    ContextCompat.getDrawable(
                        MainApplication.applicationContext(),
                        getDrawable("car_" + title.lowercase().replace(" ", "_").replace("-", "_"))
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        /**
         * Unlike TitleHolder, this ignores which manufacturer was recounted. Any pending
         * itemChanged keeps this header opaque and clears the marker, so only the first model
         * header to pre-animate uses it.
         */
        override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {
            if (itemChanged != "") {
                holder.itemView.setAlpha(1F)
                itemChanged = ""
            } else {
                holder.itemView.setAlpha(0F)
            }
        }

        override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder) {

        }

        override fun animateAddImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            holder.itemView.animate()
                .alpha(1F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

        override fun animateRemoveImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            holder.itemView.animate()
                .alpha(0F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

    }

    /**
     * Car row. It binds the image, the texts and the owned styling, and it carries the click
     * handlers that change ownership and quantity.
     */
    inner class CarViewHolder(inflater: LayoutInflater, parent: ViewGroup, itemLayout: Int) :
        AbstractViewHolder(inflater, parent, itemLayout), AnimateViewHolder {

        private val image: ImageView? = itemView.findViewById(R.id.carLogo)
        private val manufacturer: TextView? = itemView.findViewById(R.id.textManufacture)
        private val typeUnlock: TextView? = itemView.findViewById(R.id.textTypeUnlock)
        private val carClass: TextView? = itemView.findViewById(R.id.textClass)
        private val quantity: TextView? = itemView.findViewById(R.id.textQuantityCar)
        private val cardQuantity: CardView? = itemView.findViewById(R.id.cardQuantity)
        private val cardQuantityShape: CardView? = itemView.findViewById(R.id.cardQuantityShape)
        private val cardQuantityClickable: CardView? =
            itemView.findViewById(R.id.cardQuantityClickable)
        private val cardRarity: View? = itemView.findViewById(R.id.card_rarity_type)
        private val cardLayout: ConstraintLayout? = itemView.findViewById(R.id.constraint_main)
        /**
         * Only some layouts have these views. model and rarity are found only in "card_list",
         * value only in "card"; the rest stay null.
         */
        private var model: TextView? = null
        private var rarity: TextView? = null
        private var value: TextView? = null

        init {

            if (getStringState("radio_item_view") == "card_list") {
                model = itemView.findViewById(R.id.textModel)
                rarity = itemView.findViewById(R.id.textRarity)
            }

            if (getStringState("radio_item_view") == "card") {
                value = itemView.findViewById(R.id.textValue)
            }
            // Each quantity card gets a translationY equal to its negated translationX. For
            // example, translationX 12 gives translationY -12. The !! throws if the layout lacks
            // any of these cards.
            cardQuantity?.translationY = cardQuantity!!.translationX * -1

            cardQuantityShape?.translationY = cardQuantityShape!!.translationX * -1
            cardQuantityClickable?.translationY = cardQuantityClickable!!.translationX * -1

        }

        @SuppressLint("DiscouragedApi")
        fun bind(car: Car, context: Context) {

            // The image name is "hd_" followed by convertModelNames(car).
            val drawableName = "hd_" + convertModelNames(car)
            try {
                // With "true", Picasso loads the resource in the background, showing
                // R.drawable.car meanwhile and the alert icon on error. With "false", the image is
                // set at once. With any other value the image is left untouched. Any exception
                // falls back to the info icon.
                if (getStringState("dynamic_loading") == "true") {

                    Picasso.get().load(getDrawable(drawableName))
                        .error(android.R.drawable.ic_dialog_alert).placeholder(R.drawable.car)
                        .noFade().into(image)
                } else if (getStringState("dynamic_loading") == "false") {
                    // A resource id of 0 is treated as "no such image" and shows the info icon
                    // instead.
                    if (getDrawable(drawableName) != 0) {
                        image?.setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext(),
                                getDrawable(drawableName)
                            )
                        )
                    } else {
                        image?.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                android.R.drawable.ic_dialog_info
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                image?.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        android.R.drawable.ic_dialog_info
                    )
                )
            }
            // Any other rarity string leaves the strip with the colour it had before, which may
            // come from a recycled row.
            when (car.rarity) {
                "Legendary" -> cardRarity?.setBackgroundColor(ContextCompat.getColor(context,R.color.legendary))
                "Epic" -> cardRarity?.setBackgroundColor(ContextCompat.getColor(context,R.color.epic))
                "Rare" -> cardRarity?.setBackgroundColor(ContextCompat.getColor(context,R.color.rare))
                "Forza Edition" -> cardRarity?.setBackgroundColor(ContextCompat.getColor(context,R.color.forza_edition))
                "Common" -> cardRarity?.setBackgroundColor(ContextCompat.getColor(context,R.color.common))
            }

            // The "card" layout merges fields. For example, year 2018, manufacturer "Ford" and
            // model "GT" give "2018 Ford GT".
            if (getStringState("radio_item_view") == "card") {
                val concatPITypeUnlock = "${car.PI} ${car.typeUnlock}"
                val concatCar = "${car.year} ${car.manufacturer} ${car.model}"
                typeUnlock?.text = concatPITypeUnlock
                manufacturer?.text = concatCar
                value?.text = car.value
                quantity?.text = car.quantity.toString()
                // Requires the row's root view to be a CardView, and the layout to contain
                // cardLayout, the quantity text and both quantity cards; otherwise the cast or !!
                // throws.
                cardViewResolver( car,
                    itemView as CardView,
                    cardLayout!!,
                    cardRarity,
                    quantity!!,
                    cardQuantity!!,
                    cardQuantityShape!!,
                )
            }

            // The "card_list" layout shows each field in its own view.
            if (getStringState("radio_item_view") == "card_list") {
                typeUnlock?.text = car.typeUnlock
                carClass?.text = car.PI
                model?.text = car.model
                manufacturer?.text = car.manufacturer
                rarity?.text = car.rarity
                quantity?.text = car.quantity.toString()
                cardViewResolver( car,
                    itemView as CardView,
                    cardLayout!!,
                    cardRarity,
                    quantity!!,
                    cardQuantity!!,
                    cardQuantityShape!!,
                )
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            itemView.setOnLongClickListener {
                val windowSpecs = PopUpWindow()
                windowSpecs.showCarSpecs(it, car)
                true
            }
            // The quantity popup opens only for owned cars. It gets the quantity TextView so it
            // can update what is shown.
            cardQuantityClickable?.setOnClickListener {
                if (car.owned) {
                    val windowQuantity = PopUpWindow()
                    windowQuantity.showQuantity(it, car, quantity!!)
                }
            }
            // A long press on the quantity resets the car to unowned with quantity 0 and restyles
            // the card. It then removes or recounts the row, writes the car to the database and
            // refreshes the owned set through getAllOwned().
            cardQuantityClickable?.setOnLongClickListener {
                    car.quantity = 0
                    car.owned = false
                    quantity?.text = "0"
                    cardViewResolver(car,
                        itemView as CardView,
                        cardLayout!!,
                        cardRarity,
                        quantity!!,
                        cardQuantity!!,
                        cardQuantityShape!!)
                // On the not-owned tab a car that has just become unowned still belongs there, so
                // the resolver is skipped, as it is for a row no longer bound to a position.
                if (getStringState("nav_view_bottom") != "navigation_not_owned" && bindingAdapterPosition > -1)
                    disappearingResolver(bindingAdapterPosition)
                // The database write happens after disappearingResolver has already changed the
                // displayed rows.
                database.carDao().update(car)
                getAllOwned()
                true
            }

            // Because && binds tighter than ||, the test reads (room left && not owned && room
            // covers the stored quantity) || owned. Owned cars always pass, so unowning never hits
            // the garage limit. For example, garageSpace 100 with a stored sum of 98 leaves 2: an
            // unowned car with quantity 0 passes, one with quantity 3 fails. A sum of 100 leaves 0
            // and shows the "Garage is full" toast.
            itemView.setOnClickListener {
                try {
                    val garageQuantity = database.carDao().getSumQuantity()
                    val compareSpace = garageSpace - garageQuantity
                    if (compareSpace > 0 && !car.owned && compareSpace >= car.quantity || car.owned) {
                        // Only the edge counts change here: an unowned car at 0 becomes 1, and an
                        // owned car at exactly 1 becomes 0. An owned car with quantity 5 keeps 5
                        // after it is unowned.
                        if (!car.owned && car.quantity == 0) {
                            car.quantity = 1
                            quantity?.text = "1"
                        } else if (car.owned && car.quantity == 1) {
                            car.quantity = 0
                            quantity?.text = "0"
                        }
                        // The flip is written to the database, and getAllOwned() runs before any
                        // styling or row removal.
                        car.owned = !car.owned
                        database.carDao().update(car)
                        getAllOwned()

                        if (getStringState("nav_view_bottom") != "navigation_all") {
                            if (getStringState("radio_item_check") == "disappears") {
                                // Blocks repeated clicks while the item is being removed
                                try {
                                    (itemView as CardView).isEnabled = false
                                    // The card is re-enabled 1000 ms later on the main thread.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        (itemView as CardView).isEnabled = true
                                    }, 1000)
                                } catch (e: Exception) {
                                    (itemView as CardView).isEnabled = true
                                }
                            }
                        }


                        // Restyles the card for its new owned state before the row can be removed.
                        cardViewResolver( car,
                            itemView as CardView,
                            cardLayout!!,
                            cardRarity,
                            quantity!!,
                            cardQuantity!!,
                            cardQuantityShape!!,
                            )
                            // bindingAdapterPosition is -1 when the holder is not bound to a row,
                            // and then no row is touched.
                            if (bindingAdapterPosition > -1) {
                                disappearingResolver(bindingAdapterPosition)
                            }

                    } else {
                        // Cancelling first keeps rapid clicks from stacking toasts. The new toast
                        // is centred and shifted 600 px down.
                        toastGarageFull?.cancel()
                        toastGarageFull = Toasty.info(context, "Garage is full", Toast.LENGTH_SHORT, true)
                        toastGarageFull?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, 600)
                        toastGarageFull?.show()
                    }
                } catch (e: Exception) {
                    // Any exception in the click is shown as a toast with its text, reusing the
                    // toastError slot.
                    toastError?.cancel()
                    toastError = Toasty.info(context, e.toString(), Toast.LENGTH_SHORT, true)
                    toastError?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, 600)
                    toastError?.show()
                }
            }

        }
        /**
         * Car rows start transparent and fade in over 100 ms. Removal has no pre-step and fades
         * from the current alpha.
         */
        override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {
            holder.itemView.setAlpha(0F)
        }

        override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder) {

        }

        override fun animateAddImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            holder.itemView.animate()
                .alpha(1F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

        override fun animateRemoveImpl(
            holder: RecyclerView.ViewHolder,
            listener: Animator.AnimatorListener
        ) {
            holder.itemView.animate()
                .alpha(0F)
                .setDuration(100)
                .setInterpolator(holder.itemView.animate().interpolator)
                .setListener(listener)
                .setStartDelay(0)
                .start()
        }

    }

    /**
     * Styles a card for the car's owned flag. An owned card lies flat with elevation 0, takes the
     * owned theme colours and teal quantity text, and gets a 50% dark overlay when overlays are
     * on. An unowned card takes the plain theme colours and lighter text, is raised to 6 dp, and
     * has its overlay cleared. Callers run it again after every ownership change.
     */
    private fun cardViewResolver(
        car: Car,
        itemView: CardView,
        cardLayout: ConstraintLayout,
        cardRarity: View? = null,
        quantityText: TextView,
        quantityCard: CardView,
        quantityCardShape: CardView
    ) {
        if (car.owned) {
            itemView.cardElevation = 0F
            // View.setForeground exists only from API 23 (M), so the overlay is applied only
            // there.
            if (getStringState("overlay_enabled") == "true" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cardRarity?.foreground = ContextCompat.getDrawable(context,R.color.overlay_dark_50)
                cardLayout.foreground = ContextCompat.getDrawable(context,R.color.overlay_dark_50)
            }
            themeConfigOwned(
                cardLayout,
                quantityCard,
                quantityCardShape
            )
            quantityText.setTextColor(ContextCompat.getColor(context, R.color.teal_300))

        } else {
            themeConfigNotOwned(
                cardLayout,
                quantityCard,
                quantityCardShape
            )

            quantityText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryLighter))
            // 6 dp is converted to pixels with the display density. For example, density 3.0 gives
            // 18 px.
            itemView.cardElevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                6F,
                context.getResources().getDisplayMetrics()
            )

            if (getStringState("overlay_enabled") == "true" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cardRarity?.foreground = ContextCompat.getDrawable(context,R.color.transParent)
                cardLayout.foreground = ContextCompat.getDrawable(context,R.color.transParent)
            }
        }
    }

    /**
     * The query is lowercased with Locale.ROOT and split on single spaces. Each word then keeps
     * only those cars, from the previous word's result, whose search text contains it, starting
     * from MainApplication.firstListSet. For example, "ford gt" first keeps cars matching "ford",
     * then those among them matching "gt".
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val query = charSequence?.toString()
                val lowerCaseQuery = query?.lowercase(Locale.ROOT)
                // A null query throws here through !!.
                val newWords = lowerCaseQuery!!.split(" ")
                val filterResults = FilterResults()
                var oldCars = MainApplication.firstListSet
                // Each word narrows down the result of the previous one
                for (word in newWords) {
                    // A blank query splits to [""], so the result is the adapter's current carList
                    // rather than a filtered copy of firstListSet.
                    val cars = if (newWords[0].isEmpty()) (carList) else oldCars.filter {
                        // The search text always includes model and manufacturer. Country, year,
                        // rarity, unlock type and type are added only when their search preference
                        // is "true"; otherwise they add "".
                        searchBy(
                            listOf(
                                it.model,
                                it.manufacturer,
                                if (getStringState("search_country") == "true") it.country else "",
                                if (getStringState("search_year") == "true") it.year.toString() else "",
                                if (getStringState("search_rarity") == "true") it.rarity else "",
                                if (getStringState("search_unlock") == "true") it.typeUnlock else "",
                                if (getStringState("search_type") == "true") it.type else "",
                            )
                        ).lowercase(Locale.ROOT).contains(word)
                    }
                    filterResults.values = cars
                    oldCars =  filterResults.values as MutableList<Car>
                }
                return filterResults
            }
            /**
             * A blank query restores the whole firstListSet. In "disappears" mode, cars that do
             * not fit the current owned or not-owned tab are dropped. The fragment gets the full
             * result, while the adapter keeps only the first page, rebuilt with headers.
             */
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                var cars = filterResults.values as MutableList<Car>
                val fragment = AppService.container.fragment
                // A null query throws here through !!.
                if (charSequence!!.isEmpty()) {
                    cars = MainApplication.firstListSet.toMutableList()
                }

                if (MainApplication.getStringState("radio_item_check") == "disappears") {
                    if (MainApplication.getStringState("nav_view_bottom") == "navigation_not_owned")
                        cars.removeAll { car -> car.owned }
                    if (MainApplication.getStringState("nav_view_bottom") == "navigation_owned")
                        cars.removeAll { car -> !car.owned }
                }
                fragmentCarsUpdate(fragment, cars)
                // load() caps the adapter's list at loadingSize cars, while the fragment keeps the
                // full list for later pages.
                carList = load(cars)

                carItems = carItemsHeaderInit(carList)
                notifyDataSetChanged()
            }

        }
    }

    /**
     * Joins the fields with nothing between them. For example, ["GT", "Ford", ""] gives "GTFord",
     * so a search word can match across the border of two fields.
     */
    private fun searchBy(list: List<String>): String {
        var query = ""
        for (i in list) query += i
        return query
    }

    /**
     * Recounts the header rows of the car at adapterPosition, which must be a CarItem or the cast
     * throws. The full count comes from firstListSet; the owned, not-owned and total counts come
     * from the current carList. Each header of the same manufacturer is then passed to the count
     * helper for its type.
     */
    private fun updateHeader(adapterPosition: Int) {
        val carItem = carItems[adapterPosition] as CarItem
        val car = carItem.car
        val sizeFullMan = MainApplication.firstListSet.count { it.manufacturer == car.manufacturer }
        val sizeNotOwnedMan =
            carList.count { it.manufacturer  == car.manufacturer  && !it.owned }
        val sizeOwnedMan =
            carList.count { it.manufacturer  == car.manufacturer  && it.owned }
        val sizeMan = carList.count { it.manufacturer == car.manufacturer }

        // Maps the bottom tab to a header type: all is 0, owned 1 and not-owned 2. Unknown tabs
        // use 0.
        val headerType = when (getStringState("nav_view_bottom")) {
            "navigation_all" -> 0
            "navigation_owned" -> 1
            "navigation_not_owned" -> 2
            else -> 0
        }
        for (listItem in carItems) {
            when (listItem.type) {
                0 -> {
                    val item = listItem as HeaderMainItem
                    if (item.manufacturer == car.manufacturer) headerCountMainItem(
                        item,
                        sizeOwnedMan,
                        sizeNotOwnedMan,
                        sizeMan,
                        sizeFullMan,
                        headerType
                    )
                }
                10 -> {
                    val item = listItem as HeaderModelItem
                    if (item.manufacturer == car.manufacturer) headerCountModelItem(
                        item,
                        sizeOwnedMan,
                        sizeNotOwnedMan,
                        sizeMan,
                        sizeFullMan,
                        headerType
                    )
                }
            }
        }
        // Refreshes the car row and marks its manufacturer, so that the header holders'
        // pre-animation keeps that header visible.
        notifyItemChanged(adapterPosition)
        itemChanged = car.manufacturer
    }

    /**
     * Removes the header directly above a car row when that car is the last of its group: the next
     * row is a car of another manufacturer, the next row is not a car, or there is no next row.
     * The car row itself is not removed, and it moves up by one when a header goes. The reads of
     * adapterPosition - 1 assume a row exists above the car.
     */
    private fun deleteItem(adapterPosition: Int) {
        // A difference of 1 means the car is the last row.
        if (itemCount - adapterPosition != 1) {
            if (carItems[adapterPosition + 1].type == 1) {
                val carItem = carItems[adapterPosition] as CarItem
                val nextCarItem = carItems[adapterPosition+1] as CarItem
                if (carItem.car.manufacturer != nextCarItem.car.manufacturer) {
                    if (carItems[adapterPosition - 1].type == 0 || carItems[adapterPosition - 1].type == 10) {
                        carItems.removeAt(adapterPosition - 1)
                        notifyItemRemoved(adapterPosition - 1)
                    }
                }
            } else {
                if (carItems[adapterPosition - 1].type == 0 || carItems[adapterPosition - 1].type == 10) {
                    carItems.removeAt(adapterPosition - 1)
                    notifyItemRemoved(adapterPosition - 1)
                }
            }
        } else if (itemCount - adapterPosition == 1) {
            if (carItems[adapterPosition - 1].type == 0 || carItems[adapterPosition - 1].type == 10) {
                carItems.removeAt(adapterPosition - 1)
                notifyItemRemoved(adapterPosition - 1)
            }
        }
    }

    /**
     * Runs after a car's owned state changes. quantity is the tab's total in firstListSet: every
     * car, only owned or only unowned. The headers are always recounted. On the owned and
     * not-owned tabs in "disappears" mode the row is removed, and the toolbar shows the new total.
     * A total of 0 appends an EmptyItem.
     */
    private fun disappearingResolver(position: Int) {
        var adapterPosition = position
        val quantity = when (getStringState("nav_view_bottom")) {
            "navigation_all" -> MainApplication.firstListSet.size
            "navigation_owned" -> MainApplication.firstListSet.count { it.owned }
            "navigation_not_owned" -> MainApplication.firstListSet.count { !it.owned }
            else -> 0
        }
        updateHeader(adapterPosition)
        if (getStringState("nav_view_bottom") != "navigation_all") {
            if (getStringState("radio_item_check") == "disappears") {
                deleteItem(adapterPosition)
                // This fixes the car's index after deleteItem. With [H Ford, GT, H Audi, R8] and
                // position 1, the Ford header goes, leaving [GT, H Audi, R8]; index 1 is now a
                // header, so the index drops to 0 and GT is removed. With [H Ford, GT] the list
                // shrinks to one row, itemCount equals 1, and the index drops to 0.
                if (itemCount == adapterPosition) adapterPosition--
                if (carItems[adapterPosition].type == 0 || carItems[adapterPosition].type == 10) adapterPosition--
                carItems.removeAt(adapterPosition)
                // carList is rebuilt from the remaining rows so the two lists stay in step.
                carList = convertToCarList(carItems)
                notifyItemRemoved(adapterPosition)
            }
            updateToolbarAndBottomNavigation("", "Quantity $quantity")
        }
        // The EmptyItem is appended after any removal and followed by a full refresh.
        if (quantity == 0) {
            carItems.add(EmptyItem())
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the first min(size, loadingSize) cars. With loadingSize 50, 120 cars give indices
     * 0..49 and 10 cars give 0..9. An empty list gives the range 0..-1, so nothing is added.
     */
    private fun load(carList: List<Car>): MutableList<Car> {
        val carLoad = mutableListOf<Car>()
        val queryMaxSize = carList.size.let {
            if (it > loadingSize - 1) loadingSize - 1 else it - 1
        }
        for (i in 0..queryMaxSize) carLoad.add(carList[i])
        return carLoad
    }
    /**
     * The fragment keeps the full list and, as its first page, the same capped slice the adapter
     * shows.
     */
    private fun fragmentCarsUpdate(fragment: MainFragment, carList: MutableList<Car>){
        fragment.carList = carList
        fragment.pagedCarList = load(carList)
    }
    /**
     * Replaces both lists with new instances. Headers are built by convertToCarItems for the
     * current tab's header type, and the whole list is redrawn.
     */
    fun swap(newList: List<Car>) {

        val headerType = when (getStringState("nav_view_bottom")) {
            "navigation_all" -> 0
            "navigation_owned" -> 1
            "navigation_not_owned" -> 2
            else -> 0
        }
        val newItems: List<ListItem> = convertToCarItems(newList.toMutableList(), headerType)
        carList = mutableListOf()
        carItems = mutableListOf()
        carList.addAll(newList)
        carItems.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Owned colours per theme: overlays on choose the darker card colour. Any theme other than
     * "default" or "blue_indigo" leaves the colours unchanged.
     */
    private fun themeConfigOwned(
        cardLayout: ConstraintLayout,
        quantityCard: CardView,
        quantityCardShape: CardView
    ) {
        if (getStringState("theme") == "default") {
            if (getStringState("overlay_enabled") == "true") {

                cardLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.NewDefault
                    )
                )


            } else {

                cardLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.OwnedColor
                    )
                )
            }
            quantityCard.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimaryDark
                )
            )
            quantityCardShape.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimaryDark
                )
            )
            // Below API 23 cardViewResolver sets no overlay, so the card is reset to the plain
            // owned colour even when overlays are enabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cardLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.OwnedColor
                    )
                )
            }
        } else if (getStringState("theme") == "blue_indigo") {
            if (getStringState("overlay_enabled") == "true") {
                cardLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.MaterialDarkOwned
                    )
                )
            } else {
                cardLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.AlternativeOwnedColor
                    )
                )
            }
            quantityCard.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.QuantityDarkBlue
                )
            )
            quantityCardShape.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.QuantityDarkBlue
                )
            )
            // The same reset as in the default theme, for API levels below 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cardLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.AlternativeOwnedColor
                    )
                )
            }
        }
    }

    /**
     * Unowned colours. The card and both quantity cards share one colour per theme; other themes
     * leave them unchanged.
     */
    private fun themeConfigNotOwned(
        cardLayout: ConstraintLayout,
        quantityCard: CardView,
        quantityCardShape: CardView
    ) {
        if (getStringState("theme") == "default") {
            cardLayout.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            )
            quantityCard.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            )
            quantityCardShape.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            )

        } else if (getStringState("theme") == "blue_indigo") {
            cardLayout.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.QuantityBlue
                )
            )
            quantityCard.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.QuantityBlue
                )
            )
            quantityCardShape.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.QuantityBlue
                )
            )
        }
    }

}
