import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/*
 =================================================================================================
 CLASS
 =================================================================================================
 */

/** Plays sounds and handles the end of their playback */
public final class SoundController implements PlayerListener {

	// ************************************************************************
	// CLASS VARIABLES
	// ************************************************************************

	// PUBLIC VARIABLES
	// STATIC

	/** Sound currently being played */
	public static SoundPlayer current;

	/** Indicates if current sound is looping or not */
	public static boolean looping;

	/** Indicates current player state: 0 when stopped, 6 once a sound was started */
	public static int playState;

	// ************************************************************************
	// METHODS
	// ************************************************************************

	/** Starts playing the given sound if command is 1 and no sound has been
	 started yet. */
	public final void play(int command, SoundPlayer player, boolean loop) {
		// No player, return immediately
		if (player == null) {
			return;
		}

		// Only play requests are handled, and only while stopped
		if ((command != 1) || playState != 0) {
			return;
		}

		// Stop currently playing audio clip. It may have been disposed in
		// meantime, hence the function calls are wrapped in try...catch
		if (current != null) {
			try {
				current.player.stop();
				current.player.prefetch();
			} catch (Exception ex) {
			}

			current = null;
		}

		// Copy new sound information
		current = player;

		// Load player from saved data if needed
		if (current.player == null) {
			current.load();
		}

		// Player could not be loaded
		if (current.player == null) {
			return;
		}

		try {
			// Attach event listener to indicate end of audio
			current.player.addPlayerListener(this);

			// Indicate sound has been started
			playState = 6;

			// Start the player
			current.player.start();

			looping = loop;
		} catch (Exception ex) {
			// Delete old player
			if (current.player != null) {
				current.player.close();
				current.player = null;
			}

			// Sound cannot be started
			current = null;
			looping = false;
		}
	}

	/** Stops currently playing sound, if any. */
	public static void stop() {
		// Only if a valid soundplayer is already running, stop it.
		if (current != null) {
			try {
				// Stopping may result in failures, in case the clip is
				// expired and undergoing cleanup.
				current.player.stop();

				// Query the player state; the result is not used
				current.player.getState();
			} catch (Exception ex) {
			}

			// No sound is being played
			current = null;
		}
	}

	/** Callback function used by Media Player to indicate change in audio state
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Check if player is at end of media
		if (event == PlayerListener.END_OF_MEDIA) {
			// Check if this is the audio currently being played
			if ((current != null) && (current.player == player)) {
				// Check if audio clip is looping
				if (looping) {
					// Clip is looping, player used for audio clip needs to
					// be restarted.
					try {
						player.start();
					} catch (Exception ex) {
						// Audio player cannot be started again. It is most
						// probably invalid. Make it invalid.
						current = null;
						looping = false;
					}

					return;
				} // Clip is looping

				// Make player ready to play same audio
				try {
					player.stop();
					player.prefetch();
				} catch (Exception ex) {
				}

				// No sound is being played
				current = null;
			}// current.player == player
			else {
				// Dispose of audio that is no longer current
				try {
					player.stop();
				} catch (Exception ex) {
				}

				player.deallocate();
			} // Player needs to be disposed
		}// event == PlayerListener.END_OF_MEDIA
	}
} // SoundController
