/*
 * Reads text aloud through Android's TextToSpeech in Brazilian Portuguese and reports progress to
 * a SpeechDelegate. startService must run first: until its init callback creates the engine,
 * speaking does nothing. speech cuts the text into chunks held in listWait and speaks the first
 * one. The progress listener then removes each finished chunk and speaks the next, until the list
 * is empty and the delegate is told done.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale

class SpeechUtil(private var delegate: SpeechDelegate){
    private var mTTS: TextToSpeech? = null
    /**
     * Longest chunk, in characters, passed to the engine in one speak call.
     */
    private val limitSize = 3999
    var playing = false
    /**
     * Pending chunks, head first: the head is the chunk being spoken, removed only in onDone; null
     * until the first speech call.
     */
    private var listWait : ArrayList<String>? = null

    fun startService(context: Context) {

        mTTS = TextToSpeech(context, TextToSpeech.OnInitListener { status ->

            mTTS?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {
                    playing = true
                    println("SpeechUtil:: On Start")
                }

                // Each completion drops the finished head and speaks the new head, so chunks play
                // in order; once none remain, playing is cleared and the delegate is told done.
                override fun onDone(utteranceId: String) {
                    this@SpeechUtil.listWait?.let {
                        it.removeAt(0)
                        if (it.size > 0) {
                            println("SpeechUtil:: BYPASS ")
                            speechMessage(it[0])
                        } else {
                            this@SpeechUtil.playing = false
                            delegate.done()
                            println("SpeechUtil:: On Done STOP")
                        }
                    }
                }

                override fun onError(utteranceId: String) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    }
                    println("SpeechUtil:: On Error")
                    delegate.error()
                    playing = false
                }
            })

            // Language is set and started reported only when init succeeds.
            if (status != TextToSpeech.ERROR) {
                mTTS?.language = Locale("pt", "BR")
                delegate.started()
            }

        })
    }

    fun speech(message: String) {
        splitMessage(message)
    }
    /**
     * splits the message into smaller chunks so that the TTS engine
     * can process it accordingly
     */
    private fun splitMessage(message: String) {
        listWait = ArrayList()
        var i = 0
        while (i < message.length) {
            // A 9000-character message yields chunks of 3999, 3999 and 1002 characters.
            val nextChunk = Math.min(limitSize, message.length - i)
            val smsg = message.substring(i, i + nextChunk)
            listWait?.add(smsg)
            i += nextChunk
        }
        // An empty message adds no chunks: there is nothing to speak, which is reported as an error.
        if (listWait!!.isEmpty()) {
            delegate.error()
            return
        }
        speechMessage(listWait!![0])
    }
    /**
     * use speech synth api available in Lollipop and above
     */
    internal fun speechMessage(message: String) {

        println("SpeechUtil:: speechLength = ${message.length}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val params = Bundle()
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
            // QUEUE_FLUSH discards anything still queued, so later chunks depend on onDone
            // chaining rather than the engine's own queue.
            mTTS?.speak(message, TextToSpeech.QUEUE_FLUSH, params, "")
        } else {
            val params = HashMap<String, String>()
            params[TextToSpeech.Engine.KEY_PARAM_VOLUME] = "1.0"
            // Without an utterance id the progress listener gets no onDone for the chunk.
            params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "speech"
            mTTS?.speak(message, TextToSpeech.QUEUE_FLUSH, params)
        }
    }

    /**
     * The engine is shut down but mTTS keeps the old instance, so startService must run again
     * before speaking.
     */
    fun stopService() {
        playing = false
        mTTS?.stop()
        mTTS?.shutdown()
        delegate.finalized()
    }
}
