/*
 * Defines a dark neon palette and a Material 3 dark theme built from it, which `LanromexTheme`
 * supplies to its content.
 */
package com.lanromex.notas.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta: fondo casi negro y acentos de neón.
val Vacio = Color(0xFF050507)
val Superficie = Color(0xFF0C0C12)
val SuperficieAlta = Color(0xFF14141C)
val NeonVerde = Color(0xFF7CFF4F)
val NeonRosa = Color(0xFFFF2E88)
val NeonCian = Color(0xFF00E5FF)
val NeonViola = Color(0xFFB45CFF)
/**
 * White at alpha 0xB3, about 70% opacity; `MuyTenue` below uses 0x66, about 40%.
 */
val Tenue = Color(0xB3FFFFFF)
val MuyTenue = Color(0x66FFFFFF)

/**
 * Holds four accents in a fixed order, so indexes 0 to 3 are valid.
 */
val Acentos = listOf(NeonVerde, NeonRosa, NeonCian, NeonViola)

/**
 * Each accent's on-color is the near-black background, so content on neon fills stays dark.
 */
private val EsquemaNotas = darkColorScheme(
    primary = NeonVerde, onPrimary = Vacio,
    secondary = NeonRosa, onSecondary = Vacio,
    tertiary = NeonCian, onTertiary = Vacio,
    background = Vacio, onBackground = Color.White,
    surface = Superficie, onSurface = Color.White,
    surfaceVariant = SuperficieAlta, onSurfaceVariant = Tenue
)

@Composable
fun LanromexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = EsquemaNotas,
        content = content
    )
}
