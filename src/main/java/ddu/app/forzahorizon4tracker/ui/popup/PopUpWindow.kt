/*
 * Builds the app's pop-up screens: full-screen PopupWindows for editing how many of a car are
 * held, for showing a car's specs and for choosing how the navigation menu groups cars, plus
 * companion-object bottom-sheet Dialogs for loading and sorting. Each instance method inflates a
 * layout, shows it centred over the given view, then wires its listeners. The lateinit fields hold
 * the window, view and buttons from the latest call, so one instance serves one open popup at a
 * time. Choices persist through MainApplication string state and are applied through Functions
 * when a popup closes.
 */
package ddu.app.forzahorizon4tracker.ui.popup

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.Functions
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.tools.container.AppService

import es.dmoral.toasty.Toasty

/**
 * The radio fields are assigned only in showConfig, and typeNavResolver reads them, so
 * typeNavResolver can run only after showConfig has set them on this instance.
 */
class PopUpWindow{

    /**
     * Reassigned by every show method; each close listener dismisses whatever window this field
     * holds at the moment of the tap.
     */
    private lateinit var popupWindow: PopupWindow
    private lateinit var popupView: View
    private lateinit var buttonClose: Button
    private lateinit var radioModel: RadioButton
    private lateinit var radioUnlock: RadioButton
    private lateinit var radioCountry: RadioButton
    private lateinit var radioType: RadioButton
    private lateinit var radioClass: RadioButton
    private lateinit var radioRarity: RadioButton

    /**
     * Lets the user step a car's quantity within the garage capacity. The counters on screen are
     * shifted by one on each tap rather than recomputed. The value in the text field is saved only
     * when the close button is pressed, and a zero marks the car as not owned.
     */
    @SuppressLint("SetTextI18n")
    fun showQuantity(view:View, car: Car, quantityText: TextView){
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Built up front so the first cancel() in the increment listener always has a toast to act
        // on.
        var freeSpaceMsg = Toasty.info(
            MainApplication.applicationContext(),
            "Garage is full",
            Toast.LENGTH_SHORT,
            true
        )

        var totalCars = 0
        val allCars = MainApplication.database.carDao().getAll()

        // Only owned cars count toward the garage; owned cars with quantities 2 and 3 plus a
        // not-owned car with 4 give totalCars 5.
        for(c in allCars){
            if(c.owned){
                totalCars += c.quantity
            }
        }

        popupView = inflater.inflate(R.layout.popup_window_quantity, null)
        // The final true makes the window focusable, so the EditText inside it can take keyboard
        // input.
        popupWindow = PopupWindow(
            popupView,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            true)

        popupWindow.animationStyle = R.style.popup_window_animation


        // The view only anchors the popup to its window; Gravity.CENTER with zero offsets centres
        // it.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0,0)

        buttonClose = popupView.findViewById(R.id.btnClose)
        val display = popupView.findViewById<EditText>(R.id.display)
        val total = popupView.findViewById<TextView>(R.id.totalCars)
        val freeSpace = popupView.findViewById<TextView>(R.id.freeSpace)
        val dec = popupView.findViewById<Button>(R.id.decrement)
        val inc = popupView.findViewById<Button>(R.id.increment)

        display.setText(car.quantity.toString())
        total.text = totalCars.toString()
        // Example: garageSpace 100 and totalCars 5 show 95 free.
        freeSpace.text = (MainApplication.garageSpace - totalCars).toString()
        // An empty field, or one that is not a number, stands for the car's stored quantity.
        fun typedQuantity() = display.text.toString().toIntOrNull() ?: car.quantity

        // Decrement stops at 1, so these buttons never bring the quantity to zero. Total and
        // freeSpace are parsed back from their TextViews and moved by one in opposite directions,
        // so the buttons keep total plus freeSpace equal to garageSpace.
        dec.setOnClickListener {
            if(typedQuantity() > 1){
                display.setText((typedQuantity() - 1).toString())
                total.text = (total.text.toString().toInt() - 1).toString()
                freeSpace.text = (freeSpace.text.toString().toInt() + 1).toString()
            }
        }

        // Increment needs freeSpace above zero; otherwise the else branch shows the full-garage
        // toast. Example: quantity 3, total 5, free 95 become 4, 6 and 94.
        inc.setOnClickListener {
            if(freeSpace.text.toString().toInt() > 0){
                //Check if current car quantity is less than 50
                if(typedQuantity() < 50 || MainApplication.garageSpace == total.text.toString().toInt()){
                    display.setText((typedQuantity() + 1).toString())
                    total.text = (total.text.toString().toInt() + 1).toString()
                    freeSpace.text = (freeSpace.text.toString().toInt() - 1).toString()
                }
            }else{
                // Cancelling the previous toast before making a new one keeps rapid taps from
                // queuing several identical messages.
                freeSpaceMsg.cancel()
                freeSpaceMsg = Toasty.info(
                    MainApplication.applicationContext(),
                    "Garage is full",
                    Toast.LENGTH_SHORT,
                    true
                )
                // Centred horizontally and shifted 600 pixels below the screen centre.
                freeSpaceMsg.setGravity(Gravity.CENTER, 0, 600)
                freeSpaceMsg.show()
            }
        }

        buttonClose.setOnClickListener {
            // The typed text is what gets saved.
            car.quantity = typedQuantity()
            // Only a zero clears owned; a positive value leaves owned as it was, so this popup
            // never marks a car as owned.
            if(car.quantity == 0){
                car.owned = false
            }
            // The caller's TextView and the stored row are both taken from the same updated car
            // object.
            quantityText.text = car.quantity.toString()
            MainApplication.database.carDao().update(car)
            popupWindow.dismiss()
        }
    }

