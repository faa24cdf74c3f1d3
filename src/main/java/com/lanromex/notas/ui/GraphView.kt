/*
 * Draws notes as a graph on a canvas you can pan and zoom. Each note is a draggable circle at its
 * stored world coordinates, and the view model's edges are drawn as lines between note pairs.
 * GraphView keeps the view transform (scale plus the screen position of the world origin) as local
 * state and applies it to an inner world layer. It also inverts that transform when the + marker
 * creates a note at the visible center. NodoGrafo sizes each node by its degree and passes taps,
 * long presses and drag deltas up to GraphView, which turns them into view model calls. A long
 * press stores the node id, and that makes BarraNodo appear so the note can be deleted or the
 * selection dismissed.
 */
package com.lanromex.notas.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.lanromex.notas.NotasViewModel
import com.lanromex.notas.model.Nota
import com.lanromex.notas.ui.theme.Acentos
import com.lanromex.notas.ui.theme.MuyTenue
import com.lanromex.notas.ui.theme.NeonRosa
import com.lanromex.notas.ui.theme.SuperficieAlta
import com.lanromex.notas.ui.theme.Tenue
import com.lanromex.notas.ui.theme.Vacio
import kotlin.math.roundToInt

/**
 * Vista de grafo: pan/zoom del lienzo, nodos arrastrables, aristas, marcador +,
 * y barra inferior al seleccionar un nodo.
 */

private const val ESCALA_MIN = 0.4f
/**
 * Zoom bounds, enforced by coerceIn in the transform gesture, so escala always stays within
 * 0.4..3.
 */
private const val ESCALA_MAX = 3f

@Composable
fun GraphView(vm: NotasViewModel) {
    // The graph is read again on each recomposition, and grado maps a note id to its edge count,
    // with missing ids treated as 0 below.
    val grafo = vm.grafo()
    val grado = grafo.grado

    // Together escala and desplazamiento define screen = world * escala + desplazamiento. Every
    // conversion in this function relies on that formula.
    var escala by remember { mutableStateOf(1f) }
    var desplazamiento by remember { mutableStateOf(Offset.Zero) }
    // The last measured size is stored so the + marker can find the screen center later.
    var tamano by remember { mutableStateOf(IntSize.Zero) }
    var inicializado by remember { mutableStateOf(false) }
    var seleccionado by remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Vacio)
            .clipToBounds()
            .onSizeChanged { s ->
                tamano = s
                // Centering happens only on the first non-zero size. For example, 1080x1920 puts
                // the world origin at (540, 960), so a note at (0, 0) appears in the middle, and
                // later resizes leave the view where it is.
                if (!inicializado && s.width > 0 && s.height > 0) {
                    desplazamiento = Offset(s.width / 2f, s.height / 2f)
                    inicializado = true
                }
            }
            .pointerInput(Unit) {
                // Pan + zoom del lienzo
                detectTransformGestures { centroide, pan, zoom, _ ->
                    val nueva = (escala * zoom).coerceIn(ESCALA_MIN, ESCALA_MAX)
                    // Keeps the world point under the pinch centroid still while zooming, then
                    // adds the pan. With escala 1, zoom 2, centroid (100,100) and offset (0,0),
                    // the new offset is (-100,-100), and world (100,100) still maps to screen 100.
                    // Because the ratio uses the clamped scale, pinching past a bound only pans.
                    desplazamiento =
                        centroide - (centroide - desplazamiento) * (nueva / escala) + pan
                    escala = nueva
                    // Any pan or zoom gesture clears the selection, which also hides the node bar.
                    seleccionado = null
                }
            },
    ) {
        // ── Mundo (se transforma con pan/zoom) ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationX = desplazamiento.x
                    translationY = desplazamiento.y
                    scaleX = escala
                    scaleY = escala
                    // A top-left origin makes the layer transform match the formula above. The
                    // default center origin would shift everything and break the + marker's
                    // conversion.
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {
            val notas = vm.notas
            // The id lookup is rebuilt only when the notas instance changes.
            val porId = remember(notas) { notas.associateBy { it.id } }

            Canvas(modifier = Modifier.fillMaxSize()) {
                grafo.aristas.forEach { a ->
                    val desde = porId[a.desde] ?: return@forEach
                    val hacia = porId[a.hacia] ?: return@forEach
                    // The endpoints are in world units, and the layer scales them. The 1.5dp
                    // stroke therefore thickens and thins with zoom.
                    drawLine(
                        color = Color.White.copy(alpha = 0.10f),
                        start = Offset(desde.x, desde.y),
                        end = Offset(hacia.x, hacia.y),
                        strokeWidth = 1.5.dp.toPx(),
                    )
                }
            }

            // Nodes are composed after the edge canvas, so they are drawn on top of the lines.
            // Drags read the note again through vm.nota, so each delta is added to the latest
            // stored position.
            vm.notas.forEach { nota ->
                NodoGrafo(
                    nota = nota,
                    grado = grado[nota.id] ?: 0,
                    seleccionado = seleccionado == nota.id,
                    onTap = { vm.abrir(nota.id) },
                    onLongPress = { seleccionado = nota.id },
                    onDrag = { dx, dy ->
                        vm.nota(nota.id)?.let { n -> vm.mover(nota.id, n.x + dx, n.y + dy) }
                    },
                )
            }
        }

        // ── Marcador + (un tap crea una nota en el centro de la vista) ──
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(24.dp)
                .size(60.dp)
                .clip(RoundedCornerShape(50))
                .clickable {
                    // Inverts screen = world * escala + offset at the view center. With size
                    // 1080x1920, offset (340, 960) and escala 2, the center maps to world (100,
                    // 0).
                    val e = escala.coerceAtLeast(1e-4f)
                    val centro = Offset(
                        (tamano.width / 2f - desplazamiento.x) / e,
                        (tamano.height / 2f - desplazamiento.y) / e,
                    )
                    // The new note is placed at that world point, which means it appears under the
                    // visible center at any pan or zoom.
                    vm.crearEnLienzo(centro.x, centro.y)
                },
            shape = RoundedCornerShape(50),
            color = SuperficieAlta,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Add, contentDescription = "nueva nota", tint = Color.White)
            }
        }

        // ── Pista si aún no hay notas ──
        if (vm.notas.isEmpty()) {
            // The hint shows only while there are no notes.
            Text(
                "toca + para sembrar la primera nota",
                modifier = Modifier.align(Alignment.Center),
                color = MuyTenue,
                fontSize = 14.sp,
            )
        }

        // ── Barra contextual del nodo seleccionado ──
        seleccionado?.let { id ->
            BarraNodo(
                titulo = vm.nota(id)?.titulo.orEmpty(),
                onEliminar = { vm.eliminar(id); seleccionado = null },
                onCancelar = { seleccionado = null },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(20.dp),
            )
        }
    }
}

