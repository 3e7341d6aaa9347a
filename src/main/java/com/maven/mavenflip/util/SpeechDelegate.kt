package com.maven.mavenflip.util

/**
 * SpeechUtil's callbacks: started when the engine is ready, done when the whole text was spoken,
 * finalized when the service is stopped, error when the engine fails.
 */
interface SpeechDelegate {
    fun done()
    fun finalized()
    fun error()
    fun started()
}
