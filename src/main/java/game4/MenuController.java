/*
 * Drives a menu system built from tables. buildMenu fills flat arrays with nodes (screens) and
 * items, and each item names a node to open in param1 and a runAction number in param2. On every
 * tick, updateMenu runs a four-state shrink/grow animation and switches to the requested node once
 * the panel has shrunk. tick then reads GameCanvas.keyState to move the cursor, follow an item or
 * go back through resolveNode. It also runs any pending action, retrying it until canLeave reports
 * the panel closed. drawMenu and drawItems render from the same static state, and layout must run
 * first because every position comes from the screen size.
 */
package game4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one menu at a time and every method works on the same arrays.
 */
public final class MenuController {

    /**
     * Cleared by actions 20 and 23; while it is set, drawItems shows text 308 on the slot nodes.
     */
    private static boolean scoreFlag = false;

    /**
     * Each node has a type. Type 0 uses the short panel at lowerY, and 1 and 2 use the tall panel
     * around upperY. Type 3 uses the centred panel. Types 1 and 3 also draw the stats box, and
     * type 2 shows scrolling text. updateMenu animates a close and reopen only when the old and
     * new types differ.
     */
    public static final byte[] nodeType = new byte[27];
    /**
     * nodeStart and nodeCount give each node a contiguous slice of itemOrder; item i of a node is
     * itemOrder[nodeStart + i].
     */
    public static final byte[] nodeStart = new byte[27];
    public static final byte[] nodeCount = new byte[27];

    /**
     * Per-item columns, indexed by item number, up to 100 items. itemValue is the id passed to
     * GameUtil.drawMarker, and a non-zero itemKind makes navigation skip the item. itemParam1 is
     * the node to open (-1 stays put), and itemParam2 is the runAction number (-1 means none).
     */
    public static final short[] itemValue = new short[100];
    public static final byte[] itemKind = new byte[100];
    public static final byte[] itemParam1 = new byte[100];
    public static final byte[] itemParam2 = new byte[100];
    /**
     * Maps node-relative positions to item numbers, stored as bytes; insertOrder keeps every
     * node's slice contiguous.
     */
    public static final byte[] itemOrder = new byte[100];

    /**
     * Animation state: 0 is open and taking input, 1 is growing, 2 is shrinking, and 3 is shrunk
     * and waiting for updateMenu to switch node. Starting at 1 makes the first node grow in.
     */
    public static int menuState = 1;
    /**
     * Ticks since the last menuState change; tick increments it after updateMenu, and each
     * animation ends once it passes 4.
     */
    private static int stateTicks = 0;
    /**
     * Next free node index, handed out by addNode.
     */
    private static int nodeTotal = 0;

    private static int itemTotal = 0;
    /**
     * Reset together with nodeTotal and used as the starting bound of the shift loop in
     * insertOrder.
     */
    private static int orderCount = 0;
    /**
     * When true, nextItem and prevItem wrap past either end; when false they return the starting
     * index at an end.
     */
    public static boolean wrapAround = true;

    /**
     * When false, drawMenu draws both scroll arrows whatever the cursor position.
     */
    public static boolean showArrows = true;
    public static int rowHeight;
    public static int rowInset;
    public static int margin;

    /**
     * Panel geometry from layout, passed to drawPanel as centre y, width and height. Type 0 uses
     * lowerY, rightX and midX. Types 1 and 2 use upperY, topRowY and bottomRowY. Type 3 uses
     * centerTopY, centerY and centerBottomY.
     */
    public static int rightX;
    public static int midX;
    public static int lowerY;
    public static int upperY;
    public static int topRowY;
    public static int bottomRowY;
    public static int centerTopY;
    public static int centerY;
    public static int centerBottomY;
    /**
     * columnGap is the text area height on scroll nodes, and columnStep is the number of 10-pixel
     * text rows that fit, since drawBox spans rows * 10 pixels.
     */
    public static int columnGap;
    public static int columnStep;
    /**
     * The list separators and scroll arrows sit this far above and below lowerY.
     */
    public static int arrowOffset;
    public static int panelWidth;

    /**
     * Style argument passed to GameUtil.fillGradient for the panel fill.
     */
    public static int borderStyle = 8;
    /**
     * Sideways offsets for the panel's side pieces; drawPanel halves them and steps through the
     * table with GameLoop.tick so the sides sway.
     */
    private static final byte[] waveTable = new byte[] { 0, 1, 1, 2, 3, 4, 4, 5, 5, 4, 4, 3, 2, 1, 1, 0 };

    /**
     * Stripe colours of the selection bar, rotated over time by drawRowBar.
     */
    public static final int[] barColors = new int[]
    {
        0xFFE2C3, 0xF9D1A7, 0xEEC394, 0xDDA972, 0xEEC394, 0xF9D1A7
    };

    /**
     * Stats box size and left edge. drawItems translates the Graphics to the box, so textX, valueX
     * and rowY are relative to the box.
     */
    public static int boxWidth;
    public static int boxHeight;
    public static int boxX;
    public static int unitSize;
    public static int textX;
    public static int valueX;
    public static int[] rowY = new int[4];
    /**
     * What each of the four stats rows shows (-1 for nothing); drawItems rebuilds it on every
     * call.
     */
    public static int[] rowKind = new int[4];

    /**
     * Source rectangles in image 34 for the four medal icons. drawItems rewrites entries 2 and 3
     * by layout, and the change stays in effect for later calls.
     */
    public static int[] iconU = new int[] { 103, 141, 83, 47 };
    public static int[] iconV = new int[] { 0, 0, 0, 0 };
    public static int[] iconW = new int[] { 18, 17, 20, 18 };
    public static int[] iconH = new int[] { 23, 23, 23, 23 };
    /**
     * Which of the four medal icons drawItems shows.
     */
    public static boolean[] rowFlags = new boolean[4];
    /**
     * Current panel centre x and centre y, then cursorX as width and cursorW as height, in the
     * order drawPanel takes them. updateMenu recomputes all four on each call.
     */
    public static int centerX = GameCanvas.centerX;
    public static int cursorY = lowerY;

    public static int cursorX = rightX;
    public static int cursorW = midX;
    /**
     * Text id of the scrolling message on type 2 nodes, set by runAction and passed to
     * ScrollList.loadItemsFor.
     */
    public static int messageId = 0;
    /**
     * currentItem is an index within currentNode's slice, not an item number.
     */
    public static int currentNode = 0;
    public static int currentItem = 0;

    /**
     * Node to move to, where -1 keeps the current one. requestedItem is a pending runAction
     * number, kept until runAction returns true.
     */
    public static int requestedNode = currentNode;
    public static int requestedItem = -1;
    /**
     * Copies of currentItem and currentNode taken at the end of tick; the drawing code reads
     * these, so it reflects the last completed tick.
     */
    public static int prevItem = currentItem;
    public static int prevNode = currentNode;

    /**
     * Set when an item opens saveSlot, and cleared by resolveNode and by action 20. While set,
     * drawItems shows text 311 on saveSlot.
     */
    public static boolean scoreShown = false;

    /**
     * Node indices assigned by buildMenu in creation order; each stays -1 until it runs.
     */
    public static int startNode = -1;
    public static int selectNode = -1;
    public static int mainNode = -1;
    public static int backNode = -1;
    public static int exitNode = -1;
    public static int rankNode = -1;
    public static int listNode = -1;
    public static int soundNode = -1;
    public static int altNode = -1;
    public static int optionNode = -1;

    public static int helpNode = -1;
    public static int scoreNode = -1;
    public static int creditNode = -1;
    public static int hintNode = -1;

    public static int resumeNode = -1;
    public static int detailNode = -1;
    public static int quitNode = -1;
    public static int actionSlot1 = -1;
    public static int actionSlot2 = -1;

    public static int actionSlot3 = -1;
    public static int actionSlot4 = -1;
    public static int actionSlot5 = -1;
    public static int actionSlot6 = -1;
    public static int scoreSlot = -1;
    public static int nameSlot = -1;
    public static int saveSlot = -1;

