/*
 * Carries only a car's id, owned flag and "Quantity" column.
 */
package ddu.app.forzahorizon4tracker.db.models

import androidx.room.ColumnInfo

data class OwnModel(var id: Int = 0, var owned: Boolean = false, @ColumnInfo(name = "Quantity") var quantity: Int = 0)
