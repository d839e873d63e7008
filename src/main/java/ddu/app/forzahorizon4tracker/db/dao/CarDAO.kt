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

    @Query("SELECT * from fh4_cars")
    fun getAll(): MutableList<Car>

    /**
     * Returns rows mapped to OwnModel rather than Car.
     */
    @Query("SELECT * from fh4_cars WHERE owned == :own")
    fun getAllOwned(own: Boolean): List<OwnModel>

    /**
     * Whole rows are selected, ordered by model, so the finders feed the same list as getAll.
     */
    @Query("SELECT * from fh4_cars WHERE country == :country ORDER BY model")
    fun findByCountry(country: String): MutableList<Car>

    /**
     * Matches the cars whose PI text begins with the class and a space: "S1" finds 'S1 855'.
     */
    @Query("SELECT * from fh4_cars WHERE PI Like :typeClass || ' %' ORDER BY model")
    fun findByClass(typeClass: String): MutableList<Car>

    @Query("SELECT * from fh4_cars WHERE rarity == :rarity ORDER BY model")
    fun findByRarity(rarity: String): MutableList<Car>

    /**
     * This is a substring match: the value is wrapped in '%' wildcards, so "HL" matches any
     * typeUnlock containing it, and an empty string matches every row.
     */
    @Query("SELECT * from fh4_cars WHERE typeUnlock Like '%' || :typeUnlock || '%' ORDER BY model")
    fun findByTypeUnlock(typeUnlock: String): MutableList<Car>

    @Query("SELECT * from fh4_cars WHERE type Like '%' || :type || '%' ORDER BY model")
    fun findByType(type: String): MutableList<Car>

    @Query("SELECT * from fh4_cars WHERE manufacturer == :manufacture ORDER BY model")
    fun findByManufacture(manufacture: String): MutableList<Car>

    @Query("UPDATE fh4_cars SET owned = :own WHERE id == :id")
    fun updateOwn(own: Boolean, id: Int)

    @Query("UPDATE fh4_cars SET quantity = :quantity where id == :id")
    fun updateQuantity(quantity: Int, id: Int)

    @Query("SELECT count(*) from fh4_cars WHERE manufacturer == :manufacture")
    fun getCountAll(manufacture: String): Int

    /**
     * Counts one manufacturer's rows with the given owned flag. Paired with getCountAll, it can
     * give a figure such as 3 owned of 12.
     */
    @Query("SELECT count(*) from fh4_cars WHERE owned == :own AND manufacturer == :manufacture")
    fun getCount(own: Boolean, manufacture: String): Int

    /**
     * The garage space in use: the sum of the owned cars' quantities.
     */
    @Query("SELECT total(Quantity) FROM fh4_cars WHERE owned")
    fun getSumQuantity(): Int
}
