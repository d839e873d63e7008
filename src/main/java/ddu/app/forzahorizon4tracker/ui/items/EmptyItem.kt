/*
 * Placeholder row of type 3 with fixed content text.
 */
package ddu.app.forzahorizon4tracker.ui.items

class EmptyItem : ListItem() {
    override val type: Int = 3

    private val empty = "Empty"

    override val content: Any
        get() = empty

}
