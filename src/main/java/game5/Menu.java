/*
 * Keeps a vertical list of MenuItem entries, the scroll window over it and the current selection.
 * It turns key codes into cursor moves, value cycling or actions for the listener, and paints a
 * header, a footer line, soft-key labels, scroll arrows and the visible items. Call resetSelection
 * after filling the list: it computes visibleCount and picks the first selectable item, which
 * moveCursor and paint then rely on. The display, cursorSprite and animation thread are static and
 * shared by every menu, and run repaints the display for as long as paint keeps the thread
 * registered.
 */
package game5;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu implements Runnable
{	public static volatile Thread animationThread;
	public MainCanvas listener;
	public static MainCanvas display;
	public static Cursor cursorSprite;
	
	public boolean cyclic;
	public MenuItem owner;
	public MenuItem rightSoftKey;
	private String leftLabel, rightLabel;
	private Image leftIcon,rightIcon; 

    /**
     * 17 is Graphics.TOP | Graphics.HCENTER, so item text hangs from its top edge, centred on the
     * x translation set from centerX.
     */
    public int textAnchor = 17;
    public int centerX = 0;
    public int offsetY = -8;

    public Vector items = new Vector();

    public MenuItem selected;

    /**
     * -1 means nothing is selected; resetSelection and moveCursor keep it inside the list
     * otherwise.
     */
    public int selectedIndex = -1; 	
    public int firstVisible;
    /**
     * Number of items, counted from firstVisible, that fit in the list area; it is set by
     * updateVisibleCount and must be refreshed whenever firstVisible changes.
     */
    public int visibleCount = -1;
    public final int width; 	
    public int height; 	
    /**
     * A positive value replaces height - offsetY as the list area, and a negative value shrinks
     * that area by its size.
     */
    public int maxHeight = -1; 	
    public boolean animated; 	

    public int headerIndex = -1, footerIndex = -1; 

    /**
     * Bit 256 turns off wrap-around at the ends, bit 1 << 18 makes the select keys scroll down
     * while more items remain, and bit 1 << 17 puts the scroll arrows at a fixed y of 107.
     */
    public int flags; 		
    public boolean forceUpArrow, forceDownArrow; 

    public Menu(int w, int h, int headerIdx, int footerIdx)
    {	width = w;
        height = h;

        if (headerIdx >= 0) {
            headerIndex = headerIdx;
            height -= GMIDlet.getImageHeight(headerIdx);
        }
        if (footerIdx >= 0) {
            footerIndex = footerIdx;
            height -= Resources.fontHeight(2);
        }
        if (footerIdx >= 0 || headerIdx >= 0)
            height -= 0;

        // Used in paint as the x translation, so items are drawn relative to the horizontal
        // centre.
        centerX = w >> 1;
    }

    public final void addItemAt(MenuItem item, int index)
    {	item.action = index;
        addItem(item);
    }
    public final void addItem(MenuItem item)
    {	items.addElement(item);
        item.owner = this;
    }

    // Type 2 entries are split at "\n" or "|" and wrapped into text lines.
    public final MenuItem addEntry(int entryType, Object text)
    {	if (entryType == 2 && text != null)
        {	if (text instanceof String)
            {	String str = (String)text;
                int endIdx = 0, startIdx = 0;
                // A "|" is looked for only when no "\n" remains, so in "a|b\nc" the first segment
                // is "a|b" as a whole, and the later "|" splitting applies only after the last
                // newline.
                if ((endIdx = str.indexOf("\n")) < 0 &&
                		(endIdx = str.indexOf("|")) < 0)
                    endIdx = str.length();
                // An empty string, or one that starts with a separator, becomes a single unwrapped
                // item holding the raw string.
                if (endIdx == 0)
                    items.addElement(new MenuItem(1, null, str));
                else while (startIdx < endIdx)
                {	String [] strs = wrapText(str.substring(startIdx, endIdx), width - 10, 2);
                    for (int j=0; j<strs.length; ++j)
                    {	MenuItem item = new MenuItem(1, null, strs[j]);
                    	item.spacing = 5;
                        items.addElement(item);
                    }
                    // Skips the separator. The loop goes on only while the next segment is not
                    // empty.
                    startIdx = endIdx + 1;
                    if ((endIdx = str.indexOf("\n", startIdx)) < 0 &&
                    		(endIdx = str.indexOf("|", startIdx)) < 0)
                        endIdx = str.length();
                }
            }
            else
            {	for (int i=0, n=((String [])text).length; i<n; ++i)
                    addEntry(2, ((String [])text)[i]);
            }

            return null;
        }

        MenuItem item = new MenuItem(entryType, null, text);
        items.addElement(item);
        item.owner = this;
        return item;
    }

    /**
     * Splits and wraps type 2 text in the same way as addEntry, but copies style onto each wrapped
     * line and onto the plain item.
     */
    public final MenuItem addEntryWithStyle(int entryType, Object text, int style)
    {	if (entryType == 2 && text != null)
        {	if (text instanceof String)
            {	String str = (String)text;
                int endIdx = 0, startIdx = 0;
                if ((endIdx = str.indexOf("\n")) < 0 &&
                		(endIdx = str.indexOf("|")) < 0)
                    endIdx = str.length();
                if (endIdx == 0)
                    items.addElement(new MenuItem(1, null, str));
                else while (startIdx < endIdx)
                {	String [] strs;
                    strs = wrapText(str.substring(startIdx, endIdx), width - 10, 2);
                    for (int j=0; j<strs.length; ++j) {
                        MenuItem item = new MenuItem(1, null, strs[j]);
                        item.spacing = 5;
                        item.style = style;
                        items.addElement(item);
                    }
                    startIdx = endIdx + 1;
                    if ((endIdx = str.indexOf("\n", startIdx)) < 0 &&
                    		(endIdx = str.indexOf("|", startIdx)) < 0)
                        endIdx = str.length();
                }
            }
            else
            {	for (int i=0, n=((String [])text).length; i<n; ++i)
                    addEntry(2, ((String [])text)[i]);
            }
            return null;
        }
        MenuItem item = new MenuItem(entryType, null, text);
        item.style = style;
        items.addElement(item);
        item.owner = this;
        return item;
    }

    public final MenuItem addEntryWithIcon(int entryType, int iconIdx, Object text)
    {	if (entryType == 2)
        {	if (text != null)
            {	if (text instanceof String)
                {	String str = (String)text;
                    int endIdx = 0, startIdx = 0;
                    if ((endIdx = str.indexOf("\n")) < 0)
                        endIdx = str.length();
                    while (startIdx < endIdx)
                    {	String [] strs = wrapText(str.substring(startIdx, endIdx), width, 2);
                        for (int j=0; j<strs.length; ++j)
                            items.addElement(new MenuItem(1, null, strs[j]));
                        startIdx = endIdx + 1;
                        if ((endIdx = str.indexOf("\n", startIdx)) < 0)
                            endIdx = str.length();
                    }
                }
                else
                {	for (int i=0, n=((String[])text).length; i<n; ++i)
                        addEntryWithIcon(2, -1, ((String[])text)[i]);
                }
            }

            // A non-negative iconIdx appends the string MainCanvas.texts[iconIdx] as more wrapped
            // lines. With no index and no text, the fallback text "Error!" is added.
            if (iconIdx >= 0)
            {	String str = MainCanvas.texts[iconIdx];
                int endIdx = 0, startIdx = 0;
                if ((endIdx = str.indexOf("\n")) < 0)
                    endIdx = str.length();
                while (startIdx < endIdx)
                {	String [] strs = wrapText(str.substring(startIdx, endIdx), width, 2);
                    for (int j=0; j<strs.length; ++j)
                        items.addElement(new MenuItem(1, null, strs[j]));
                    startIdx = endIdx + 1;

                    if ((endIdx = str.indexOf("\n", startIdx)) < 0)
                        endIdx = str.length();
                }
            }
            else if (text == null)
                addEntryWithIcon(2, -1, "Error!");

            return null;
        }

        MenuItem item;
        // Only an index other than -1 goes to the icon-taking MenuItem constructor.
        if (iconIdx != -1)
            item = new MenuItem(entryType, iconIdx, text);
        else
            item = new MenuItem(entryType, null, text);
        items.addElement(item);
        item.owner = this;
        return item;
    }

    public final void resetSelection()
    {	firstVisible = 0;
        selectedIndex = -1;

        updateVisibleCount();

        int n = Math.min(visibleCount, items.size());
        for (; ++selectedIndex < n; )
        {	if (((MenuItem)items.elementAt(selectedIndex)).isSelectable())
        	break;
        }
        if (selectedIndex == n)
            selectedIndex = n - 1;
        if (selectedIndex >= 0)
            selected = (MenuItem)items.elementAt(selectedIndex);

        // The soft-key labels depend on the newly selected item.
        updateLabels();
    }

    private void updateVisibleCount()
    {	int count = 0, i,
            size = items.size(),
            h = (maxHeight > 0 ? maxHeight : height - offsetY) -
            		(Resources.fontHeight(0) - 0 + 12 );
        if (maxHeight < 0)
            h += maxHeight;

        for (i = firstVisible; i < size; ++i)
        {	MenuItem item = (MenuItem)items.elementAt(i);
            count += item.getHeight() + item.spacing;
            if (count > h)
            	break;
        }

        // When every remaining item fits, the loop runs to the end and this gives size -
        // firstVisible.
        visibleCount = i - firstVisible;
    }

    public final void moveCursor(boolean up)
    {	if (items == null || items.size() < 1)
    	    return;
        MenuItem temp = selected;
        if (up)
        {	int min = Math.max(0, firstVisible - 1);
            // At the top, with wrap-around allowed, it jumps straight to the last item and shows
            // the final window. That early return skips the selectability check, updateLabels and
            // the sound.
            if (selectedIndex == min && ((flags & 256) == 0))
            {	selectedIndex = items.size() - 1;
            	selected = (MenuItem)items.elementAt(selectedIndex);
            	firstVisible = items.size() - visibleCount;
            	updateVisibleCount();
            	return;
            }
            // Stops at the first selectable item, or at min when none is found, so a stretch of
            // labels scrolls into view one step at a time.
            for (MenuItem item; selectedIndex > min; )
            {	item = (MenuItem)items.elementAt(--selectedIndex);
                if (item.isSelectable())
                    break;
            }
            // Each step back recomputes visibleCount, because item heights differ.
            while (selectedIndex < firstVisible)
            {	--firstVisible;
            	updateVisibleCount();
            }
        }
        else
        {	int min = Math.min(items.size() - 1, firstVisible + visibleCount);
            if (selectedIndex == min && ((flags & 256) == 0))
            {	selectedIndex = 0;
            	selected = (MenuItem)items.elementAt(selectedIndex);
            	firstVisible = 0;
            	updateVisibleCount();
            	return;
            }
            for (MenuItem item; selectedIndex < min; )
            {	item = (MenuItem)items.elementAt(++selectedIndex);
            	if (item.isSelectable())
            		break;
            }
            // Scrolls down until the selection falls inside the recomputed window.
            while (selectedIndex >= firstVisible + visibleCount)
            {	++firstVisible;
            	updateVisibleCount();
            }
        }

        selected = (MenuItem)items.elementAt(selectedIndex);

        updateLabels();

        // The move sound plays only when the selection passes from one selectable item to a
        // different selectable one.
        if (temp != null && temp.isSelectable() && (selected != temp) &&
        		selected.isSelectable())
            SoundManager.playSound(4);
    }

    public final void updateLabels()
    {
        leftLabel = rightLabel = null;
        leftIcon = rightIcon = null;
        if (selected != null)
        {
            if (rightSoftKey != null)
            {
            	if (rightSoftKey.type == 4)
            	{
                	rightIcon = (Image)rightSoftKey.data;
                	rightLabel = MainCanvas.texts[rightSoftKey.style];
                }
            	else if (rightSoftKey.align > -1)
            	{
                	rightIcon = GMIDlet.images[rightSoftKey.align];
					if (rightSoftKey.textIndex >= 0)
						rightLabel = MainCanvas.texts[rightSoftKey.style];
                	else
	                	rightLabel = MainCanvas.texts[15];
				}
            }
            if (owner != null)
			{
				if (owner.type == 4)
				{
					leftLabel = MainCanvas.texts[owner.style];
					leftIcon = (Image)owner.data;
				}
				else if (owner.align > -1)
				{
					leftIcon = GMIDlet.images[owner.align];
					if (owner.textIndex >= 0)
						leftLabel = MainCanvas.texts[owner.style];
					else
						leftLabel = MainCanvas.texts[15];
				}
			}
        	else if (selected.type == 0)
        	{
        		// A type 0 item that cycles values or holds a String or MenuItem gets texts[15]
        		// when textIndex is -1; every other case gets texts[16].
        		if ((selected.data instanceof String || selected.data instanceof MenuItem ||
        			selected.iconIndices != null) && selected.textIndex == -1)
        			leftLabel = MainCanvas.texts[15];
        		else
        			leftLabel = MainCanvas.texts[16];
        		leftIcon = selected.align >= 0 ? GMIDlet.images[selected.align] : null;
        	}
            else if (selected.type == 8)
        	{
                leftLabel = MainCanvas.texts[15];
        	}
        }
        // When nothing above set a left label, the owner's own label is used.
        if (leftLabel == null)
            leftLabel = getLabel(owner);

        // A fixed item hides the right soft key's fallback label, just as handleKey ignores -7 for
        // it.
        if (rightLabel == null && (selected == null || !selected.fixed))
            rightLabel = getLabel(rightSoftKey);
    }

    private static String getLabel(MenuItem item)
    {
        if (item != null)
            if (item.type == 0) {
                if (item.data instanceof String)
                    return (String)item.data;
                else
                    return MainCanvas.texts[item.iconIndices[0]];
            } else if (item.type == 3)
                return MainCanvas.texts[item.iconIndices[0]];
        return null;
    }

    public final void handleKey(int key)
    {
        MenuItem action = null;

        if (!((key == -2 || key == 56) && !cyclic))
        {	if (!((key == -1 || key == 50) && !cyclic))
        	{	if (selected != null && (selected.type == 0 ||
        			selected.type == 8))
        		{
        			if (key == -3 || key == -4 || key == 0 || key == -6 || key == -5 ||
        				key == 53)
        			{	switch(selected.type)
        				{	case 8:
        					{	action = selected;
        						// For type 8, only the select-type keys act; -3 and -4 do nothing.
        						if (key == -3 || key == -4)
        							action = null;
        					}	break;
        					case 0:
        					{	action = selected;
        						// Cycles the value with wrap-around: -3 steps back and every other
        						// handled key steps forward. With three values and valueIndex 0,
        						// -3 gives 2.
        						if (selected.data instanceof Object[])
        						{	if (key == -3)
        							{	--selected.valueIndex;
        								if (selected.valueIndex < 0)
        									selected.valueIndex = ((Object[])selected.data).length - 1;
        							}
        							else
        							{
        								++selected.valueIndex;
        								if (selected.valueIndex == ((Object[])selected.data).length)
        									selected.valueIndex = 0;
        							}
        						}
        						else if (selected.iconIndices != null && selected.iconIndices.length > 1)
        						{	if (key == -3)
        							{	--selected.valueIndex;
        								if (selected.valueIndex < 0)
        									selected.valueIndex = selected.iconIndices.length - 1;
        							}
        							else if (++selected.valueIndex >= selected.iconIndices.length)
        								selected.valueIndex = 0;
        						}
        						else if (key == -3 || key == -4)
        							action = null;
        					}
        					break;
        				}
        			}
        			// Repaints after any key that reaches a type 0 or 8 item, even a key with no
        			// effect.
        			display.repaintScreen();
        		}
        	}
        	else
        	{
        		moveCursor(true);
        		display.repaintScreen();
        	}
        } else {
            moveCursor(false);
            display.repaintScreen();
        }

        // Select keys scroll down while more items remain below.
        if ((flags & ( 1 << 18 )) != 0 &&
        		(key == -6 || key == -5 || key == 53) && hasMoreBelow())
        {	moveCursor(false);
        	// Returns before any action runs, so the select keys only scroll until the end of the
        	// list is shown.
        	return;
        }

        // A select key not taken by the item goes to the owner; 53 does so only when the menu is
        // not cyclic.
        if (action == null && (key == -6 || key == -5 || key == 0 || 
        		(!cyclic && key == 53)) && owner != null)
            action = owner;

        if (action == null && key == -7 && rightSoftKey != null && !cyclic && (selected == null || !selected.fixed))
            action = rightSoftKey;

        // A type 3 action opens the submenu held in its data after telling the listener. It is
        // then cleared, so no select sound plays.
        if (action != null && action.type == 3)
        {	if (listener != null)
        	    listener.onMenuAction(action, this);
        	display.showMenu((Menu)action.data);
        	action = null;
        }

        if (action != null)
        {	if (listener != null)
        	    listener.onMenuAction(action, this);
        	SoundManager.playSound(5);
        }
    }

    public final void paint(Graphics g)
    {
        int translateX;
        // Starts the shared repaint thread once, while an animated menu is painted.
        if (animated)
        {	if (animationThread == null)
            {	animationThread = new Thread(this);
            	animationThread.start();
        	}
        }
        else
        	animationThread = null;

        if (cursorSprite != null)
        	cursorSprite.update();

        if (headerIndex >= 0)
        {	translateX = -g.getTranslateX() + (display.getWidth() >> 1);
        	GMIDlet.drawImageByIndex(headerIndex, translateX, 0, 17);
        	g.translate(0, GMIDlet.getImageHeight(headerIndex));
        }

        if (footerIndex >= 0)
        {	g.setColor(16734464);
        	Resources.drawString(2, MainCanvas.texts[footerIndex], width >> 1, 4, 17);
        	g.translate(0, Resources.fontHeight(2));
        }

        // After the header and footer translations, y = 0 in g is the top of the list area that
        // height measures.
        if (headerIndex >= 0 || footerIndex >= 0)
        	g.translate(0, 0);

        if (leftLabel != null || rightLabel != null)
        {	translateX = -g.getTranslateX() + 0x0002;
        	int offset = 0x0000;
        	int rightTranslateX = -g.getTranslateX() + MainCanvas.screenWidth -
            				0x0002;
        	int rightOffset = 0;

        	if (leftIcon != null)
            	g.drawImage(leftIcon, translateX, height - offset - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
        	else if (leftLabel != null)
        		Resources.drawString(0, leftLabel, translateX, height - offset, Graphics.BOTTOM | Graphics.LEFT);

        	if (rightIcon != null)
            	g.drawImage(rightIcon, rightTranslateX, height - offset - rightIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
        	else if (rightLabel != null)
        		Resources.drawString(0, rightLabel, rightTranslateX, height - offset, Graphics.BOTTOM | Graphics.RIGHT);
        }

        boolean below = hasMoreBelow(), above = hasMoreAbove();
		if (below || above || forceUpArrow || forceDownArrow)
        {	Image arrowImage = GMIDlet.images[5];
        	int w = arrowImage.getWidth(), h = arrowImage.getHeight();
        	int start = 0;
        	// Here translateX holds the arrows' vertical position and y their horizontal centre:
        	// half the image height plus 12 px above the list bottom, and the middle of the
        	// screen.
        	translateX = height - (h >> 1)- 12;
        	int y = MainCanvas.screenWidth >> 1;
        	if ((flags & (1 << 17)) != 0)
            	translateX = 107;
        	// Each arrow is one half of the same image, selected by the clip.
        	if (below || forceDownArrow)
            {
            	// The clip spans twice the image width around the centre and starts at the image's
            	// midpoint, so only the lower half, the down arrow, shows.
            	GMIDlet.g.setClip(y - w, translateX + (h >> 1), w << 1, h);
            	GMIDlet.drawImage(arrowImage, y, translateX, Graphics.TOP | Graphics.HCENTER);
            }
        	if (above || forceUpArrow)
            {
            	// A clip over the upper half only shows the up arrow from the same image.
            	GMIDlet.g.setClip(y - w, translateX, w << 1, h >> 1);
            	GMIDlet.drawImage(arrowImage, y, translateX, Graphics.TOP | Graphics.HCENTER);
        	}
		}

        g.translate(centerX, offsetY);

        int clipWidth = display.getWidth(),
        		clipHeight = display.getHeight();

        // j counts down the visibleCount items; with a positive count, painting stops after that
        // many.
        int j = visibleCount;
        for (int i = firstVisible; i < items.size(); ++i)
        {	MenuItem item = (MenuItem)items.elementAt(i);
            boolean focus = (selected != null) && (item == selected) &&
		        (selected.type == 0 || selected.type == 8);
		    if (cursorSprite != null && focus)
            {	int xOfs = g.getTranslateX() + 6;
            	g.translate(-xOfs, 0);
            	int y = selected.spacing + (selected.getHeight() >> 1) +
                		(selected.textIndex != -1 ? (Resources.fontHeight(item.style) >> 1) + 1 : 0);
            	cursorSprite.setPosition(18 - cursorSprite.getWidth(), y);
            	g.translate(xOfs, 0);
		    }

            // Selectable types are restyled on each paint, style 1 at selectedIndex and 0
            // elsewhere, so any style set earlier is overwritten.
            if (item.type == 0 || item.type == 8)
                if (i == selectedIndex)
                    item.style = 1;
                else
                    item.style = 0;

            if (focus)
                g.translate(0, 0);

            // The clip is reset to the whole display on each item, which removes the arrow clip
            // set above.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), clipWidth, clipHeight);

            item.paint(g, textAnchor);
            // The canvas draws the focus marking after the item, so it shows over the item's own
            // drawing.
            MainCanvas.instance.drawFocus(g, textAnchor, this,item, focus);

			if (focus)
				g.translate(0, 0);

			if (--j == 0)
				return;
		}
	}

    public static final String[] wrapText(String str, int w, int font)
    {
        if (Resources.stringWidth(font, str) > w)
        {	Vector strs = new Vector();
            int startIdx = 0, endIdx = 1, nextIdx = 1;

            while (startIdx < endIdx)
            {	if (Resources.stringWidth(font, str.substring(startIdx, endIdx)) >= w)
                {
                    for (; Resources.stringWidth(font, str.substring(startIdx, nextIdx)) >= w; --nextIdx)
                        ;
                    // A break on a space leaves the space out of the line; otherwise the character
                    // at nextIdx stays on the line.
                    if (str.charAt(nextIdx) == ' ')
                        strs.addElement(str.substring(startIdx, nextIdx));
                    else
                        strs.addElement(str.substring(startIdx, nextIdx + 1));
                    startIdx = nextIdx + 1;
                }
                else if (endIdx == str.length())
                {	strs.addElement(str.substring(startIdx, endIdx));
                    break;
                }
                nextIdx = endIdx;
                if ((endIdx = str.indexOf(' ', endIdx + 1)) == -1)
                    endIdx = str.length();
            }

            String [] wrappedStrs = new String[strs.size()];
            strs.copyInto(wrappedStrs);
            return wrappedStrs;
        }

        // Text narrower than w is returned as a single line without a split.
        return new String[]{ str };
    }

    public final boolean hasMoreAbove()
    {
        if (firstVisible > 0)
            return true;
        return false;
    }

    public final boolean hasMoreBelow()
    {
        if (firstVisible + visibleCount < items.size())
            return true;

        return false;
    }

    /**
     * Repaints about every 100 ms until animationThread no longer refers to this thread. The second check avoids one
     * more repaint after a stop that happened during the sleep.
     */
    public final void run()
    {
        while (animationThread == Thread.currentThread())
        {
            try
            { Thread.sleep(100); }
            catch (InterruptedException e) {}

            // The thread sleeps outside the loop test, so this check is what stops a repaint after
            // paint has cleared the field.
            if (animationThread != Thread.currentThread())
                return;

            display.repaintScreen();
        }
    }
}
