/*
 * Plays audio from a table of realized Players (sounds), reached through soundIndex, which maps
 * sound ids 0..16 to table slots. init allocates soundIndex and chooses the volume table, and
 * readSounds then builds the Players and fills the mapping. playSound2 treats ids up to 7 as music
 * and higher ids as effects. It tracks one music and one effect player through musicPlayerIndex
 * and sfxPlayerIndex, which stopAll clears. setVolume picks a level 1..3, and on some platforms
 * playerUpdate reasserts that level after volume change events.
 */
package sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The single INSTANCE is the listener attached to every Player this class creates or starts.
 */
public final class SoundManager implements PlayerListener
{
    // Instance
    private static final SoundManager INSTANCE   = new SoundManager();

    /**
     * Both flags are set by init from the platform prefix; either one switches volumeTable and
     * enables the correction in playerUpdate.
     */
    public static boolean              sonyVolumeQuirk   = false;
    public static boolean              sonyZ750VolumeQuirk   = false;

    // Sounds and sound id to sound index mapping
    public static Object[]             sounds;
    /**
     * A slot holding -1 means the id has no sound; readSounds writes real indexes into it.
     */
    private static int[] soundIndex = null;

    
    /**
     * Levels 1..3 map to VolumeControl levels 33, 66 and 100.
     */
    public static byte[] volumeTable = { 0x21, 0x42, 0x64 };

    /**
     * -1 means setVolume has not run, so startPlayer leaves the device volume alone.
     */
    private static int volume = -1;

    public static final void setVolume(int level)
    {
        // level must be 1..3; otherwise the array access throws. Only a currently started music
        // player gets the new level at once; later players get it in startPlayer.
        volume = volumeTable[level - 1];

        applyVolume(musicPlayerIndex, volume);
    }

    
    public static final void init()
    {            
        // Allocated only once, so calling init again keeps mappings already read by readSounds.
        if(soundIndex==null)
        {
            soundIndex = new int[17];
            for(int i=0; i<soundIndex.length; i++)
            {
                soundIndex[i] = -1;
            }
        }
        
        // Platform-specific volume fix
        String tmpPlatform;
        
        try
        {
            // Any exception while reading the property leaves the default table and both flags
            // false.
            if( (tmpPlatform=System.getProperty("microedition.platform") ) != null)
            {
               tmpPlatform.toUpperCase().startsWith("SONYERICSSONK770");
               tmpPlatform.toUpperCase().startsWith("SONYERICSSONK850I");
               
               sonyVolumeQuirk = tmpPlatform.toUpperCase().startsWith("SONYERICSSONW910I");
               
               sonyZ750VolumeQuirk = tmpPlatform.toUpperCase().startsWith("SONYERICSSONZ750I");
               
               if(sonyVolumeQuirk || sonyZ750VolumeQuirk)
               {
                   // For the two quirk platforms the levels become 55, 75 and 99.
                   volumeTable = new byte[]{ 0x37, 0x4B, 0x63 };                   
               }
               
               // platform-specific quirks
               if(tmpPlatform.toUpperCase().startsWith("NOKIA6288"))
               {
                   // This platform gets levels 5, 55 and 100 without enabling the playerUpdate
                   // correction.
                   volumeTable = new byte[]{ 0x5, 0x37, 0x64 };
               }
            }
        }
        catch(Exception e){}
    }

    private static final void applyVolume(int index, int volume)
    {
        VolumeControl tmpVolume;
        
        // An index of -1 means no player; sounds must already be filled by readSounds.
        if(index>=0 && sounds[index]!=null)
        {
            // Players that are not started are skipped.
            if( ((Player)sounds[index]).getState() == Player.STARTED )
            {                   
                if( (tmpVolume=(VolumeControl)((Player)sounds[index]).getControl("VolumeControl") ) != null)
                {                                                       
                    tmpVolume.setLevel(volume);                         
                    //#mif DEBUG_LOGGING
                       new StringBuffer().append("Player(").append(index).append(") vol ").append(volume).append(" set.").toString();
                       //#endif
                }
            }
        }
    }

