/*
 * Header row of type 0 whose content joins manufacturer and quantity with a dash, e.g. "A" and
 * "12" give "A-12"; set quantity first.
 */
package ddu.app.forzahorizon4tracker.ui.items

class HeaderMainItem(
    private val carManufacturer: String
) : ListItem() {

    override val type: Int = 0

    lateinit var quantity: String

    override val content: Any
        get() = carManufacturer.plus("-") + quantity

    val manufacturer: String
        get() = carManufacturer
}
