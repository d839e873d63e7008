/*
 * Type 2 row whose content is changeable text, by default Loading.
 */
package ddu.app.forzahorizon4tracker.ui.items

class LoadingItem : ListItem() {

    override val type: Int = 2

    var loading = "Loading"

    override val content: Any
        get() = loading

}