    /**
     * Derives all geometry from the screen size. Example for 240x320: margin 10, rightX 180, midX
     * 80, lowerY 320-10-13-40 = 257, bottomRowY 274, columnGap 224 and columnStep 22. The same
     * screen gives centerTopY 220, centerBottomY 140, unitSize 29, boxX 65, textX 45, valueX 90,
     * and rowY 36, 65, 94 and 123.
     */
    public static final void layout() {
        rowHeight = 10;
        rowInset = 4;
        margin = GameCanvas.screenHeight / 32;
        rightX = GameCanvas.screenWidth - GameCanvas.screenWidth / 4;
        midX = GameCanvas.screenHeight / 4;
        lowerY = GameCanvas.screenHeight - margin - 13 - midX / 2;
        upperY = GameCanvas.centerY;
        // The tall panel reuses rightX as its width, as the centred panel does below.
        topRowY = rightX;
        bottomRowY = GameCanvas.screenHeight - margin * 2 - 26;
        columnGap = bottomRowY - 5 * rowHeight;
        columnStep = columnGap / 10;
        centerTopY = GameCanvas.screenHeight / 2 + GameCanvas.screenHeight / 4 - margin * 2;
        centerY = rightX;
        centerBottomY = GameCanvas.screenHeight / 2 - margin * 2;

        unitSize = GameCanvas.screenHeight / 11;
        arrowOffset = rowHeight * 4 / 2;
        panelWidth = 180;
        boxWidth = 110;
        boxHeight = 129;
        boxX = (GameCanvas.screenWidth - boxWidth) / 2;

        textX = boxWidth / 2 - 10;
        valueX = boxWidth - 20;
        // Stats rows are one unitSize apart, starting a quarter unit below the first unit.
        rowY[0] = (unitSize / 4) + unitSize;
        rowY[1] = (unitSize / 4) + unitSize * 2;
        rowY[2] = (unitSize / 4) + unitSize * 3;
        rowY[3] = (unitSize / 4) + unitSize * 4;
        // Node 0 is startNode once buildMenu has run, since it is the first node created.
        currentNode = 0;
    }

    /**
     * Rewinds the node counters; addNode overwrites the old entries.
     */
    private static final void resetNodes() {
        nodeTotal = 0;
        orderCount = 0;
    }

    private static final void resetItems() {
        itemTotal = 0;
    }
    /**
     * Appends a node with an empty slice and returns its index. Indices run 0, 1, 2 in call order,
     * and buildMenu and updateMenu depend on that. A 28th node would run past the arrays.
     */
    private static final int addNode(int type) {
        nodeType[nodeTotal] = (byte)type;
        nodeStart[nodeTotal] = 0;
        nodeCount[nodeTotal] = 0;
        return nodeTotal++;
    }

    /**
     * Adds an enabled (kind 0) item to currentNode, so callers set currentNode first.
     */
    private static final void addItem(int value, int param1, int param2) {
        addItemFull(value, 0, param1, param2);
    }

    /**
     * Stores the item at the next free item number and links it into currentNode's slice. Example:
     * addItemFull(17, 1, scoreSlot, 21) adds a disabled entry showing id 17 that would open
     * scoreSlot and run action 21.
     */
    private static final void addItemFull(int value, int kind, int param1, int param2) {
        itemValue[itemTotal] = (short)value;
        itemKind[itemTotal] = (byte)kind;
        itemParam1[itemTotal] = (byte)param1;
        itemParam2[itemTotal] = (byte)param2;
        insertOrder(itemTotal, currentNode);
        itemTotal++;
    }

    /**
     * Places the item at the end of the node's slice and returns that position. Nodes whose slice
     * begins at or after it move up one, so the slices stay contiguous. Example: with every start
     * at 0, the first item of node 0 goes to position 0 and moves all other starts to 1. The next
     * one goes to position 1 and moves them to 2.
     */
    private static final int insertOrder(int item, int node) {
        int insertAt = nodeStart[node] + nodeCount[node];
        for (int shift = orderCount; shift > insertAt; shift--)
        {
            itemOrder[shift] = itemOrder[shift - 1];
        }
        for (int other = 0; other < nodeTotal; other++)
        {
            if (nodeStart[other] >= insertAt && other != node)
            {
                nodeStart[other]++;
            }
        }
        itemOrder[insertAt] = (byte)item;
        nodeCount[node]++;
        return insertAt;
    }

    // Skips items whose kind is non-zero (disabled entries).
    private static final int nextItem(int node, int index)
    {
        // The loop ends only on an item of kind 0, or at an end when wrapAround is false, so in
        // wrap mode the node needs an enabled item. Example: count 4, index 3, item 0 disabled,
        // wrap on: 4 wraps to 0, which is skipped, and 1 is returned.
        int next = index;
        do
        {
            next++;
            if (next >= nodeCount[node])
            {
                if (!wrapAround)
                {
                    return index;
                }
                next -= nodeCount[node];
            }
        }
        while (itemKindOf(node, next) != 0);
        return next;
    }

    private static final int prevItem(int node, int index)
    {
        // Mirror of nextItem going backwards: at -1 it wraps to count - 1, or returns the starting
        // index when wrapAround is false.
        int prev = index;
        do
        {
            if (--prev < 0)
            {
                if (!wrapAround)
                {
                    return index;
                }
                prev += nodeCount[node];
            }
        }
        while (itemKindOf(node, prev) != 0);
        return prev;
    }
    /**
     * Each accessor turns a node-relative index into an item number through itemOrder. The index
     * must lie inside the node's slice, because nothing checks it.
     */
    private static final int itemValueOf(int node, int index) {
        return itemValue[itemOrder[nodeStart[node] + index]];
    }
    private static final int itemParam1Of(int node, int index) {
        return itemParam1[itemOrder[nodeStart[node] + index]];
    }
    private static final int itemParam2Of(int node, int index) {
        return itemParam2[itemOrder[nodeStart[node] + index]];
    }
    private static final int itemKindOf(int node, int index) {
        return itemKind[itemOrder[nodeStart[node] + index]];
    }
    /**
     * The setters narrow to short or byte, so values outside those ranges wrap around.
     */
    private static final void setItemValue(int node, int index, int value) {
        itemValue[itemOrder[nodeStart[node] + index]] = (short)value;
    }
    private static final void setItemParam1(int node, int index, int value) {
        itemParam1[itemOrder[nodeStart[node] + index]] = (byte)value;
    }
    private static final void setItemParam2(int node, int index, int value) {
        itemParam2[itemOrder[nodeStart[node] + index]] = (byte)value;
    }
    private static final void setItemKind(int node, int index, int value) {
        itemKind[itemOrder[nodeStart[node] + index]] = (byte)value;
    }

    /**
     * Advances the transition and sets the panel rectangle for drawMenu. A request for a node of
     * another type starts the shrink (state 2), while a node of the same type is switched to at
     * once. State 3 completes a pending switch and starts the grow (state 1).
     */
    public static final void updateMenu() {
        if (requestedNode != -1 && requestedNode != currentNode && menuState == 0)
        {
            // Nodes of the same type share panel geometry, so they swap without animation.
            if (nodeType[currentNode] != nodeType[requestedNode])
            {
                menuState = 2;
                stateTicks = 0;
            }
            else
            {
                currentNode = requestedNode;
                // Nodes 5 and 8 are listNode and optionNode in buildMenu's order, and the cursor
                // lands on the last unlocked level or last slot. With wrap on,
                // nextItem(prevItem(x)) gives x when it is enabled, else the next enabled item
                // after it.
                if (requestedNode == 5 && GameUtil.progressChanged)
                {
                    currentItem = nextItem(currentNode, prevItem(currentNode, GameUtil.unlockCount - 1));
                }
                else if (requestedNode == 8 && GameUtil.bonusEarned)
                {
                    currentItem = nextItem(currentNode, prevItem(currentNode, GameUtil.lastSlot - 1));
                }
                else
                {
                    currentItem = nextItem(currentNode, prevItem(currentNode, 0));
                }
            }
        }
        // Reached once the shrink has finished or openNode forced it. The requested node becomes
        // current and opens at its first enabled item.
        if (menuState == 3)
        {
            menuState = 1;
            stateTicks = 0;
            currentNode = requestedNode;
            currentItem = nextItem(currentNode, prevItem(currentNode, 0));
        }

        // Types 1 and 2 pick the tall panel and type 0 the short one; type 3 always uses the
        // centred one.
        int listLike = (nodeType[currentNode] == 1 || nodeType[currentNode] == 2) ? 1 : 0;
        if (nodeType[currentNode] != 3)
        {
            centerX = GameCanvas.centerX;
            cursorY = listLike != 0 ? upperY : lowerY;
            cursorX = listLike != 0 ? topRowY : rightX;
            cursorW = listLike != 0 ? bottomRowY : midX;
        }
        else
        {
            centerX = GameCanvas.centerX;
            cursorY = centerTopY;
            cursorX = centerY;
            cursorW = centerBottomY;
        }

        // While shrinking, each tick removes a quarter of the height and moves y a quarter of the
        // way to lowerY. Example: for a target height of 80, ticks 0 to 4 give 80, 60, 40, 20 and
        // 0.
        if (menuState == 2)
        {
            cursorW -= cursorW / 4 * stateTicks;
            cursorY += (lowerY - cursorY) / 4 * stateTicks;
        }
        else if (menuState == 1)
        {
            cursorW = cursorW / 4 * stateTicks;
            cursorY = lowerY - (lowerY - cursorY) / 4 * stateTicks;
        }

        // After more than four ticks the shrink stops at zero height at lowerY. State 3 then lets
        // the next updateMenu switch node.
        if (menuState == 2 && stateTicks > 4)
        {
            menuState = 3;
            stateTicks = 0;
            cursorW = 0;
            cursorY = lowerY;
        }
        else if (menuState == 1 && stateTicks > 4)
        {
            menuState = 0;
            stateTicks = 0;

            if (nodeType[currentNode] != 3)
            {
                cursorW = nodeType[currentNode] == 0 ? midX : bottomRowY;
                cursorY = nodeType[currentNode] == 0 ? lowerY : upperY;
            }
            else
            {
                centerX = GameCanvas.centerX;
                cursorY = centerTopY;
                cursorX = centerY;
                cursorW = centerBottomY;
            }
        }
        // Keys are discarded while animating, so nothing can move or select during a transition.
        if (menuState != 0)
        {
            GameCanvas.keyState = 0;
        }
    }
    
