package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one Player at a time, created from MIDI bytes read in loadSources. Its state is kept in
 * playerStates[playerNr], not read from the Player.
 */
public final class SoundPlayer implements PlayerListener
{   
    /** whether the end of media marks the player as prefetched (single playback) */
    private boolean playerUpdateEndOfMedia = true;
    
    /** is player enabled for playing */
    private boolean enabled = true;

    /** number of available player instances */
    private static final int PLAYERS = 1; 
    
    /** current player Nr */
    public static int playerNr = 1; 
    
    /** last Sound ID */
    public int currentSound = -1;
    
    /** current volume level */
    public int volume = 100;
    
    /** the state of each player */
    public int[] playerStates; 
    
    /** index of the current sound (internal midi title IDs) */
    private int soundIndex = 0;        

    /** names of the midi sounds */
    private String[] resourcePaths = null;                     

    /** the sound data */
    private byte[][] soundData = null;

    /** current mobile audio / midi player */
    private Player player;

    /** 
     * reads the sound data of the given files
     * @return success of operation
     */
    public final synchronized boolean
    loadSources(String[] filenames)
    {
        try
        {
            resourcePaths = new String[filenames.length];
            for(int i=0; i<filenames.length; i++)
            {
                // "x" becomes "/x.mid", which readSoundBytes then resolves to "/b/x.mid".
                resourcePaths[i] = ((filenames[i].indexOf('/') != 0) ? "/" : "") + filenames[i] + ".mid";
                new StringBuffer().append("sound player: ").append(resourcePaths[i]).toString();
            }
            // Sized PLAYERS+2 so that index playerNr = 1 is in range.
            playerStates = new int[PLAYERS+2];

            soundData = new byte[resourcePaths.length][];
            for (int i=0; i<resourcePaths.length; i++)
                soundData[i] = readSoundBytes(resourcePaths[i]);
                
        }
        catch(Exception e)
        {
            new StringBuffer().append("Error: SoundPlayer, no sources: ").append(e).toString();
            return false;
        }
        return true;
    }
    
    /** allocates a Sound Player by realizing the Player
     * @return success of operation
     */
    private synchronized boolean
    allocatePlayer(int playerId)
    {
        try
        {
            InputStream is = openStream(playerId);
            player = Manager.createPlayer(is, "audio/midi");
            // Each step is guarded on its own, so a failing realize or prefetch does not prevent
            // listener registration; start() later realizes and prefetches as needed.
            try
            {
                player.realize();
            }
            catch (Exception e) {}
            try
            {
                player.prefetch();
            }
            catch (Exception e) {}
            try
            {
                player.addPlayerListener(this);
            }
            catch (Exception e) {}
            try
            {
                is.close();
            }
            catch (Exception e) {}
            // Reapplies the stored level, since every player is newly created.
            setVolume(volume);
            Thread.yield();
		} 
		catch(Exception e)
		{
	            new StringBuffer().append("Error: playerAllocate(").append(playerId).append("), no sources: ").append(e).toString();
        	    return false;
		}
        return true;
    }    

    /** starts playback of an MIDI audio / music
     * @param soundIndex the index of the sound which will be played
     * @param loops the loop count passed to the player
     */
    private synchronized boolean
    startPlayback(int soundIndex, int loops)
    {
        // Disabled playback reports success, so callers don't treat it as an error.
        if (!enabled) return true;

        stop();
        try
        {
            if (getState() == Player.STARTED) return false;
            if (currentSound != soundIndex) releasePlayer();

            if (null == player || (Player.STARTED != getState() && Player.PREFETCHED != getState()))
                if (! allocatePlayer(soundIndex)) return false;
            
            // A count of 1 plays once; -1 loops until stopped.
            player.setLoopCount(loops);
            player.start();

            // playerStates is written only here, in releasePlayer and in playerUpdate.
            playerStates[playerNr] = Player.STARTED;
            currentSound = soundIndex;
        }
        catch(Exception e)
        {
            if (null != player) playerStates[playerNr] = Player.PREFETCHED;
            releasePlayer();
            new StringBuffer().append("Error: play(): ").append(e).toString();
            return false;
        }

        return true;
    }

    /**
     * stops the sound playback for all players and closes them after that
     */
    public final synchronized void
    stop()
    {
        releasePlayer();
    }

