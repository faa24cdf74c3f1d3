/*
 * Shows the graph screen or a note editor depending on the view model's current screen, and sends
 * system back from the editor to the graph.
 */
package com.lanromex.notas.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanromex.notas.NotasViewModel
import com.lanromex.notas.Pantalla

@Composable
fun LanromexApp(model: NotasViewModel = viewModel()) {
    when (val p = model.pantalla) {
        Pantalla.Grafo -> GraphView(model)
        is Pantalla.Editor -> {
            // Composed only in the editor branch, so back on the graph screen keeps its default
            // behaviour.
            BackHandler { model.volverAlGrafo() }
            EditorView(model, p.notaId)
        }
    }
}
