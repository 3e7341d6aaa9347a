/*
 * Holds one entry with title, category, date, path and status as parsed by Gson, each
 * SerializedName annotation naming the JSON key for its field.
 */
package com.maven.mavenflip.model

import com.google.gson.annotations.SerializedName

class Videoteca {
    /**
     * Without SerializedName, Gson matches this field to the JSON key id.
     */
    var id: Int = 0

    @SerializedName("idCategoria")
    var idCategory: Int = 0

    @SerializedName("titulo")
    var title: String = ""

    @SerializedName("categoria")
    var category: String = ""

    @SerializedName("datCadastro")
    var date: String = ""

    @SerializedName("path")
    var uri: String = ""

    @SerializedName("status")
    var status: String = ""
}
