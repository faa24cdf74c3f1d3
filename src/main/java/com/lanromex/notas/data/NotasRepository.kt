package com.lanromex.notas.data

import android.content.Context
import com.lanromex.notas.model.Nota
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistencia: todo el grafo vive en un JSON (`filesDir/notas.json`).
 *
 * Expone un [StateFlow] con las notas y un autoguardado con *debounce* que escribe en un hilo de
 * fondo. También lleva un grafo de arranque para cuando no hay notas guardadas.
 */
class NotasRepository(context: Context, scope: CoroutineScope) {

    private val fichero = File(context.applicationContext.filesDir, FICHERO)

    /**
     * cargar() runs inside the constructor, on the caller's thread, before the save collector
     * starts. When there is nothing to load, the seeds are written synchronously here.
     */
    private val _notas = MutableStateFlow(cargar())
    val notas: StateFlow<List<Nota>> = _notas.asStateFlow()

    init {
        // Guarda a disco tras cada cambio, con retardo y fuera del hilo de UI.
        scope.launch(Dispatchers.IO) {
            // Within any 350 ms quiet window, only the last list is written. A burst of edits
            // therefore produces a single save. A list still waiting when the scope ends is written
            // then.
            var guardada = _notas.value
            _notas
                .drop(1) // el estado inicial ya viene del disco
                .debounce(350)
                .onCompletion { if (_notas.value != guardada) guardar(_notas.value) }
                .collect { guardar(it); guardada = it }
        }
    }

    // --- mutaciones -------------------------------------------------------

    fun crear(titulo: String, cuerpo: String, x: Float, y: Float): String {
        val ahora = System.currentTimeMillis()
        val n = Nota(
            id = UUID.randomUUID().toString(),
            titulo = titulo,
            cuerpo = cuerpo,
            x = x,
            y = y,
            creada = ahora,
            modificada = ahora,
        )
        _notas.value = _notas.value + n
        return n.id
    }

    fun actualizar(id: String, transform: (Nota) -> Nota) {
        var cambiada = false
        val nuevas = _notas.value.map {
            if (it.id == id) {
                cambiada = true
                // modificada is stamped after transform runs, so any value the transform sets for
                // it is overwritten.
                transform(it).copy(modificada = System.currentTimeMillis())
            } else it
        }
        // An unknown id leaves the flow untouched, so no save is triggered.
        if (cambiada) _notas.value = nuevas
    }

    fun setTitulo(id: String, titulo: String) = actualizar(id) { it.copy(titulo = titulo) }
    fun setCuerpo(id: String, cuerpo: String) = actualizar(id) { it.copy(cuerpo = cuerpo) }
    fun mover(id: String, x: Float, y: Float) = actualizar(id) { it.copy(x = x, y = y) }

    fun eliminar(id: String) {
        // For an unknown id, the filtered list equals the current one. A StateFlow does not emit
        // an equal value, so nothing is saved.
        _notas.value = _notas.value.filterNot { it.id == id }
    }

    fun buscar(id: String?): Nota? = id?.let { _notas.value.firstOrNull { n -> n.id == id } }

    // --- disco ------------------------------------------------------------

    private fun cargar(): List<Nota> {
        val leidas = runCatching {
            // Any read or parse error turns into an empty list, and the unreadable file is kept
            // as notas.json.ilegible. An entry that is not an object is skipped. A file holding an
            // empty array gives an empty list too, so deleting every note brings the seeds back on
            // the next load.
            if (!fichero.exists()) return@runCatching emptyList<Nota>()
            val texto = fichero.readText()
            if (texto.isBlank()) return@runCatching emptyList<Nota>()
            val raiz = JSONArray(texto)
            (0 until raiz.length()).mapNotNull { raiz.optJSONObject(it)?.let(::notaDeJson) }
        }.getOrElse {
            fichero.renameTo(File(fichero.parentFile, "$FICHERO.ilegible"))
            emptyList()
        }

        // Primera ejecución o fichero corrupto (ya apartado): siembra el grafo y lo guarda.
        if (leidas.isEmpty()) {
            val semilla = semillas()
            guardar(semilla)
            return semilla
        }
        return leidas
    }

    private fun guardar(lista: List<Nota>) {
        try {
            val raiz = JSONArray()
            lista.forEach { raiz.put(notaAJson(it)) }
            // Escritura atómica: primero a un *.tmp y luego renombrado sobre el real, para que un
            // cierre a medio escritura no deje el JSON truncado/vacío y se pierdan todas las notas.
            val tmp = File(fichero.parentFile, "$FICHERO.tmp")
            tmp.writeText(raiz.toString())
            // If the rename fails, the real file is written directly and the temporary file is
            // removed.
            if (!tmp.renameTo(fichero)) {
                fichero.writeText(raiz.toString())
                tmp.delete()
            }
        } catch (_: Throwable) {
            // Fallar al guardar no debe tumbar la app; el siguiente autoguardado volverá a intentarlo.
        }
    }

    private fun notaAJson(n: Nota) = JSONObject().apply {
        put("id", n.id)
        put("titulo", n.titulo)
        put("cuerpo", n.cuerpo)
        // Coordinates are stored as doubles, and notaDeJson converts them back to Float.
        put("x", n.x.toDouble())
        put("y", n.y.toDouble())
        put("creada", n.creada)
        put("modificada", n.modificada)
    }

    private fun notaDeJson(o: JSONObject): Nota {
        val ahora = System.currentTimeMillis()
        return Nota(
            id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
            titulo = o.optString("titulo"),
            cuerpo = o.optString("cuerpo"),
            x = o.optDouble("x", 0.0).toFloat(),
            y = o.optDouble("y", 0.0).toFloat(),
            creada = o.optLong("creada", ahora),
            modificada = o.optLong("modificada", ahora),
        )
    }

    private fun semillas(): List<Nota> {
        // Every seed shares one timestamp and is placed on either side of the canvas origin.
        val ahora = System.currentTimeMillis()
        fun semilla(titulo: String, cuerpo: String, x: Float, y: Float) =
            Nota(
                id = UUID.randomUUID().toString(),
                titulo = titulo,
                cuerpo = cuerpo,
                x = x,
                y = y,
                creada = ahora,
                modificada = ahora,
            )

        return listOf(
            semilla(
                "lanromex",
                "esto es un lanromex: no hay carpetas, solo nodos.\n\nescribe enlaces con dobles corchetes y se vuelven aristas: [[cómo enlazar]].\n\ntoca un nodo para abrirlo, arrástralo para moverlo.",
                -160f, -40f,
            ),
            semilla(
                "cómo enlazar",
                "rodea cualquier título con [[corchetes dobles]] y aparecerá una arista hacia esa nota.\n\nsi la nota no existe todavía, el enlace sale como [[idea fantasma]]: tócalo y se crea.\n\nvuelve al [[lanromex]].",
                160f, 60f,
            ),
        )
    }

    private companion object {
        const val FICHERO = "notas.json"
    }
}
