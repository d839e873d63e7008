/*
 * Defines the Room entity for table "fh4_cars", one row per car with its stats, ownership flag and
 * quantity. Each constructor parameter has a default, so an instance can be built with no
 * arguments. Columns take their property names, except quantity, which is stored as "Quantity".
 */
package ddu.app.forzahorizon4tracker.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fh4_cars")
data class Car(@PrimaryKey var id: Int = 0, var manufacturer: String = "", var model: String = "", var rarity: String = "", var year: Int = 0, var typeUnlock: String = "", var PI: String = "", var value: String = "", var speed: Float = 0.0f, var handling: Float = 0.0f, var acceleration: Float = 0.0f, var launch: Float = 0.0f, var breaking: Float = 0.0f, var owned: Boolean = false, var country: String = "", var type: String = "", @ColumnInfo(name = "Quantity") var quantity: Int = 0) {

    /**
     * Builds a one-line summary ending in a newline, so joined cars print one per line. The field
     * order differs from the constructor, and id is left out.
     */
    override fun toString(): String {
        return "Car " +
                "(" +
                "rarity='" + rarity + '\'' +
                ", Year=" + year +
                ", Manufacturer='" + manufacturer + '\'' +
                ", Model='" + model + '\'' +
                ", Country='" + country + '\'' +
                ", TypeUnlock='" + typeUnlock + '\'' +
                ", Type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", Speed=" + speed +
                ", Handling=" + handling +
                ", Acceleration=" + acceleration +
                ", Launch=" + launch +
                ", Breaking=" + breaking +
                ", PI='" + PI + '\'' +
                ", Owned='" + owned + '\'' +
                ", Quantity='" + quantity + '\'' +
                ")\n"
    }
}