    /**
     * stops the sound playback of the current player, then deallocates and closes it
     */
    private synchronized void
    releasePlayer()
    {
        try
        {
            // Only a player recorded as STARTED or PREFETCHED is torn down; otherwise the
            // reference is kept.
            if (null == player || (Player.STARTED != getState() && Player.PREFETCHED != getState())) return;
            if (Player.STARTED == getState()) 
            {
            	try { player.stop(); } 
                catch (Exception e) { }
            }
            try { player.removePlayerListener(this); } 
            catch (Exception e) { }

            try { player.deallocate(); } 
            catch (Exception e) { }
            try { player.close(); } 
            catch (Exception e) { }
            player = null;
            playerStates[playerNr] = Player.CLOSED;

            try 
            {
                // Every release blocks the caller for 200 ms, and that includes each startPlayback
                // through stop().
                Thread.sleep(200);
            } 
            catch (Exception e) { }
        }
        catch(Exception e)
        {
            new StringBuffer().append("Error: close(int playerNr): ").append(e).toString();
        }
    }

    /**
     * @return the state of a player
     */
    public final int
    getState()
    {
    	if (null == player)
    		return Player.CLOSED;
    	return playerStates[playerNr];
    }
    
    /**
     * changes the audio volume
     * @param volume the volume to set for the audio player
     */
    public final synchronized void
    setVolume(int volume)
    {
        try
        {
            this.volume = volume;
            // With no player this throws and is ignored, but the level is kept and applied in
            // allocatePlayer.
            VolumeControl vc = (VolumeControl) ((Controllable)player).getControl("VolumeControl");
            vc.setLevel(volume);
        }
        catch(Exception e)
        {
        }
    }

    /*
     * playOnce()
     * plays the sound with the given index a single time
     */
    public final boolean
    playOnce(int index)
    {
	if(index < 0) return false;

  playerUpdateEndOfMedia = true;

  if(!startPlayback(index, 1)) return false;
	else return true;
    }

    /*
     * close2()
     * releases the current player
     */
	public final void close2()
	{
	    releasePlayer();
	}

  /*
   * playLooped()
   * plays the sound with the given index endlessly
   */
	public final boolean
  playLooped(int index)
  {
  if(index < 0) return false;

  this.soundIndex = index;
  playerUpdateEndOfMedia = false;

  if(!startPlayback(soundIndex, -1)) return false;
  else return true;
  }

  /*
   * resume()
   * restarts the last looped sound
   */
  public final boolean
  resume()
  {
	  if(!startPlayback(soundIndex, -1)) return false;
	  else return true;
  }

  /*
   * halt()
   * releases the current player
   */
	public final void halt()
	{
	    releasePlayer();
	}

  /*
   * playerUpdate()
   * event handling for the sound player
   */
	public final void
	playerUpdate(Player player, String event, Object eventData)
	{
	    new StringBuffer().append("event: ").append(event).toString();
	    try
	    {
                if(event == PlayerListener.END_OF_MEDIA && playerUpdateEndOfMedia)
                {
                    // Single playback records PREFETCHED at the end, so the next release still
                    // closes the player.
                    playerStates[playerNr] = Player.PREFETCHED;
			}
                else if(event == "deviceUnavailable")
                {
            	  	try 
            	  	{
            	  		// Runs on the listener's callback thread, which is then blocked for one
            	  		// second.
            	  		releasePlayer();
            	        Thread.sleep(1000);
            	        Thread.yield();
            	  	}
					catch (Exception e) { return; }
                }
		}
		catch(Exception e) { }
    }

    /**
     * reads a sounds file
     * @param filename name of the file inside the jar
     */
    private byte[]
    readSoundBytes(String filename)
    {
        InputStream resIn = null;
        byte[] data = null;
	
        try
        {
            String path = (filename.indexOf('/') == 0 ? "/b" : "/b/") + filename;
            System.out.println(path);
            resIn = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int c;
            // Reads byte by byte. On any failure, including a missing resource, null is returned.
            while ((c=resIn.read()) >= 0)
            {
                bout.write(c);
            }
            data = bout.toByteArray();
            resIn.close();
            System.gc();
        }
        catch(Exception e)
        {
            new StringBuffer().append("Error: readDataFromJar(").append(filename).append("): ").append(e).toString();
        }
		return data;
    }

    /**
     * returns an input stream on the data of the specified sound
     * @param soundNr the index of the sound
     */
    private InputStream
    openStream(int soundNr)
    {
        return new ByteArrayInputStream(soundData[soundNr]);
    }


    /**
     * enables or disables the sound player
     * if disabled, no playback will occur
     * @param enabled is the sound player enabled
     */
    public final void
    setEnabled(boolean enabled)
    {
        this.enabled = enabled;
	    
        if(! this.enabled)
        {
            // Both calls release the same player; the second returns at once once player is null.
            halt();
            close2();
            
            try
            {
                Thread.sleep(100);
            } 
            catch(Exception e){ }
        }
    }
}
