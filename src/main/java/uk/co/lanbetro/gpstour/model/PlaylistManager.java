/*
 * Keeps an ordered queue of playback requests whose head is the track being played, and drives a
 * PlaylistControlDelegate to play, stop, pause or seek. Each enqueue method decides whether to
 * start the head at once, while trackFinished and trackSkipped drop the head and start the next
 * one. Each started path is recorded once in a played-tracks list that can be saved and restored,
 * and the last started path is remembered for duplicate checks. A delegate must be set before any
 * call that starts or stops playback, because those calls use it without a null check.
 */
package uk.co.lanbetro.gpstour.model;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PlaylistManager implements PlaylistStatusListener {

	// mQueue.get(0) is the currently playing track
	private List<PlaylistRequest> mQueue = new ArrayList<>();
	private List<String> mPlayedTracks;
	private PlaylistControlDelegate mDelegate;
	/**
	 * Path of the last track handed to the delegate. It is kept after the queue empties, so that
	 * track is still refused by the duplicate checks until forgetLastTrackPlayed clears it.
	 */
	private String mLastTrackPlayed;

	/**
	 * Copies the list, so later changes to the caller's list don't alter the played history.
	 */
	public PlaylistManager(List<String> initialPlayedTracks) {
		mPlayedTracks = new ArrayList<>(initialPlayedTracks);
	}

	public interface PlaylistControlDelegate {
		void pause();
		void resume();
		void stop();
		boolean startPlayback(String audioFilename);
		void rewind();
		void advance();
		void updatePosition(float positionInPercent, boolean updateNow);
	}

	public void setDelegate(@Nullable PlaylistControlDelegate delegate) {
		mDelegate = delegate;
	}

	private boolean isTrackCurrentlyPlayingOrAlreadyQueued(String audioFilename) {
		if (mLastTrackPlayed != null && audioFilename.equals(mLastTrackPlayed)) {
			return true;
		}
		if (isTrackInQueue(audioFilename)) {
			return true;
		}
		return false;
	}

	// Returns true if ANY OF the paths are currently playing or queued
	private boolean isTrackCurrentlyPlayingOrAlreadyQueued(List<PlaylistRequest> paths) {
		for (PlaylistRequest path : paths) {
			if (isTrackCurrentlyPlayingOrAlreadyQueued(path.getTrackPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the head without removing it. It records the path in the played list if the path is
	 * new, asks the delegate to play it, runs the request's callback and remembers it as last
	 * played. It returns false and does nothing when the queue is empty.
	 */
	private boolean playNextTrackInQueue() {
		if (mQueue.size() > 0) {
			PlaylistRequest newRequest = mQueue.get(0);
			if (!mPlayedTracks.contains(newRequest.getTrackPath())) {
				mPlayedTracks.add(newRequest.getTrackPath());
			}
			mDelegate.startPlayback(newRequest.getTrackPath());
			newRequest.executeCallback();
			mLastTrackPlayed = newRequest.getTrackPath();
			log("playNextTrackInQueue");
			return true;
		} else {
			return false;
		}
	}

	public void forgetLastTrackPlayed() {
		mLastTrackPlayed = null;
	}

	/**
	 * Also wipes the played history, unlike stop, which only empties the queue.
	 */
	public void clearQueue() {
		mDelegate.stop();
		mQueue.clear();
		mPlayedTracks.clear();
		log("clearQueue");
	}

	/**
	 * The head is removed because it is the track that just ended; if the queue is now empty,
	 * nothing starts.
	 */
	@Override
	public void trackFinished() {
		if (mQueue.size() > 0) {
			mQueue.remove(0);
		}
		playNextTrackInQueue();
		log("trackFinished");
	}

	public int getQueueSize() {
		return mQueue.size();
	}

	public boolean trackSkipped() {
		if (mQueue.size() > 0) {
			mQueue.remove(0);
		}
		log("trackSkipped");
		return playNextTrackInQueue();
	}

	/**
	 * Playback starts only when the new request is the sole item, meaning nothing was queued
	 * before; otherwise the request waits behind the head.
	 */
	public void addAtEndOfQueue(PlaylistRequest request, boolean ignoreDuplicates) {
		// If we're not ignoring duplicates, check to see if any of them are already queued. If so, don't add them.
		if (!ignoreDuplicates && isTrackCurrentlyPlayingOrAlreadyQueued(request.getTrackPath())) {
			return;
		}
		mQueue.add(request);
		if (mQueue.size() == 1) {
			playNextTrackInQueue();
		}
	}

	public void replaceCurrentTrack(PlaylistRequest path, boolean ignoreDuplicateOnlyQueue) {
		// If we're not ignoring duplicates, check to see if the track is already queued. If so, don't add them.
		if (!ignoreDuplicateOnlyQueue && isTrackCurrentlyPlayingOrAlreadyQueued(path.getTrackPath())) {
			return;
		}
		mQueue.clear();
		mDelegate.stop();
		mQueue.add(path);
		playNextTrackInQueue();
		log("replaceCurrentTrack");
	}

	/**
	 * Inserting at index 0 makes this request the head and starts it immediately. The track that
	 * was playing moves to second place and is handed to startPlayback again once this one
	 * finishes.
	 */
	public void addAtStartOfQueue(PlaylistRequest path, boolean ignoreDuplicates) {
		if (!ignoreDuplicates && isTrackCurrentlyPlayingOrAlreadyQueued(path.getTrackPath())) {
			return;
		}
		mQueue.add(0, path);
		playNextTrackInQueue();
		log("addAtStartOfQueue");
	}

	/**
	 * Refuses the whole list if any one path is already playing or queued, so the list is accepted
	 * or rejected as a unit.
	 */
	public void replaceQueueWith(List<PlaylistRequest> mPaths, boolean ignoreDuplicates) {
		if (!ignoreDuplicates && isTrackCurrentlyPlayingOrAlreadyQueued(mPaths)) {
			return;
		}

		mDelegate.stop();
		mQueue.clear();
		mQueue.addAll(mPaths);
		playNextTrackInQueue();
		log("replaceQueueWith");
	}

	public String getCurrentTrackFilename() {
		if (mQueue.size() > 0) {
			return mQueue.get(0).getTrackPath();
		}
		return null;
	}

	public void resume() {
		mDelegate.resume();
	}

	public void pause() {
		mDelegate.pause();
	}

	public void stop() {
		mQueue.clear();
		mDelegate.stop();
	}

	public void rewind() {
		mDelegate.rewind();
	}

	public void updatePosition(float ratio, boolean updateNow) {
		mDelegate.updatePosition(ratio, updateNow);
	}

	public void advance() {
		mDelegate.advance();
	}

	public void log(String reason) {
		Log.d("PlaylistManager", String.format("[%s] Queue size %d, first item in queue %s",
				reason, mQueue.size(), mQueue.size() > 0 ? mQueue.get(0) : "<empty>"));
	}

	// Paths of tracks we have already started to play, including the current track.
	public List<String> getPlayedTracks() {
		return mPlayedTracks;
	}

	public void setPlayedTracks(List<String> playedTracks) {
		// Save a copy
		mPlayedTracks = new ArrayList<>(playedTracks);
	}

	public boolean isTrackInQueue(String filePath) {
		for (PlaylistRequest request : mQueue) {
			if (request.getTrackPath().equals(filePath)) {
				return true;
			}
		}
		return false;
	}
}
