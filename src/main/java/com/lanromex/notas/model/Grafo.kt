package com.lanromex.notas.model

/**
 * Vista derivada (nunca fuente de verdad) del campo de notas: resolver títulos, construir
 * aristas y contar el grado por nota (deduplicando recíprocos).
 */
class Grafo(val notas: List<Nota>) {

    private val porTitulo: Map<String, Nota> = buildMap {
        // When two titles share a key, the first note in list order wins, and later ones are never
        // resolved.
        notas.forEach { putIfAbsent(claveTitulo(it.titulo), it) }
    }

    /** Resuelve un título de enlace a su nota, o null si aún no existe. */
    fun resolver(titulo: String): Nota? = porTitulo[claveTitulo(titulo)]

    /** Aristas de cada nota hacia las notas que enlaza y existen (sin autoenlaces). */
    val aristas: List<Arista> by lazy {
        val out = mutableListOf<Arista>()
        for (nota in notas) {
            for (objetivo in enlacesDe(nota.cuerpo)) {
                val destino = resolver(objetivo) ?: continue
                // A link to the note's own title makes no edge.
                if (destino.id == nota.id) continue
                out.add(Arista(nota.id, destino.id))
            }
        }
        out
    }

    /** Conexiones por nota, deduplicando recíprocos ([[A]]↔[[B]] cuenta una sola vez). */
    val grado: Map<String, Int> by lazy {
        val vistos = HashSet<Long>()  // par normalizado, codificado en un unico Long
        val conteo = HashMap<String, Int>()
        val indices = notas.mapIndexed { i, n -> n.id to i }.toMap()
        for (arista in aristas) {
            val ia = indices[arista.desde] ?: continue
            val ib = indices[arista.hacia] ?: continue
            // Order-independent pair key, so A→B and B→A share one key. Keys stay distinct while
            // indices are below 1_000_003. For example, indices 2 and 5 give 2*1_000_003+5 =
            // 2_000_011.
            val clave = minOf(ia, ib).toLong() * 1_000_003L + maxOf(ia, ib)
            // A pair already counted, such as the reciprocal link, adds no degree. A new pair adds
            // one to both ends.
            if (!vistos.add(clave)) continue
            conteo[arista.desde] = (conteo[arista.desde] ?: 0) + 1
            conteo[arista.hacia] = (conteo[arista.hacia] ?: 0) + 1
        }
        conteo
    }

    /** Notas que enlazan (por nombre) a la nota con [id]: se derivan del grafo. */
    fun backlinks(id: String): List<Nota> {
        val porId = notas.associateBy { it.id }
        return aristas
            .filter { it.hacia == id }
            .mapNotNull { porId[it.desde] }
            .distinctBy { it.id }
    }
}
