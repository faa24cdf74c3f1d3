package com.lanromex.notas.model

/**
 * @param cuerpo texto con wikilinks `[[nota enlazada]]`.
 *   La relación es una vista derivada parseando esos enlaces al vuelo —nunca una fuente de verdad—.
 * @param x,y posición en el campo/espacio.
 * @param creada,modificada marcas de tiempo de creación y modificación.
 */
data class Nota(
    val id: String,
    val titulo: String,
    val cuerpo: String,
    val x: Float,
    val y: Float,
    val creada: Long,
    val modificada: Long,
) {
    /** Índice de acento (0..3), estable mientras el id no cambie. */
    val acentoIndice: Int get() = Math.floorMod(id.hashCode(), 4)
}
