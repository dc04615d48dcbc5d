/*
 * Full-screen MIDP canvas that records screen metrics, turns key events into a bitmask shared
 * through static fields, and draws the game on each repaint. create must run first: it sets
 * instance and the screen and world sizes that other classes read, and flushScreen depends on
 * instance. Presses and releases set and clear bits in keyState. Each release also feeds a
 * typed-code buffer that switches static flags, and paint overlays a blinking message that some
 * codes set. hideNotify stops painting and music; showNotify re-enables painting and schedules a
 * screen update.
 */
package game4;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	/**
	 * World values are the screen values in 8.8 fixed point (times 256), the unit TileMap uses for
	 * camera bounds.
	 */
	public static int worldWidth;
	public static int worldHeight;
	public static int worldCenterX;
	public static int worldCenterY;
	/**
	 * Bitmask of held keys: digit n uses bit 1 for 0 and 1 << (n + 1) for 1 to 9 (so value 2 is
	 * never set), # uses 4096, * uses 2048, and codes -7 and -6 use 16384 and 8192.
	 */
	public static int keyState;
	public static GameCanvas instance = null;
	/**
	 * keyState as it was just before the latest release cleared that key's bit.
	 */
	public static int prevKeyState = 0;
	/**
	 * Bit of key 1, 2 or 3 (or the UP action) while it auto-repeats, else 0; a press clears it
	 * once keys 1, 2 and 3 are all up.
	 */
	public static int repeatKeyState = 0;
	/**
	 * Reset to 0 on every press and release; keyTapped requires it to be 4 or less at the press.
	 */
	public static int keyFrames = 0;
	public static boolean keyTapped = false;
	/**
	 * Key codes released since # started collection; checked once it holds 10 characters or * is
	 * released.
	 */
	private StringBuffer cheatBuffer = new StringBuffer(10);
	private boolean collectingCheat;
	public static boolean skipLevelCheat = false;
	public static boolean unlockAllCheat = false;
	public static boolean cheatToggleOne = false;
	public static boolean cheatToggleTwo = false;
	public static boolean cheatToggleThree = false;
	public static boolean cheatSlotOne = false;
	public static boolean cheatSlotTwo = false;
	public static boolean cheatSlotThree = false;
	public static boolean cheatSlotFour = false;
	public static boolean cheatEnabled = false;
	public static String message;
	public static String subMessage;
	public static boolean showSubMessage;
	/**
	 * Low 32 bits of the millisecond clock at which the current blink phase ends.
	 */
	public static int messageUntil = 0;
	public static boolean messageVisible = false;
	/**
	 * Phase changes so far; paint stops drawing the message once this reaches 11.
	 */
	public static byte messageBlinks;
	private static boolean pendingResume = false;

	public static final void create(Display display)
	{
		instance = new GameCanvas();
		display.setCurrent(instance);
		instance.setFullScreenMode(true);
		
		try
		{
			// Width and height are read only after this pause, with full-screen mode already
			// requested; an interrupted sleep is ignored.
			Thread.sleep(500L);
		}
		catch(Exception e)
		{
		}
		
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();
		// For a 240x320 screen: centre 120,160; world size 61440x81920; world centre 30720,40960;
		// textOffset 80 - 40 = 40.
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		worldWidth = screenWidth << 8;
		worldHeight = screenHeight << 8;
		worldCenterX = centerX << 8;
		worldCenterY = centerY << 8;
		GameLoop.textOffset = (centerY >> 1) - (centerY >> 2);
		
		//debug
		new StringBuffer().append("  - ").append(screenWidth).append("x").append(screenHeight).toString();
	}

	public final void paint(Graphics g)
	{
		// initialized is true between hideNotify and showNotify, so nothing is drawn while the
		// canvas is hidden.
		if(GameLoop.initialized)
			return;
		
		BitmapFont.graphics = g;
		GameLoop.render(g);
		
		// Each 200 ms phase flips visibility and counts one blink; starting visible at count 0,
		// the text shows in phases 0, 2, ... 10 and the overlay ends at 11. Phases advance only
		// while paints happen.
		if(cheatEnabled && messageBlinks < 11)
		{
			if((int) System.currentTimeMillis() < messageUntil)
			{
				if(messageVisible)
				{
					// Resets any clip left by render so the message can cover the whole screen.
					g.setClip(0,0,screenWidth,screenHeight);
					
					if(!showSubMessage)
					{
						BitmapFont.drawString(1,message,centerX,centerY,17);
					}
					else
					{
						// Anchor 17 is HCENTER | TOP, so the two lines sit half a line height
						// above and below the centre.
						BitmapFont.drawString(1,message,centerX,centerY - (BitmapFont.getLineHeight(1) >> 1),17);
						BitmapFont.drawString(1,subMessage,centerX,centerY + (BitmapFont.getLineHeight(1) >> 1),17);
					}
				}
			}
			else
			{
				messageBlinks++;
				messageUntil = (int) System.currentTimeMillis() + 200;
				messageVisible = !messageVisible;
			}
		}
	}

	public static final void flushScreen()
	{
		// serviceRepaints blocks until the requested paint has run, so progress drawn during
		// TileMap.load appears before loading continues.
		instance.repaint();
		instance.serviceRepaints();
	}

	public final void keyPressed(int keyCode)
	{
		// Known keys toggle their bit with XOR rather than setting it.
		switch(keyCode)
		{
			case 48:
			 	keyState ^= 1;
			 	
				break;
			case 49:
			 	keyState ^= 4;
			 	
				break;
			case 50:
			 	keyState ^= 8;
			 	
				break;
			case 51:
			 	keyState ^= 16;
			 	
				break;
			case 52:
			 	keyState ^= 32;
			 	
				break;
			case 53:
			 	keyState ^= 64;
			 	
				break;
			case 54:
			 	keyState ^= 128;
			 	
				break;
			case 55:
			 	keyState ^= 256;
			 	
				break;
			case 56:
			 	keyState ^= 512;
			 	
				break;
			case 57:
			 	keyState ^= 1024;
			 	
				break;
			case 35:
			 	keyState ^= 4096;
			 	
				break;
			case 42:
			 	keyState ^= 2048;
			 	
				break;
			case -7:
			 	keyState ^= 16384;
			 	
				break;
			case -6:
			 	keyState ^= 8192;
			 	
				break;
			default:
				// keys without a fixed code fall back to their game action
				switch(getGameAction(keyCode))
				{
					// Game actions UP, LEFT, RIGHT, DOWN and FIRE share the bits of keys 2, 4, 6,
					// 8 and 5.
					case 1:
						keyState ^= 8;
						
						break;
					case 2:
					 	keyState ^= 32;
					 	
						break;
					case 5:
					 	keyState ^= 128;
					 	
						break;
					case 6:
					 	keyState ^= 512;
					 	
						break;
					case 8:
					 	keyState ^= 64;
				}
		}
		
		// A quick re-press of the same keys: press 5 gives 64, release stores prev 64 and clears
		// it; pressing 5 again within 4 frames gives 64 == 64, so keyTapped is true.
		keyTapped = keyState == prevKeyState && keyFrames <= 4;
		keyFrames = 0;
		
		// Repeat state lives only while one of keys 1, 2 or 3 is held.
		if(((keyState & 0x4) == 0) && ((keyState & 0x8) == 0) && ((keyState & 0x10) == 0))
			repeatKeyState = 0;
		
		// Finishes the resume started by showNotify on the first press when no sound is playing.
		if(pendingResume && GMIDlet.currentSoundId < 0)
		{
			GameUtil.updateScreen();
			pendingResume = false;
		}
	}

	public final void keyRepeated(int keyCode)
	{
		// Repeats of keys 1, 2, 3 or UP replace repeatKeyState with that single bit; any other
		// repeat clears it.
		switch(keyCode)
		{
			case 49:
				repeatKeyState = 4;
				
				return;
			case 50:
				repeatKeyState = 8;
				
				return;
			case 51:
				repeatKeyState = 16;
				
				return;
		}
		
		switch(getGameAction(keyCode))
		{
			case 1:
				repeatKeyState = 8;
				break;
			default:
				repeatKeyState = 0;
		}
	}

	public final void keyReleased(int keyCode)
	{
		String str;
		
		// Releasing # starts collection without storing itself; later releases of any key append
		// their code cast to char.
		if(collectingCheat)
		{
			cheatBuffer.append((char) keyCode);
			
			// The stored code is checked once 10 characters are held or * is released; any other
			// release only appends.
			if((cheatBuffer.length() != 10) && (keyCode != 42))
			{
				if((cheatBuffer.length() > 10) || (keyCode == 42))
				{
					//debug
					cheatBuffer.toString();
					
					cheatBuffer.setLength(0);
					collectingCheat = false;
				}
			}
			else
			{
				// The comparisons run in order and the first match wins; most act only while
				// cheatEnabled is set.
				str = cheatBuffer.toString();
				
				if(str.equals("865625255*") && cheatEnabled)
				{
					unlockAllCheat = true;
					messageUntil = (int) System.currentTimeMillis() + 200;
					messageVisible = true;
					messageBlinks = 0;
					message = "UNLOCK ALL!";
					showSubMessage = false;
				}
				else if(str.equals("56*") && cheatEnabled)
					skipLevelCheat = true;
				else if(str.equals("4636633*") && cheatEnabled)
					cheatToggleOne = !cheatToggleOne;
				else if(str.equals("6224463*") && cheatEnabled)
					cheatToggleTwo = !cheatToggleTwo;
				else if(str.equals("78737*") && cheatEnabled)
					cheatToggleThree = !cheatToggleThree;
				else if(str.equals("23372673*") && cheatEnabled)
				{
					GameUtil.bestDamages[0] += 10000;
					GameUtil.updateProgress();
				}
				else if(str.equals("7283*") && cheatEnabled)
					GameUtil.writeStoreRecord(GameUtil.serialize(false));
				else if(str.equals("74935369*"))
				{
					// This code does not require cheatEnabled: it compares the month and day
					// fields of the startup time's toString form, and on a match turns
					// cheatEnabled on with a two-line message.
					str = GMIDlet.startTime.toString();
					if(str.substring(4,7).equals("Jun") && str.substring(8,10).equals("29"))
					{
						messageUntil = (int) System.currentTimeMillis() + 200;
						messageVisible = true;
						messageBlinks = 0;
						message = "IT'S PIXELFOX'S";
						subMessage = " BIRTHDAY TODAY!";
						cheatEnabled = true;
						showSubMessage = true;
					}
				}
				else if(str.equals("01*") && cheatEnabled)
					cheatSlotOne = true;
				else if(str.equals("02*") && cheatEnabled)
					cheatSlotTwo = true;
				else if(str.equals("03*") && cheatEnabled)
					cheatSlotThree = true;
				else if(str.equals("04*") && cheatEnabled)
					cheatSlotFour = true;
				else if(str.equals("000*") && MenuController.prevNode == MenuController.mainNode)
				{
					// Reached only when the previous menu node is the main node; turning it on
					// starts the blinking message.
					cheatEnabled = !cheatEnabled;
					
					if(cheatEnabled)
					{
						messageUntil = (int) System.currentTimeMillis() + 200;
						messageVisible = true;
						messageBlinks = 0;
						message = "CHEATER!!!";
						showSubMessage = false;
					}
				}

				// The buffer is emptied after every check, whether or not a code matched.
				cheatBuffer.setLength(0);
				collectingCheat = false;
			}
		}
		else if(keyCode == 35)
			collectingCheat = true;
		
		// Captured before this key's bit is cleared, so keyPressed can compare the next press
		// against it.
		prevKeyState = keyState;
		keyFrames = 0;
		
		// Clears the released bit with its complement mask (-2 is ~1, -5 is ~4, and so on); fixed
		// codes return before the game-action lookup.
		switch(keyCode)
		{
			case 48:
			 	keyState &= -2;
			 	
				return;
			case 49:
			 	keyState &= -5;
			 	
				return;
			case 50:
			 	keyState &= -9;
			 	
				return;
			case 51:
			 	keyState &= -17;
			 	
				return;
			case 52:
			 	keyState &= -33;
			 	
				return;
			case 53:
			 	keyState &= -65;
			 	
				return;
			case 54:
			 	keyState &= -129;
			 	
				return;
			case 55:
			 	keyState &= -257;
			 	
				return;
			case 56:
			 	keyState &= -513;
			 	
				return;
			case 57:
			 	keyState &= -1025;
			 	
				return;
			case 35:
			 	keyState &= -4097;
			 	
				return;
			case 42:
			 	keyState &= -2049;
			 	
				return;
			case -7:
			 	keyState &= -16385;
			 	
				return;
			case -6:
			 	keyState &= -8193;
			 	
				return;
		}
		
		switch(getGameAction(keyCode))
		{
			case 1:
				keyState &= -9;
				
				return;
			case 2:
			 	keyState &= -33;
			 	
				return;
			case 5:
			 	keyState &= -129;
			 	
				return;
			case 6:
			 	keyState &= -513;
			 	
				return;
			case 8:
			 	keyState &= -65;
		}
	}

	public final void hideNotify()
	{
		try
		{
			GameLoop.initialized = true;
			GMIDlet.stopMusic();
			keyState = 0;
			// In an overlay state the game is sent to state 5 with the exit menu open, and
			// showNotify then skips its screen update.
			if(GameLoop.isOverlayState())
			{
				GameLoop.nextState = 5;
				MenuController.openNode(MenuController.exitNode);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void showNotify()
	{
		try
		{
			GameLoop.initialized = false;
			keyState = 0;
			// The next key press completes the resume once no sound is playing.
			pendingResume = true;
			if(GameLoop.nextState != 5)
				GameUtil.updateScreen();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