    /**
     * Stops and deallocates, but does not close, so the Player stays in sounds and can be started
     * again by a later playSound2. It acts only on a started player, and each step has its own
     * try.
     */
    private static final void stopPlayer(int index)
    {
        //#mif DEBUG_LOGGING
        new StringBuffer().append("Stopping player: ").append(index).toString();
        //#endif
        
        if(index>=0 && (sounds[index]!=null) )
        {
            if ( ( (Player) sounds[index]).getState() == Player.STARTED)
            {
                try
                {
                    ( (Player) sounds[index]).stop();
                }
                catch (Exception e){
                    //#mif DEBUG_LOGGING
                    new StringBuffer().append("stopPlayerExc1: ").append(e.toString()).toString();
                    //#endif
                }
                
                try {
                    ( (Player) sounds[index]).deallocate();
                }
                catch (Exception e){
                    //#mif DEBUG_LOGGING
                    new StringBuffer().append("stopPlayerExc2: ").append(e.toString()).toString();
                    //#endif
                }
                
            }
        }
    }

    // MIME subtypes by format index
    private static final String[]      soundExtensions = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

    // Player indexes
    public static volatile int musicPlayerIndex             = -1;
    public static int sfxPlayerIndex                = -1;

    
    // control/mode-specific looping
    private static final void setLoopMode(Player player,  int snd) throws Exception
    {
        // Sound 0 and Settings.LOOP_SOUND_ID loop indefinitely; everything else plays once.
        int loopCount = 1; /* play loop = 1 times */
        if (snd == Settings.LOOP_SOUND_ID  || snd==0)
        {
            loopCount = -1; // loop indefinitely
        }
        
        //#mif DEBUG_LOGGING
        new StringBuffer().append("handleLoop() : ").append(loopCount).toString();
        //#endif
        player.setLoopCount(loopCount);
    }
    // stop playing
    public static final void stopAll()
    {
        stopBothPlayers();
    }

    // stop playing
    private static final void stopBothPlayers()
    {
        stopPlayer(musicPlayerIndex);
        
        stopPlayer(sfxPlayerIndex);

        // Both indexes are cleared even when a player was not in the started state.
        sfxPlayerIndex = -1;
        musicPlayerIndex = -1;
    }

    // Plays a sound.
    public static final void playSound2(int snd)
    {        
        // Ids outside 0..16 or unmapped in soundIndex are ignored.
        if( (SoundManager.soundIndex!=null) && ( (snd >= 0) && (snd < SoundManager.soundIndex.length) && ( SoundManager.soundIndex[snd]>=0) ) )
        {            
            // is sound disabled?
            if(Settings.getOption(1)==0)            
            {                
                return;
            }

            //#mif DEBUG_LOGGING
            new StringBuffer().append("-- playSound(").append(snd).append(") --").toString();
            //#endif

            byte mode;
            // mode 0 = music only, mode 1 = sfx only
            if ( ((mode=Settings.getOption(2))==0 && snd>7) || (mode==(byte)1 && snd<=7) )
            {
                return;
            }

            boolean isSfx = (snd > 7);
            //#mif DEBUG_LOGGING
            new StringBuffer().append("isSfx : ").append(isSfx).toString();
            //#endif

            int index = soundIndex[snd];
            //#mif DEBUG_LOGGING
            new StringBuffer().append("Sound ID ").append(snd).append(" maps to #").append(index).toString();
            //#endif

            try
            {
                // load sound. Bomb out if not found.
                if (SoundManager.sounds[index] instanceof byte[])
                {
                    // A raw byte[] slot is turned into a Player on first use and replaced in the
                    // table, and a failed conversion leaves null and plays nothing.
                    SoundManager.sounds[index] = loadSound2(index);
                    if(SoundManager.sounds[index]==null)
                    {
                        return;
                    }
                }
                
                if (isSfx)
                {
                    // An effect is dropped rather than interrupting one that is still running.
                    if (sfxPlayerIndex >= 0 && sounds[sfxPlayerIndex] != null)
                    {
                        if ( ( (Player) sounds[sfxPlayerIndex]).getState()
                                == Player.STARTED)
                        {
                            return; // play only one.
                        }
                    }
                }
                else
                {
                    // already playing?
                    if ( ( (Player) sounds[index]).getState() == Player.STARTED)
                    {
                        return;
                    }

                    // Only one music player is kept: the previous one is stopped before the new
                    // one starts.
                    stopPlayer(musicPlayerIndex);
               } // end music handling

                setLoopMode( (Player) sounds[index], snd);                
                
                // The index is recorded only when start succeeds, so stopPlayer later targets a
                // live player.
                if( startPlayer( (Player) sounds[index]) )
                {
                    if (isSfx)
                    {
                        sfxPlayerIndex = index;
                    }
                    else
                    {
                        musicPlayerIndex = index;
                    }
                        
                }
                else
                {
                        new StringBuffer().append(" sound #").append(index).append(" did not start").toString();

                        try { ((Player)sounds[index]).removePlayerListener(INSTANCE); } catch(Exception e2){}
                         // startPlayer has already closed this player; with a null slot, later
                         // requests for the same id end in the outer catch.
                         sounds[index] = null; // mark as unrealized

                        if (isSfx)
                        {
                            sfxPlayerIndex = -1;
                        }
                        else
                        {
                            musicPlayerIndex = -1;
                        }
                    }
            }
            catch (Exception e)
            {
                //#mif DEBUG_LOGGING
                new StringBuffer().append("playSndEXC!!!: ").append(e.toString()).toString();
                //#endif
            }
        }
        else
        {
            //#mif DEBUG_LOGGING
            new StringBuffer().append("Unknown snd id: ").append(snd).append(", returning").toString();
            //#endif

        }
    }
    
