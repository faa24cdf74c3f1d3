/*
 * Keeps the note list and the current screen as Compose state for the UI, and copies each list the
 * repository emits into notas. Edits go to the repository, and their result comes back through
 * that collector. Screen changes are set directly. Creating a note picks a free title or a
 * position near the source note, then opens the editor on the id that crear returns.
 */
package com.lanromex.notas

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanromex.notas.data.NotasRepository
import com.lanromex.notas.model.Grafo
import com.lanromex.notas.model.Nota
import com.lanromex.notas.model.claveTitulo
import kotlinx.coroutines.launch

class NotasViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = NotasRepository(app, viewModelScope)

    var notas by mutableStateOf<List<Nota>>(emptyList())
        private set
    var pantalla by mutableStateOf<Pantalla>(Pantalla.Grafo)
        private set

    init {
        // Each list the repository emits replaces notas. The collection runs in viewModelScope, so
        // it stops when the ViewModel is cleared.
        viewModelScope.launch { repo.notas.collect { notas = it } }
    }

    /**
     * A new Grafo is built from the current list on every call.
     */
    fun grafo(): Grafo = Grafo(notas)
    fun nota(id: String): Nota? = notas.firstOrNull { it.id == id }

    fun abrir(id: String) { pantalla = Pantalla.Editor(id) }
    fun volverAlGrafo() { pantalla = Pantalla.Grafo }

    /** Crea una nota nueva en el punto donde tocaste el lienzo y la abre. */
    fun crearEnLienzo(x: Float, y: Float) {
        val titulo = tituloLibre("nota")
        val id = repo.crear(titulo, "", x, y)
        pantalla = Pantalla.Editor(id)
    }

    fun setTitulo(id: String, titulo: String) = repo.setTitulo(id, titulo)
    fun setCuerpo(id: String, cuerpo: String) = repo.setCuerpo(id, cuerpo)
    fun mover(id: String, x: Float, y: Float) = repo.mover(id, x, y)

    fun eliminar(id: String) {
        repo.eliminar(id)
        val p = pantalla
        // Leaves the editor only when it shows the deleted note. In any other case the screen
        // stays as it is.
        if (p is Pantalla.Editor && p.notaId == id) pantalla = Pantalla.Grafo
    }

    /** Sigue un enlace [[titulo]] desde la nota [origenId]: si existe, la abre; si no, la crea (fantasma). */
    fun seguirEnlace(titulo: String, origenId: String?) {
        // Both titles are compared through claveTitulo, so a link whose key matches an existing
        // note opens that note instead of creating a duplicate.
        val destino = notas.firstOrNull { claveTitulo(it.titulo) == claveTitulo(titulo) }
        if (destino != null) {
            pantalla = Pantalla.Editor(destino.id)
            return
        }
        // Posiciona la nueva nota cerca del origen.
        val o = origenId?.let { id -> notas.firstOrNull { it.id == id } }
        // The title is stored trimmed. With no source, or a source id not in the list, the note
        // goes to (180, 60). From a note at (-160, -40) it goes to (20, 20).
        val id = repo.crear(titulo.trim(), "",
            (o?.x ?: 0f) + 180f,
            (o?.y ?: 0f) + 60f)
        pantalla = Pantalla.Editor(id)
    }

    /**
     * Returns base when its claveTitulo key is unused. Otherwise it tries "base 2", "base 3" and
     * so on. For example, with "nota" and "nota 2" taken, it returns "nota 3".
     */
    private fun tituloLibre(base: String): String {
        val usados = notas.map { claveTitulo(it.titulo) }.toHashSet()
        if (claveTitulo(base) !in usados) return base
        var n = 2
        while (claveTitulo("$base $n") in usados) n++
        return "$base $n"
    }
}
