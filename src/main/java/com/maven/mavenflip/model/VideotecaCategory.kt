package com.maven.mavenflip.model

import com.google.gson.annotations.SerializedName

/**
 * A category of the video library; Gson maps the JSON keys as in Videoteca.
 */
class VideotecaCategory {
    var id: Int = 0

    /**
     * Gson reads this from the "nome" key, so the Kotlin name can change freely.
     */
    @SerializedName("nome")
    var name: String = ""
}
