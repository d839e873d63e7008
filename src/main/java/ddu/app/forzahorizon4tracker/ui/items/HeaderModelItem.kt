/*
 * Type 10 header; content is only quantity, so headers with equal quantity compare equal.
 */
package ddu.app.forzahorizon4tracker.ui.items

class HeaderModelItem(private val carManufacturer: String) : ListItem() {

    override val type: Int = 10

    lateinit var quantity: String

    override val content: Any
        get() = quantity

    val manufacturer: String
        get() = carManufacturer
}
