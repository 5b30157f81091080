import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/**
 * Audio player using the Nokia sound API.
 */
public final class NokiaPlayer extends AudioPlayer
{
	/**
	 * Current Nokia sound player.
	 */
	private Sound sound;

	/**
	 * Priority level of <code>sound</code>.
	 */
	private volatile int priority;

	public NokiaPlayer() {
		sound = null;
		// Priority 0 means that any later sound with a higher priority interrupts this one.
		priority = 0;
	}

	public final boolean isRepeating() {
		// Always true, for every sound.
		return true;
	}

	// Stops all sounds and the vibration.
	public final void stopAll() {
		if (sound != null)
			sound.stop();

		// This runs even when no sound was ever made.
		DeviceControl.stopVibra();
	}

	// Start pausable sounds.
	public final void start() {
	}

	public final void play(int soundId, int priority) {
		// Tone data played for every sound.
		byte[] data =
		{ 0x02, 0x4A, 0x3A, (byte) 0x80, 0x40, 0x04, 0x11, (byte) 0xE8, 0x2C, (byte) 0xD3, 0x10, 0x2C, (byte) 0xC2,
				0x6C, 0x2C, (byte) 0xC3, 0x0C, 0x34, (byte) 0xC2, (byte) 0xCC, 0x2A, (byte) 0xD2, (byte) 0xD0, 0x2A,
				(byte) 0xC2, 0x6C, 0x22, (byte) 0xD2, 0x70, 0x2A, (byte) 0xC2, 0x0C, 0x2C, (byte) 0xD3, 0x10, 0x2C,
				(byte) 0xC2, 0x6C, 0x2C, (byte) 0xC3, 0x0C, 0x34, (byte) 0xC2, (byte) 0xCC, 0x2A, (byte) 0xC3, 0x4C,
				0x30, (byte) 0xC3, (byte) 0x8C, 0x34, (byte) 0x83, 0x4C, 0x00 };

		try {
			// If a sound object exists and is playing.
			if ((sound != null) && (sound.getState() == Sound.SOUND_PLAYING)) {
				// Only interrupt it for a higher priority.
				if (priority > this.priority) {
					sound.stop();
					// Reuses the playing Sound object, so a new one is made only when nothing is
					// playing.
					sound.init(data, 1);
					sound.play(0x63);
					this.priority = priority;
				}
			}
			// No sound object yet, or the sound is not playing.
			else {
				sound = new Sound(data, 1);

				sound.setGain(0x80);
				sound.play(0x63);
				this.priority = priority;
			}
		} catch (Exception e) {
			// On any failure the priority resets, so the next sound of priority above 0 is tried.
			this.priority = 0;
		}
	}
}
