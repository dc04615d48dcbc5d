/*
 * Runs the application lifecycle on behalf of a wrapper midlet. On its first start it reads app
 * properties, creates the canvas, lays out the menus and starts the game loop; on destroy it stops
 * audio and notifies the wrapper. It also holds shared static helpers: readers that pull strings,
 * image frames and sound records from a DataInputStream, and single-channel sound playback built
 * on the shared currentPlayer/currentSoundId pair. There are also line wrapping measured with
 * bitmap font widths and a 48-bit linear congruential random source. readSoundData must fill
 * soundData before playSound can play anything.
 */
package game4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements PlayerListener, Wrapped
{
    // Instance
    public static GMIDlet     INSTANCE;

    // Start time
    public static Date               startTime    = new Date();

    // App data
    public static String             appName, appVersion, buildDate;
    /**
     * Set once in startApp; hasDefaultSound and hasDefaultSoundProperty differ only when
     * Default-Sound is present with the value "OFF".
     */
    public static boolean hasPmpDatafile, hasSb2Datafile, hasPalDatafile, hasDefaultSound, hasDefaultSoundProperty, featureFlag, enableCheat;


    public static boolean unusedFlag;

    // obtain the runtime once at class load
    static
    {
        Runtime.getRuntime();
    }

    public static int                 pendingSoundId;

    // Sounds
    public static Object[]           soundData;

    // MIME type look-up
    private static final String[] MIME_SUBTYPES = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

    // Current player
    public static Player             currentPlayer;

    /**
     * -1 means no player is owned; playSound sets it only after a Player has started, and
     * stopMusic resets it.
     */
    public static int                currentSoundId = -1;

    public GMIDlet()
    {
        super();
    }

    // start midlet: first execution initializes resources

    @Override
	public void startApp() throws MIDletStateChangeException
    {
        // The guard makes a later startApp (e.g. after pauseApp) a no-op, so resources are built
        // once; INSTANCE is also the listener attached to every Player in playSound.
        if(INSTANCE == null)
        {
            INSTANCE = this;

            // get app info
            appName = "PIRATES 3";
            buildDate = "12. 2. 2007";            
            // The version shown is the MIDlet-Version property upper-cased.
            appVersion = WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version").toUpperCase();

            // alternative media type, .pal support
            hasPmpDatafile = false;
            hasSb2Datafile = false;
            hasPalDatafile = false;
            // True for any value but exactly "OFF", while the next line only tests that the
            // property exists.
            hasDefaultSound = isPropertyEnabled("Default-Sound") ;
            hasDefaultSoundProperty = ( WrapperMIDlet.getInstance().handleGetAppProperty("Default-Sound")!=null);

            featureFlag=false;
            enableCheat = true;

//#mif DEBUG_LOGGING

            new StringBuffer().append(GMIDlet.appName).append(" (").append(GMIDlet.appVersion).append(")         ").append(GMIDlet.buildDate).toString();
            new StringBuffer().append("  - PMP-DATAFILE: ").append(GMIDlet.hasPmpDatafile).toString();
            new StringBuffer().append("  - SB2-DATAFILE: ").append(GMIDlet.hasSb2Datafile).toString();
            new StringBuffer().append("  - PAL-DATAFILE: ").append(GMIDlet.hasPalDatafile).toString();
            new StringBuffer().append("  - ENABLE-CHEAT: ").append(GMIDlet.enableCheat).toString();

 //#endif

            // init canvas
            GameCanvas.create(Display.getDisplay(WrapperMIDlet.getInstance()));

            // create menu resources
            MenuController.layout();

            // Create game engine
            GameLoop.start();
        }
    }

    /**
     * Nothing is released on pause, and startApp's guard keeps the existing state when the app
     * resumes.
     */
    public void pauseApp()
    {
    }

    /**
     * Clean up and exit
     */
    @Override
	public void destroyApp(boolean unconditional)
    {
        // The player is released before the wrapper is told the app is gone.
        GMIDlet.stopMusic();

        System.gc();
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    // Game properties
    public final boolean isPropertyEnabled(String name)
    {
        String tmpStr;

        // The comparison is case-sensitive, so "off" counts as enabled, and an absent property
        // counts as disabled.
        return ((tmpStr = WrapperMIDlet.getInstance().handleGetAppProperty(name)) != null && !tmpStr.equals("OFF"));
    }

    /**
     * The app is destroyed whether or not the platform request succeeds; INSTANCE must already be
     * set by startApp.
     */
    public static final void platformRequestAndExit(String url)
    {
        try
        {
            WrapperMIDlet.getInstance().handlePlatformRequest(url);
        }
        catch (Exception e)
        {}

        GMIDlet.INSTANCE.destroyApp(true);
    }

    // read string array
    public static final String[] readStrings(DataInputStream dis) throws IOException
    {
        // Layout is a signed short count followed by that many modified-UTF strings; a count of 0
        // yields an empty array.
        int c = dis.readShort();
        String[] buf = new String[c];

        for (int i = 0; i < c; i++)
            buf[i] = dis.readUTF();

        return buf;
    }

    // read image frames, optionally applying a palette change set
    public static final void readImages(DataInputStream dis, Image[] images, byte[] trans, int i, int remapId) throws IOException
    {
        // Record layout is a flag byte, a short data length, the image bytes, then, when flag bit
        // 2 is set, a short frame count and one change set per extra frame.
        byte imgFlags = dis.readByte();
        short dataLength = dis.readShort();
        byte[] baseImg, dst2;

        boolean skipFrames = false;

        // single frame image: no remapping
        if ((imgFlags & 2) == 0)
        {
            skipFrames = true;
            remapId = 0;
        }

        // An empty record leaves trans[i] and images untouched.
        if (dataLength == 0)
            return;

        baseImg = new byte[dataLength];

        int jumpFrame;
        short frameCount = 1;

        dis.readFully(baseImg);

        // image frames
        if (!skipFrames)
            frameCount = dis.readShort();

        // A negative remapId decodes every frame into images[i], images[i+1], and so on; otherwise
        // one image goes into images[i] and the rest of the record is skipped.
        if (remapId < 0)
        {
            int frameIndex = i;
            dst2 = new byte[dataLength];

            // Load all frames
            for (jumpFrame = 0; jumpFrame < frameCount; jumpFrame++)
            {
                // Each frame restarts from the base bytes, so change sets are relative to frame 0,
                // not cumulative.
                System.arraycopy(baseImg, 0, dst2, 0, baseImg.length);

                if (jumpFrame > 0)
                {
                    // A change set is an unsigned byte count followed by that many (short offset,
                    // byte value) pairs, 3 bytes each.
                    int changeCount = GMIDlet.toUnsigned(dis.readByte());
                    for (int k = 0; k < changeCount; k++)
                        dst2[ dis.readShort() ] = dis.readByte();
                }

                // create frame image as byte array to be able to modify palette
               if (images[frameIndex]==null)
                {
                    // Slots that already hold an image are left as they are, but their change sets
                    // are still read so the stream stays aligned; each decode is followed by a 50
                    // ms pause.
                    images[frameIndex] = Image.createImage(dst2, 0, dst2.length);
                    
                    try{Thread.sleep(50);}catch(InterruptedException e){}
                }
                
                // The index advances even for filled slots, so frame n always maps to images[i +
                // n].
                frameIndex++;
            }
        }
        else
        {
            jumpFrame = 0;

            // remapId 0 keeps the base image unchanged; a positive remapId n applies change set n.
            if (remapId > 0)
            {
                int changeLevel;

                // skip the change sets before the wanted one
                while (++jumpFrame < remapId)
                {
                    // Here a count byte of 0 means the real count follows as a short.
                    if ((changeLevel = toUnsigned(dis.readByte())) == 0)
                        changeLevel = dis.readShort();

                    dis.skipBytes(3 * changeLevel);
                }

                int palChangeCount;

                // read palette data
                if ((palChangeCount = toUnsigned(dis.readByte())) == 0)
                    palChangeCount = dis.readShort();

                // Changes are written straight into baseImg, which is no longer needed as a
                // pristine copy on this path.
                for (int k = 0; k < palChangeCount; k++)
                    baseImg[ dis.readShort() ] = dis.readByte();
            }

            if(images[i]==null)
            {
                Image tmp = Image.createImage(baseImg, 0, baseImg.length);
                                                                    
                try{Thread.sleep(50);}catch(InterruptedException e){}
                
                images[i]=tmp;
            }

            // Skip remaining frames
            while (++jumpFrame < frameCount)

                dis.skipBytes(toUnsigned(dis.readByte()) * 3);
        }

        // The low bits hold the frame count; bit 128 is added below when flag bit 4 is set.
        trans[i] = (byte)frameCount;

        if ( (imgFlags & 4) != 0)
        {
            trans[i] |= 128; // keep palette continuous
        }
    }

    public static final int toUnsigned(byte b)
    {
        // Maps a signed byte to 0..255, e.g. -1 becomes 255.
        return (b < 0) ? 256 + b : b;
    }


    // stop music if playing
    public static final void stopMusic()
    {
        // stop, deallocate and close each have their own try, so a failure in one still lets the
        // next release step run.
        if (GMIDlet.currentSoundId >= 0 && GMIDlet.currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
            }
            catch (Exception e)
            {
            }
            
            try
            {
                currentPlayer.deallocate();
            }
            catch (Exception e)
            {
            }
            
            try
            {
                currentPlayer.close();
            }
            catch (Exception e)
            {
            }
            
            currentPlayer = null;
        }

        GMIDlet.currentSoundId = -1;
        // GameUtil.screenId mirrors the last sound id handed to playSound, and is cleared here
        // along with currentSoundId.
        GameUtil.screenId = -1;
    }

    // Play sound
    public static final void playSound(int snd)
    {
        // When inactive, nothing plays and screenId is not updated.
        if (!GameUtil.active)
            return;

        try
        {
            if ( (GMIDlet.soundData == null) || snd < 0 || snd >= GMIDlet.soundData.length || GMIDlet.soundData[snd] == null)
            {
                // A request for missing sound 1 doubles as a way to silence the current player.
                if (snd == 1 && GMIDlet.currentSoundId >= 0)
                    GMIDlet.stopMusic();

                return;
            }

            if (GMIDlet.currentSoundId >= 0 && GMIDlet.currentPlayer != null)
            {
                // 400 is Player.STARTED: ids 0 and 1 already playing are not restarted, while any
                // other request stops the current player, so at most one Player is tracked.
                if (GMIDlet.currentPlayer.getState() == 400 && GMIDlet.currentSoundId == snd && (snd == 0 || snd == 1))
                    return;

                GMIDlet.stopMusic();
            }

            // Byte array
            if (GMIDlet.soundData[snd] instanceof byte[])
            {
                byte[] dataBuf = (byte[]) GMIDlet.soundData[snd];
                // The final byte is not audio; it indexes MIME_SUBTYPES, e.g. 0 gives "audio/midi"
                // and 1 "audio/x-wav".
                InputStream is = new ByteArrayInputStream(dataBuf, 0, dataBuf.length - 1);
                Player player = null;

                try
                {
                    player = Manager.createPlayer(is, "audio/" + GMIDlet.MIME_SUBTYPES[ dataBuf[dataBuf.length - 1] ]);
                    player.realize();
                    player.prefetch();
                    player.addPlayerListener(INSTANCE);

                    // Ids 0, 1, 4 and 5 loop indefinitely (-1); every other id plays once.
                    player.setLoopCount( (snd != 1 && snd != 0 && snd != 5 && snd != 4) ? 1 : -1);
                    VolumeControl tmpVolume;
                    if ( (tmpVolume = (VolumeControl) ( (Controllable) player).getControl("VolumeControl")) != null)
                    {
                        tmpVolume.setLevel(100);
                    }

                    player.start();

                    // Recorded only after start returns, so a failed start leaves no tracked
                    // player behind.
                    GMIDlet.currentSoundId = snd;
                    GMIDlet.currentPlayer = player;
                }
                catch (Exception e)
                {
                    try
                    {
                        // player is still null if createPlayer threw; the resulting exception is
                        // swallowed.
                        player.close();
                    }
                    catch (Exception e1)
                    {
                    }
                }
                finally
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

            }
            else
                // Tone sequence
            {
                // Tone entries hold note, duration in ms and volume for Manager.playTone, and are
                // not tracked as currentPlayer, so stopMusic cannot cut them.
                short[] tone = (short[]) GMIDlet.soundData[snd];

                try
                {
                    Manager.playTone(tone[0], tone[1], tone[2]);
                }
                catch (Exception e)
                {}
            }
        }
        catch (Exception e)
        {}

        // Set after any attempt on an existing entry, including one whose player failed to start.
        GameUtil.screenId = snd;
    }


    // Read sound data
    public static final void readSoundData(DataInputStream dis) throws IOException
    {
        byte[] data;
        short[] toneData;
        byte soundFormat;
        Object soundItem;

        // Six slots, so sound ids 0..5 are addressable by playSound.
        GMIDlet.soundData = new Object[6];

        // Each record is a format byte, its payload, a short id count, that many byte ids, and a
        // trailing short that is read and discarded.
        for (int itemCount = dis.readShort(); itemCount-- > 0;)

            try
            {
                soundItem = null;

                switch (soundFormat = dis.readByte())
                {
                    case 4:
                        // create the sound
                        soundItem = data = new byte[dis.readShort() + 1];
                        dis.readFully(data);
                        break;

                    case 5:
                        (toneData = new short[3])[0] = dis.readByte();
                        toneData[1] = dis.readShort();
                        toneData[2] = dis.readByte();
                        soundItem = toneData;
                        break;

                    default:
                        // An unknown format ends the whole read; slots filled so far are kept.
                        return; /* invalid data */
                }

                int ids = dis.readShort();

                while (ids-- > 0)
                    soundData[ dis.readByte() ] = soundItem;

                dis.readShort();
            }
            catch (Exception e)
            {}
    }

    /**
     * The instance is registered as listener by playSound, but events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
    }


    /** Splits a string into lines */
    public static final String[] wrapText(String msg, int width, int font)
    {
        // Walks msg once, measuring each char with its advance plus tracking, and cuts a line when
        // the width would exceed width, at a '*', or at the end. E.g. width 20, every char 6 wide,
        // "ab cd": the width reaches 24 at 'c', so the line is cut at the space, giving "ab"; then
        // "cd" at the end.
        int lineStart = 0;
        int lastSpace = -1;
        int letterCount = 0;
        int lineWidth = 0;
        int word;

        Vector lines = new Vector();

        while (lineStart < msg.length())
        {
            byte br = 0;
            if (letterCount < msg.length())
            {
                // '*' forces a break and is dropped from the output, because the next line starts
                // one past it.
                if (msg.charAt(letterCount) == '*')
                    br = 1;

                if (msg.charAt(letterCount) == ' ')
                    lastSpace = letterCount;

                lineWidth += BitmapFont.charAdvance(font, msg.charAt(letterCount)) + BitmapFont.glyphTracking[font];
            }

            if (lineWidth > width || (br != 0) || (letterCount >= msg.length()))
            {
                word = letterCount;
                // On overflow the line ends at the last space, and that space is skipped by
                // lineStart = word + 1.
                if (lineWidth > width)
                    word = lastSpace;

                // When the last space lies before this line's start, the line is cut before the
                // character that overflowed, and no character is dropped.
                boolean forced = false;
                if (lineStart > word)
                {
                    word = Math.max(letterCount, lineStart + 1);
                    forced = true;
                }

                lines.addElement(msg.substring(lineStart, word));
                lineStart = forced ? word : word + 1;
                // Rewinding to lineStart-1 makes the increment below resume at lineStart with a
                // fresh width.
                letterCount = lineStart - 1;
                lineWidth = 0;
            }

            letterCount++;
        }
        String[] lineArr = new String[lines.size()];
        lines.copyInto(lineArr);

        return lineArr;
    }

    /**
     * Seeded from the clock at class load, so sequences differ between runs.
     */
    private static long seed = System.currentTimeMillis();

    // random
    private static int nextRandom(int range)
    {
        // The same 48-bit multiplier and increment as java.util.Random's generator.
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        // Returns the top range bits of the state, so range is a bit count: random(4) yields
        // 0..15.
        return (int) (seed >>> (48 - range));
    }

    // random
    public static final int random(int range)
    {
        return nextRandom(range);
    }

}
