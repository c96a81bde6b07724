package com.belnoria.orcaposmobile.Globals

import android.content.Context
import android.media.MediaPlayer

/**
 * Holds at most one player, and every play method releases the previous one first, so sounds never
 * overlap.
 */
class MyMediaPlayer {
    //media player instance
    private var mediaPlayer: MediaPlayer? = null

    //stop player when song ends
    private fun stop() {
        if (mediaPlayer != null) {
            //dispose player object
            mediaPlayer!!.release()
            // Cleared after release so a repeated stop() or a later play never touches a released
            // player.
            mediaPlayer = null
        }
    }

    // play method
    fun play(c: Context?, rid: Int) {
        //stop media player if it was not stopped
        stop()
        // MediaPlayer.create returns null when the resource cannot be prepared, which is why every
        // step below checks for null.
        try {
            //create new player object
            mediaPlayer = MediaPlayer.create(c, rid)

            //on completion
            if (mediaPlayer != null)
                // Releases the player as soon as the sound ends, so finished sounds do not keep
                // native resources.
                mediaPlayer!!.setOnCompletionListener { stop() }

            //start playing
            if (mediaPlayer != null)
                mediaPlayer!!.start()
        } catch (ex: Exception) {
            // Failures are only printed; the caller gets no signal and simply hears nothing.
            println(ex.localizedMessage)
        }
    }

    // play method
    fun playForCalculator(c: Context?, rid: Int) {
        //stop media player if it was not stopped
        stop()
        try {
            //create new player object
            mediaPlayer = MediaPlayer.create(c, rid)

            //on completion
            if (mediaPlayer != null)
                mediaPlayer!!.setOnCompletionListener { stop() }

            //set volume
            if (mediaPlayer != null)
                // Volumes are fractions of full volume on each channel: 0.3 here, 0.1 for clicks,
                // 0.2 for the date picker.
                mediaPlayer!!.setVolume(0.3f, 0.3f)

            //start playing
            if (mediaPlayer != null)
                mediaPlayer!!.start()
        } catch (ex: Exception) {
            println(ex.localizedMessage)
        }
    }

    // play method
    fun playForClick(c: Context?, rid: Int) {
        //stop media player if it was not stopped
        stop()
        try {
            //create new player object
            mediaPlayer = MediaPlayer.create(c, rid)

            //on completion
            if (mediaPlayer != null)
                mediaPlayer!!.setOnCompletionListener { stop() }

            //set volume
            if (mediaPlayer != null)
                mediaPlayer!!.setVolume(0.1f, 0.1f)

            //start playing
            if (mediaPlayer != null)
                mediaPlayer!!.start()
        } catch (ex: Exception) {
            println(ex.localizedMessage)
        }
    }

    // play method
    fun playForDatePicker(c: Context?, rid: Int) {
        //stop media player if it was not stopped
        stop()
        try {
            //create new player object
            mediaPlayer = MediaPlayer.create(c, rid)

            //on completion
            if (mediaPlayer != null)
                mediaPlayer!!.setOnCompletionListener { stop() }

            //set volume
            if (mediaPlayer != null)
                mediaPlayer!!.setVolume(0.2f, 0.2f)

            //start playing
            if (mediaPlayer != null)
                mediaPlayer!!.start()
        } catch (ex: Exception) {
            println(ex.localizedMessage)
        }
    }
}
