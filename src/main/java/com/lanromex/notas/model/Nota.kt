package com.lanromex.notas.model

import java.util.Locale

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

/**
 * The target may hold no bracket, so "[[a]] [[b]]" yields two targets, not one spanning both.
 */
private val REGEX_ENLACE = Regex("""\[\[([^\]\[]+)\]\]""")

/** Destinos únicos de los enlaces `[[destino]]` de un cuerpo, en orden de aparición. */
fun enlacesDe(cuerpo: String): List<String> {
    val objetivos = LinkedHashMap<String, String>()
    REGEX_ENLACE.findAll(cuerpo).forEach { m ->
        val objetivo = m.groupValues[1].trim()
        // Targets blank after trim are dropped. Repeats by title key keep the first spelling and
        // position.
        if (objetivo.isNotEmpty()) objetivos.putIfAbsent(claveTitulo(objetivo), objetivo)
    }
    return objetivos.values.toList()
}

/** Clave de comparación insensible a mayúsculas/minúsculas y a espacios del borde. */
fun claveTitulo(titulo: String): String = titulo.trim().lowercase(Locale.ROOT)