    /**
     * Runs one menu step. It animates, then handles at most one key group, checking the 8 bit, the
     * 0x200 bit, select (0x40 or 0x2000) and back (0x4000) in that order. It then runs a pending
     * action, re-syncs the toggles and records prevItem and prevNode.
     */
    public static final void tick() {
        updateMenu();

        // On type 2 nodes the step keys scroll the text instead of moving the cursor, and the
        // lines are reloaded for the new position.
        if ((GameCanvas.keyState & 8) != 0)
        {
            if (nodeType[currentNode] == 2)
            {
                ScrollList.scrollUp();
                ScrollList.loadItemsFor(messageId, topRowY);
            }
            else
            {
                currentItem = prevItem(currentNode, currentItem);
            }
        }
        else if ((GameCanvas.keyState & 0x200) != 0)
        {
            if (nodeType[currentNode] == 2)
            {
                ScrollList.scrollDown();
                ScrollList.loadItemsFor(messageId, topRowY);
            }
            else
            {
                currentItem = nextItem(currentNode, currentItem);
            }
        }
        else if ((GameCanvas.keyState & 0x40) != 0 || (GameCanvas.keyState & 0x2000) != 0)
        {
            // On item nodes, select follows the item: param1 becomes the requested node and param2
            // the pending action. Type 2 nodes have no item to follow.
            if (nodeType[currentNode] != 2)
            {
                requestedNode = itemParam1Of(currentNode, currentItem);
                requestedItem = itemParam2Of(currentNode, currentItem);
                onSelect(requestedNode);

                // Lets drawItems show the saveSlot text until resolveNode clears the flag.
                if (requestedNode == saveSlot)
                {
                    scoreShown = true;
                }
            }

            // Selecting inside one of the three slot nodes runs that node's request action and
            // returns to its parent.
            if (currentNode == saveSlot)
            {
                runAction(27);
                requestedNode = resolveNode(currentNode);
            }

            if (currentNode == nameSlot)
            {
                runAction(24);
                requestedNode = resolveNode(currentNode);
            }

            if (currentNode == scoreSlot)
            {
                runAction(23);
                requestedNode = resolveNode(currentNode);
            }
        }
        else if ((GameCanvas.keyState & 0x4000) != 0)
        {
            // Backing out of exitNode also queues action 19, which returns the game to
            // GameLoop.prevState.
            if (prevNode == exitNode)
            {
                requestedItem = 19;
            }
            requestedNode = resolveNode(currentNode);
        }

        // Keys are consumed here, so each press acts once.
        GameCanvas.keyState = 0;
        // Actions that need the panel closed return false until the shrink finishes. requestedItem
        // then stays set and is retried on later ticks.
        if (requestedItem != -1 && runAction(requestedItem))
        {
            requestedItem = -1;
        }

        // The toggles are re-synced every tick, so labels follow GameUtil flags changed by
        // actions.
        updateItemFlags();
        stateTicks++;
        prevItem = currentItem;
        prevNode = currentNode;
    }
    
    /**
     * Draws the panel, and once it is fully open, the rest of the node. Type 2 gets the scroll
     * text. Other types get a three-row item window with selection bar, separators and arrows;
     * types 1 and 3 draw the stats box first.
     */
    public static final void drawMenu(Graphics graphics) {
        int top = lowerY - rowHeight * 3 / 2;
        byte count = nodeCount[currentNode];
        int firstVisible;
        // firstVisible is the raw index of the window's top row, keeping the current item in the
        // middle except at the ends. Example, count 5: current 0 gives -1, clamped to 0, with the
        // bar in row 0. Current 2 gives 1 with the bar in row 1, and current 4 gives 2 with the
        // bar in row 2.
        if ((firstVisible = currentItem == count - 1 ? currentItem - 2 : currentItem - 1) < 0)
        {
            firstVisible = 0;
        }

        drawPanel(graphics, centerX, cursorY, cursorX, cursorW);
        // During transitions only the animated panel is drawn.
        if (menuState != 0)
        {
            return;
        }
        if (nodeType[currentNode] == 1 || nodeType[currentNode] == 3)
        {
            drawItems(graphics);
        }

        if (nodeType[currentNode] == 2)
        {
            // Text from the hint, resume and slot nodes uses style 1 at GameCanvas.centerX. Other
            // text uses style 0 starting half the panel width to the left.
            if (prevNode != hintNode && prevNode != resumeNode && prevNode != scoreSlot && prevNode != saveSlot && prevNode != nameSlot)
            {
                drawBox(graphics, messageId, GameCanvas.centerX - topRowY / 2, upperY - columnGap / 2, topRowY, columnStep, 0);
            }
            else
            {
                drawBox(graphics, messageId, GameCanvas.centerX, upperY - columnGap / 2, topRowY, columnStep, 1);
            }

            GameLoop.drawSoftKeys(graphics, 2);
            if (prevNode == scoreSlot || prevNode == saveSlot || prevNode == nameSlot)
            {
                GameLoop.drawSoftKeys(graphics, 1);
            }

            return;
        }

        drawRowBar(graphics, top, currentItem - firstVisible);
        drawSeparator(graphics, GameCanvas.centerX - panelWidth / 2, GameCanvas.centerX + panelWidth / 2, lowerY - arrowOffset);
        drawSeparator(graphics, GameCanvas.centerX - panelWidth / 2, GameCanvas.centerX + panelWidth / 2, lowerY + arrowOffset);
        // The up arrow shows when more than three items exist and the current index is past 1. The
        // down arrow mirrors this at the bottom, and with showArrows false both always show.
        if (currentItem > 1 && count > 3 || !showArrows)
        {
            GameUtil.drawImageClipped(graphics, SpriteCache.images[3], GameCanvas.centerX - 6, lowerY - arrowOffset - 3, 0, 72, 12, 5);
        }
        if (currentItem < count - 2 && count > 3 || !showArrows)
        {
            GameUtil.drawImageClipped(graphics, SpriteCache.images[3], GameCanvas.centerX - 6, lowerY + arrowOffset - 1, 12, 72, 12, 5);
        }

        // Drawing starts one enabled item before the current one, or two when the current one is
        // last; prevItem skips disabled items on the way.
        int item = currentItem == 0 ? currentItem : prevItem(currentNode, currentItem);
        if (currentItem == count - 1 && count >= 3)
        {
            item = prevItem(currentNode, item);
        }
        // At most three rows are drawn; nodes with fewer items draw them all.
        byte visibleRows = count < 3 ? count : 3;

        for (int row = 0; row < visibleRows; row++)
        {
            GameUtil.drawMarker(itemValueOf(currentNode, item), GameCanvas.centerX, top + row * rowHeight + rowInset, 1, 8, 1, graphics);
            item = nextItem(currentNode, item);
        }

        // Soft key set 3 is used unless languageIndex is 127 or the last node was selectNode,
        // which get set 1.
        if (SpriteCache.languageIndex != 127 && prevNode != selectNode)
        {
            GameLoop.drawSoftKeys(graphics, 3);
        }
        else
        {
            GameLoop.drawSoftKeys(graphics, 1);
        }
    }

    /**
     * Draws the 180-pixel bar behind window row number row as six 30-pixel stripes, then arrow
     * pieces just outside both ends. The stripe colours advance by one every two GameLoop ticks.
     * Example: at tick 0 stripe 0 uses colour 0, and at tick 2 it uses colour 1.
     */
    public static final void drawRowBar(Graphics graphics, int top, int row)
    {
        int x, left = x = GameCanvas.centerX - 90;
        int y = top + row * rowHeight;
        int spare1 = 0;
        int spare2 = 0;

        graphics.setClip(x, y, 180, 12);
        for (int stripe = 0; stripe < barColors.length; stripe++)
        {
            int colorIndex = (stripe + GameLoop.tick) / 2 % barColors.length;
            graphics.setColor(barColors[colorIndex]);
            graphics.fillRect(x, y, 180 / barColors.length, 12);
            x += 180 / barColors.length;
        }

        int arrowX = left - 8;
        int arrowY = y + 3;
        int spare3 = 0;
        GameUtil.drawImageClipped(graphics, SpriteCache.images[3], arrowX - 2, arrowY, 0, 67, 16, 5);
        GameUtil.drawImageClipped(graphics, SpriteCache.images[3], arrowX + 180 + 2, arrowY, 16, 67, 16, 5);
    }

