package ddu.app.forzahorizon4tracker.ui.items

abstract class ListItem {
    abstract val type: Int
    abstract val content: Any

    override fun equals(other: Any?): Boolean {
        return hashCode() == other
    }

    /**
     * Hash follows content, so changing content changes the hash.
     */
    override fun hashCode(): Int {
        return content.hashCode()
    }
}
