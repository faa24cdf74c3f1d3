package com.lanromex.notas.model

/** Un enlace [[otra nota]] resuelto a 2 notas existentes. */
data class Arista(val desde: String, val hacia: String)
