package ddu.app.forzahorizon4tracker.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.db.models.OwnModel

@Dao
interface CarDAO {

    @Insert
    fun insert(car: Car)

    @Update
    fun update(car: Car)

    @Query("SELECT * from carCollection")
    fun getAll(): List<Car>

    /**
     * Returns rows mapped to OwnModel rather than Car.
     */
    @Query("SELECT * from carCollection WHERE owned == :own")
    fun getAllOwned(own: Boolean): List<OwnModel>

    /**
     * Only carID, nameCar and image2 are selected, so other Car fields are not read from the row.
     * The finders below do the same.
     */
    @Query("SELECT carID, nameCar, image2 from carCollection WHERE country == :country ORDER BY nameCar")
    fun findByCountry(country: String): List<Car>

    @Query("SELECT carID, nameCar, image2 from carCollection WHERE typeClass == :typeClass ORDER BY nameCar")
    fun findByClass(typeClass: String): List<Car>

    @Query("SELECT carID, nameCar, image2 from carCollection WHERE rarity == :rarity ORDER BY nameCar")
    fun findByRarity(rarity: String): List<Car>

    /**
     * This is a substring match: the value is wrapped in '%' wildcards, so "HL" matches any
     * typeUnlock containing it, and an empty string matches every row.
     */
    @Query("SELECT carID, nameCar, image2 from carCollection WHERE typeUnlock Like '%' || :typeUnlock || '%' ORDER BY nameCar")
    fun findByTypeUnlock(typeUnlock: String): List<Car>

    @Query("SELECT carID, nameCar, image2 from carCollection WHERE type Like '%' || :type || '%' ORDER BY nameCar")
    fun findByType(type: String): List<Car>

    @Query("SELECT carID, nameCar, image2 from carCollection WHERE manufacture == :manufacture ORDER BY nameCar")
    fun findByManufacture(manufacture: String): List<Car>

    @Query("UPDATE carCollection SET owned = :own WHERE carID == :id")
    fun updateOwn(own: Boolean, id: Int)

    @Query("UPDATE carCollection SET quantity = :quantity where carID == :id")
    fun updateQuantity(quantity: Int, id: Int)

    @Query("SELECT count(*) from carCollection WHERE manufacture == :manufacture")
    fun getCountAll(manufacture: String): Int

    /**
     * Counts one manufacturer's rows with the given owned flag. Paired with getCountAll, it can
     * give a figure such as 3 owned of 12.
     */
    @Query("SELECT count(*) from carCollection WHERE owned == :own AND manufacture == :manufacture")
    fun getCount(own: Boolean, manufacture: String): Int

    @Query("SELECT QUANTITY FROM carCollection WHERE typeClass == 'Super Car' ORDER BY quantity DESC LIMIT 1")
    fun getSumQuantity(): Int
}
