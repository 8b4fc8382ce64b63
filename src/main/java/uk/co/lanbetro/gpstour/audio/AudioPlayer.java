/*
 * Drives one MediaPlayer at a time on behalf of PlaylistManager. startPlayback always stops and
 * releases the previous player before preparing a new one, so at most one is alive. When a track
 * ends, the player is released and the manager is told, so it can start the next track. While the
 * seek bar is dragged, a pending fraction stands in for the real position in the elapsed,
 * remaining and progress getters until the drag ends and the real seek happens.
 */
package uk.co.lanbetro.gpstour.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lanbetro.gpstour.model.PlaylistManager;

/**
 * Plays the tracks that the PlaylistManager asks for through Android's MediaPlayer.
 * Paths starting with "/" are files (downloaded tours), others are assets.
 */
public class AudioPlayer implements PlaylistManager.PlaylistControlDelegate {
    private static final Logger LOG = LoggerFactory.getLogger(AudioPlayer.class);
    private static final int REWIND_MILLISECONDS = 10000;

    private final Context mContext;
    private final PlaylistManager mPlaylistManager;
    /**
     * Null whenever nothing is loaded; every control method checks this first.
     */
    private MediaPlayer mMediaPlayer;
    private String mCurrentTrackPath;
    private boolean mPaused;
    /**
     * A fraction of the duration set while the seek bar is dragged, or -1 when none is pending.
     */
    private float mPendingPosition = -1;

    public AudioPlayer(Context context, PlaylistManager playlistManager) {
        mContext = context.getApplicationContext();
        mPlaylistManager = playlistManager;
    }

    @Override
    public boolean startPlayback(String audioFilename) {
        // Releasing first means that a failed start below also leaves the old track stopped.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            if (audioFilename.startsWith("/")) {
                player.setDataSource(audioFilename);
            } else {
                AssetFileDescriptor descriptor = mContext.getAssets().openFd(audioFilename);
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so it
                // is closed straight away.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            player.prepare();
        } catch (IOException | RuntimeException e) {
            LOG.error("Cannot play " + audioFilename, e);
            player.release();
            return false;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                LOG.info("Finished playing " + mCurrentTrackPath);
                // The player is released before the manager is told, so a new startPlayback from
                // trackFinished starts from a clean state.
                stop();
                mPlaylistManager.trackFinished();
            }
        });
        player.start();
        // The player is only stored after it has started, so a failed start leaves mMediaPlayer
        // null.
        mMediaPlayer = player;
        mCurrentTrackPath = audioFilename;
        LOG.info("Playing " + audioFilename);
        return true;
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            mPaused = true;
        }
    }

    @Override
    public void resume() {
        if (isPaused()) {
            mMediaPlayer.start();
            mPaused = false;
        }
    }

    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentTrackPath = null;
        mPaused = false;
        mPendingPosition = -1;
    }

    @Override
    public void rewind() {
        if (mMediaPlayer == null) return;
        // Seeks back 10 s, clamped at zero: 45000 ms goes to 35000 and 6500 ms goes to 0.
        mMediaPlayer.seekTo(Math.max(0, mMediaPlayer.getCurrentPosition() - REWIND_MILLISECONDS));
    }

    @Override
    public void advance() {
        if (mMediaPlayer == null) return;
        // When trackSkipped reports false, the current player is stopped and released.
        if (!mPlaylistManager.trackSkipped()) {
            stop();
        }
    }

    @Override
    public void updatePosition(float positionInPercent, boolean updateNow) {
        if (mMediaPlayer == null) return;
        if (updateNow) {
            // The value is used as a fraction of the duration: 0.5 on a 200000 ms track seeks to
            // 100000 ms.
            mMediaPlayer.seekTo((int) (positionInPercent * mMediaPlayer.getDuration()));
            mPendingPosition = -1;
        } else {
            // The seek bar is being dragged: show its position until it is let go
            mPendingPosition = positionInPercent;
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && !mPaused;
    }

    public boolean isPaused() {
        return mMediaPlayer != null && mPaused;
    }

    public String getCurrentTrackPath() {
        return mCurrentTrackPath;
    }

    public int getTimeElapsed() {
        // Whole seconds, rounded down: 61999 ms gives 61.
        return positionMilliseconds() / 1000;
    }

    public int getTimeRemaining() {
        if (mMediaPlayer == null) return 0;
        // For example, a pending 0.25 on a 200000 ms track gives 150.
        return (mMediaPlayer.getDuration() - positionMilliseconds()) / 1000;
    }

    // 0 to 100
    public int getPlaybackProgress() {
        // Guards against division by zero and against a negative duration reported when none is
        // known.
        if (mMediaPlayer == null || mMediaPlayer.getDuration() <= 0) return 0;
        // Multiplied as a long so that 100 × position cannot overflow an int; 45000 of 180000 ms
        // gives 25.
        return (int) (100L * positionMilliseconds() / mMediaPlayer.getDuration());
    }

    private int positionMilliseconds() {
        if (mMediaPlayer == null) return 0;
        if (mPendingPosition >= 0) return (int) (mPendingPosition * mMediaPlayer.getDuration());
        return mMediaPlayer.getCurrentPosition();
    }
}
