/*
 * Creates one AppContainer on first read of container and returns that instance afterwards.
 */
package ddu.app.forzahorizon4tracker.tools.container

@Suppress("unused")
object AppService {
    private var instance: AppContainer? = null
    val container: AppContainer
        get() {
            if (instance == null) instance = AppContainer()
            return instance!!
        }
}
