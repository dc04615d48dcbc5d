/*
 * Plays one sound at a time from a slot table that loadSounds fills. A slot holds either encoded
 * audio, played through an MMAPI Player, or a short note/duration/volume triple for
 * Manager.playTone. currentPlayer and currentSound are shared static state: playSound stops the
 * previous player before starting another. Slots 0 and 1 loop and are not restarted while already
 * playing. The low two bits of MainCanvas.opt_bitmask switch sound off when 0 and otherwise choose
 * the volume level.
 */
package game5;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
    /**
     * This instance is only registered as a PlayerListener, and playerUpdate ignores every event.
     */
    private static final SoundManager instance = new SoundManager();
    /**
     * Volume percentages for levels 1 to 3; callers index them with level - 1.
     */
    public static final byte volumeLevels[] = {
	33, 66, 100
    };
    public static Object sounds[];
    private static final String mimeSubtypes[] = {
	"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };
    private static Player currentPlayer;
    public static int currentSound = -1;

    public static final void setVolume(int i)
    {
	if(currentPlayer == null || currentPlayer.getState() != Player.STARTED)
	    return;
	VolumeControl volume;
	if((volume = (VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl")) != null)
	    volume.setLevel(volumeLevels[i - 1]);
    }
    public static final void stopSound()
    {
        if (currentSound >= 0 && currentPlayer != null)
	{
	    try{ currentPlayer.stop(); } catch (Exception e) {}
	    try{ currentPlayer.deallocate(); } catch (Exception e) {}
	    try{ currentPlayer.close(); } catch (Exception e) {}
	    currentPlayer = null;
	}

	currentSound = -1;
    }
	
    public static final void playSound(int i)
    {
		if ((MainCanvas.opt_bitmask & 3) == 0)
	    	return;

		try
		{
	    	if (sounds == null || i < 0 || i >= sounds.length || sounds[i] == null)
			{
		    	// Asking for slot 1 when it is empty still stops whatever is playing.
		    	if (i == 1 && currentSound >= 0)
					stopSound();
		   		return;
			}
			
			if (currentSound >= 0 && currentPlayer != null)
			{
		    	// Slot 0 or 1, already playing, is left running instead of being restarted.
		    	if (currentSound == i && (i == 0 || i == 1) && currentPlayer.getState() == Player.STARTED)
					return;
		    	stopSound();
			}
			if (sounds[i] instanceof byte[])
			{
		    	byte[] data;
		    	// The last byte selects the MIME subtype and is not part of the audio data.
		    	InputStream stream = new ByteArrayInputStream(data = (byte[])sounds[i], 0, data.length - 1);

		    	Player player = null;
				 try
				 {
		    		(player = Manager.createPlayer(stream, "audio/" + mimeSubtypes[data[data.length - 1]])).realize();
			    	player.prefetch();
		    		player.addPlayerListener(instance);
			    	// A loop count of -1 repeats without end, so slots 0 and 1 play until stopped.
			    	player.setLoopCount(i == 1 || i == 0 ? -1 : 1);
			    	VolumeControl vol;
			    	if ((vol = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null)
						vol.setLevel(volumeLevels[(MainCanvas.opt_bitmask & 3) - 1]);
		    		player.start();
		    		currentSound = i;
			    	currentPlayer = player;
				}
				catch (Exception e)
				{
				    // If createPlayer itself threw, player is still null, and the close attempt
				    // fails inside its own try.
				    try{ player.close(); } catch (Exception ex) {}
				}
				finally
				{
				    try{ stream.close(); }catch (IOException ex) {}
				}
			 }
		    else
			{
		    	short[] tones = (short[])sounds[i];
				try{ Manager.playTone(tones[0], tones[1], tones[2]); } catch (Exception e) {}
			}
		}
		catch (Exception e) {}
    }

    public static final void loadSounds(DataInputStream is) throws IOException
    {
	sounds = new Object[7];
	Object arr = null;

	for(int i = is.readShort(); i-- > 0; )
	{
		try
	    {
			byte type;
	    	switch(type = is.readByte())
	    	{
			case 4: // encoded audio data followed by its MIME subtype index
	    	{
				int len;
		    	// One extra byte is read after the audio data; playSound uses it as the MIME
		    	// subtype index.
		    	arr = new byte[(len = is.readShort()) + 1];
		    	is.readFully((byte[])arr);
				break;
	    	}
			case 5: // tone: note, duration, volume
	    	{
			short temp[];
			(temp = new short[3])[0] = (short)is.readByte();
			temp[1] = is.readShort();
			temp[2] = (short)is.readByte();
			arr = temp;
			break;
			}
			default:
		   		return;
		}

		for(int j = is.readShort(); j-- > 0; )
				sounds[is.readByte()] = arr;
		
		is.readShort();
		}
		catch(Exception e)
		{}
    	}
    }

    public final void playerUpdate(Player player, String event, Object eventData) {}

}