    /**
     * Tiles 11-by-3 pieces of image 3 from left to right. The first piece comes from source x 0
     * and the middle ones from 11. The last is snapped to end exactly at right and comes from 21.
     * Example, left 30 and right 210: pieces at 30, 41 and so on up to 195, then 206 is moved back
     * to 199.
     */
    public static final void drawSeparator(Graphics graphics, int left, int right, int y)
    {
        int drawY = y - 1;
        for (int x = left; x < right; x += 11)
        {
            int sourceX = x != left ? 11 : 0;
            int spare = 0;
            if (x >= right - 11)
            {
                // Moving x back makes the last piece overlap its neighbour rather than overhang
                // right. After the increment x equals right, which ends the loop.
                x = right - 11;
                sourceX = 21;
            }
            GameUtil.drawImageClipped(graphics, SpriteCache.images[3], x, drawY, sourceX, 64, 11, 3);
        }
    }

    /**
     * Draws a panel centred on x,y with the given width and height. It lays down a gradient fill,
     * three-tone lines at top and bottom, swaying 16-pixel side pieces, and tiled caps above and
     * below. The clip is reset first so a clip left by earlier drawing cannot cut the panel.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int left = x - width / 2;
        int top = y - height / 2;
        GameUtil.fillGradient(graphics, left, top, width + 4, height, 0xC6996C, 0xEDB982, borderStyle, true);

        graphics.setColor(0x562509);
        graphics.drawLine(left, top, left + width, top);
        graphics.drawLine(left, top + height - 1, left + width, top + height - 1);
        graphics.setColor(0xA75811);
        graphics.drawLine(left, top + 1, left + width, top + 1);
        graphics.drawLine(left, top + height - 2, left + width, top + height - 2);
        graphics.setColor(0xC18143);
        graphics.drawLine(left, top + 2, left + width, top + 2);
        graphics.drawLine(left, top + height - 3, left + width, top + height - 3);

        int wave = 0;
        int spare1 = 0;
        Image image = SpriteCache.images[3];

        int sideX;
        int segment;
        // One side piece per 16 pixels of height plus one, and none at zero height, as when fully
        // shrunk. Example: height 80 gives segments 0 to 5, with the last pulled up to the bottom.
        for (segment = 0; segment <= height / 16 && height > 0; segment++)
        {
            if (segment % 1 == 0)
            {
                // Table values 0 to 5 halve to 0 to 2 pixels; adding GameLoop.tick shifts the
                // pattern along each tick.
                wave = waveTable[(segment + GameLoop.tick) % waveTable.length] / 2;
            }

            sideX = left - 16 + wave;
            int sideY = top + segment * 16;
            int leftU = 0;
            // The first segment uses the top piece (v 13) and middle ones v 29. A segment reaching
            // the bottom is pulled up to end at top + height and uses the bottom piece (v 45).
            int leftV = segment != 0 ? 29 : 13;
            if (sideY + 16 >= top + height)
            {
                sideY = top + height - 16;
                leftV = 45;
            }
            // Panels shorter than one piece pin it to the top.
            if (height < 16)
            {
                sideY = top;
            }

            GameUtil.drawImageClipped(graphics, image, sideX, sideY, leftU, leftV, 16, 16);
            // The right piece sits width + 12 pixels to the right with the same sway, so both
            // sides move together.
            sideX = sideX + (width + 16 - 4);
            int rightU = 16;
            int rightV = segment != 0 ? 29 : 13;
            if (sideY + 16 >= top + height)
            {
                sideY = top + height - 16;
                rightV = 45;
            }
            if (height < 16)
            {
                sideY = top;
            }

            GameUtil.drawImageClipped(graphics, image, sideX, sideY, rightU, rightV, 16, 16);
        }

        // The caps span 16 pixels beyond each side: an 11-pixel end at each side with 8-pixel
        // tiles between, repeated below at top + height + 13.
        int edgeWidth = width + 32;
        int edgeX = left - (edgeWidth - width) / 2;
        int edgeY = top - 13;
        GameUtil.drawImageClipped(graphics, image, edgeX, edgeY, 2, 0, 11, 13);
        GameUtil.drawImageClipped(graphics, image, edgeX, edgeY + height + 13, 2, 0, 11, 13);
        int spare2 = 0;

        for (int tile = 0; tile < edgeWidth / 8 - 1; tile++)
        {
            edgeX += 8;
            GameUtil.drawImageClipped(graphics, image, edgeX, edgeY, 13, 0, 8, 13);
            GameUtil.drawImageClipped(graphics, image, edgeX, edgeY + height + 13, 13, 0, 8, 13);
        }

        int endX = left + width - 11 + (edgeWidth - width) / 2;
        GameUtil.drawImageClipped(graphics, image, endX, edgeY, 21, 0, 11, 13);
        GameUtil.drawImageClipped(graphics, image, endX, edgeY + height + 13, 21, 0, 11, 13);
    }

    /**
     * Fills the stats box. It first picks rowKind, the values, the title and the medal flags from
     * prevNode and prevItem. When GameLoop.gameState is 7 the finished round overrides that
     * choice. It then draws each row kind and the medal strip on a Graphics translated to the box,
     * and undoes the translation at the end.
     */
    public static final void drawItems(Graphics graphics)
    {
        int titleId = -1;
        int titleNumber = -1;
        int spare1 = 0;

        // Rows start empty on each call; rows left at -1 draw nothing.
        for (int row = 0; row < 4; row++)
        {
            rowKind[row] = -1;
            rowFlags[row] = false;
        }

        int spare2 = 0;
        int medalY = rowY[3] + unitSize / 2;
        int showMedals = 0;
        int altLayout = 0;
        int markerId = -1;
        int seconds = 0;
        int minutes = 0;
        int bonusCount = 0;
        int bonusTotal = 0;
        int percent = 0;
        int value = 0;
        int spare3 = 0;
        int total = 0;
        int progress = 0;
        int totalSeconds = 0;
        int totalMinutes = 0;
        int spare4 = 0;
        int spare5 = 0;

        // Shows overall progress in row 1 and total damage in row 3, as the sound node and the
        // list's back entry also do.
        if (prevNode == rankNode)
        {
            rowKind[1] = 4;
            progress = GameUtil.progress;
            rowKind[3] = 5;
            total = GameUtil.totalDamage;
        }
        else if (prevNode == listNode)
        {
            // Unlocked levels show their title, best time, best damage and four completion flags
            // as medals, and level kind 2 also shows best percent. Times are milliseconds: 125000
            // gives 125 s, so seconds 5 and minutes 2.
            if (prevItem < GameUtil.unlockCount)
            {
                titleId = 83;
                titleNumber = prevItem + 1;
                if (GameLoop.levelKind(prevItem + 1) == 2)
                {
                    rowKind[0] = 0;
                    percent = GameUtil.bestPercents[prevItem];
                    rowKind[1] = 2;
                    seconds = GameUtil.bestScores[prevItem] / 1000 % 60;
                    minutes = GameUtil.bestScores[prevItem] / 1000 / 60;
                    altLayout = 0;
                }
                else
                {
                    rowKind[1] = 2;
                    seconds = GameUtil.bestScores[prevItem] / 1000 % 60;
                    minutes = GameUtil.bestScores[prevItem] / 1000 / 60;
                    altLayout = 1;
                }
                rowKind[2] = 3;
                value = GameUtil.bestDamages[prevItem];
                rowFlags[0] = GameUtil.completedA[prevItem];
                rowFlags[1] = GameUtil.completedB[prevItem];
                rowFlags[2] = GameUtil.completedC[prevItem];
                rowFlags[3] = GameUtil.completedD[prevItem];
                showMedals = 1;
            }
            else
            {
                rowKind[1] = 4;
                progress = GameUtil.progress;
                rowKind[3] = 5;
                total = GameUtil.totalDamage;
            }
        }
        else if (prevNode == soundNode)
        {
            rowKind[1] = 4;
            progress = GameUtil.progress;
            rowKind[3] = 5;
            total = GameUtil.totalDamage;
        }
        else if (prevNode == scoreNode)
        {
            // Entries 0 to 5 show title 9 and their stage time. Entry 6, the back item, shows only
            // the total time in row 3.
            if (prevItem < 6)
            {
                titleId = 9;
                titleNumber = -1;
            }
            if (prevItem != 6)
            {
                rowKind[1] = 6;
                seconds = GameUtil.stageScores[prevItem] / 1000 % 60;
                minutes = GameUtil.stageScores[prevItem] / 1000 / 60;
            }
            rowKind[3] = 7;
            totalSeconds = GameUtil.stageTotal / 1000 % 60;
            totalMinutes = GameUtil.stageTotal / 1000 / 60;
        }
        else if (prevNode == altNode)
        {
            // The first entry adds the last slot number to the title and the cumulative total in
            // row 1; every entry shows maxDistance in row 3.
            titleId = 84;
            titleNumber = -1;
            if (prevItem == 0)
            {
                titleNumber = GameUtil.lastSlot;
                rowKind[1] = 8;
                value = GameUtil.cumulativeTotal;
            }
            rowKind[3] = 9;
            total = GameUtil.maxDistance;
        }
        else if (prevNode == optionNode)
        {
            titleId = 84;
            titleNumber = -1;
            rowKind[3] = 9;
            total = GameUtil.maxDistance;
            altLayout = 1;
        }
        else if (prevNode == helpNode)
        {
            titleId = 84;
            titleNumber = -1;
            rowKind[3] = 9;
            total = GameUtil.maxDistance;
        }
        else if (prevNode == creditNode)
        {
            // Entries 0 to 2 show title 10 and the slot best in row 1, and row 3 always shows
            // slotTotal. The title number is set but not drawn for this node.
            if (prevItem < 3)
            {
                titleId = 10;
                titleNumber = -1;
            }
            if (prevItem != 3)
            {
                titleNumber = GameUtil.slotCounts[prevItem];
                rowKind[1] = 10;
                value = GameUtil.slotBests[prevItem];
            }
            rowKind[3] = 11;
            total = GameUtil.slotTotal;
        }
        else if (prevNode == detailNode)
        {
            // The detail node shows only text 75 above the centred panel, in screen coordinates.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BitmapFont.drawString(0, SpriteCache.texts[75], GameCanvas.centerX, centerTopY - (margin << 2), 17);
        }
        else if ((prevNode == scoreSlot || prevNode == nameSlot || prevNode == saveSlot) && (scoreFlag || GameLoop.nameEntered || prevNode == saveSlot && scoreShown))
        {
            Object spareRef = null;
            String[] lines;
            if (prevNode == saveSlot)
            {
                lines = GMIDlet.wrapText(SpriteCache.texts[311], ScrollList.textWidth + 8 - 16, 0);
            }
            else if (scoreFlag)
            {
                lines = GMIDlet.wrapText(SpriteCache.texts[308], ScrollList.textWidth + 8, 0);
            }
            else
            {
                lines = GMIDlet.wrapText(GameLoop.authToken, ScrollList.textWidth + 8, 0);
            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int lineY = (GameCanvas.screenHeight >> 2) - 16;

            for (int line = 0; line < lines.length; line++)
            {
                BitmapFont.drawString(0, lines[line], GameCanvas.centerX, lineY, 17);
                lineY += BitmapFont.getLineHeight(0);
            }
        }

        switch (GameLoop.gameState)
        {
            case 7:
                // The alternate icon and marker layout is used in mode 3, and in mode 0 on levels
                // of kind 4.
                altLayout = GameLoop.modeType == 3 || GameLoop.modeType == 0 && GameLoop.levelKind(GameLoop.level - 1) == 4 ? 1 : 0;
                titleId = 83;
                titleNumber = GameLoop.level - 1;
                if (GameLoop.modeType == 3)
                {
                    titleId = 84;
                    rowKind[0] = 12;
                    rowKind[1] = 2;
                    seconds = RoundState.elapsedTime / 1000 % 60;
                    minutes = RoundState.elapsedTime / 1000 / 60;
                    rowKind[2] = 3;
                    value = GameUtil.cumulativeTotal;
                    rowKind[3] = -1;
                }
                else if (GameLoop.modeType == 2)
                {
                    titleId = 30 + (GameLoop.level - 1);
                    rowKind[0] = 2;
                    seconds = RoundState.elapsedTime / 1000 % 60;
                    minutes = RoundState.elapsedTime / 1000 / 60;
                    rowKind[1] = -1;
                    rowKind[2] = -1;
                    rowKind[3] = -1;
                }
                else if (GameLoop.modeType == 4)
                {
                    titleId = 37 + (GameLoop.level - 1);
                    rowKind[0] = 3;
                    value = HudPanel.stage;
                    rowKind[1] = -1;
                    rowKind[2] = -1;
                    rowKind[3] = -1;
                }
                else if (GameLoop.modeType == 0)
                {
                    if (GameLoop.levelKind(GameLoop.level - 1) == 4)
                    {
                        rowKind[0] = 12;
                        rowKind[1] = 1;
                        bonusCount = RoundState.bonusCount;
                        bonusTotal = RoundState.bonusTotal;
                    }
                    else
                    {
                        rowKind[0] = 0;
                        percent = RoundState.savedPercent;
                        rowKind[1] = 1;
                        bonusCount = RoundState.bonusCount;
                        bonusTotal = RoundState.bonusTotal;
                    }
                    rowKind[2] = 2;
                    seconds = RoundState.elapsedTime / 1000 % 60;
                    minutes = RoundState.elapsedTime / 1000 / 60;
                    rowKind[3] = 3;
                    value = RoundState.savedLives;
                }

                for (int medal = 0; medal < 4; medal++)
                {
                    // A medal is flagged only if newly earned and not held before. markerId ends
                    // as the id for the last flagged medal, shifted by 2 for medals 2 and 3 in the
                    // alternate layout.
                    rowFlags[medal] = !RoundState.earned[medal] && RoundState.newlyEarned[medal];
                    if (rowFlags[medal])
                    {
                        markerId = altLayout == 0 || medal <= 1 ? 125 + medal : 125 + medal + 2;
                    }
                }

                // The medal strip is drawn only when at least one medal was flagged.
                showMedals = !rowFlags[0] && !rowFlags[1] && !rowFlags[2] && !rowFlags[3] ? 0 : 1;

                // Once RoundState.frameTick passes 64 the marker becomes id 140 and blinks, shown
                // for 6 of every 8 ticks.
                if (RoundState.frameTick > 64)
                {
                    if (RoundState.frameTick % 8 < 6)
                    {
                        markerId = 140;
                    }
                    else
                    {
                        markerId = -1;
                    }
                }
                break;

            default:
                break;
        }

        // Everything up to the final translate is drawn relative to the box's top-left corner.
        int boxY = upperY - bottomRowY / 2 + GameCanvas.screenHeight / 32;
        graphics.translate(boxX, boxY);
        if (titleId > 0)
        {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The number is appended only for ordinary levels; modes 2 and 4 and the credit node
            // use one title per entry.
            if (titleNumber >= 0 && GameLoop.modeType != 4 && GameLoop.modeType != 2 && prevNode != creditNode)
            {
                BitmapFont.drawString(0, SpriteCache.texts[titleId] + " " + titleNumber, boxWidth / 2, 5, 17);
            }
            else
            {
                BitmapFont.drawString(0, SpriteCache.texts[titleId], boxWidth / 2, 5, 17);
            }
        }

        // Images 4 and 34 are loaded on demand when their cache slot is empty.
        if (SpriteCache.images[4] == null)
        {
            SpriteCache.getImage(4);
        }
        Image image = SpriteCache.images[4];

        for (int row = 0; row < rowKind.length; row++)
        {
            switch (rowKind[row])
            {
                case 0:
                case 4:
                    GameUtil.drawImageClipped(graphics, image, textX - 12, rowY[row] - 3, 78, 23, 12, 15);
                    // Row kind 0 shows a percent and kind 4 progress; kind 4 also draws two labels
                    // above the row.
                    GameUtil.drawPercentText(rowKind[row] == 0 ? percent : progress, valueX, rowY[row] - 1, 3, 5, 2, graphics);
                    if (rowKind[row] == 4)
                    {
                        GameUtil.drawMarker(167, boxWidth / 2, rowY[row] - 20, 1, 8, 1, graphics);
                        GameUtil.drawMarker(168, boxWidth / 2, rowY[row] - 13, 1, 8, 1, graphics);
                    }
                    break;

                case 1:
                    GameUtil.drawImageClipped(graphics, SpriteCache.images[4], textX - 13, rowY[row] - 3, 118, 14, 13, 12);
                    GameUtil.resetText();
                    GameUtil.appendInt(bonusCount);
                    GameUtil.appendChar('/');
                    GameUtil.appendInt(bonusTotal);
                    GameUtil.drawText(valueX, rowY[row] - 3, 4, 5, 2, graphics);
                    break;

                case 2:
                case 6:
                case 7:
                    GameUtil.drawImageClipped(graphics, image, textX - 15, rowY[row] - 6, 63, 23, 15, 19);
                    // Seconds under 10 get a 0 drawn one glyph width to the left, so 125000 ms
                    // reads 2:05. Minutes go 20 pixels left of the seconds, with a colon between.
                    if (rowKind[row] == 7 ? totalSeconds < 10 : seconds < 10)
                    {
                        GameUtil.drawTextAt(0, valueX - SpriteCache.glyphX[4][0], rowY[row] - 3, 4, 5, 2, graphics);
                        GameUtil.drawTextAt(rowKind[row] == 7 ? totalSeconds : seconds, valueX, rowY[row] - 3, 4, 5, 2, graphics);
                    }
                    else
                    {
                        GameUtil.drawTextAt(rowKind[row] == 7 ? totalSeconds : seconds, valueX, rowY[row] - 3, 4, 5, 2, graphics);
                    }
                    GameUtil.drawLabel(":", valueX - 20 + 1, rowY[row], 4, 5, graphics);
                    GameUtil.drawTextAt(rowKind[row] == 7 ? totalMinutes : minutes, valueX - 20, rowY[row] - 3, 4, 5, 2, graphics);
                    if (rowKind[row] == 6)
                    {
                        GameUtil.drawMarker(161, boxWidth / 2, rowY[row] - 14, 1, 8, 1, graphics);
                    }
                    else if (rowKind[row] == 7)
                    {
                        GameUtil.drawMarker(162, boxWidth / 2, rowY[row] - 14, 1, 8, 1, graphics);
                    }
                    break;

                case 3:
                {
                    // The label is drawn with the translation removed and added back into x and y,
                    // so it lands in the box while the Graphics origin is 0,0. The translation is
                    // restored for the value.
                    int translateX = graphics.getTranslateX();
                    int translateY = graphics.getTranslateY();
                    graphics.translate(-translateX, -translateY);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    BitmapFont.drawString(0, SpriteCache.texts[158], textX + translateX, rowY[row] + translateY, 24);
                    graphics.translate(translateX, translateY);
                    GameUtil.drawTextAt(rowKind[row] == 3 ? value : total, valueX, rowY[row] - 3, 4, 5, 2, graphics);
                    break;
                }

                case 5:
                    GameUtil.drawMarker(166, boxWidth / 2, rowY[row] - 14, 1, 8, 1, graphics);
                    GameUtil.drawTextAt(total, boxWidth / 2, rowY[row] - 3, 4, 5, 1, graphics);
                    break;

                case 8:
                case 9:
                case 10:
                case 11:
                {
                    int labelId = 163;

                    if (rowKind[row] == 9)
                    {
                        labelId = 164;
                    }
                    if (rowKind[row] == 10)
                    {
                        labelId = 165;
                    }
                    if (rowKind[row] == 11)
                    {
                        labelId = 166;
                    }
                    GameUtil.drawMarker(labelId, boxWidth / 2, rowY[row] - 14, 1, 8, 1, graphics);
                    GameUtil.drawTextAt(rowKind[row] == 8 || rowKind[row] == 10 ? value : total, boxWidth / 2, rowY[row] - 3, 4, 5, 1, graphics);
                    break;
                }

                case 12:
                {
                    // Accuracy is correct * 100 / attempts, or 0 with no attempts; 7 of 9 gives
                    // 77.
                    int accuracy = RoundState.attempts != 0 ? RoundState.correct * 100 / RoundState.attempts : 0;
                    GameUtil.drawImageClipped(graphics, SpriteCache.images[34], textX - 18 + 1, rowY[row] - 5 - 7, 65, 0, 18, 23);
                    GameUtil.drawPercentText(accuracy, valueX, rowY[row] - 1, 3, 5, 2, graphics);
                    break;
                }

                case 13:
                    GameUtil.drawMarker(-1, boxWidth / 2, rowY[row], 1, 8, 1, graphics);
                    break;

                default:
                    break;
            }
        }

        if (SpriteCache.images[34] == null)
        {
            SpriteCache.getImage(34);
        }

        // Level results and unlocked list entries pick the icon set by altLayout. The new iconU to
        // iconH entries 2 and 3 also stay in effect for later calls that skip this branch.
        if ((GameLoop.gameState == 7 && GameLoop.modeType == 0 || prevNode == listNode) && prevItem < GameUtil.unlockCount)
        {
            GameUtil.drawImageClipped(graphics, SpriteCache.images[34], 0, 0, altLayout != 0 ? 0 : 24, altLayout != 0 ? 0 : 0, altLayout != 0 ? 22 : 23, altLayout != 0 ? 19 : 20);
            iconU[2] = altLayout != 0 ? 65 : 83;
            iconV[2] = altLayout != 0 ? 0 : 0;
            iconW[2] = altLayout != 0 ? 18 : 20;
            iconH[2] = altLayout != 0 ? 23 : 23;
            iconU[3] = altLayout != 0 ? 121 : 47;
            iconV[3] = altLayout != 0 ? 0 : 0;
            iconW[3] = altLayout != 0 ? 20 : 18;
            iconH[3] = altLayout != 0 ? 23 : 23;
        }

        // A used fourth row pushes the medal strip 20 pixels lower.
        if (rowKind[3] != -1)
        {
            medalY += 20;
        }

        if (showMedals != 0)
        {
            GameUtil.drawImageClipped(graphics, image, 21, medalY - 10, 0, 33, 58, 3);
            if (markerId > -1)
            {
                // The marker is drawn in screen coordinates below the strip, with the translation
                // taken off and put back afterwards.
                int translateX = graphics.getTranslateX();
                int translateY = graphics.getTranslateY();
                graphics.translate(-translateX, -translateY);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameUtil.drawMarker(markerId, (boxWidth >> 1) + translateX, medalY + 23 + (unitSize >> 1) + translateY, 1, 8, 1, graphics);
                graphics.translate(translateX, translateY);
            }
            Image medalImage = SpriteCache.images[34];
            for (int medal = 0; medal < 4; medal++)
            {
                if (rowFlags[medal])
                {
                    // Medals are 20 pixels apart, starting 40 pixels left of the box centre.
                    GameUtil.drawImageClipped(graphics, medalImage, boxWidth / 2 - 40 + 20 * medal, medalY, iconU[medal], iconV[medal], iconW[medal], iconH[medal]);
                }
            }
        }
        else if (markerId > -1)
        {
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameUtil.drawMarker(markerId, boxWidth / 2 + translateX, medalY + 23 + unitSize / 2 + translateY, 1, 8, 1, graphics);
            graphics.translate(translateX, translateY);
        }

        // Undoes the box translation so later drawing uses screen coordinates again.
        graphics.translate(-boxX, -boxY);
    }

    /**
     * Frames the scrolling text with separators 12 pixels above y and just below its rows * 10
     * pixel height, then hands the text to ScrollList.
     */
    public static final void drawBox(Graphics graphics, int textId, int x, int y, int width, int rows, int style)
    {
        drawSeparator(graphics, GameCanvas.centerX - panelWidth / 2, GameCanvas.centerX + panelWidth / 2, y - 10 - 2);
        drawSeparator(graphics, GameCanvas.centerX - panelWidth / 2, GameCanvas.centerX + panelWidth / 2, y + 5 + 1 + rows * 10);
        ScrollList.drawItemsStyled(graphics, x, y + 5, width, rows, 8, style);
    }

    /**
     * Rebuilds all nodes and items. Every node is created before any item, so indices are fixed
     * (startNode 0, listNode 5, optionNode 8), which updateMenu relies on. Items are then added in
     * ascending node order, so insertOrder always appends. withLanguages adds the language list
     * and the selectNode entries, and actions 7 and 12 rebuild without them.
     */
    public static final void buildMenu(boolean withLanguages) {
        resetNodes();
        resetItems();

        startNode = addNode(0);
        selectNode = addNode(0);
        mainNode = addNode(0);
        backNode = addNode(0);

        rankNode = addNode(1);
        listNode = addNode(1);
        soundNode = addNode(1);
        altNode = addNode(1);

        optionNode = addNode(1);
        helpNode = addNode(1);
        scoreNode = addNode(1);
        creditNode = addNode(1);
        hintNode = addNode(2);

        resumeNode = addNode(2);
        detailNode = addNode(3);
        exitNode = addNode(0);
        quitNode = addNode(0);
        actionSlot1 = addNode(2);
        actionSlot2 = addNode(2);
        actionSlot3 = addNode(2);
        actionSlot4 = addNode(2);
        actionSlot5 = addNode(2);
        actionSlot6 = addNode(2);
        saveSlot = addNode(2);
        scoreSlot = addNode(2);

        if (GameLoop.playerName != null && !GameLoop.playerName.equals(""))
        {
            nameSlot = addNode(2);
        }
        else
        {
            nameSlot = addNode(2);
        }

        if (withLanguages)
        {
            // Language entries open mainNode, or selectNode when languageIndex is 127. Each shows
            // value -(language + 1) and runs action 1.
            int target = mainNode;
            if (SpriteCache.languageIndex == 127)
            {
                target = selectNode;
            }
            SpriteCache.loadLocalizedImages();

            currentNode = startNode;
            for (int language = 0; language < SpriteCache.languageNames.length; language++)
            {
                addItem(-language - 1, target, 1);
            }
        }

        if (withLanguages)
        {
            currentNode = selectNode;
            // Two choices, both continuing to mainNode, running actions 3 and 2.
            addItem(5, mainNode, 3);
            addItem(6, mainNode, 2);
        }

        // Entry positions in mainNode matter: updateItemFlags rewrites entries 0, 1, 3, 4 and 6 by
        // index.
        currentNode = mainNode;
        // Entry 0 runs action 5 (level 1, mode 0) without changing node, unless updateItemFlags
        // points it at rankNode.
        addItem(7, -1, 5);
        if (!GameLoop.introSeen)
        {
            addItem(8, optionNode, -1);
        }
        else
        {
            // Entry 1's target is overwritten by updateItemFlags on every tick.
            addItem(8, 1, -1);
        }

        // Entries 2 to 4 start disabled; updateItemFlags enables 3 and 4 when their unlock flags
        // are set.
        addItemFull(17, 1, scoreSlot, 21);
        if (!GameLoop.introSeen)
        {
            addItemFull(10, 1, creditNode, -1);
            addItemFull(9, 1, scoreNode, -1);
        }
        else
        {
            addItemFull(10, 1, creditNode, -1);
            addItemFull(9, 1, scoreNode, -1);
        }

        // Entry 5 is enabled only when communityUrl is non-empty.
        if (SpriteCache.communityUrl != null && !SpriteCache.communityUrl.equals(""))
        {
            addItem(310, saveSlot, 15);
        }
        else
        {
            addItemFull(310, 1, -1, -1);
        }

        // Entry 6 is the toggle whose id and action updateItemFlags swaps.
        addItem(6, -1, 2);
        // Entry 7 reopens startNode and runs action 22, and is enabled only when more than one
        // language exists.
        if (SpriteCache.languageNames.length > 1)
        {
            addItemFull(309, 0, startNode, 22);
        }
        else
        {
            addItemFull(309, 1, startNode, 22);
        }

        addItem(12, detailNode, -1);
        if (SpriteCache.portalUrl != null && !SpriteCache.portalUrl.equals(""))
        {
            addItem(17, scoreSlot, 21);
        }
        else
        {
            addItemFull(17, 1, scoreSlot, 21);
        }

        addItem(14, resumeNode, 17);
        addItem(15, hintNode, 16);
        addItem(16, backNode, -1);
        // resolveNode(backNode) is mainNode. The second entry runs action 4, which sets
        // GameLoop.finished once the panel has closed.
        currentNode = backNode;
        addItem(18, resolveNode(backNode), -1);
        addItem(19, -1, 4);
        currentNode = rankNode;
        addItem(20, listNode, -1);
        addItem(21, soundNode, -1);
        addItem(18, resolveNode(rankNode), -1);

        currentNode = listNode;
        // 21 level entries start disabled and run action 6, which starts level currentItem + 1;
        // updateItemFlags enables the first unlockCount of them.
        for (int level = 0; level < 21; level++)
        {
            addItemFull(41 + level, 1, -1, 6);
        }
        addItem(62, resolveNode(listNode), -1);
        currentNode = soundNode;
        // The second entry runs action 7, which clears the records of all 21 levels.
        addItem(27, resolveNode(soundNode), -1);
        addItem(28, -1, 7);

        currentNode = altNode;
        addItem(20, -1, 11);
        addItem(21, helpNode, -1);
        addItem(18, resolveNode(altNode), -1);
        currentNode = optionNode;
        // Action 8 starts mode 3 at level 1; back goes to resolveNode(altNode), which is mainNode.
        addItem(21, -1, 8);
        addItem(18, resolveNode(altNode), -1);

        currentNode = helpNode;
        addItem(27, resolveNode(helpNode), -1);
        // Opens optionNode and runs action 12, which clears slot progress before starting mode 3.
        addItem(28, optionNode, 12);
        currentNode = scoreNode;
        // Six entries run action 13, starting mode 2 at level currentItem + 1.
        for (int stage = 0; stage < 6; stage++)
        {
            addItem(30 + stage, -1, 13);
        }
        addItem(62, resolveNode(scoreNode), -1);
        currentNode = creditNode;
        // Three entries run action 14, starting mode 4 at level currentItem + 1.
        for (int slot = 0; slot < 3; slot++)
        {
            addItem(37 + slot, -1, 14);
        }
        addItem(62, resolveNode(creditNode), -1);

        currentNode = detailNode;
        // Seven entries open actionSlot1 and run action 18, which shows message 76 + currentItem.
        addItem(68, actionSlot1, 18);
        addItem(69, actionSlot1, 18);
        addItem(70, actionSlot1, 18);
        addItem(71, actionSlot1, 18);
        addItem(72, actionSlot1, 18);
        addItem(73, actionSlot1, 18);
        addItem(74, actionSlot1, 18);
        addItem(62, resolveNode(detailNode), -1);
        currentNode = exitNode;
        // The first entry runs action 19, the second is the toggle, and the third opens quitNode.
        addItem(121, -1, 19);
        addItem(6, -1, 2);
        addItem(123, quitNode, -1);
        currentNode = quitNode;
        addItem(27, resolveNode(quitNode), -1);
        // Goes back to mainNode and runs action 20.
        addItem(29, mainNode, 20);
    }
    
    /**
     * Rewrites fixed item positions from current flags, so reordering items in buildMenu needs
     * matching changes here. The toggle at mainNode entry 6 and exitNode entry 1 shows id 6 with
     * action 3 while GameUtil.active is set, and id 5 with action 2 otherwise. It therefore always
     * offers the opposite of the current setting.
     */
    public static final void updateItemFlags()
    {
        int spare = 0;

        if (GameUtil.active)
        {
            setItemValue(mainNode, 6, 6);
            setItemParam2(mainNode, 6, 3);
            setItemValue(exitNode, 1, 6);
            setItemParam2(exitNode, 1, 3);
        }

        if (!GameUtil.active)
        {
            setItemValue(mainNode, 6, 5);
            setItemParam2(mainNode, 6, 2);
            setItemValue(exitNode, 1, 5);
            setItemParam2(exitNode, 1, 2);
        }

        if (!GameLoop.introSeen)
        {
            if (GameUtil.stageOneUnlocked)
            {
                setItemKind(mainNode, 3, 0);
            }

            if (GameUtil.bonusUnlocked)
            {
                setItemKind(mainNode, 4, 0);
            }
        }

        if (GameUtil.bonusEarned)
        {
            setItemParam1(mainNode, 1, altNode);
            setItemParam2(mainNode, 1, -1);
        }
        else
        {
            setItemParam1(mainNode, 1, optionNode);
            setItemParam2(mainNode, 1, -1);
        }

        if (GameUtil.progressChanged)
        {
            setItemParam1(mainNode, 0, rankNode);
            setItemParam2(mainNode, 0, -1);
            // Levels are only enabled here, never disabled; action 7 disables them again by
            // rebuilding the menu.
            for (int level = 0; level < GameUtil.unlockCount; level++)
            {
                setItemKind(listNode, level, 0);
            }

        }
        else
        {
            // Without progress, entry 0 names node 5 (listNode) and action 5.
            setItemParam1(mainNode, 0, 5);
            setItemParam2(mainNode, 0, 5);
        }
    }

    /**
     * Returns the node to go back to from node, and clears scoreShown. exitNode and selectNode map
     * to themselves. startNode goes to mainNode once languageIndex is not 127, dropping the
     * localized images, and otherwise stays. The action slots return to detailNode, sound and list
     * to rankNode, help to altNode, quit to exitNode and main to backNode; all others go to
     * mainNode.
     */
    public static final int resolveNode(int node)
    {
        scoreShown = false;
        if (node == startNode)
        {
            if (SpriteCache.languageIndex != 127)
            {
                SpriteCache.localizedImages = null;
                node = mainNode;
            }
        }
        else
        {
            if (node == exitNode || node == selectNode)
            {
                return node;
            }

            if (node == mainNode)
            {
                node = backNode;
            }
            else if (node == quitNode)
            {
                node = exitNode;
            }
            else if (node == soundNode || node == listNode)
            {
                node = rankNode;
            }
            else if (node == helpNode)
            {
                node = altNode;
            }
            else if (node == actionSlot1 || node == actionSlot2 || node == actionSlot3 || node == actionSlot4 || node == actionSlot5 || node == actionSlot6)
            {
                node = detailNode;
            }
            else
            {
                node = mainNode;
            }
        }
        return node;
    }

    public static final void yieldThread()
    {
        Thread.yield();
    }
    
    /**
     * When the selected node is selectNode and the MIDlet has a default for this setting, that
     * default is applied at once through action 2 or 3.
     */
    public static final void onSelect(int node)
    {
        if (node == selectNode && GMIDlet.hasDefaultSoundProperty)
        {
            if (GMIDlet.hasDefaultSound)
            {
                runAction(2);
            }
            else
            {
                runAction(3);
            }
        }
    }

    /**
     * Jumps straight to state 3, so the next updateMenu switches to node and plays only the grow.
     */
    public static final void openNode(int node)
    {
        onSelect(node);
        menuState = 3;
        stateTicks = 0;
        requestedNode = node;
    }

    /**
     * Gate for actions that leave the menu. It returns true only once the shrink has finished
     * (state 3). Otherwise it starts the shrink if one is not running and returns false, so tick
     * retries the action. It still returns true on a second call in state 3, which lets case 12
     * fall into case 8.
     */
    public static final boolean canLeave()
    {
        boolean flag = false;
        if (menuState == 3)
        {
            flag = true;
        }
        else if (menuState != 2)
        {
            menuState = 2;
            stateTicks = 0;
        }
        return flag;
    }

    /**
     * Performs action number action and returns whether it is done; false means canLeave deferred
     * it. Numbers with no case do nothing and return true.
     */
    public static final boolean runAction(int action)
    {
        // Seeds seedB from the clock and seedC randomly the first time an action runs while
        // communityUrl is set and seedB is 0.
        if (SpriteCache.communityUrl != null && GameLoop.seedB == 0)
        {
            GameLoop.seedB = (int)System.currentTimeMillis();
            GameLoop.seedC = GMIDlet.random(32);
        }

        switch (action)
        {
            case 1:
                // Loads the text for the chosen language entry, reloads fonts and saves settings.
                // Once a language is set, it points the startNode entries at mainNode, offset by
                // currentItem - languageIndex.
                SpriteCache.loadText(currentItem);
                SpriteCache.loadLanguages();
                BitmapFont.load();
                SpriteCache.localizedImages = null;
                GameUtil.writeStoreRecord(GameUtil.serialize(false));
                if (SpriteCache.languageIndex != 127)
                {
                    for (int language = 0; language < SpriteCache.languageNames.length; language++)
                    {
                        setItemParam1(startNode, currentItem - SpriteCache.languageIndex + language, mainNode);
                    }
                }
                break;

            case 2:
                GameUtil.active = true;
                // updateScreen is skipped while gameState is 5.
                if (GameLoop.gameState != 5)
                {
                    GameUtil.updateScreen();
                }
                break;

            case 3:
                GMIDlet.stopMusic();
                GameUtil.screenId = 255;
                GameUtil.active = false;
                System.gc();
                break;

            case 4:
                if (!canLeave())
                {
                    return false;
                }
                GameLoop.finished = true;
                break;

            case 5:
                if (!canLeave())
                {
                    return false;
                }
                // Starts level 1, sub-level 1, mode 0 by setting nextState 13 and resetting round
                // state.
                TileMap.collisionDirty = false;
                GameLoop.level = 1;
                GameLoop.subLevel = 1;
                GameLoop.modeType = 0;
                GameLoop.nextState = 13;
                RoundState.reset();
                RoundState.lives = 0;
                break;

            case 6:
                if (!canLeave())
                {
                    return false;
                }
                TileMap.collisionDirty = false;
                // The level follows the chosen list entry, so entry 0 is level 1.
                GameLoop.level = currentItem + 1;
                GameLoop.subLevel = 1;
                GameLoop.modeType = 0;
                GameLoop.nextState = 13;
                RoundState.reset();
                RoundState.lives = 0;
                break;

            case 7:
                if (!canLeave())
                {
                    return false;
                }
                // Clears the records of all 21 levels, saves, and rebuilds the menu without
                // languages so the list entries are disabled again. It then starts level 1 as case
                // 5 does.
                GameUtil.progressChanged = false;
                GameUtil.unlockCount = 0;
                for (int level = 0; level < 21; level++)
                {
                    GameUtil.bestScores[level] = 0;
                    GameUtil.bestPercents[level] = 0;
                    GameUtil.bestDamages[level] = 0;
                    GameUtil.completedA[level] = false;
                    GameUtil.completedB[level] = false;
                    GameUtil.completedC[level] = false;
                    GameUtil.completedD[level] = false;
                }

                GameUtil.writeStoreRecord(GameUtil.serialize(false));
                updateItemFlags();
                buildMenu(false);
                GameLoop.nextState = 9;
                GameLoop.modeType = 0;
                RoundState.reset();
                RoundState.lives = 0;
                GameLoop.level = 1;
                GameLoop.subLevel = 1;
                GameLoop.nextState = 13;
                TileMap.mapReady = false;
                break;

            case 12:
                if (!canLeave())
                {
                    return false;
                }
                // Clears slot progress, saves and rebuilds, then falls into case 8, whose canLeave
                // still returns true because menuState stays 3.
                GameUtil.bonusEarned = false;
                GameUtil.lastSlot = 0;
                GameUtil.cumulativeTotal = 0;
                GameUtil.writeStoreRecord(GameUtil.serialize(false));
                updateItemFlags();
                buildMenu(false);
                // falls through to start the first slot

            case 8:
                if (!canLeave())
                {
                    return false;
                }
                GameLoop.nextState = 13;
                GameLoop.modeType = 3;
                GameLoop.level = 1;
                break;

            case 11:
                if (!canLeave())
                {
                    return false;
                }
                GameLoop.nextState = 13;
                GameLoop.modeType = 3;
                // Restarts mode 3 at the last slot reached.
                GameLoop.level = GameUtil.lastSlot;
                break;

            case 13:
                if (!canLeave())
                {
                    return false;
                }
                GameLoop.nextState = 13;
                GameLoop.modeType = 2;
                GameLoop.level = currentItem + 1;
                break;

            case 14:
                if (!canLeave())
                {
                    return false;
                }
                GameLoop.nextState = 13;
                GameLoop.modeType = 4;
                GameLoop.level = currentItem + 1;
                break;

            case 15:
                // Each message action sets messageId, resets the scroller and loads the lines for
                // a type 2 node.
                ScrollList.reset();
                messageId = 311;
                ScrollList.lines = null;
                ScrollList.loadItemsFor(311, topRowY);
                break;

            case 16:
                messageId = 65;
                ScrollList.reset();
                ScrollList.loadItemsFor(messageId, topRowY);
                break;

            case 17:
                messageId = 63;
                ScrollList.reset();
                ScrollList.loadItemsFor(messageId, topRowY);
                break;

            case 18:
            {
                int topic;
                // The topic is the chosen detail entry, 0 to 6, giving messages 76 to 82; -1 maps
                // to 6.
                if ((topic = currentItem) == -1)
                {
                    topic = 6;
                }
                messageId = 76 + topic;
                ScrollList.reset();
                ScrollList.loadItemsFor(messageId, topRowY);
                break;
            }

            case 19:
                if (!canLeave())
                {
                    return false;
                }
                // Returns to GameLoop.prevState after the panel has closed.
                GameUtil.updateScreen();
                GameLoop.nextState = GameLoop.prevState;
                break;

            case 20:
                if (!canLeave())
                {
                    return false;
                }
                // Clears the flags that made drawItems show slot text, then sets nextState 1.
                scoreFlag = false;
                GameLoop.nameEntered = false;
                GameLoop.nextState = 1;
                scoreShown = false;
                System.out.println("score reset");
                break;

            case 21:
                messageId = 308;
                ScrollList.reset();
                ScrollList.loadItemsFor(messageId, topRowY);
                break;

            case 22:
                SpriteCache.loadLocalizedImages();
                break;

            case 23:
                // Actions 23, 24 and 27 pass a string to GMIDlet.platformRequestAndExit. Actions
                // 23 and 24 then clear the flag that made drawItems show the matching text. Action
                // 27 builds its query string only when communityUrl is set.
                GMIDlet.platformRequestAndExit(SpriteCache.portalUrl);
                scoreFlag = false;
                break;

            case 24:
                GMIDlet.platformRequestAndExit(GameLoop.playerName);
                GameLoop.nameEntered = false;
                break;

            case 25:
                messageId = -16;
                ScrollList.reset();
                ScrollList.loadItemsFor(messageId, topRowY);
                break;

            case 26:
                ScrollList.reset();
                messageId = -16;
                ScrollList.lines = null;
                ScrollList.loadItemsFor(messageId, topRowY);
                break;

            case 27:
                if (SpriteCache.communityUrl != null)
                {
                    GMIDlet.platformRequestAndExit(GameLoop.buildQueryString());
                }
                break;

            default:
                break;
        }
        return true;
    }
}
