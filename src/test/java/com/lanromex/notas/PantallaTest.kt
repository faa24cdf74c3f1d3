package com.lanromex.notas

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity as the launcher does and works its screens through Compose's ui-test. */
@RunWith(RobolectricTestRunner::class)
abstract class PantallaTest {
    @get:Rule val ui = createEmptyComposeRule()
    private var escenario: ActivityScenario<MainActivity>? = null
    lateinit var vm: NotasViewModel

    /** The view model's notas.json (see the AndroidViewModelFactory note in the README). */
    val fichero get() = File(vm.getApplication<Application>().filesDir, "notas.json")

    /** Starts MainActivity over [json] as notas.json, or with no notas.json when it is null. */
    fun arrancar(json: String? = null) {
        lanzar() // the first start tells where notas.json lives
        if (json == null) fichero.delete() else fichero.writeText(json)
        lanzar()
    }

    /** Ends the running MainActivity and starts a new one, with a new view model. */
    fun lanzar() {
        escenario?.close()
        escenario = ActivityScenario.launch(MainActivity::class.java)
            .onActivity { vm = ViewModelProvider(it)[NotasViewModel::class.java] }
    }

    @After fun cerrar() { escenario?.close() }

    fun nota(titulo: String) = vm.notas.first { it.titulo == titulo }

    fun titulosGuardados(): List<String> =
        JSONArray(fichero.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("titulo") } }

    /** Waits for the debounced save to write what [hecho] expects. */
    fun esperarGuardado(hecho: (JSONArray) -> Boolean) =
        ui.waitUntil(3_000) { runCatching { hecho(JSONArray(fichero.readText())) }.getOrDefault(false) }
}
