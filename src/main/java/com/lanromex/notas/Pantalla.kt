/*
 * There are two screens: the graph, or the editor for one note id.
 */
package com.lanromex.notas

sealed interface Pantalla {
    data object Grafo : Pantalla
    data class Editor(val notaId: String) : Pantalla
}
