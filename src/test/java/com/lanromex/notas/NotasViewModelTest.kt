/*
 * Tests the view model and the repository directly under Robolectric, with no screen. The tests
 * expect to start from the two seed notes. Work posted to the main looper only runs when hecho
 * idles that looper, so calls that depend on an earlier change are made through hecho.
 */
package com.lanromex.notas

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanromex.notas.data.NotasRepository
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotasViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Idles the main looper so posted work has run, then returns the view model for chaining.
     */
    private fun NotasViewModel.hecho() = apply { shadowOf(Looper.getMainLooper()).idle() }
    private fun NotasViewModel.titulo(titulo: String) = notas.first { it.titulo == titulo }

    @Test fun tituloLibreCuentaDesdeDosSaltandoClavesUsadas() {
        val vm = NotasViewModel(app).hecho()
        vm.crearEnLienzo(0f, 0f)
        // The key of " NOTA 2" is "nota 2". The first creation took "nota", so the next free title
        // skips "nota 2" and becomes "nota 3".
        vm.hecho().setTitulo(vm.titulo("lanromex").id, " NOTA 2")
        vm.hecho().crearEnLienzo(0f, 0f)
        assertEquals(listOf("nota", "nota 3"), vm.hecho().notas.map { it.titulo }.takeLast(2))
    }

    @Test fun seguirEnlaceAbreLaNotaPorSuClaveOCreaElTituloRecortado() {
        val vm = NotasViewModel(app).hecho()
        // The padded, upper-case text still finds the seed by its trimmed, lower-case key; a null
        // source opens it without creating anything.
        vm.seguirEnlace("  LANROMEX ", null)
        assertEquals(Pantalla.Editor(vm.titulo("lanromex").id), vm.pantalla)
        // No note has the id "no existe", so the new note, titled with the trimmed text "suelta",
        // lands at (180, 60), the offset taken from (0, 0).
        vm.seguirEnlace(" suelta ", "no existe")
        val suelta = vm.hecho().titulo("suelta")
        assertEquals(180f to 60f, suelta.x to suelta.y)
        assertEquals(Pantalla.Editor(suelta.id), vm.pantalla)
        assertEquals(3, vm.notas.size)
    }

    @Test fun eliminarCierraElEditorSoloSiMuestraLaNotaBorrada() {
        val vm = NotasViewModel(app).hecho()
        val (a, b) = vm.notas.map { it.id }
        vm.abrir(a)
        // Deleting a note other than the open one leaves the editor on a.
        vm.eliminar(b)
        assertEquals(Pantalla.Editor(a), vm.pantalla)
        vm.eliminar(a)
        assertEquals(Pantalla.Grafo, vm.pantalla)
    }

    @Test fun elRepositorioIgnoraIdsDesconocidosYSellaCadaCambio() {
        // The repository runs its coroutines in this scope, which is cancelled at the end of the
        // test.
        val scope = MainScope()
        val repo = NotasRepository(app, scope)
        val antes = repo.notas.value
        repo.setTitulo("no existe", "x")
        repo.eliminar("no existe")
        // Unknown ids leave the very same list instance, so nothing new is emitted.
        assertSame(antes, repo.notas.value)

        val id = antes[0].id
        // The update asks for modificada 0, but the repository still stamps its own value.
        repo.actualizar(id) { it.copy(titulo = "sellada", modificada = 0L) }
        assertNotEquals(0L, repo.buscar(id)!!.modificada)
        scope.cancel()
    }
}
