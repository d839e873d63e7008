/*
 * Row of type 1 wrapping a car; set car before content is read.
 */
package ddu.app.forzahorizon4tracker.ui.items

import ddu.app.forzahorizon4tracker.db.models.Car

class CarItem : ListItem() {
    lateinit var car: Car

    override val type: Int = 1

    override val content: Any
        get() = car
}
