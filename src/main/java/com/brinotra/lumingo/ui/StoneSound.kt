/*
 * Plays a stone or capture sound through one shared SoundPool that allows three streams at once.
 * init must run first, because until then the pool is null and play returns without sound.
 */
package com.brinotra.lumingo.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

import com.brinotra.lumingo.R

/** Stone and capture sounds. The samples are loaded once in [init] and
 *  [play] only fires the loaded handles. */
object StoneSound {
    private var pool: SoundPool? = null
    private var stoneId = 0
    private var deadStoneId = 0      // capture
    private var deadStoneMoreId = 0  // capture of more than one stone

    fun init(context: Context) {
        // A second call returns here, so the samples load only once.
        if (pool != null) return
        val app = context.applicationContext
        val p = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        stoneId = p.load(app, R.raw.stone, 1)
        deadStoneId = p.load(app, R.raw.deadstone, 1)
        deadStoneMoreId = p.load(app, R.raw.deadstonemore, 1)
        pool = p
    }

    fun play(captures: Int = 0) {
        val p = pool ?: return
        // Chooses by capture count: 2 or more uses the multi-stone sample, exactly 1 uses the
        // single capture, and 0 or a negative count uses the plain stone.
        val id = when {
            captures > 1 -> deadStoneMoreId
            captures == 1 -> deadStoneId
            else -> stoneId
        }
        if (id != 0) p.play(id, 1f, 1f, 1, 0, 1f)
    }
}
