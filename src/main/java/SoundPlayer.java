/*
 * Holds seven tone sounds, each with a priority, and plays at most one at a time through a single
 * current reference. The constructor builds them all; if any of them throws, the player stays
 * unready and playSound does nothing. A request made while a sound is playing wins only if its
 * priority is at least that of the playing one. Every switch stops the old sound before starting
 * the new one.
 */
import com.nokia.mid.sound.Sound;

final class SoundPlayer {

	/**
	 * Set once by the constructor; false silences playSound for the lifetime of the object.
	 */
	private boolean ready = false;

	private Sound[] sounds;
	private Sound current = null;
	/**
	 * Indexed like sounds; a larger number takes precedence.
	 */
	private int[] priorities;

	/**
	 * Priority of the sound in current; stays -1 until playSound first starts a sound.
	 */
	private int currentPriority = -1;

	public SoundPlayer() {
		ready = loadSounds();
	}

	private boolean loadSounds() {
		try {
			final byte[] data3 = new byte[] { 2, 74, 58, 124, -64, -44, -64, -60, -60, -27, 125, -111, -123, -43, -107,
					-55, -103, -107, -44, 12, 0, 11, 28, -122, 89, 39, 64, 8, 52, 114, 25, 100, -123, -55, -52, 0, 31,
					28, -122, 89, 33, 66, 115, 33, 114, 115, 33, 114, 23, 39, 50, 23, 39, 50, 15, 39, 80, 0 };
			final byte[] data2 = new byte[] { 2, 74, 58, 64, 4, 0, 35, 28, -122, 87, -78, 90, -60, 47, 92, -83, -120,
					94, -95, 107, -112, 113, 11, -37, 73, 19, -128, 0 };
			final byte[] data0 = new byte[] { 2, 74, 58, 120, -127, 81, -123, -91, -83, -68, -128, -128, -128, -128,
					-128, -128, -128, -128, 4, 0, 21, 28, -122, 89, -80, 114, -10, 77, 94, -39, -117, -128, 0 };
			final byte[] data1 = new byte[] { 2, 74, 58, 120, -127, 73, -107, -107, -112, -127, 61, -55, -99, -123,
					-72, -128, -128, -128, 4, 0, -127, 32, -90, 89, -80, 70, -10, 73, 92, -99, -20, 20, -71, 91, -39,
					45, 123, 5, -17, 92, -59, -19, 25, -67, 115, 87, -78, 110, -25, 46, -78, 55, -76, 74, -10, 73, -34,
					-47, 75, -112, 69, -123, 17, -67, -110, 87, 39, 123, 5, 46, 86, -10, 75, 94, -63, 123, -41, 49, 123,
					70, 111, 92, -43, -20, -101, -71, -53, -84, -115, -19, 18, -67, -110, 119, -76, 82, -32, 0 };
			final byte[] data4 = new byte[] { 2, 74, 58, 64, 4, 0, -97, 28, -90, 87, -78, -110, -112, -84, 102, 10,
					37, 50, 23, -80, 94, 21, -110, 102, 10, 37, 50, 23, -80, 94, -60, 47, 92, -108, -56, 94, -62, 73,
					66, -86, -119, 80, -123, 43, -92, -52, 44, 40, -76, 43, -110, -87, 11, -40, 73, -103, -112, -67,
					117, 22, -79, 11, -43, 37, 66, 20, -80, -125, 48, 73, -104, 87, 81, 74, -112, -67, -125, 48, -82,
					-109, 53, 33, 117, 20, -87, 11, -40, 51, 4, -103, -79, 11, -39, 81, -103, -128, 0 };
			final byte[] data5 = new byte[] { 2, 74, 58, 64, 4, 0, 73, 28, -122, 95, 51, 3, 112, 73, 72, 32, -36, 12,
					-64, -36, 8, 93, 37, 32, 66, -24, 55, 98, 23, 51, 2, 23, 55, 2, 23, 73, 72, 32, -36, 8, 92, -52,
					13, -63, 37, 30, -125, 118, 33, 114, -27, 0 };
			final byte[] data6 = new byte[] { 2, 74, 58, 64, 8, 2, 27, 28, -122, 94, -66, 94, 6, 108, 66, -23, 41, 4,
					25, -79, 11, -128, 36, -29, -112, -53, -41, -53, -40, -123, -52, -63, 37, 96, -125, 53, 33, 114,
					-16, 51, 98, 23, 73, 88, 32, -51, 72, 92, -68, 12, -40, -123, -46, 74, 8, 51, 98, 23, 47, 3, 48,
					73, 40, 32, -51, -120, 92, -68, 12, -40, -123, -46, 74, 8, 51, 98, 23, 47, 3, 54, 33, 116, -110,
					-126, 12, -64, -68, 12, -63, 36, -96, -125, 54, 33, 114, -16, 51, 98, 23, 73, 40, 32, -51, 72, 92,
					-68, 12, -40, -123, -46, 82, 8, 51, 98, 23, 47, 3, 54, 33, 116, -108, -126, 12, -44, -123, -53,
					-40, -123, -52, -40, -123, -46, 86, 8, 51, 98, 23, 47, 3, 54, 33, 116, -107, -126, 12, -40, -123,
					-53, -64, -51, -120, 93, 37, 96, -125, 54, 33, 114, -16, 51, 98, 23, 73, 88, 32, -51, -120, 94,
					-54, 76, -40, -124, 8, 94, -70, -116, -52, -123, -22, -101, -79, 11, -40, 89, -70, -112, 122, 76,
					-40, -124, 8, 93, 70, 102, 66, -11, -115, -44, -123, -20, -84, -35, 72, 61, 38, 94, 0 };

			// Seven slots, so playSound accepts sound numbers 0 to 6; any other number throws an
			// index exception.
			sounds = new Sound[7];
			priorities = new int[7];

			sounds[4] = new Sound(data4, Sound.FORMAT_TONE);
			sounds[5] = new Sound(data5, Sound.FORMAT_TONE);
			sounds[3] = new Sound(data3, Sound.FORMAT_TONE);
			sounds[2] = new Sound(data2, Sound.FORMAT_TONE);
			sounds[0] = new Sound(data0, Sound.FORMAT_TONE);
			sounds[1] = new Sound(data1, Sound.FORMAT_TONE);
			sounds[6] = new Sound(data6, Sound.FORMAT_TONE);

			priorities[4] = 5;
			priorities[5] = 5;
			priorities[3] = 3;
			priorities[2] = 2;
			priorities[1] = 4;
			priorities[0] = 4;
			priorities[6] = 1;

			// Gives current a non-null Sound before anything has played, so the first playSound
			// call can query its state and stop it.
			current = sounds[0];

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Also requires the settings check to pass. Example: with sound 4 (priority 5) playing, a
	 * request for 3 (priority 3) is dropped, while a request for 5 (also priority 5) cuts it off.
	 */
	public final void playSound(int soundNumber) {

		if (ready && SettingsStore.isEnabled()) {
			// a playing sound is only interrupted by one of equal or higher priority
			if (current.getState() == Sound.SOUND_PLAYING) {
				if (currentPriority > priorities[soundNumber])
					return;
				else {
					// Stopping first keeps a single tone playing; play(1) passes a loop count of
					// one.
					current.stop();
					current = sounds[soundNumber];
					currentPriority = priorities[soundNumber];
					current.play(1);
				}
			} else {
				current.stop();
				current = sounds[soundNumber];
				currentPriority = priorities[soundNumber];
				current.play(1);
			}
		}
	}

	public final void stop() {
		if (current != null)
			current.stop();
	}

	/**
	 * Drops the reference held in slot 6 and points current at slot 2, so stop and the next
	 * playSound act on slot 2.
	 */
	public final void resetSounds() {
		sounds[6] = null;
		current = sounds[2];
	}
}
