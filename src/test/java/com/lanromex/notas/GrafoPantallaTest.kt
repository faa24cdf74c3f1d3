/*
 * Exercises the graph canvas with taps, long presses, drags, pinches and swipes on Compose nodes.
 * It then checks the outcome on screen, in the view model's notas and pantalla, and in notas.json.
 * Positions are canvas coordinates: the add marker with an unmoved view creates a note at (0, 0),
 * the middle of the screen. Gestures are given in pixels, so the checks on the resulting positions
 * either allow a margin or work the numbers through the zoom.
 */
package com.lanromex.notas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GrafoPantallaTest : PantallaTest() {

    @Test fun primeraEjecucionSiembraYGuardaDosNotas() {
        arrancar(null)
        ui.onNodeWithText("lanromex").assertIsDisplayed()
        ui.onNodeWithText("cómo enlazar").assertIsDisplayed()
        assertEquals(listOf("lanromex", "cómo enlazar"), titulosGuardados())
    }

    @Test fun cadaNotaEsUnNodoQueCreceConSuGradoSinContarDosVecesElReciproco() {
        // A links to B and to "nadie", which is no note. B links back by key "a" and on to C. D
        // has a blank title. The expected degrees are A 1, B 2, C 1 and D 0: the A↔B pair counts
        // once for each end, and "nadie" adds nothing.
        arrancar("""[{"id":"a","titulo":"A","cuerpo":"[[B]] [[nadie]]","x":-150},
            {"id":"b","titulo":"B","cuerpo":"[[a]] [[C]]","x":0},{"id":"c","titulo":"C","cuerpo":"","x":150},
            {"id":"d","titulo":" ","cuerpo":"","y":150}]""")
        // The title's width is 0.85 of the node's diameter, 54 dp plus 9 dp a connection.
        fun ancho(titulo: String) = ui.onNodeWithText(titulo).fetchSemanticsNode().size.width
        // For degree 2 the diameter is 54 + 18 = 72 dp, so the title is 61.2 dp wide, rounded to
        // pixels at the test density.
        fun diametro(grado: Int) = with(ui.density) { ((54 + 9 * grado) * 0.85f).dp.roundToPx() }
        // A blank title is drawn as "·", so D is looked up by that text.
        assertEquals(listOf(1, 2, 1, 0).map(::diametro), listOf("A", "B", "C", "·").map(::ancho))
    }

    @Test fun elMarcadorCreaNotaEnElCentroYLaAbre() {
        arrancar(null)
        ui.onNodeWithContentDescription("nueva nota").performClick()
        // The first marker note is titled "nota"; the second, made while "nota" exists, becomes
        // "nota 2".
        ui.onNodeWithText("nota").assertIsDisplayed()
        assertEquals(Pantalla.Editor(nota("nota").id), vm.pantalla)
        assertEquals(0f to 0f, nota("nota").let { it.x to it.y })
        ui.onNodeWithText("‹ grafo").performClick()
        ui.onNodeWithContentDescription("nueva nota").performClick()
        ui.onNodeWithText("nota 2").assertIsDisplayed()
    }

    @Test fun tocarUnNodoAbreSuNota() {
        arrancar(null)
        ui.onNodeWithText("cómo enlazar").performClick()
        assertEquals(Pantalla.Editor(nota("cómo enlazar").id), vm.pantalla)
        ui.onNodeWithText("‹ grafo").assertIsDisplayed()
    }

    @Test fun arrastrarUnNodoLoMueveYSeGuarda() {
        arrancar(null)
        // The drag moves 120 px right and 80 px down from the node's centre.
        ui.onNodeWithText("lanromex").performTouchInput { swipe(center, center + Offset(120f, 80f)) }
        val movida = nota("lanromex")
        // The seed starts at (-160, -40). The check only asks for more than 60 right and 30 down,
        // half the pixel drag, which leaves room for the drag being shortened in canvas units.
        assertTrue(movida.x > -160f + 60f && movida.y > -40f + 30f)
        // The saved x must equal the in-memory x exactly, so the save writes the dragged position
        // and not the old one.
        esperarGuardado { it.getJSONObject(0).getDouble("x").toFloat() == movida.x }
    }

    @Test fun panYZoomQuitanLaSeleccionYMuevenElCentro() {
        arrancar(null)
        // A long press selects the node and shows the bar with "cancelar".
        ui.onNodeWithText("lanromex").performTouchInput { longClick() }
        ui.onNodeWithText("cancelar").assertIsDisplayed()
        ui.onRoot().performTouchInput {
            val c = Offset(centerX, height * 0.2f)
            // The fingers start 40 px apart and end 400 px apart, a tenfold spread, centred at 0.2
            // of the height from the top.
            pinch(c - Offset(20f, 0f), c - Offset(200f, 0f), c + Offset(20f, 0f), c + Offset(200f, 0f))
        }
        ui.onNodeWithText("cancelar").assertDoesNotExist()
        ui.onRoot().performTouchInput { swipe(Offset(centerX, height * 0.1f), Offset(centerX - 150f, height * 0.1f)) }
        ui.onNodeWithContentDescription("nueva nota").performClick()
        // The tenfold pinch stops at scale 3 and keeps the world point under its centroid, 0.3 of
        // the height above the middle: the middle then shows 0.3 - 0.3 * 3 heights, over 3. The
        // pan left moves the middle right in the world.
        val alto = ui.onRoot().fetchSemanticsNode().size.height
        val nueva = nota("nota")
        // With height 1000 and the view still at scale 1, the centroid sits on world y -300. After
        // zooming to 3 the middle is 300 px below it, or 100 world units, so it shows -200. The
        // horizontal pan leaves y alone, and the tolerance is 1 unit.
        assertEquals(-0.2f * alto, nueva.y, 1f)
        // The 150 px pan to the left puts the middle right of the world origin.
        assertTrue(nueva.x > 0f)
    }

    @Test fun pulsacionLargaMuestraLaBarraQueCancelaOElimina() {
        arrancar(null)
        ui.onNodeWithText("lanromex").performTouchInput { longClick() }
        ui.onNodeWithText("cancelar").performClick()
        // Cancelling hides the whole bar, "eliminar" included.
        ui.onNodeWithText("eliminar").assertDoesNotExist()
        ui.onNodeWithText("lanromex").performTouchInput { longClick() }
        ui.onNodeWithText("eliminar").performClick()
        ui.onNodeWithText("lanromex").assertDoesNotExist()
        esperarGuardado { it.length() == 1 }
        // Deleting from the bar removes the note from notas.json as well as from the screen.
        assertEquals(listOf("cómo enlazar"), titulosGuardados())
    }

    @Test fun sinNotasElGrafoMuestraLaPista() {
        arrancar("""[{"id":"a","titulo":"","cuerpo":""}]""")
        // An empty title is drawn as "·" on the node, and the bar names it "sin título".
        ui.onNodeWithText("·").performTouchInput { longClick() }
        ui.onNodeWithText("sin título").assertIsDisplayed()
        ui.onNodeWithText("eliminar").performClick()
        // Deleting the last note shows the hint instead of bringing back the seeds.
        ui.onNodeWithText("toca + para sembrar la primera nota").assertIsDisplayed()
    }
}
