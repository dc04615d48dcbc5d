package sound;

/**
 * The player's options as SoundManager reads them: option 1 is sound on (non-zero), option 2 the
 * sound mode (0 music only, 1 effects only, anything else both).
 */
public final class Settings
{
    // Besides id 0, this music id loops until stopped.
    public static final int LOOP_SOUND_ID = 1;

    // indexed by option number; sound on, both music and effects
    private static byte[] options = { 0, 1, 2 };

    public static final byte getOption(int option)
    {
        return options[option];
    }
}
