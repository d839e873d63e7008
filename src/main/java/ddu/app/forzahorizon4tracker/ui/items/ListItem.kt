/*
 * Base for list rows: two items are equal when their content hash codes match, whatever their
 * type.
 */
package ddu.app.forzahorizon4tracker.ui.items

abstract class ListItem {
    abstract val type: Int
    abstract val content: Any

    override fun equals(other: Any?): Boolean {
        return other is ListItem && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        return content.hashCode()
    }
}
