/*
 * Tests the graph model with no Android: edges built from [[links]] in note bodies, title lookup
 * by normalised key, degree counts, backlinks, and the helpers that pull out links and make keys.
 */
package com.lanromex.notas.model

import org.junit.Assert.assertEquals
import org.junit.Test

class GrafoTest {
    /**
     * Builds a note with zero position and timestamps, since only id, title and body matter here.
     */
    private fun nota(id: String, titulo: String, cuerpo: String = "") = Nota(id, titulo, cuerpo, 0f, 0f, 0L, 0L)

    @Test fun unaAristaPorEnlaceAOtraNotaExistentePorClaveYGanaLaPrimera() {
        val grafo = Grafo(listOf(
            nota("a", "Alfa", "[[ BETA ]] [[alfa]] [[nadie]]"),
            nota("b", "Beta", "[[Alfa]] [[Gama]]"),
            nota("b2", "beta "),
            nota("g", "Gama", "[[alfa]]"),
        ))
        // "[[alfa]]" in Alfa's own body gives no edge and "nadie" resolves to no note. "Beta" and
        // "beta " share the key "beta", so links go to the first of them, b. Edges follow note
        // order.
        assertEquals(listOf(Arista("a", "b"), Arista("b", "a"), Arista("b", "g"), Arista("g", "a")), grafo.aristas)
        assertEquals("b", grafo.resolver("  bEtA")?.id)
        assertEquals(null, grafo.resolver("nadie"))
        // a↔b counts once for each end; b2 resolves from no link.
        assertEquals(mapOf("a" to 2, "b" to 2, "g" to 2), grafo.grado)
        // The backlinks of a are the notes with an edge into a, in note order.
        assertEquals(listOf("b", "g"), grafo.backlinks("a").map { it.id })
    }

    @Test fun enlacesDeRecortaDescartaVaciosYRepetidosSinUnirDosEnlaces() {
        // Links are trimmed, and empty ones are dropped. A repeat by key keeps the first spelling,
        // so "uno" and "DOS" vanish, and the text between two links never joins them.
        assertEquals(listOf("Uno", "dos"), enlacesDe("[[ Uno ]] [[  ]] x [[uno]] y [[dos]] [[DOS]]"))
        // The key trims surrounding whitespace, newlines included, and lowercases.
        assertEquals("cómo enlazar", claveTitulo("  Cómo ENLAZAR \n"))
    }
}
