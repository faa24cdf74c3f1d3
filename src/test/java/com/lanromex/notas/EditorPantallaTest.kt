/*
 * Drives the note editor through a running MainActivity and checks three things: the nodes on
 * screen, the view model's pantalla and notas, and what reaches notas.json. Each test starts
 * through arrancar, either with no file, which gives the two seed notes "lanromex" and "cómo
 * enlazar", or with a JSON fixture. It then clicks and types on Compose nodes found by their text.
 * Saving is debounced, so every file check waits in esperarGuardado instead of reading the file at
 * once.
 */
package com.lanromex.notas

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EditorPantallaTest : PantallaTest() {
    /**
     * Two notes: "origen" links to "destino", which exists, and to "fantasma", which matches no
     * title. Neither note gives a y, and the link test expects that to read as 0.
     */
    private val DOS = """[{"id":"a","titulo":"origen","cuerpo":"ver [[destino]] y [[fantasma]]","x":-100},
        {"id":"b","titulo":"destino","cuerpo":"","x":100}]"""

    @Test fun editarTituloYCuerpoSeGuardaYSobreviveAUnReinicio() {
        arrancar(null)
        ui.onNodeWithText("lanromex").performClick()
        ui.onNodeWithText("lanromex").performTextReplacement("raíz")
        // The body field is found as the editable node whose text contains "esto es", the start of
        // the first seed's body.
        ui.onNode(hasSetTextAction() and hasText("esto es", substring = true)).performTextReplacement("ver [[cómo enlazar]]")
        esperarGuardado { it.getJSONObject(0).getString("cuerpo") == "ver [[cómo enlazar]]" }
        // "[[cómo enlazar]]" names the second seed, so following nothing adds a note and the file
        // still holds exactly these two titles in order.
        assertEquals(listOf("raíz", "cómo enlazar"), titulosGuardados())
        // Once the save is done, no notas.json.tmp is expected beside notas.json.
        assertFalse(File(fichero.parentFile, "notas.json.tmp").exists())
        // A new activity and view model read the file back, so "raíz" is only found if the edit
        // was really persisted.
        lanzar()
        ui.onNodeWithText("raíz").performClick()
        ui.onNodeWithText("raíz").performTextReplacement("al salir")
        // The wait that follows passes only if closing the activity still writes the pending
        // title.
        cerrar() // before the 350 ms debounce ends
        esperarGuardado { it.getJSONObject(0).getString("titulo") == "al salir" }
    }

    @Test fun lasFichasDeEnlacesAbrenOCreanLaNota() {
        arrancar(DOS)
        ui.onNodeWithText("origen").performClick()
        ui.onNodeWithText("ENLACES").assertIsDisplayed()
        ui.onNodeWithText("destino").performClick()
        assertEquals(Pantalla.Editor("b"), vm.pantalla)
        ui.onNodeWithText("‹ grafo").performClick()
        ui.onNodeWithText("origen").performClick()
        // The trailing "  +" marks a link with no matching note; clicking it creates that note and
        // opens it.
        ui.onNodeWithText("fantasma  +").performClick()
        val nueva = nota("fantasma")
        assertEquals(Pantalla.Editor(nueva.id), vm.pantalla)
        // The new note is placed 180 right of and 60 below the note that links to it: origen at
        // (-100, 0) gives (80, 60).
        assertEquals(-100f + 180f to 0f + 60f, nueva.x to nueva.y)
    }

    @Test fun losRetrocesosAbrenLaNotaQueEnlaza() {
        arrancar(DOS)
        ui.onNodeWithText("destino").performClick()
        // "origen" is listed here because its body links to "destino".
        ui.onNodeWithText("RETROCESOS").assertIsDisplayed()
        ui.onNodeWithText("origen").performClick()
        assertEquals(Pantalla.Editor("a"), vm.pantalla)
    }

    @Test fun grafoYAtrasVuelvenAlGrafo() {
        arrancar(null)
        ui.onNodeWithText("lanromex").performClick()
        ui.onNodeWithText("‹ grafo").performClick()
        assertEquals(Pantalla.Grafo, vm.pantalla)
        ui.onNodeWithText("lanromex").performClick()
        ui.onNodeWithText("‹ grafo").assertIsDisplayed()
        // The system back button from the editor must do the same as "‹ grafo".
        Espresso.pressBack()
        assertEquals(Pantalla.Grafo, vm.pantalla)
        ui.onNodeWithContentDescription("nueva nota").assertIsDisplayed()
    }

    @Test fun eliminarDesdeElEditorBorraLaNotaYVuelveAlGrafo() {
        arrancar(null)
        ui.onNodeWithText("cómo enlazar").performClick()
        ui.onNodeWithText("eliminar").performClick()
        assertEquals(Pantalla.Grafo, vm.pantalla)
        ui.onNodeWithText("cómo enlazar").assertDoesNotExist()
        // The file must drop to the single remaining seed.
        esperarGuardado { it.length() == 1 }
    }

    @Test fun unFicheroVacioCorruptoOSinNotasDevuelveLasSemillas() {
        // A non-object entry in the array is skipped while the valid note is kept, so no seeds are
        // added.
        arrancar("""[{"id":"a","titulo":"guardada","cuerpo":""}, "no es una nota"]""")
        ui.onNodeWithText("guardada").assertIsDisplayed()
        ui.onNodeWithText("lanromex").assertDoesNotExist()
        // A blank file, an unparsable one and an empty array each end with the two seeds shown and
        // written back to notas.json.
        for (json in listOf(" \n", "{roto", "[]")) {
            arrancar(json)
            ui.onNodeWithText("lanromex").assertIsDisplayed()
            assertEquals(listOf("lanromex", "cómo enlazar"), titulosGuardados())
        }
        // Only the unparsable text is kept aside, and the later "[]" start does not overwrite
        // notas.json.ilegible.
        assertEquals("{roto", File(fichero.parentFile, "notas.json.ilegible").readText())
    }
}
