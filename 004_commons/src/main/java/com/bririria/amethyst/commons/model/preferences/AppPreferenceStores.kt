/*
 * Hands out one preferences DataStore per name, backed by a file in the app folder, and locates
 * that folder. Stores are created on first request and cached for the life of this object.
 */
package com.bririria.amethyst.commons.model.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The program's preference files: one DataStore per [name], kept as `<name>.preferences_pb` in
 * [folder] (the app's folder). A name opens one store for the life of the program.
 */
class AppPreferenceStores(
    val folder: File = AppFolder.dir(),
) {
    private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

    /**
     * computeIfAbsent yields one store per name even under concurrent calls, which matters because
     * DataStore expects a single active instance per file.
     */
    fun getDataStore(name: String): DataStore<Preferences> =
        stores.computeIfAbsent(name) {
            // The folder is created when the store first needs its file.
            PreferenceDataStoreFactory.create(produceFile = { File(folder.also { it.mkdirs() }, "$name.preferences_pb") })
        }
}

/**
 * The app's own folder: the `amethyst.home` system property, else the `AMETHYST_HOME` setting,
 * else `.amethyst` in the user's home.
 */
object AppFolder {
    /**
     * The system property beats the environment setting, which beats the home default. The folder
     * is created on every call.
     */
    fun dir(): File =
        File(
            System.getProperty("amethyst.home")
                ?: System.getenv("AMETHYST_HOME")
                ?: File(System.getProperty("user.home"), ".amethyst").path,
        ).also { it.mkdirs() }
}
