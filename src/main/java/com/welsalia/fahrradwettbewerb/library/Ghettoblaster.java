/*
 * Plays three short sound resources through static MediaPlayer fields, one per sound, and releases
 * them in destroy. initialize must be called first because every play method reads the
 * AudioManager it stores. Before that, the null access is caught and logged as a playback failure.
 * Each play call returns silently unless the ringer is in normal mode. Otherwise it releases any
 * player left from the previous call of the same sound, then creates and starts a new one, so a
 * repeated sound restarts instead of overlapping.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welsalia.fahrradwettbewerb.library.util.Logger;

/**
 * Class for playing the different kinds of sounds.
 */
public class Ghettoblaster {

    static MediaPlayer bikeBellMediaPlayer = null;
    static MediaPlayer goblinLaughterMediaPlayer = null;
    static MediaPlayer lighthouseCollectedMediaPlayer = null;
    
    /**
     * Set only by initialize and null until then.
     */
    static AudioManager audioManager = null;
    private static final Logger logger = Logger.getLogger(Ghettoblaster.class);
    
    public static void playBikeBellSound(Activity activity) {
        // Delegates to the Application overload, so the bell player is created with the
        // application context rather than the activity.
        playBikeBellSound(activity.getApplication());
    }


    public static void playBikeBellSound(Application application) {
    	try {
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;  // we only play sounds if NOT in sound off mode
            }

            if(bikeBellMediaPlayer != null){
                bikeBellMediaPlayer.release();
                bikeBellMediaPlayer = null;
        	}
            bikeBellMediaPlayer = MediaPlayer.create(application, R.raw.bikebell);
            // Plays at full volume on both channels, while the other two sounds use half volume.
            bikeBellMediaPlayer.setVolume(1f, 1f);
            bikeBellMediaPlayer.start();
    	} catch(Throwable t) {
    		logger.e("failed to play sound! ", t);
    	}
    }

    public static void playGoblinLaughterSound(Activity activity) {
    	try {
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;  // we only play sounds if NOT in sound off mode
            }

            if(goblinLaughterMediaPlayer != null){
                goblinLaughterMediaPlayer.release();
                goblinLaughterMediaPlayer = null;
        	}
            // Created with the activity as context, unlike the bell sound.
            goblinLaughterMediaPlayer = MediaPlayer.create(activity, R.raw.goblin_laughter_6);
            goblinLaughterMediaPlayer.setVolume(0.5f, 0.5f);
            goblinLaughterMediaPlayer.start();
    	} catch(Throwable t) {
    		logger.e("failed to play sound! ", t);
    	}
    }

    public static void playLighthouseCollectedSound(Activity activity) {
    	try {
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;  // we only play sounds if NOT in sound off mode
            }

            if(lighthouseCollectedMediaPlayer != null){
                lighthouseCollectedMediaPlayer.release();
                lighthouseCollectedMediaPlayer = null;
        	}
            lighthouseCollectedMediaPlayer = MediaPlayer.create(activity, R.raw.poi_found);
            lighthouseCollectedMediaPlayer.setVolume(0.5f, 0.5f);
            lighthouseCollectedMediaPlayer.start();
    	} catch(Throwable t) {
    		logger.e("failed to play sound! ", t);
    	}
    }


    public static void initialize(final Activity activity) {
        // Makes the hardware volume keys adjust the music stream while this activity is in the
        // foreground.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Ghettoblaster.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressWarnings("unused")
    public static void destroy() {
    	try {
            // The fields keep their references after release, so a later play call releases that
            // player again before replacing it.
            if(bikeBellMediaPlayer != null){
                bikeBellMediaPlayer.release();
        	}
            if(goblinLaughterMediaPlayer != null){
                goblinLaughterMediaPlayer.release();
        	}
            if(lighthouseCollectedMediaPlayer != null){
                lighthouseCollectedMediaPlayer.release();
        	}
    	} catch(Throwable t) {
    		logger.e("failed to release sound resources! ", t);
    	}
    }
}