    /**
     * Order matters: the listener is attached, the player is prefetched, the stored volume is
     * applied, then it starts. On any failure the listener is removed and the player closed, and
     * false is returned.
     */
    private static boolean startPlayer(Player player)
    {
        VolumeControl tmpVolume;

        if(player!=null)
        {
            try
            {
                player.addPlayerListener(INSTANCE);

                //#mif DEBUG_LOGGING
                new StringBuffer().append("STATE: ").append(player.getState()).toString();
                //#endif

                player.prefetch();

                // Volume is applied only after setVolume has chosen a level.
                if(volume>=0)
                {
                    tmpVolume = (VolumeControl)((Controllable)player).getControl("VolumeControl");

                    if(tmpVolume!=null)
                    {
                         tmpVolume.setLevel(volume);

                        //#mif DEBUG_LOGGING
                        new StringBuffer().append("vol set: ").append(volume).toString();
                        //#endif
                    }
                }

                player.start();

                return true;
            }
            catch (Exception e)
            {//#mif DEBUG_LOGGING
                new StringBuffer().append("startsndEXC1: ").append(e.toString()).toString();
             //#endif
            }

        }

        if(player!=null)
        {
            // remove player listener attached earlier
            try {player.removePlayerListener(INSTANCE); } catch(Exception e){
               //#mif DEBUG_LOGGING
                new StringBuffer().append("startsndEXC2: ").append(e.toString()).toString();
                //#endif
                
            }

            // release the player
            try {player.close();} catch(Exception e){
                //#mif DEBUG_LOGGING
                new StringBuffer().append("startsndEXC3: ").append(e.toString()).toString();
                //#endif
               
            }
        }

        return false;
    }

    /**
     * Returns a realized Player, or null when the data cannot be realized.
     */
    private static final Player loadSound2(int index)
    {
        //#mif DEBUG_LOGGING
        new StringBuffer().append("loadSound(#").append(index).append(")").toString();
        //#endif
        return createPlayer((byte[]) SoundManager.sounds[index]);
    }