/** Nodo neón hueco: aro color + glow; relleno oscuro; título en blanco. Tamaño según grado. */
@Composable
private fun NodoGrafo(
    nota: Nota,
    grado: Int,
    seleccionado: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDrag: (Float, Float) -> Unit,
) {
    // The stored index wraps into the palette. With a five-color palette, index 7 would pick the
    // color at position 2.
    val c = Acentos[nota.acentoIndice % Acentos.size]
    // El diámetro crece con el grado (tope en 8); la caja mide el doble para dejar sitio al glow.
    val diam = 54.dp + grado.coerceIn(0, 8) * 9.dp

    // The box is twice diam wide, so subtracting diam from the note position centers the node on
    // (nota.x, nota.y). Grade 2 gives diam 72dp and a 144dp box. Drag and tap use separate
    // detectors that restart only when the note id changes, and the drag consumes its pointer
    // changes.
    Box(
        modifier = Modifier
            .offset { IntOffset((nota.x - diam.toPx()).roundToInt(), (nota.y - diam.toPx()).roundToInt()) }
            .size(diam * 2)
            .pointerInput(nota.id) { detectDragGestures { change, drag -> change.consume(); onDrag(drag.x, drag.y) } }
            .pointerInput(nota.id) { detectTapGestures(onTap = { onTap() }, onLongPress = { onLongPress() }) },
        contentAlignment = Alignment.Center,
    ) {
        // The circle canvas is diam wide and centered in the larger box, so r equals diam / 2. The
        // fill and the ring sit at 0.82r.
        Canvas(modifier = Modifier.size(diam)) {
            val r = size.minDimension / 2f
            val centro = Offset(size.width / 2f, size.height / 2f)
            // glow exterior
            drawCircle(
                color = c.copy(alpha = 0.16f),
                radius = r,
                center = centro,
            )
            // The outer glow reaches 1.25r, beyond the canvas bounds. It draws into the box margin
            // because Canvas does not clip.
            drawCircle(color = c.copy(alpha = 0.10f), radius = r * 1.25f, center = centro)
            // relleno
            drawCircle(color = SuperficieAlta, radius = r * 0.82f, center = centro)
            // aro neón
            drawCircle(
                color = if (seleccionado) c else c.copy(alpha = 0.85f),
                radius = r * 0.82f,
                center = centro,
                style = Stroke(width = if (seleccionado) 3.5.dp.toPx() else 2.dp.toPx()),
            )
        }
        // A blank title is shown as a dot. The text width, 0.85 of diam, keeps up to two lines
        // roughly inside the ring.
        Text(
            text = if (nota.titulo.isBlank()) "·" else nota.titulo,
            modifier = Modifier.width(diam * 0.85f),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/**
 * A stateless bar with the selected note's title and two text buttons. The caller's callbacks do
 * the deleting and deselecting.
 */
@Composable
private fun BarraNodo(
    titulo: String,
    onEliminar: () -> Unit,
    onCancelar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's alignment and padding come first, and the bar then fills the remaining width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SuperficieAlta,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank title falls back to a placeholder and is cut to one line. Its end padding
            // keeps it apart from the buttons.
            Text(
                text = titulo.ifBlank { "sin título" },
                modifier = Modifier.padding(end = 12.dp),
                color = Tenue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clipping before clickable makes the press ripple follow the pill shape. Padding
                // after clickable puts that padding inside the touch target.
                Text(
                    "cancelar",
                    color = MuyTenue,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { onCancelar() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
                // Built the same way as cancelar. Its callback deletes the note in the view model
                // and clears the selection.
                Text(
                    "eliminar",
                    color = NeonRosa,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { onEliminar() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}