    /**
     * Read-only view of one car: each field is copied once into its TextView, with numeric stats
     * converted to strings, and nothing is written back.
     */
    @SuppressLint("SetTextI18n")
    fun showCarSpecs(view:View, car: Car){
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        popupView = inflater.inflate(R.layout.popup_window_specs, null)
        popupWindow = PopupWindow(
            popupView,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            true)

        popupWindow.animationStyle = R.style.popup_window_animation

        popupWindow.showAtLocation(view, Gravity.CENTER, 0,0)
        buttonClose = popupView.findViewById(R.id.btnClose)
        popupView.findViewById<TextView>(R.id.textManufacture).text = car.manufacturer
        popupView.findViewById<TextView>(R.id.textModel).text = car.model
        popupView.findViewById<TextView>(R.id.textRarity).text = car.rarity
        popupView.findViewById<TextView>(R.id.textYear).text = car.year.toString()
        popupView.findViewById<TextView>(R.id.textTypeUnlock).text = car.typeUnlock
        popupView.findViewById<TextView>(R.id.textType).text = car.type
        popupView.findViewById<TextView>(R.id.textValue).text = car.value
        popupView.findViewById<TextView>(R.id.textClass).text = car.PI
        popupView.findViewById<TextView>(R.id.textSpeed).text = car.speed.toString()
        popupView.findViewById<TextView>(R.id.textHandling).text = car.handling.toString()
        popupView.findViewById<TextView>(R.id.textAcceleration).text = car.acceleration.toString()
        popupView.findViewById<TextView>(R.id.textLaunch).text = car.launch.toString()
        popupView.findViewById<TextView>(R.id.textBreaking).text = car.breaking.toString()
        popupView.findViewById<TextView>(R.id.textCountry).text = car.country

        buttonClose.setOnClickListener {
            popupWindow.dismiss()
        }
    }

    /**
     * Lets the user pick how the navigation menu groups cars. On open it restores the saved
     * nav_type; the value "0" skips that and leaves the radios as the layout sets them. Each
     * tapped radio passes its label text to typeNavResolver, so the labels must match the "by ..."
     * strings it switches on.
     */
    fun showConfig(view: View, navView: NavigationView, drawerLayout: DrawerLayout){
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        popupView = inflater.inflate(R.layout.popup_window_config, null)
        popupWindow = PopupWindow(
            popupView,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            true)

        popupWindow.animationStyle = R.style.popup_window_animation
        popupWindow.showAtLocation(view, Gravity.CENTER, 0,0)

        buttonClose = popupView.findViewById(R.id.btnClose)
        radioModel = popupView.findViewById(R.id.radioModel)
        radioUnlock = popupView.findViewById(R.id.radioUnlock)
        radioCountry = popupView.findViewById(R.id.radioCountry)
        radioType = popupView.findViewById(R.id.radioType)
        radioClass = popupView.findViewById(R.id.radioClass)
        radioRarity = popupView.findViewById(R.id.radioRarity)

        // Order does not matter here; the array is only scanned so that every radio but the chosen
        // one is unchecked.
        val radioSelected = arrayOf(
            radioModel, radioUnlock,
            radioCountry, radioType,
            radioClass, radioRarity
        )

        val nav = MainApplication.getStringState("nav_type")

        //Check for nav_selection
        if(nav != "0"){
            typeNavResolver(nav, radioSelected, navView)
        }

        for (selected in radioSelected) {
            selected.setOnClickListener {
                val selectedBtn = selected.text.toString()
                typeNavResolver(selectedBtn, radioSelected, navView)
            }
        }

        // Closing always resolves the "All" item and scrolls the drawer back to its origin,
        // whatever grouping was chosen.
        buttonClose.setOnClickListener {
            Functions.navViewItemResolver("All")
            drawerLayout.scrollTo(0,0)
            popupWindow.dismiss()
        }
    }

