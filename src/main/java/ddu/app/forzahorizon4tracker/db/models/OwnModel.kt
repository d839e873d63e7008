package ddu.app.forzahorizon4tracker.db.models

/**
 * Carries just the id, owned flag and quantity, matching those Car fields.
 */
data class OwnModel(var id: Int = 0, var owned: Boolean = false, var quantity: Int = 0)
