/*
 * A Compose screen for editing one note's title and body. Each edit goes both to local state and
 * to the view model. Below the editor sit two sections. The first has chips for the links found in
 * the body, marked by whether a note with a matching title key exists. The second is a
 * height-capped list of notes returned by the graph's backlinks for this note. Header taps return
 * to the graph or delete the note, chip taps go to seguirEnlace, and backlink taps open that note.
 */
package com.lanromex.notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.notas.NotasViewModel
import com.lanromex.notas.model.claveTitulo
import com.lanromex.notas.model.enlacesDe
import com.lanromex.notas.ui.theme.MuyTenue
import com.lanromex.notas.ui.theme.NeonCian
import com.lanromex.notas.ui.theme.NeonRosa
import com.lanromex.notas.ui.theme.NeonVerde
import com.lanromex.notas.ui.theme.SuperficieAlta
import com.lanromex.notas.ui.theme.Tenue
import com.lanromex.notas.ui.theme.Vacio

@Composable
fun EditorView(vm: NotasViewModel, notaId: String) {
    // When the id finds no note, only an empty background is drawn and the function returns early,
    // so nothing below runs.
    val nota = vm.nota(notaId) ?: run {
        Box(Modifier.fillMaxSize().background(Vacio)); return
    }
    // Both values are seeded from the stored note and kept across recompositions until notaId
    // changes. Later changes the view model makes to the same note do not overwrite the text shown
    // here.
    var titulo by remember(notaId) { mutableStateOf(nota.titulo) }
    var cuerpo by remember(notaId) { mutableStateOf(nota.cuerpo) }
    // The links are parsed again only when cuerpo changes, not on every recomposition.
    val enlaces = remember(cuerpo) { enlacesDe(cuerpo) }
    // The title keys are rebuilt whenever vm.notas is unequal to the previous key. A link counts
    // as existing when claveTitulo of its text is in this set, so both sides go through the same
    // normalisation.
    val existentes = remember(vm.notas) { vm.notas.map { claveTitulo(it.titulo) }.toHashSet() }
    // This value is not remembered, so the backlinks are computed again on every recomposition.
    val retrocesos = vm.grafo().backlinks(notaId)

    Column(
        Modifier.fillMaxSize().background(Vacio).windowInsetsPadding(WindowInsets.systemBars).padding(20.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("‹ grafo", color = Tenue, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable { vm.volverAlGrafo() }.padding(horizontal = 12.dp, vertical = 8.dp))
            Text("eliminar", color = NeonRosa, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable { vm.eliminar(notaId) }.padding(horizontal = 12.dp, vertical = 8.dp))
        }

        // The decoration lambda draws the grey placeholder only while the title is empty, then
        // calls inner() to draw the real field on top.
        BasicTextField(
            value = titulo, onValueChange = { titulo = it; vm.setTitulo(notaId, it) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold),
            cursorBrush = SolidColor(NeonVerde)
        ) { inner -> if (titulo.isEmpty()) Text("título", color = MuyTenue, fontSize = 26.sp, fontWeight = FontWeight.Bold); inner() }
        Spacer(Modifier.padding(top = 6.dp))
        // weight(1f) gives the body all the Column height left over, which pushes the link and
        // backlink sections to the bottom. verticalScroll lets long text scroll inside that space.
        BasicTextField(
            value = cuerpo, onValueChange = { cuerpo = it; vm.setCuerpo(notaId, it) },
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            textStyle = TextStyle(color = Tenue, fontSize = 16.sp, lineHeight = 24.sp),
            cursorBrush = SolidColor(NeonVerde)
        ) { inner -> if (cuerpo.isEmpty()) Text("escribe…  enlaza con [[otra nota]]", color = MuyTenue, fontSize = 16.sp); inner() }

        if (enlaces.isNotEmpty()) {
            Etiqueta("enlaces")
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp, bottom = 4.dp)) {
                for (e in enlaces) {
                    val existe = claveTitulo(e) in existentes
                    // For example, a link "Ideas" with no matching title shows "Ideas  +" with a
                    // dimmed grey border, while a matching one shows in cyan. Either way the tap
                    // passes the link text and this note's id.
                    Chip(if (existe) e else "$e  +", if (existe) NeonCian else MuyTenue, dim = !existe) { vm.seguirEnlace(e, notaId) }
                    Spacer(Modifier.width(8.dp))
                }
            }
        }
        if (retrocesos.isNotEmpty()) {
            Etiqueta("retrocesos")
            // heightIn caps the backlink list at 140dp, and any longer list scrolls inside that
            // height.
            Column(Modifier.fillMaxWidth().heightIn(max = 140.dp).verticalScroll(rememberScrollState()).padding(top = 6.dp)) {
                for (r in retrocesos) {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { vm.abrir(r.id) }.padding(horizontal = 4.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("←", color = NeonRosa, fontSize = 14.sp, modifier = Modifier.width(22.dp))
                        // A backlink whose title is blank or only whitespace is shown as "sin
                        // título".
                        Text(r.titulo.ifBlank { "sin título" }, color = Tenue, fontSize = 15.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Section heading: upper-cased, small and widely letter-spaced.
 */
@Composable private fun Etiqueta(texto: String) {
    Text(texto.uppercase(), color = MuyTenue, fontSize = 10.sp, letterSpacing = 3.sp,
        modifier = Modifier.padding(top = 10.dp))
}

/**
 * Rounded pill button. With dim set, the border drops to half alpha and the text turns from white
 * to the faint grey.
 */
@Composable private fun Chip(texto: String, color: Color, dim: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(SuperficieAlta).border(1.dp, if (dim) color.copy(alpha = 0.5f) else color, RoundedCornerShape(50))
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 8.dp)
    ) { Text(texto, color = if (dim) MuyTenue else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
}