    companion object {
        /**
         * Returns the dialog without showing it; the caller must call show() and later dismiss(),
         * since back presses and outside touches cannot cancel it.
         */
        fun showLoading(activity: AppCompatActivity): Dialog{
            val mBottomSheetDialog = Dialog(activity, R.style.SheetDialog)
            // A non-null root makes the inflater attach the layout to it, so sheetView is the new
            // CoordinatorLayout wrapping the inflated content.
            val sheetView: View = mBottomSheetDialog.layoutInflater
                .inflate(
                    R.layout.popup_window_loading,
                    CoordinatorLayout(MainApplication.applicationContext())
                )
            mBottomSheetDialog.setContentView(sheetView)
            mBottomSheetDialog.setCanceledOnTouchOutside(false)
            mBottomSheetDialog.setCancelable(false)
            return mBottomSheetDialog
        }

        /**
         * Shows a bottom sheet with six sort options for the current bottom tab. The value of
         * nav_view_bottom picks both the title suffix and the state key that holds that tab's
         * choice. A tap checks one radio and saves its tag under that key. An unknown tab leaves
         * the title plain, no radio checked and taps unsaved.
         */
        fun showFilter(){
            // The main activity from the service container supplies the dialog's Context.
            val activity = AppService.container.mainActivity as Context

            val mBottomSheetDialog = Dialog(activity, R.style.SheetDialog)
            val sheetView: View = mBottomSheetDialog.layoutInflater
                .inflate(
                    R.layout.popup_window_sort,
                    CoordinatorLayout(MainApplication.applicationContext())
                )
            mBottomSheetDialog.setContentView(sheetView)
            mBottomSheetDialog.setCanceledOnTouchOutside(false)
            mBottomSheetDialog.setCancelable(false)

            // The !! requires the layout to contain all six radios; a missing id throws here.
            val swModelAsc = mBottomSheetDialog.findViewById<RadioButton>(R.id.swModelAsc)!!
            val swModelDesc = mBottomSheetDialog.findViewById<RadioButton>(R.id.swModelDes)!!
            val swYearAsc = mBottomSheetDialog.findViewById<RadioButton>(R.id.swYearAsc)!!
            val swYearDesc = mBottomSheetDialog.findViewById<RadioButton>(R.id.swYearDes)!!
            val swQuantityAsc = mBottomSheetDialog.findViewById<RadioButton>(R.id.swQuantityAsc)!!
            val swQuantityDesc = mBottomSheetDialog.findViewById<RadioButton>(R.id.swQuantityDes)!!
            val btn = mBottomSheetDialog.findViewById<Button>(R.id.btnClose)
            val txtTitle = mBottomSheetDialog.findViewById<TextView>(R.id.textSort)

            //Set arrow icons
            swModelDesc.append(convertArrowToString(swModelDesc, "desc"))
            swYearDesc.append(convertArrowToString(swYearDesc, "desc"))
            swQuantityDesc.append(convertArrowToString(swQuantityDesc, "desc"))
            swModelAsc.append(convertArrowToString(swModelAsc, "asc"))
            swYearAsc.append(convertArrowToString(swYearAsc, "asc"))
            swQuantityAsc.append(convertArrowToString(swQuantityAsc, "asc"))

            // Radios are identified by tag, not text: switchSolver compares tags and the click
            // handler stores tag strings, so the tags must equal values such as ModelAsc for the
            // restore below to match.
            val switches = arrayOf(
                swModelAsc,
                swModelDesc,
                swYearAsc,
                swYearDesc,
                swQuantityAsc,
                swQuantityDesc
            )

            // Each tab keeps its own sort key, so each tab shows its own last choice; an unsaved
            // or unmatched value leaves every radio unchecked.
            when(MainApplication.getStringState("nav_view_bottom")){
                "navigation_owned" -> {
                    txtTitle.append(" Owned Tab")
                    when(MainApplication.getStringState("radio_items_sort_owned")){
                        "ModelAsc" -> switchSolver(switches, swModelAsc)
                        "ModelDesc" -> switchSolver(switches, swModelDesc)
                        "YearAsc" -> switchSolver(switches, swYearAsc)
                        "YearDesc" -> switchSolver(switches, swYearDesc)
                        "QuantityAsc" -> switchSolver(switches, swQuantityAsc)
                        "QuantityDesc" -> switchSolver(switches, swQuantityDesc)
                    }
                }
                "navigation_not_owned" -> {
                    txtTitle.append(" Not Owned Tab")
                    when(MainApplication.getStringState("radio_items_sort_not_owned")){
                        "ModelAsc" -> switchSolver(switches, swModelAsc)
                        "ModelDesc" -> switchSolver(switches, swModelDesc)
                        "YearAsc" -> switchSolver(switches, swYearAsc)
                        "YearDesc" -> switchSolver(switches, swYearDesc)
                        "QuantityAsc" -> switchSolver(switches, swQuantityAsc)
                        "QuantityDesc" -> switchSolver(switches, swQuantityDesc)
                    }
                }
                "navigation_all" -> {
                    txtTitle.append(" All Tab")
                    when(MainApplication.getStringState("radio_items_sort_all")){
                        "ModelAsc" -> switchSolver(switches, swModelAsc)
                        "ModelDesc" -> switchSolver(switches, swModelDesc)
                        "YearAsc" -> switchSolver(switches, swYearAsc)
                        "YearDesc" -> switchSolver(switches, swYearDesc)
                        "QuantityAsc" -> switchSolver(switches, swQuantityAsc)
                        "QuantityDesc" -> switchSolver(switches, swQuantityDesc)
                    }
                }
            }

            for(s in switches){
                s.setOnClickListener {
                    switchSolver(switches, s)
                    when(MainApplication.getStringState("nav_view_bottom")){
                        "navigation_owned" -> MainApplication.setState("radio_items_sort_owned", s.tag.toString())
                        "navigation_not_owned" -> MainApplication.setState("radio_items_sort_not_owned", s.tag.toString())
                        "navigation_all" -> MainApplication.setState("radio_items_sort_all", s.tag.toString())
                    }
                }
            }

            // Closing resolves the saved nav_view item again, then dismisses the sheet.
            btn.setOnClickListener {
                Functions.navViewItemResolver(MainApplication.getStringState("nav_view"))
                mBottomSheetDialog.dismiss()
            }

            mBottomSheetDialog.show()
        }

        /**
         * Checks every radio whose tag equals sw's tag and unchecks the rest; Kotlin == also
         * treats two null tags as equal.
         */
        private fun switchSolver(switches: Array<RadioButton>, sw: RadioButton){
            for(s in switches){
                s.isChecked = s.tag == sw.tag
            }
        }

        /**
         * Returns " * " with its middle character drawn as an arrow icon sized to the radio's
         * font. Ascent is negative, so negating it gives a positive height: an ascent of -30.4
         * truncates to -30 and yields a 30 by 30 icon. The tag must be asc or desc and textView
         * non-null, or a !! throws.
         */
        private fun convertArrowToString(textView: RadioButton?, tag: String): SpannableString{

            val arrowDrawable = if(tag == "asc")
                ContextCompat.getDrawable(MainApplication.applicationContext(), R.drawable.ic_arrow_asc)
            else if(tag == "desc")
                ContextCompat.getDrawable(MainApplication.applicationContext(), R.drawable.ic_arrow_des)
            else
                null

            val size = -1 * textView?.paint?.fontMetrics?.ascent!!.toInt()
            arrowDrawable?.setBounds(0, 0, size, size)
            val imageString = SpannableString(" * ")
            // The span covers index 1 only, so the spaces on either side pad the icon.
            imageString.setSpan(ImageSpan(arrowDrawable!!, ImageSpan.ALIGN_BASELINE), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return imageString
        }

    }

    /**
     * Checks selectedBtn alone, compared by reference, then saves navType so that showConfig can
     * restore it later, and swaps the navigation view to menuId.
     */
    private fun radioBtnResolver(selectedBtn: RadioButton, radioSelected: Array<RadioButton>,
                                 navView: NavigationView, navType: String, menuId : Int){
        for (selected in radioSelected) {
            selected.isChecked = selected == selectedBtn
        }
        MainApplication.setState("nav_type", navType)
        Functions.navViewMenuUpdate(navView, menuId)
    }

    /**
     * Maps a radio label or saved nav_type to its radio and menu. The same string is saved back as
     * nav_type, so restored and tapped values follow one path; any other string does nothing.
     */
    private fun typeNavResolver(nav: String, radioSelected: Array<RadioButton>, navView: NavigationView){
        when(nav){
            "by Model" -> radioBtnResolver(radioModel, radioSelected, navView, "by Model", R.menu.nav_menu_model)
            "by Unlock" -> radioBtnResolver(radioUnlock, radioSelected, navView, "by Unlock", R.menu.nav_menu_unlock)
            "by Country" -> radioBtnResolver(radioCountry, radioSelected, navView, "by Country", R.menu.nav_menu_country)
            "by Type" -> radioBtnResolver(radioType, radioSelected, navView, "by Type", R.menu.nav_menu_type)
            "by Class" -> radioBtnResolver(radioClass, radioSelected, navView, "by Class", R.menu.nav_menu_class)
            "by Rarity" -> radioBtnResolver(radioRarity, radioSelected, navView, "by Rarity", R.menu.nav_menu_rarity)
        }
    }
}
