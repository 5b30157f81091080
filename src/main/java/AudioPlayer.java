/**
 * Audio player that does nothing; device-specific players extend it.
 */
public class AudioPlayer {
   /**
    * Returns whether this player produces sound.
    */
   public boolean isRepeating()
   {
		// This base player always answers false, and its other methods do nothing.
		return false;
	}

	/**
	 * Stops all the audio that is currently playing.
	 */
	public void stopAll()
	{
	}
	
	/**
	 * Starts all pausable audio.
	 */
	public void start()
	{
	}

	/**
	 * Plays the given sound with the given priority.
	 */
	public void play(int soundId, int priority)
	{
	}
}
