/*
 * Plays a short preloaded sound and a 200 ms vibration on demand for an activity. The constructor
 * reads the ringer mode once and, only if it is normal, prepares a single MediaPlayer from a raw
 * resource, so beep just has to start it; vibration is on at every refresh. After each play the
 * player rewinds itself. Playback errors other than a dead media server release and rebuild it,
 * and close releases it. beep, onError, close and refreshBeepState all lock on the instance, so
 * they never run at the same time.
 */
package com.quariria.customer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.quariria.customer.R;

import java.io.Closeable;
import java.io.IOException;

public class BeepPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

    private static final String TAG = "Beeps";
    /**
     * The volume on scale 0.0 to 1.0
     */
    private static final float BEEP_VOLUME = 0.10f;

    /**
     * The vibration period in milliseconds
     */
    private static final long VIBRATE_MS = 200L;

    /**
     * Source of system services and resources; it is also finished when the media server dies.
     */
    private final Activity activity;
    /**
     * Null when sound was off at the last refresh, when loading the resource failed, or after
     * close; beep checks for null before starting.
     */
    private MediaPlayer player;
    /**
     * True only if the ringer was in normal mode at the last refresh; silent and vibrate-only
     * modes both give false.
     */
    private boolean soundOn;
    private boolean vibrateOn;

    public BeepPlayer(Activity activity) {
        this.activity = activity;
        this.player = null;
        refreshBeepState();
    }

    /**
     * Only the audio service's ringer mode decides the result: RINGER_MODE_NORMAL gives true,
     * anything else false.
     */
    private static boolean isRingerNormal(SharedPreferences prefs, Context activity) {
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Builds a player only when sound is allowed and none exists. An existing player is kept even
     * if the ringer has since left normal mode, but beep will not start it, because soundOn is
     * then false.
     */
    private synchronized void refreshBeepState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.soundOn = isRingerNormal(prefs, activity);
        this.vibrateOn = true;
        if (this.soundOn && this.player == null) {
            // Routes the hardware volume keys to the music stream, the same stream the player
            // uses, so the user can change how loud the beep is.
            this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.player = createPlayer(this.activity);
        }
    }

    /**
     * Sound and vibration are independent: with sound off or no player, the call still vibrates
     * for VIBRATE_MS.
     */
    public synchronized void beep() {
        if (this.soundOn && this.player != null) {
            this.player.start();
        }
        if (this.vibrateOn) {
            Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    /**
     * Creates the beep MediaPlayer in advance so that the sound can be triggered
     * with the least latency possible.
     */
    private MediaPlayer createPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // The descriptor can be closed as soon as setDataSource returns, so the finally block
            // closes it even if setDataSource throws.
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            // prepare is synchronous, so the loading delay is paid here at construction rather
            // than on the first beep.
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException ioe) {
            LogUtil.log(TAG, ioe.toString());
            mediaPlayer.release();
            return null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // When the beep has finished playing, rewind to queue up another one.
        player.seekTo(0);
    }

    /**
     * Returning true marks the error as handled, so the completion listener is not called for it.
     */
    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // media server died, so finish
            this.activity.finish();
        } else {
            // possibly media player error, so release and recreate
            mp.release();
            this.player = null;
            // The player is recreated only if the ringer is still in normal mode; otherwise it
            // stays null and beeps only vibrate.
            refreshBeepState();
        }
        return true;
    }

    /**
     * Safe to call twice, because the second call sees null. Afterwards beep only vibrates until
     * something recreates the player.
     */
    @Override
    public synchronized void close() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

}