    // last byte of the data holds the MIME subtype index
    private static final Player createPlayer(byte[] sound)
        {
            
            InputStream inputStream;
            String mimeType;
                        
            // The final byte is the MIME index, e.g. 4 selects "audio/x-tone-seq", and is kept out
            // of the stream.
            inputStream = new ByteArrayInputStream(sound, 0, sound.length - 1);
    
            Player tmp = null;
    
            try
            {
                mimeType = "audio/" + soundExtensions[sound[sound.length-1]];            
    
                tmp = Manager.createPlayer(inputStream, mimeType);            
                // Realizing here lets playSound2 start the player later with only prefetch and
                // start.
                tmp.realize();
    
                tmp.addPlayerListener(INSTANCE);
    
                return tmp;
            }
            catch (Exception e)
            {
                //#mif DEBUG_LOGGING
                new StringBuffer().append("realize EXC: ").append(e.toString()).toString();
                //#endif
    
                try {tmp.close();tmp=null;} catch(Exception e2){}
                // tmp may still be null if creation threw; the exception from close is swallowed.
                return null;
            }
            finally
            {
                try
                {
                    // The stream is closed after realize on both success and failure.
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

    // read sound data
    public static final void readSounds(DataInputStream dis) throws IOException
    {
        byte soundFormat;
        short[] toneData;
        Object soundItem;

        // count sizes sounds, one slot per record in file order.
        short count = dis.readShort(), dataSize;
       
        //#mif DEBUG_LOGGING
        new StringBuffer().append("- reading ").append(count).append(" sounds -").toString();
        //#endif
        
        SoundManager.sounds = new Object[count];
        for (int i = 0; i < count; i++)
        {
            soundItem = null;
            
            try
            {
                switch (soundFormat = dis.readByte())
                {
                    case 4:
                        // create the sound
                        soundItem = new byte[(dataSize = dis.readShort()) + 1];
                        dis.readFully( (byte[]) soundItem);
                        break;

                    case 5:
                        (toneData = new short[3])[0] = dis.readByte();
                        toneData[1] = dis.readShort();
                        toneData[2] = dis.readByte();
                        soundItem = toneData;
                        break;

                    default:
                        // An unknown format stops reading; later slots stay null and their ids
                        // stay unmapped.
                        return; /* invalid data */
                }
                
                
                int idCount = dis.readShort();
                
                // A tone (format 5) gets no Player here, so its slot stays null like a failed load.
                Player sndPlayer = soundFormat == 4 ? createPlayer((byte[])soundItem) : null;

                // A failed createPlayer stores null, which playSound2 then treats as unplayable.
                SoundManager.sounds[i] = sndPlayer;

                while(idCount-->0)
                {
                    // Each byte id indexes soundIndex, so it must be 0..16; several ids may share
                    // one slot.
                    byte tmp = dis.readByte();
                    
                    //#mif DEBUG_LOGGING
                    new StringBuffer().append("Sound ID:").append(tmp).append(" maps to sound #").append(i).toString();
                    //#endif

                    SoundManager.soundIndex[tmp] = i;
                }

                // Trailing short is read only to keep the stream aligned.
                dis.readShort();
            }
            catch (Exception e)
            {
            }

        } // end sound loop
    }

    /**
     * Only on the two quirk platforms, a "volumeChanged" event reasserts the chosen level plus
     * one. E.g. with volume 75 the player is set back to 76; once it reads 76, the check stops the
     * setLevel call from repeating.
     */
    public final void playerUpdate(Player tmpPlayer, String event, Object eventData)
    {
        
        VolumeControl tmpVolume;
                
        //#mif DEBUG_LOGGING
        new StringBuffer().append("-- PLUPD: ").append(event).append(" at ").append(System.currentTimeMillis()).toString();
        //#endif                
        
        if(sonyVolumeQuirk || sonyZ750VolumeQuirk)
        {
            if(event.equals("volumeChanged"))
            {
                if( (tmpVolume = (VolumeControl)((Controllable)tmpPlayer).getControl("VolumeControl")) != null)
                {
                    int tmp;

                    //#mif DEBUG_LOGGING
                    new StringBuffer().append("getLeveL: ").append(tmp = tmpVolume.getLevel()).toString();
                    //#endif

                   if(tmp!=volume+1)
                    {
                       tmpVolume.setLevel(volume+1);
                    }
                }
            }
        }              
    }
}
