package com.lanromex.notas

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class GrafoPantallaTest : PantallaTest() {

    @Test fun primeraEjecucionSiembraYGuardaDosNotas() {
        arrancar(null)
        ui.onNodeWithText("lanromex").assertIsDisplayed()
        ui.onNodeWithText("cómo enlazar").assertIsDisplayed()
        assertEquals(listOf("lanromex", "cómo enlazar"), titulosGuardados())
    }
}
