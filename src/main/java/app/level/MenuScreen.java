/*
 * Runs a keyboard-driven menu made of 14 page slots and 82 items, all held in parallel static
 * arrays. Each page's rows are a contiguous run inside the shared itemList. loadMenuTable builds
 * the fixed table once, and refreshItemList rebuilds the pages that change on every frame.
 * processInput turns GameCore.keyCode into cursor moves, page requests and item actions.
 * updateTransitions then switches pages, and the chosen row's action runs through activateItem; a
 * small history stack keeps page, cursor and top row for going back.
 */
package app.level;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so there is a single menu and callers read and write its state directly.
 */
public final class MenuScreen {
   /**
    * Vertical centre for the boxes of page kinds 0 to 2; drawItemLayout subtracts half the content
    * and box heights from it.
    */
   public static int pause;
   /**
    * Vertical centre used instead of GameCore.centerY for results pages (kind 4) outside stage
    * type 18 and for text pages in mode 2.
    */
   public static int centerY;
   /**
    * Used by drawItemLayout as the box width (drawW).
    */
   public static int cellHeight;
   /**
    * Horizontal gap between a toggle row's label, anchored left of centre, and its value, anchored
    * right of centre.
    */
   public static int iconWidth;
   /**
    * Gap between label and number on score rows and between the two side arrows; it also places
    * the cleared mark on level rows.
    */
   public static int checkWidth;
   /**
    * Text area for mode 0 pages; areaWidthA is also the wrap width for every page title.
    */
   public static int areaWidthA;
   public static int areaHeightA;
   /**
    * Text area for text pages in modes 1 and 3.
    */
   public static int widthB;
   public static int heightB;
   /**
    * Text area for text pages in mode 2.
    */
   public static int widthC;
   public static int heightC;
   /**
    * Per page slot: title string id (-1 for none), layout kind, and the start of the slot's run in
    * itemList. Kind 1 pages clear the history when opened, kind 3 pages hold paged text, kind 4 is
    * the results layout, and the other kinds set the row height limit in itemWidth.
    */
   public static final short[] itemIds = new short[14];
   public static final byte[] itemKinds = new byte[14];
   /**
    * Runs follow slot order, so slot s owns itemList from groupStart[s] up to groupStart[s+1] - 1,
    * and slot 13 runs to listSize; insertItem and removeItem shift every later start to keep this.
    */
   public static final byte[] groupStart = new byte[14];
   /**
    * Per item: label string id (-1 draws nothing), row type, flag bits and value. Flag 1 makes the
    * cursor skip the row, 2 picks string 11 over 12 for a toggle, 4 selects font 0, and 8, 16 or
    * 32 give the level shown by a type 6 row.
    */
   public static final short[] itemLabels = new short[82];
   public static final byte[] itemTypes = new byte[82];
   public static final byte[] itemFlags = new byte[82];
   /**
    * For menu rows: a page to open, -1 to act in place, -2 to go back, -3 to close the menu and
    * then act. For type 5 rows it is the prompt string id of page 12, and for results rows it is
    * the number shown.
    */
   public static final byte[] itemValues = new byte[82];
   /**
    * Item ids of all pages, concatenated in slot order; one item may appear on several pages or
    * several times on one page.
    */
   public static final byte[] itemList = new byte[100];
   /**
    * Used entries of itemList; the total over all pages must stay within its 100 entries.
    */
   private static int listSize = 0;
   /**
    * History of page, cursor and top row, each stored as a byte; pushState keeps at most 7
    * entries.
    */
   public static final byte[] stackPages = new byte[8];
   public static final byte[] stackCursors = new byte[8];
   public static final byte[] stackTops = new byte[8];
   public static int stackDepth = 0;
   /**
    * Page, cursor row and first visible row now shown. openMenu, popState and processInput change
    * only the target fields, and updateTransitions copies them here; targetPage -3 means close the
    * menu.
    */
   public static int currentPage = 0;
   public static int currentCursor = 0;
   /**
    * The targets start equal to the current values, both 0, so no page change is pending at load.
    */
   public static int targetPage = currentPage;
   public static int targetCursor = currentCursor;
   /**
    * 1 while idle and accepting keys, 2 once a page change has started.
    */
   public static int navState = 1;
   /**
    * 0 none, 1 entering a page, 2 leaving one; updateTransitions steps through these.
    */
   public static int transitionState = 0;
   /**
    * GameCore.gameState to restore when the menu closes; pushMenu records it and loadMenuTable
    * starts it at 3.
    */
   public static int savedGameState = 0;
   /**
    * Both advance once per update; transitionTimer also gates updateScore, and scrollTimer drives
    * the selected row's drawTextLine so its animation restarts after each move.
    */
   public static int transitionTimer = 0;
   public static int scrollTimer = 0;
   public static int topIndex = 0;
   public static int targetTop = 0;
   /**
    * Text area of the open text page. These start at 0 because areaWidthA and areaHeightA are
    * still 0 during class initialization; openPageWithMode sets them.
    */
   public static int itemAreaW = areaWidthA;
   public static int itemAreaH = areaHeightA;
   /**
    * Current and total pages of the open text; pageCount comes from GameCore.pageCount or, for
    * string ranges, from loadPageStrings.
    */
   public static int pageIndex = 0;
   public static int pageCount = 0;
   /**
    * Set by openPageWithMode: modeId picks the text area and layout, and modeArg is the horizontal
    * anchor for the text.
    */
   public static int modeId = 0;
   public static int modeArg = 1;
   /**
    * Next queued text id in demo-skip script play, or -1; processInput opens it when the current
    * text is done.
    */
   public static int pendingItem = -1;
   /**
    * While true, updateScore copies the stage statistics into the results rows and recomputes the
    * bonus.
    */
   public static boolean helpShown = false;
   /**
    * Unlock message text id set by updateUnlocks and shown during phase 8, or -1.
    */
   public static int pendingMessage = -1;
   /**
    * First high-score index of the table shown on page 10: 0, 8 or 16.
    */
   public static int tabOffset = 0;
   /**
    * numberBase is the first level shown on page 9 (a multiple of 10), and numberCount is how many
    * levels are available.
    */
   public static int numberBase = 0;
   public static int numberCount = 1;
   /**
    * Item run when page 12 is confirmed.
    */
   public static int helpItem = 0;
   /**
    * Box placed by drawItemLayout. drawY, computed from GameCore.centerX, is the horizontal
    * position and drawX the vertical one, and drawBox receives drawY before drawX.
    */
   public static int drawX;
   public static int drawY;
   public static int drawW;
   public static int drawH;
   /**
    * Set when a page change comes from going back or closing. updateTransitions then skips running
    * the selected row and can restore the game state once no history is left.
    */
   public static boolean pendingPop = false;
   /**
    * Read by loadMenuTable: items 5 and 6 open page 1 when true, otherwise they close the menu.
    */
   public static boolean hasFeatures = false;
   /**
    * Results bonus, and the score captured in buildMenu. The total shown and stored is scoreBase +
    * scoreBonus, so recomputing on later frames never adds the bonus twice.
    */
   private static int scoreBonus = 0;
   private static int scoreBase = 0;
   /**
    * String id range, from subMenuStart up to but not including subMenuEnd, joined into one text
    * by loadPageStrings; -1 means a single string.
    */
   private static int subMenuStart;
   private static int subMenuEnd;
   /**
    * Cached wrapped lines of a string-range text; it is built only while null, and the back key
    * sets it to null.
    */
   public static String[] pageStrings = null;
   /**
    * Set after message 56 is shown; it stops a further updateUnlocks call and sends the next
    * finish to the title screen.
    */
   private static boolean flagShown = false;
   /**
    * Set by key code 5 on item 16 so activateItem steps the mode down instead of up; cleared after
    * use.
    */
   private static boolean flipDirection = false;

   public static final void yieldThread() {
      Thread.yield();
   }

   /**
    * Empties itemList and zeroes every slot start. It must run before any setSlot call, since
    * setSlot copies its start from the next slot.
    */
   private static final void clearSlots() {
      listSize = 0;

      for(int slot = 0; slot < 14; ++slot) {
         groupStart[slot] = 0;
      }

   }

   private static final void setSlot(int slot, int titleId, int kind) {
      itemIds[slot] = (short)titleId;
      itemKinds[slot] = (byte)kind;
      // While all runs are still empty during loadMenuTable this stores 0, and the slot's run
      // stays empty until insertItem adds to it.
      groupStart[slot] = slot < 13 ? groupStart[slot + 1] : (byte)listSize;
   }

   /**
    * Configures an item with no flag bits set.
    */
   private static final void setSlotWithFlags(int item, int label, int type, int value) {
      setSlotFull(item, label, type, value, 0);
   }

   private static final void setSlotFull(int item, int label, int type, int value, int flags) {
      itemLabels[item] = (short)label;
      itemTypes[item] = (byte)type;
      // setFlags replaces the whole flag byte, so any earlier bits are lost.
      setFlags(item, flags);
      itemValues[item] = (byte)value;
   }

   /**
    * Appends item at the end of the slot's run. Example: with [5, 6] on slot 0 and [7] on slot 1,
    * inserting 9 into slot 0 moves 7 one place right, writes 9 at index 2 and raises groupStart[1]
    * from 2 to 3.
    */
   private static final void insertItem(int item, int slot) {
      int pos = groupStart[slot] + itemCount(slot);

      int index;
      // Shifts the tail right by one, working from the end down so nothing is overwritten.
      for(index = listSize; index > pos; --index) {
         itemList[index] = itemList[index - 1];
      }

      for(index = slot + 1; index < 14; ++index) {
         ++groupStart[index];
      }

      itemList[pos] = (byte)item;
      ++listSize;
   }

   /**
    * Deletes the entry equal to item from the slot's run, shifts the tail left and lowers every
    * later slot start. If item is not on that page, nothing changes.
    */
   private static final void removeItem(int item, int slot) {
      // The bound is re-evaluated on each pass because itemCount shrinks after a removal.
      for(int pos = groupStart[slot]; pos < groupStart[slot] + itemCount(slot); ++pos) {
         if(itemList[pos] == item) {
            for(int index = pos; index < listSize - 1; ++index) {
               itemList[index] = itemList[index + 1];
            }

            for(int next = slot + 1; next < 14; ++next) {
               --groupStart[next];
            }

            --listSize;
         }
      }

   }

   /**
    * Empties a page by deleting its first entry as many times as the page had entries; the dynamic
    * pages are cleared this way before being rebuilt.
    */
   private static final void clearRow(int slot) {
      for(int left = itemCount(slot); left > 0; --left) {
         removeItem(itemAt(slot, 0), slot);
      }

   }

   private static final int findNextItem(int slot, int index) {
      return findNextItemFrom(slot, index, 0);
   }

   /**
    * Next cursor index after index whose item lacks flag 1. It does not wrap: past the end it
    * returns count - 1, so with 4 rows and index 3 the cursor stays at 3.
    */
   private static final int findNextItemFrom(int slot, int index, int reserved) {
      int count = itemCount(slot);

      do {
         ++index;
         // Past the last row the last index is returned, even if that row has flag 1.
         if(index >= count) {
            return count - 1;
         }
      } while(hasFlag(itemAt(slot, index), 1));

      return index;
   }

   private static final int findPrevItem(int slot, int index) {
      return findPrevItemFrom(slot, index, 0);
   }

   /**
    * Mirror of findNextItemFrom: steps up past flag 1 rows and stops at 0 without wrapping.
    */
   private static final int findPrevItemFrom(int slot, int index, int reserved) {
      do {
         --index;
         if(index < 0) {
            return 0;
         }
      } while(hasFlag(itemAt(slot, index), 1));

      return index;
   }

   /**
    * Row count from the gap to the next slot's start; slot 13, the last, uses listSize instead.
    */
   private static final int itemCount(int slot) {
      return slot == 13?listSize - groupStart[slot]:groupStart[slot + 1] - groupStart[slot];
   }

   /**
    * No range check: index must lie in 0..itemCount(slot) - 1 to stay on this page.
    */
   private static final int itemAt(int slot, int index) {
      return itemList[groupStart[slot] + index];
   }

   /**
    * Index of the first row without flag 1, used as a page's starting cursor, or -1 when the page
    * is empty or holds only skipped rows.
    */
   private static final int firstFreeIndex(int slot) {
      int count = itemCount(slot);

      for(int index = 0; index < count; ++index) {
         if(!hasFlag(itemAt(slot, index), 1)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Sets targetTop after an up move. A cursor at or above the top row becomes the new top. The
    * second branch applies only when the target moved down, and then puts it on the last visible
    * row.
    */
   private static final void scrollToCursorUp() {
      scrollTimer = 0;
      if(targetCursor <= targetTop) {
         targetTop = targetCursor;
      } else if(targetCursor > currentCursor) {
         int top;
         targetTop = (top = targetCursor - (visibleCount(currentPage, topIndex) - 1)) < 0?0:top;
      }

   }

   /**
    * After a down move the view only scrolls down: top becomes target - (visible - 1), clamped at
    * 0, and is kept only if not above the current top. Example: 4 visible rows, top 0 and target 5
    * give top 2. If the cursor moved back, the view resets through topIndexFor.
    */
   private static final void scrollToCursorDown() {
      scrollTimer = 0;
      if(targetCursor < currentCursor) {
         targetTop = topIndexFor(currentPage);
      } else {
         int top;
         if((top = targetCursor - (visibleCount(currentPage, topIndex) - 1)) < 0) {
            top = 0;
         }

         if(top >= topIndex) {
            targetTop = top;
         }
      }

   }

   /**
    * Top row that makes the first selectable row the last visible one, clamped at 0. With 4
    * visible rows and the first selectable at index 2, this gives 0.
    */
   private static final int topIndexFor(int slot) {
      int visible = visibleCount(slot, 0);
      int top;
      return (top = firstFreeIndex(slot) - (visible - 1)) < 0?0:top;
   }

   /**
    * Counts rows from start whose line heights, added up, fit within the page's itemWidth limit.
    * Example: a limit of 56 with 14-high rows gives 4; a text row taller than the limit gives 0.
    */
   private static final int visibleCount(int slot, int start) {
      int height = 0;
      int count = 0;
      int item = itemAt(slot, start);
      int limit = itemWidth(slot);
      int total = itemCount(slot);

      while(height + itemLineHeight(item) <= limit) {
         height += itemLineHeight(item);
         ++count;
         ++start;
         item = itemAt(slot, start);
         // Also stops at the end of the page, so a short page counts all its rows.
         if(start >= total) {
            break;
         }
      }

      return count;
   }

   private static final void setFlags(int item, int flags) {
      itemFlags[item] = (byte)(0 | flags);
   }

   /**
    * True only when every bit of flag is set.
    */
   private static final boolean hasFlag(int item, int flag) {
      if((itemFlags[item] & flag) == flag) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Requests a page change by setting only the target fields; updateTransitions performs the
    * switch. The cursor starts on the first selectable row, and the key and tick counters are
    * cleared so the key that opened the page is not handled again.
    */
   public static final void openMenu(int page) {
      // A page of -1 is ignored.
      if(page != -1) {
         // GameCore.flushSaveData runs before page 3 is shown.
         if(page == 3) {
            GameCore.flushSaveData();
         }

         // Opening a root page (kind 1) forgets the history.
         if(itemKinds[page] == 1) {
            clearStack();
         }

         targetPage = page;
         targetCursor = firstFreeIndex(page);
         targetTop = topIndexFor(page);
         transitionTimer = 0;
         scrollTimer = 0;
         GameCore.instance.stateTicks = 0;
         GameCore.keyCode = 0;
      }
   }

   /**
    * Enters the menu from outside it. It records the game state to return to, starts a fresh
    * history, and shows the page at once by copying the targets into the current fields, with
    * transitionState 1 (entering).
    */
   public static final void pushMenu(int page) {
      // Page 0 frees the language images and the first sprite before it is shown.
      if(page == 0) {
         GameCore.releaseLangImages();
         GameCore.sprites[0] = null;
      }

      savedGameState = GameCore.gameState;
      clearStack();
      openMenu(page);
      currentPage = targetPage;
      currentCursor = targetCursor;
      topIndex = targetTop;
      transitionState = 1;
      scrollTimer = 0;
      // 5 is the game state the menu runs in; openPageWithMode checks it to decide between
      // stacking and entering.
      GameCore.gameState = 5;
      refreshItemList();
   }

   /**
    * Prepares confirmation page 12: its title becomes the item's value (a prompt string id), and
    * helpItem is kept for the confirm key. Example: item 15 has value 66, so page 12 shows string
    * 66 and confirming runs item 15.
    */
   public static final void showItemDetail(int item) {
      helpItem = item;
      itemIds[12] = (short)itemValues[item];
      itemTypes[80] = 0;
      itemLabels[80] = 9;
      openMenu(12);
   }

   /**
    * Grants at most one unlock per call, from the stage just played, and queues its message in
    * pendingMessage. In mode 20, stage type 20, finishing stage 4, 16, 22, 31 or 34 raises
    * maxIndex to 10, 20, 30, 40 or 60 if it was lower. Stage 25 raises lastStage to 20, and stage
    * 34 then sets lastSavedStage. These values decide which entries refreshItemList shows on page
    * 1.
    */
   public static final void updateUnlocks() {
      if(LevelController.modeId == 20 && LevelController.stageType == 20) {
         if(LevelController.stageIndex + 1 == 4 && LevelController.maxIndex < 10) {
            LevelController.maxIndex = 10;
            pendingMessage = 51;
            return;
         }

         if(LevelController.stageIndex + 1 == 16 && LevelController.maxIndex < 20) {
            LevelController.maxIndex = 20;
            pendingMessage = 54;
            return;
         }

         if(LevelController.stageIndex + 1 == 22 && LevelController.maxIndex < 30) {
            LevelController.maxIndex = 30;
            pendingMessage = 54;
            return;
         }

         if(LevelController.stageIndex + 1 == 31 && LevelController.maxIndex < 40) {
            LevelController.maxIndex = 40;
            pendingMessage = 54;
            return;
         }

         if(LevelController.stageIndex + 1 == 34 && LevelController.maxIndex < 60) {
            LevelController.maxIndex = 60;
            pendingMessage = 54;
            return;
         }

         if(LevelController.stageIndex + 1 == 25 && LevelController.lastStage < 20) {
            // lastIndexB moves on only when it stood on the last stage before the raise.
            if(LevelController.lastIndexB + 1 == LevelController.lastStage) {
               ++LevelController.lastIndexB;
            }

            LevelController.lastStage = 20;
            pendingMessage = 52;
            return;
         }

         if(LevelController.stageIndex + 1 == 34 && LevelController.lastSavedStage != Byte.MAX_VALUE) {
            LevelController.lastSavedStage = Byte.MAX_VALUE;
            pendingMessage = 53;
            return;
         }
      } else if(LevelController.modeId == 127 && LevelController.stageType == 16) {
         if(LevelController.lastIndexA + 1 >= LevelController.maxIndex && LevelController.maxIndex < 60) {
            pendingMessage = 56;
            return;
         }
      }

   }

   /**
    * Builds and shows results page 11 for the given stage type. The statistic rows depend on the
    * type. They are followed by bonus (56), the blank skipped row 81, total (57), item 77 and item
    * 80, whose label appears once updateScore fills in the numbers. Stage type 16 shows a text
    * page instead.
    */
   public static final void buildMenu(int stageType) {
      helpShown = true;
      updateUnlocks();
      clearRow(11);
      // Clearing these labels hides row 77, and row 80 until updateScore gives it label 64.
      itemLabels[77] = -1;
      itemTypes[80] = 0;
      itemLabels[80] = -1;
      itemValues[49] = 0;
      itemValues[50] = 0;
      itemValues[51] = 0;
      itemValues[52] = 0;
      itemValues[54] = 0;
      itemValues[55] = 0;
      scoreBonus = 0;
      // Score before the bonus; updateScore adds scoreBonus to this value, not to the running
      // score.
      scoreBase = LevelController.score;
      switch(stageType) {
      case 16:
         // With time left, text 45 is shown. Otherwise a text from 46 upward is picked through
         // GameCore.randomBelow(4), with 47 replaced by 46 once maxIndex is 60.
         if(LevelController.timeLeft > 0) {
            openPage(45, 2);
            return;
         }

         int page;
         if((page = 46 + GameCore.randomBelow(4)) == 47 && LevelController.maxIndex == 60) {
            page = 46;
         }

         openPage(page, 2);
         return;
      case 17:
         insertItem(49, 11);
         insertItem(50, 11);
         insertItem(54, 11);
         break;
      case 18:
         insertItem(49, 11);
         insertItem(50, 11);
         insertItem(51, 11);
         insertItem(55, 11);
         break;
      case 19:
      default:
         break;
      case 20:
         insertItem(49, 11);
         insertItem(50, 11);
         insertItem(51, 11);
         if(LevelController.player.hopCounter > 0) {
            insertItem(52, 11);
         }
      }

      insertItem(56, 11);
      insertItem(81, 11);
      insertItem(57, 11);
      insertItem(77, 11);
      insertItem(80, 11);
      // pushMenu refreshes the list, which calls updateScore while helpShown is set, so the
      // numbers are filled in before the first draw.
      pushMenu(11);
      // Starts on the last row, item 80.
      currentCursor = targetCursor = itemCount(11) - 1;
   }

   public static final void openPage(int textId, int mode) {
      openPageWithMode(textId, mode, 1);
   }

   /**
    * Shows text textId on page 13 as a single type 2 row. mode picks the text area (0 uses A; 1
    * and 3 use B; 2 uses C; other values keep the last area). align is the Graphics anchor for the
    * text, where 1, 4 and 8 are HCENTER, LEFT and RIGHT.
    */
   public static final void openPageWithMode(int textId, int mode, int align) {
      modeId = mode;
      modeArg = align;
      pageIndex = 0;
      switch(mode) {
      case 0:
         itemAreaW = areaWidthA;
         itemAreaH = areaHeightA;
         break;
      case 1:
         itemAreaW = widthB;
         itemAreaH = heightB;
         break;
      case 2:
         itemAreaW = widthC;
         itemAreaH = heightC;
         break;
      case 3:
         itemAreaW = widthB;
         itemAreaH = heightB;
      }

      // Texts 143 and 143 + tutorialCount stand for string ranges joined by loadPageStrings, which
      // works out their page count on the first draw. Any other id is a single string, paged here.
      if(textId == 143) {
         subMenuStart = 143;
         subMenuEnd = 143 + GameCore.tutorialCount;
      } else if(textId == 143 + GameCore.tutorialCount) {
         subMenuStart = 143 + GameCore.tutorialCount;
         subMenuEnd = subMenuStart + GameCore.tutorialStart;
      } else {
         subMenuStart = -1;
         pageCount = GameCore.pageCount(textId, itemAreaW, itemAreaH);
      }

      clearRow(13);
      insertItem(78, 13);
      itemLabels[78] = (short)textId;
      itemTypes[78] = 2;
      // Inside the menu (outside phase 8) the text is stacked over the current page, so back
      // returns to that page; otherwise it opens as a fresh menu.
      if(GameCore.gameState == 5 && LevelController.phase != 8) {
         pushState();
         openMenu(13);
      } else {
         pushMenu(13);
      }

   }

   /**
    * Previous text page, clamped at 0; single-page text is left alone.
    */
   private static final void moveSelectionUp() {
      if(pageCount <= 1) {
         return;
      }

      if(--pageIndex < 0) {
         pageIndex = 0;
      }

      scrollTimer = 0;
   }

   /**
    * Next text page, clamped at pageCount - 1.
    */
   private static final void moveSelectionDown() {
      if(pageCount <= 1) {
         return;
      }

      if(++pageIndex > pageCount - 1) {
         pageIndex = pageCount - 1;
      }

      scrollTimer = 0;
   }

   /**
    * Steps back through the three high-score tables at offsets 16, 8 and 0, wrapping from 0 to 16.
    */
   private static final void cycleTabLeft() {
      tabOffset -= 8;
      if(tabOffset < 0) {
         tabOffset = 16;
      }

      scrollTimer = 0;
   }

   /**
    * Steps forward through 0, 8 and 16 and wraps back to 0.
    */
   private static final void cycleTabRight() {
      tabOffset += 8;
      if(tabOffset > 16) {
         tabOffset = 0;
      }

      scrollTimer = 0;
   }

   /**
    * Fills level page 9 with ten rows for the block of ten that holds LevelController.lastIndexA.
    * Levels that exist get rows 66 onward, and the remaining rows get the skipped blank item 81.
    * Example: maxIndex 23 and lastIndexA 21 give numberBase 20, cursor 1, rows 66, 67 and 68, and
    * seven 81 rows.
    */
   public static final void buildNumberPage(int mode) {
      numberBase = 0;
      numberCount = LevelController.maxIndex;
      numberBase = LevelController.lastIndexA / 10 * 10;
      targetCursor = LevelController.lastIndexA % 10;
      // Real level rows in this block: 10, or fewer in the last block.
      int visible = numberBase + 10 > numberCount?numberCount - numberBase:10;
      clearRow(9);

      for(int row = 0; row < 10; ++row) {
         insertItem(row < visible?66 + row:81, 9);
      }

   }

   /**
    * Moves to the previous block of ten levels, wrapping to the last block; with 23 levels, going
    * back from 0 lands on 20. If the cursor lands on a blank row, it moves up to the last real
    * one.
    */
   private static final void shiftPageBack() {
      numberBase -= 10;
      if(numberBase < 0) {
         numberBase = (numberCount - 1) / 10 * 10;
      }

      int visible = numberBase + 10 > numberCount?numberCount - numberBase:10;
      clearRow(9);

      int row;
      for(row = 0; row < 10; ++row) {
         insertItem(row < visible?66 + row:81, 9);
      }

      if(targetCursor >= visible) {
         targetCursor = visible - 1;
      }

      scrollTimer = 0;
   }

   /**
    * Moves to the next block and wraps to 0 once numberBase reaches numberCount; with 23 levels,
    * moving on from 20 returns to 0.
    */
   private static final void shiftPageForward() {
      numberBase += 10;
      if(numberBase >= numberCount) {
         numberBase = 0;
      }

      int visible = numberBase + 10 > numberCount?numberCount - numberBase:10;
      clearRow(9);

      int row;
      for(row = 0; row < 10; ++row) {
         insertItem(row < visible?66 + row:81, 9);
      }

      if(targetCursor >= visible) {
         targetCursor = visible - 1;
      }

      scrollTimer = 0;
   }

   /**
    * Saves the current page, cursor and top row unless that page is already on top; pushes beyond
    * 7 entries are dropped. A root page (kind 1) clears the stack first, so it becomes the only
    * entry.
    */
   public static final void pushState() {
      if(stackDepth < 7) {
         if(currentPage != peekState()) {
            if(itemKinds[currentPage] == 1) {
               clearStack();
            }

            stackPages[stackDepth] = (byte)currentPage;
            stackCursors[stackDepth] = (byte)currentCursor;
            stackTops[stackDepth] = (byte)topIndex;
            ++stackDepth;
         }
      }
   }

   /**
    * Returns to the last saved page by setting the target fields, and updateTransitions animates
    * the change. With an empty stack nothing changes; processInput relies on this when closing
    * with targetPage -3.
    */
   public static final void popState() {
      if(stackDepth > 0) {
         --stackDepth;
         targetPage = stackPages[stackDepth];
         targetCursor = stackCursors[stackDepth];
         targetTop = stackTops[stackDepth];
         GameCore.instance.stateTicks = 0;
      }
   }

   /**
    * Page on top of the history, or -1 when it is empty.
    */
   private static final int peekState() {
      return stackDepth > 0 && stackDepth <= 8?stackPages[stackDepth - 1]:-1;
   }

   public static final void clearStack() {
      stackDepth = 0;
   }

   /**
    * Handles one key, held in GameCore.keyCode, only while navState is 1; keyCode is cleared at
    * the end in every case. Code 2 moves up, 4 moves down, 3 and 5 act as right and left, and 14
    * is back. Codes 1 and 13, and left or right on a toggle row, fall through to the selection
    * logic after the switch.
    */
   public static final void processInput(boolean pressed) {
      input:
      switch(navState) {
      case 1:
         pendingPop = false;
         int item = itemAt(currentPage, currentCursor);
         switch(GameCore.keyCode) {
         case 1:
         case 13:
            break;
         case 2:
            // Text pages turn the page; results pages (kind 4) and confirmation page 12 keep the
            // cursor fixed.
            if(itemKinds[currentPage] == 3) {
               moveSelectionUp();
            } else if(itemKinds[currentPage] != 4 && currentPage != 12) {
               targetCursor = findPrevItem(currentPage, currentCursor);
               scrollToCursorUp();
            }
            break input;
         case 3:
         case 5:
            // Page 10 switches high-score tables, and the level page switches blocks when it has
            // more than ten levels; elsewhere left and right matter only on type 1 and 6 rows.
            if(currentPage == 10) {
               if(GameCore.keyCode == 5) {
                  cycleTabLeft();
               } else if(GameCore.keyCode == 3) {
                  cycleTabRight();
               }
               break input;
            }

            if(currentPage == 9 && numberCount > 10) {
               if(GameCore.keyCode == 5) {
                  shiftPageBack();
               } else if(GameCore.keyCode == 3) {
                  shiftPageForward();
               }
               break input;
            }

            if(itemTypes[item] != 1 && itemTypes[item] != 6) {
               break input;
            }

            if(GameCore.keyCode == 5 && item == 16) {
               flipDirection = true;
            }

            // left/right on a toggle item is handled like a confirm below
            break;
         case 4:
            if(itemKinds[currentPage] == 3) {
               moveSelectionDown();
            } else if(itemKinds[currentPage] != 4 && currentPage != 12) {
               targetCursor = findNextItem(currentPage, currentCursor);
               scrollToCursorDown();
            }
            break input;
         // Back key, after the pendingExit and debugMode cases. Root pages 0, 1 and 8 ask to
         // confirm item 15, and page 6 asks to confirm item 22. A page with history goes back, and
         // a page opened straight from play closes the menu by targeting -3.
         case 14:
            pageStrings = null;
            if(currentPage == 2) {
               GameCore.instance.clearWorld();
            }

            if(GameCore.pendingExit) {
               GameCore.showTitleScreen();
               GameCore.resetDemoFlag();
            } else if(GameCore.debugMode) {
               GameCore.debugMode = false;
               activateItem(21);
            } else {
               // Leaving page 3, or page 12 opened over game state 6, schedules GameCore's delayed
               // action.
               if(currentPage == 3) {
                  GameCore.scheduleAction(GameCore.actionDelay);
               }

               if(currentPage == 12 && savedGameState == 6) {
                  GameCore.scheduleAction(GameCore.actionDelay);
               }

               if(currentPage != 8 && currentPage != 0 && currentPage != 1) {
                  if(currentPage == 6) {
                     pendingPop = true;
                     pushState();
                     showItemDetail(22);
                  } else if(stackDepth == 0 && savedGameState != 5) {
                     // -3 closes the menu. popState below does nothing with an empty stack, so the
                     // close stands, and pendingPop lets updateTransitions restore the game state.
                     targetPage = -3;
                     if(GameCore.demoSkipFlag && currentPage != 3) {
                        pendingPop = true;
                        pushState();
                        openMenu(3);
                        break input;
                     }

                     // Results pages, and text pages in phase 8, ignore back by setting targetPage
                     // to the current page.
                     if(itemKinds[currentPage] != 4 && (LevelController.phase != 8 || itemKinds[currentPage] != 3)) {
                        // Stage type 15 outside mode 20 and outside demo-skip goes to pause page 3
                        // rather than closing.
                        if(LevelController.modeId != 20 && LevelController.stageType == 15 && !GameCore.demoSkipFlag) {
                           pendingPop = true;
                           pushState();
                           openMenu(3);
                           break input;
                        }

                        pendingPop = true;
                        popState();
                     } else {
                        targetPage = currentPage;
                     }
                  } else {
                     pendingPop = true;
                     popState();
                  }
               } else {
                  pendingPop = true;
                  pushState();
                  showItemDetail(15);
               }
            }
            break input;
         default:
            break input;
         }

         // Selection on a text page, except in mode 1 or phase 8. With pendingExit the language's
         // demo URL opens. In demo-skip, key 13 calls nextScript. Key 1 turns to the next page, or
         // on the last page closes the text through item 21.
         if(itemKinds[currentPage] == 3 && modeId != 1 && LevelController.phase != 8) {
            if(GameCore.pendingExit) {
               if(GameCore.demoUrls[GameCore.langIndex] != null) {
                  GMIDlet.openUrl(GameCore.demoUrls[GameCore.langIndex]);
                  GameCore.resetDemoFlag();
               }
               break;
            }

            if(GameCore.demoSkipFlag && GameCore.keyCode == 13) {
               GameCore.instance.nextScript();
               savedGameState = 4;
               break;
            }

            if(GameCore.keyCode == 1) {
               if(pageIndex < pageCount - 1) {
                  moveSelectionDown();
                  break;
               }

               // In demo-skip a queued text replaces the current one; scriptPos is stepped back
               // for the reopen and forward again when pollNextItem returns -1.
               if(pendingItem != -1 && GameCore.demoSkipFlag) {
                  popState();
                  openPage(pendingItem, 0);
                  --GameCore.scriptPos;
                  pendingItem = GameCore.instance.pollNextItem();
                  if(pendingItem == -1) {
                     ++GameCore.scriptPos;
                  }
               }

               activateItem(21);
               break;
            }
         }

         // Mode 1 text reached through item 76: selecting opens GameCore.portalUrl when it is set.
         if(itemKinds[currentPage] == 3 && modeId == 1 && GameCore.debugMode) {
            if(GameCore.portalUrl != null) {
               GMIDlet.openUrl(GameCore.portalUrl);
            }
            break;
         }

         // On confirmation page 12 only key 13 runs the remembered item; key 1 and left or right
         // do nothing.
         if(currentPage == 12) {
            if(GameCore.keyCode == 13) {
               activateItem(helpItem);
            }
            break;
         }

         // The first press on a results page while helpShown is false only sets it, which makes
         // updateScore fill in the numbers.
         if(itemKinds[currentPage] == 4 && !helpShown) {
            helpShown = true;
            break;
         }

         // Phase 8 is the end-of-stage flow. A pending event is handled first, then any unlock
         // message, then the remaining text pages, and last the way out for the stage type.
         if(LevelController.phase == 8) {
            if(LevelController.hasPendingEvent) {
               GameCore.instance.handlePendingEvent();
               break;
            }

            if(pendingMessage != -1) {
               openPage(pendingMessage, 0);
               if(pendingMessage == 56) {
                  flagShown = true;
               }

               pendingMessage = -1;
               // The later call: a second unlock of the same stage (endless at stage 34) comes next.
               if(!flagShown) {
                  updateUnlocks();
               }
               break;
            }

            if(pageIndex < pageCount - 1) {
               moveSelectionDown();
               break;
            }

            // Stage type 18 stores its score as extraScore, saves, and switches to page 6 with
            // phase 6.
            if(LevelController.stageType == 18) {
               LevelController.extraScore = LevelController.score;
               GameCore.writeSaveState();
               pushMenu(6);
               LevelController.phase = 6;
               break;
            }

            // The last stage's final page (boardDirty) leads to the title screen as message 56 does.
            if(flagShown || LevelController.boardDirty) {
               flagShown = false;
               GameCore.writeSaveState();
               activateItem(21);
               GameCore.showTitleScreen();
               break;
            }

            // Otherwise play resumes: the menu returns to game state 4 after
            // LevelController.startCollapse runs.
            savedGameState = 4;
            LevelController.startCollapse();
            activateItem(21);
            break;
         }

         // Ordinary rows act by value: -2 goes back, and -3 closes and lets updateTransitions run
         // the row. Type 5 asks for confirmation, the current page or -1 runs the row now, and any
         // other value opens that page. Example: item 12 has value 2, so it pushes history and
         // opens page 2.
         if(itemValues[item] == -2) {
            popState();
         } else if(itemValues[item] == -3) {
            targetPage = -3;
         } else if(itemTypes[item] == 5) {
            pushState();
            showItemDetail(item);
         } else if(itemValues[item] == currentPage || itemValues[item] == -1) {
            activateItem(item);
         } else {
            pushState();
            openMenu(itemValues[item]);
         }
         break;
      default:
         break;
      }

      GameCore.keyCode = 0;
   }

   /**
    * Runs once per frame after input. When idle, a different targetPage starts the leave
    * transition; otherwise a cursor change applies at once. Leaving and entering each finish on
    * the first update where transitionTimer is 0 or more. The list is refreshed last so dynamic
    * pages match the new state.
    */
   public static final void updateTransitions() {
      // Row under the cursor before any switch; this is the item whose action runs when a page is
      // left.
      int item = itemAt(currentPage, currentCursor);
      switch(navState) {
      case 1:
         if(currentPage != targetPage) {
            navState = 2;
            transitionState = 2;
            transitionTimer = 0;
         }

         if(navState == 1 && currentCursor != targetCursor) {
            currentCursor = targetCursor;
            topIndex = targetTop;
            scrollTimer = 0;
         }
         break;
      default:
         break;
      }

      switch(transitionState) {
      case 1:
         if(transitionTimer >= 0) {
            transitionState = 0;
            navState = 1;
            transitionTimer = 0;
         }
         break;
      case 2:
         if(transitionTimer < 0) {
            break;
         }

         transitionTimer = 0;
         if(targetPage == -3) {
            // Closing with no history after going back ends the menu: the saved game state returns
            // and no row is run.
            if(pendingPop && stackDepth == 0) {
               GameCore.gameState = savedGameState;
               GameCore.keyCode = 0;
               GameCore.scheduleAction(GameCore.actionDelay);
               break;
            }

            // Any other close runs the selected row, which is how rows with value -3 take effect.
            activateItem(item);
         } else {
            // Unless pendingPop is set, the row that led here runs before the new page shows. This
            // is how item 8 (value 9) fills level page 9 through buildNumberPage.
            if(targetPage != -3 && !pendingPop) {
               activateItem(item);
            }

            currentPage = targetPage;
            currentCursor = targetCursor;
            topIndex = targetTop;
            scrollTimer = 0;
            transitionState = 1;
         }
         break;
      default:
         break;
      }

      ++transitionTimer;
      ++scrollTimer;
      refreshItemList();
   }

   /**
    * Performs an item's action, but type 5 rows act only from confirmation page 12. Many actions
    * start a level through LevelController.startLevel and set GameCore.gameState to 4; others open
    * pages or change settings.
    */
   public static final void activateItem(int item) {
      if(itemTypes[item] != 5 || currentPage == 12) {
         switch(item) {
         // Items 5 and 6 set the Images mode through applySound, to GameCore.optionValue for 5 and
         // to 0 for 6; item 6 also reloads images. Both then clear the world and show the title.
         case 5:
            applySound(true);
            GameCore.instance.clearWorld();
            GameCore.showTitleScreen();
            break;
         case 6:
            applySound(false);
            Images.reloadImages();
            GameCore.instance.clearWorld();
            GameCore.showTitleScreen();
            break;
         case 7:
            // Asks continue-or-new on page 4 when levelIndex is above 0 or levelType is neither 20
            // nor 127; otherwise it starts stage type 15 at index 0.
            if(LevelController.levelIndex > 0 || LevelController.levelType != 20 && LevelController.levelType != 127) {
               pushState();
               openMenu(4);
            } else {
               LevelController.levelIndex = 0;
               LevelController.savedScore = 0;
               LevelController.modeId = 20;
               LevelController.startLevel(15, 0, 0);
               GameCore.gameState = 4;
            }
            break;
         case 8:
         case 32:
            buildNumberPage(16);
            break;
         case 9:
            // Item 9 has value 5, so page 5 opens after this runs. When lastIndexB is above 0 it
            // returns here, leaving page 5 to offer items 28 and 29; otherwise type 17 starts at
            // 0.
            if(LevelController.lastIndexB > 0) {
               return;
            }

            LevelController.lastIndexB = 0;
            LevelController.lastScore = 0;
            LevelController.modeId = 127;
            LevelController.startLevel(17, LevelController.lastIndexB, LevelController.lastScore);
            GameCore.gameState = 4;
            break;
         case 10:
            LevelController.modeId = 127;
            LevelController.startLevel(18, 0, 0);
            GameCore.gameState = 4;
            break;
         // Items 13 and 14 open the two tutorial string ranges, item 14's text anchored left.
         case 13:
            openPage(143 + GameCore.tutorialCount, 1);
            break;
         case 14:
            openPageWithMode(143, 1, 4);
            break;
         case 15:
            GameCore.instance.midlet.exit();
            break;
         // Cycles the Images mode through 0..3: up normally, down after key code 5. Going up from
         // 3 wraps to 0, and going down from 0 wraps to 3.
         case 16:
            int mode;
            if(!flipDirection) {
               mode = Images.getMode() + 1;
               mode = mode > 3?0:mode;
            } else {
               mode = Images.getMode() - 1;
               mode = mode < 0?3:mode;
            }

            flipDirection = false;
            Images.setMode(mode);
            if(LevelController.stageType == 14) {
               GameCore.scheduleAction(GameCore.actionDelay);
            }
            break;
         case 17:
            // The language index advances through GameCore.wrapIndex over langCodes, then the
            // world is reloaded.
            GameCore.langIndex = GameCore.wrapIndex(GameCore.langIndex, GameCore.langCodes.length);
            GameCore.instance.loadWorld();
            GameCore.instance.resetWorld();
            GameCore.instance.refreshWorld();
            break;
         case 18:
            // Flips music and saves; refreshItemList shows the new value through flag 2 on item
            // 18.
            GameCore.musicOn = !GameCore.musicOn;
            GameCore.writeSaveState();
            break;
         case 19:
            GameCore.deleteAllRecords();
            pendingPop = true;
            popState();
            break;
         // Item 21 goes back one page when history exists, or otherwise leaves the menu for
         // savedGameState.
         case 21:
            // In demo mode, leaving a stage's results (phase 8) with startRow of 1 or more shows the
            // exit page instead of closing; resuming from the pause menu closes it.
            if(GameCore.demoMode && LevelController.phase == 8 && LevelController.nextStageIndex >= 1) {
               GameCore.pendingExit = true;
               LevelController.nextStageIndex = 0;
               GameCore.keyCode = 0;
               openPage(GameCore.stringBase + 0, 0);
               return;
            }

            if(stackDepth > 0) {
               popState();
            } else {
               GameCore.gameState = savedGameState;
               if(currentPage == 3) {
                  GameCore.scheduleAction(GameCore.actionDelay);
               }
            }

            GameCore.keyCode = 0;
            break;
         case 22:
            GameCore.showTitleScreen();
            break;
         case 23:
         case 30:
            // Restarts the current stage from its starting score; in demo-skip the script restarts
            // at position 0.
            LevelController.startLevel(LevelController.stageType, LevelController.stageIndex, LevelController.initialScore);
            GameCore.gameState = 4;
            if(GameCore.demoSkipFlag) {
               GameCore.scriptRunning = true;
               GameCore.scriptPos = 0;
               return;
            }
            break;
         case 24:
         case 25:
            // Next stage: mode 20 follows LevelController's next-stage fields, and other modes
            // move to stageIndex + 1 of the same type.
            if(LevelController.modeId == 20) {
               LevelController.startLevel(LevelController.nextStageType, LevelController.nextStageIndex, LevelController.score);
            } else {
               LevelController.startLevel(LevelController.stageType, ++LevelController.stageIndex, LevelController.score);
            }

            GameCore.gameState = 4;
            break;
         case 26:
            LevelController.modeId = 20;
            // Continues a saved game; a saved levelType of 127 resumes as type 20.
            if(LevelController.levelType == 127) {
               LevelController.levelType = 20;
            }

            LevelController.startLevel(LevelController.levelType, LevelController.levelIndex, LevelController.savedScore);
            GameCore.gameState = 4;
            break;
         case 27:
            LevelController.levelIndex = 0;
            LevelController.savedScore = 0;
            LevelController.modeId = 20;
            LevelController.startLevel(15, 0, 0);
            GameCore.gameState = 4;
            break;
         case 28:
            // Resumes type 17 at lastIndexB with lastScore; item 29 restarts it from 0.
            LevelController.modeId = 127;
            LevelController.startLevel(17, LevelController.lastIndexB, LevelController.lastScore);
            GameCore.gameState = 4;
            return;
         case 29:
            LevelController.lastIndexB = 0;
            LevelController.lastScore = 0;
            LevelController.modeId = 127;
            LevelController.startLevel(17, LevelController.lastIndexB, LevelController.lastScore);
            GameCore.gameState = 4;
            break;
         case 31:
            GameCore.showTitleScreen();
            break;
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
            // Items 35 to 48 map to stage indexes 0 to 13 of type 15; item 38 starts stage 3.
            int stage = item - 35;
            LevelController.modeId = 127;
            GameCore.demoSkipFlag = false;
            LevelController.startLevel(15, stage, 0);
            GameCore.gameState = 4;
            break;
         case 66:
         case 67:
         case 68:
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
            // Level rows map to numberBase plus row. With numberBase 20, item 68 starts level
            // index 22, stored as a byte.
            LevelController.lastIndexA = (byte)(numberBase + item - 66);
            LevelController.modeId = 127;
            LevelController.startLevel(16, LevelController.lastIndexA, 0);
            GameCore.gameState = 4;
            break;
         case 76:
            // Turns on debugMode and shows text 29, anchored left in mode 1; selecting there opens
            // the portal URL.
            GameCore.debugMode = true;
            openPageWithMode(29, 1, 4);
            break;
         case 80:
            activateItem(21);
            break;
         default:
            break;
         }

      }
   }

   /**
    * Row height available per page kind, in the units of itemLineHeight: 56 holds four 14-high
    * rows. Kind 3 gets the text area (plus 28 outside mode 1), and kind 5 gets 16 per row so every
    * row fits.
    */
   private static final int itemWidth(int slot) {
      switch(itemKinds[slot]) {
      case 0:
      case 1:
      case 2:
         return 56;
      case 3:
         return itemAreaH + (modeId == 1?0:28);
      case 4:
         return 160;
      case 5:
         return itemCount(slot) * 16;
      case 6:
         return 140;
      default:
         return 0;
      }
   }

   /**
    * Content height of a page: row heights are added until they reach the kind's limit or the rows
    * run out, then capped at the limit. The title adds its wrapped line count times 14, plus 1.
    * Example: three 14-high rows and a one-line title give 42 + 15 = 57.
    */
   public static final int measureItem(int slot) {
      int height = 0;
      int index = 0;
      int item = itemAt(slot, 0);
      int limit = itemWidth(slot);

      while(height < limit) {
         height += itemLineHeight(item);
         if(index == itemCount(slot) - 1) {
            break;
         }

         ++index;
         item = itemAt(slot, index);
      }

      if(height > limit) {
         height = limit;
      }

      if(itemIds[slot] != -1) {
         height += GameCore.measureLabel(itemIds[slot], areaWidthA) * 14 + 1;
      }

      return height;
   }

   /**
    * Row height by type: text rows fill the text area, score rows are 16 high, and all others are
    * 14.
    */
   public static final int itemLineHeight(int item) {
      switch(itemTypes[item]) {
      case 2:
         return itemAreaH;
      case 3:
         return 16;
      default:
         return 14;
      }
   }

   public static final void drawMenu(Graphics g) {
      drawItemLayout(g, currentPage);
   }

   /**
    * Draws a page in order: a box chosen by kind, scroll arrows, side arrows, the title, and the
    * visible rows from topIndex. Last come the background and frame overlays picked along the way,
    * where -1 means none.
    */
   public static final void drawItemLayout(Graphics g, int slot) {
      int count = itemCount(slot);
      // top starts half the content height above the vertical centre, which centres the content.
      int top = pause - measureItem(slot) / 2;
      int midX = GameCore.centerX;
      int item = 0;
      // The box is itemWidth + 60 high and cellHeight wide, centred on pause and GameCore.centerX.
      drawH = itemWidth(slot) + 60;
      drawW = cellHeight;
      drawX = pause - drawH / 2;
      drawY = midX - drawW / 2;
      int background = 1;
      int frame = 0;
      if(stackDepth == 0 && savedGameState == 4) {
         frame = 0;
      }

      if(currentPage == 1) {
         frame = 0;
      }

      switch(itemKinds[slot]) {
      case 0:
      case 1:
         GameCore.drawBox(g, drawY, drawX, drawW, drawH);
         break;
      case 2:
         // Kind 2 pages opened over pause page 3 centre on GameCore.centerY instead of pause.
         if(peekState() == 3) {
            top = GameCore.centerY - measureItem(slot) / 2;
            drawX = GameCore.centerY - drawH / 2;
         }

         GameCore.drawBox(g, drawY, drawX, drawW, drawH);
         break;
      case 3:
         // Text pages centre on GameCore.centerY; mode 1 uses half of heightB rather than the
         // measured content.
         top = GameCore.centerY - (modeId == 1?heightB / 2:measureItem(slot) / 2);
         drawX = GameCore.centerY - drawH / 2;
         if(LevelController.stageType == 15) {
            background = 2;
         }

         // Mode 1 fills the whole screen with a panel and draws no background overlay.
         if(modeId == 1) {
            GameCore.drawFilledPanel(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight, 16044941, 15122803, 7, true);
            background = -1;
         } else {
            if(savedGameState == 4) {
               frame = 3;
            }

            if(LevelController.phase == 8) {
               frame = -1;
            }

            if(GameCore.pendingExit) {
               if(GameCore.demoUrls[GameCore.langIndex] != null) {
                  background = 4;
                  frame = 0;
               } else {
                  background = -1;
                  frame = 0;
               }
            }

            // Demo-skip text sits in a smaller box at the top of the screen (drawX 2), 20 narrower
            // and 40 shorter than usual.
            if(GameCore.demoSkipFlag) {
               drawW -= 20;
               drawH -= 40;
               drawX = 2;
               top = drawX + drawH / 2 - measureItem(slot) / 2;
               drawY = midX - drawW / 2;
               GameCore.drawDemoBox(g, drawY, drawX, drawW, drawH);
            } else {
               // Modes 2 and 3 draw no box or frame; mode 2 centres on this class's centerY and
               // draws string 25 at the top.
               if(modeId == 3 || modeId == 2) {
                  if(modeId == 3) {
                     top = GameCore.centerY - measureItem(slot) / 2;
                     drawX = GameCore.centerY - drawH / 2;
                  }

                  if(modeId == 2) {
                     top = centerY - measureItem(slot) / 2;
                     drawX = centerY - drawH / 2;
                     GameCore.clearText();
                     GameCore.appendString(modeId == 3?24:25);
                     GameCore.fontId = 2;
                     GameCore.drawTextLine(g, GameCore.centerX, 10, 1, 1, GameCore.instance.stateTicks);
                  }

                  frame = -1;
                  background = 1;
                  break;
               }

               GameCore.drawBox(g, drawY, drawX, drawW, drawH);
            }
         }
         break;
      case 4:
         // Results: stage type 18 draws a box sized to its measured content on GameCore.centerY,
         // while other types show string 25 at the top and no box.
         frame = -1;
         top = centerY - measureItem(slot) / 2;
         if(LevelController.stageType == 18) {
            top = GameCore.centerY - measureItem(slot) / 2;
            drawH = measureItem(slot) + 60;
            drawX = GameCore.centerY - drawH / 2;
         }

         if(LevelController.stageType == 18) {
            GameCore.drawBox(g, drawY, drawX, drawW, drawH);
            break;
         }

         GameCore.fontId = 2;
         GameCore.clearText();
         GameCore.appendString(25);
         GameCore.drawTextLine(g, GameCore.centerX, 10, 1, 1, GameCore.instance.stateTicks);
         break;
      case 5:
      case 6:
         // Fixed lists centre on GameCore.centerY; page 10 has no background overlay.
         top = GameCore.centerY - measureItem(slot) / 2;
         drawX = GameCore.centerY - drawH / 2;
         background = slot == 10?-1:1;
         GameCore.drawBox(g, drawY, drawX, drawW, drawH);
      }

      int saved = top;
      int arrowX;
      // Up arrow (frame 218) when rows are scrolled off the top of a list, or when a text page is
      // past its first page.
      if(topIndex > 0 && itemKinds[currentPage] != 3 || itemKinds[currentPage] == 3 && pageIndex > 0) {
         arrowX = midX - GameCore.frameTable[218][2] / 2;
         int arrowY = top - GameCore.frameTable[218][3] / 2 - 14;
         GameCore.drawFrame(g, 218, arrowX, arrowY);
      }

      // Below the content, text pages show the dash-wrapped string 64 on their last page (unless
      // exiting or in mode 1) and a down arrow on earlier pages. Lists show the down arrow only
      // when rows remain below.
      if(count > topIndex + visibleCount(slot, topIndex) && itemKinds[currentPage] != 3 || itemKinds[currentPage] == 3) {
         if(itemKinds[currentPage] == 3 && pageIndex >= pageCount - 1 && !GameCore.pendingExit && modeId != 1) {
            GameCore.fontId = 1;
            GameCore.clearText();
            GameCore.appendText("-");
            GameCore.appendString(64);
            GameCore.appendText("-");
            GameCore.drawTextLine(g, midX, top + measureItem(slot) + 7, 1, 1, GameCore.instance.stateTicks);
         } else if(itemKinds[currentPage] != 3 || pageIndex < pageCount - 1) {
            arrowX = midX - GameCore.frameTable[220][2] / 2;
            GameCore.drawFrame(g, 220, arrowX, top - GameCore.frameTable[218][3] / 2 + measureItem(slot) + 14);
         }
      }

      // Frames 224 and 222 flank the centre on pages that switch with left and right; top is
      // restored afterwards.
      if(currentPage == 10 || currentPage == 9 && numberCount > 10) {
         top += 10;
         arrowX = midX - checkWidth / 2;
         GameCore.drawFrame(g, 224, arrowX, top);
         arrowX = midX - GameCore.frameTable[222][2] + checkWidth / 2;
         GameCore.drawFrame(g, 222, arrowX, top);
         top = saved;
      }

      // The title wraps to areaWidthA, and rows start below its lines, with extra space on pages
      // 10 and 9.
      if(itemIds[slot] != -1) {
         GameCore.fontId = 0;
         GameCore.drawGlyphs(g, itemIds[slot], midX, top, areaWidthA, areaHeightA, 1);
         top += GameCore.measureLabel(itemIds[slot], areaWidthA) * 14 + 1;
         if(currentPage == 10) {
            top += 2;
         }

         if(currentPage == 9) {
            top += 6;
         }
      }

      int index = topIndex;
      item = itemAt(slot, index);

      // Draws at most visibleCount rows from topIndex, each moving top down by its own height.
      for(int visible = visibleCount(slot, topIndex); index < count && index - topIndex < visible; ++index) {
         drawItemContent(g, item, midX, top);
         top += itemLineHeight(item);
         item = itemAt(slot, index + 1);
      }

      // Stage type 14 adds a 12-frame animation at the lower right, stepped by stateTicks, except
      // on mode 1 text.
      if(LevelController.stageType == 14 && (itemKinds[currentPage] != 3 || modeId != 1)) {
         GameCore.drawFrame(g, GameCore.animSequences[0][GameCore.instance.stateTicks % 12], GameCore.screenWidth - 70, GameCore.screenHeight - 75);
      }

      GameCore.drawBackgroundFrame(g, background);
      GameCore.drawFrameMode(g, frame);
   }

   /**
    * Draws one row at (x, y) according to its type. The selected row is wrapped in dashes and
    * drawn with drawTextLine and scrollTimer. Rows with flag 4 use font 0 and the rest font 1, and
    * fontId goes back to 1 at the end.
    */
   public static final void drawItemContent(Graphics g, int item, int x, int y) {
      int selected = itemAt(currentPage, currentCursor);
      GameCore.fontId = hasFlag(item, 4)?0:1;
      switch(itemTypes[item]) {
      case 0:
      case 5:
         if(itemLabels[item] == -1) {
            break;
         }

         GameCore.clearText();
         if(item == selected) {
            GameCore.appendText("-");
            GameCore.appendString(itemLabels[item]);
            GameCore.appendText("-");
            GameCore.drawTextLine(g, x, y, 1, 1, scrollTimer);
         } else {
            GameCore.appendString(itemLabels[item]);
            GameCore.drawTextBlock(g, x, y, 1);
         }
         break;
      // Toggle row: the label sits left of centre, and string 11 (flag 2 set) or 12 sits right of
      // it.
      case 1:
         if(itemLabels[item] == -1) {
            break;
         }

         if(item == selected) {
            GameCore.clearText();
            GameCore.appendString(itemLabels[item]);
            GameCore.drawTextLine(g, x - iconWidth / 2, y, 4, 1, scrollTimer);
            GameCore.clearText();
            GameCore.appendText("-");
            GameCore.appendString(hasFlag(item, 2)?11:12);
            GameCore.appendText("-");
            GameCore.drawTextLine(g, x + iconWidth / 2 + GlyphFont.charWidth(GameCore.fontId, '-'), y, 8, 1, scrollTimer);
         } else {
            GameCore.drawTextLeft(g, itemLabels[item], x - iconWidth / 2, y, 4);
            GameCore.drawTextLeft(g, hasFlag(item, 2)?11:12, x + iconWidth / 2, y, 8);
         }
         break;
      case 2:
         if(itemLabels[item] == -1) {
            break;
         }

         // Text row: modeArg 4 moves x to the left edge of the area and 8 to the right edge,
         // matching the anchor passed on.
         GameCore.fontId = 1;
         if(modeArg == 4) {
            x -= itemAreaW / 2;
         }

         if(modeArg == 8) {
            x += itemAreaW / 2;
         }

         // Single strings are wrapped and paged by GameCore, while string ranges go through the
         // pageStrings cache.
         if(subMenuStart == -1) {
            GameCore.drawGlyphsWrapped(g, itemLabels[item], x, y, itemAreaW, itemAreaH, modeArg, pageIndex);
         } else {
            loadPageStrings(subMenuStart, subMenuEnd, itemAreaW, itemAreaH);
            GameCore.drawLines(g, pageStrings, x, y, itemAreaH, modeArg, pageIndex);
         }
         break;
      case 3:
         // Score rows; items 58 to 65 are high-score ranks and draw even without a label.
         if(itemLabels[item] == -1 && (item < 58 || item > 65)) {
            break;
         }

         GameCore.clearText();
         if(item >= 58 && item <= 65) {
            // Rank label: item 58 shows "1." and item 65 shows "8.".
            GameCore.appendText((item - 58 + 1) + ".");
         } else {
            GameCore.appendString(itemLabels[item]);
         }

         int textX = x - checkWidth / 2;
         // Statistic rows 49 to 57 move the label left and the number right by 15 beyond the
         // checkWidth gap, or by 5 on stage type 18.
         int shift = 15;
         if(LevelController.stageType == 18) {
            shift = 5;
         }

         switch(item) {
         case 49:
         case 50:
         case 51:
         case 52:
         case 54:
         case 55:
         case 56:
         case 57:
            textX -= shift;
            break;
         default:
            break;
         }

         GameCore.drawTextBlock(g, textX, y, 4);
         GameCore.clearText();
         textX = x + checkWidth / 2;
         switch(item) {
         case 49:
         case 50:
         case 51:
         case 52:
         case 55:
            GameCore.appendNumber(itemValues[item]);
            textX += shift;
            break;
         case 54:
            GameCore.appendNumber(itemValues[item]);
            textX += shift;
            break;
         // The bonus and total numbers are drawn one row (16) below their labels.
         case 56:
            GameCore.appendNumber(scoreBonus);
            textX += shift;
            y += itemLineHeight(item);
            break;
         case 57:
            GameCore.appendNumber(scoreBase + scoreBonus);
            textX += shift;
            y += itemLineHeight(item);
            break;
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
            // Rank value from the shown table; with tabOffset 8, item 60 reads highScores[10].
            GameCore.appendNumber(LevelController.highScores[tabOffset + (item - 58)]);
            break;
         default:
            break;
         }

         GameCore.drawTextBlock(g, textX, y, 8);
         break;
      case 4:
         // Level number shown, counted from 1: numberBase 10 and item 67 give 12, whose cleared
         // mark reads levelCleared[11].
         int number = numberBase + (item - 66) + 1;
         GameCore.clearText();
         if(item == selected) {
            GameCore.appendText("-");
         }

         GameCore.appendString(itemLabels[item]);
         GameCore.appendText(" ");
         GameCore.appendNumber(number);
         if(item == selected) {
            GameCore.appendText("-");
         }

         if(item == selected) {
            GameCore.drawTextLine(g, x, y, 1, 1, scrollTimer);
         } else {
            GameCore.drawTextBlock(g, x, y, 1);
         }

         if(LevelController.levelCleared[number - 1]) {
            GameCore.drawFrame(g, 235, x - checkWidth / 2, y);
         }
         break;
      // Type 6 row, used by item 16: flagSymbol turns its flag byte into the marker.
      case 6:
         if(itemLabels[item] == -1) {
            break;
         }

         if(item == selected) {
            GameCore.clearText();
            GameCore.appendString(itemLabels[item]);
            GameCore.drawTextLine(g, x - iconWidth / 2, y, 4, 1, scrollTimer);
            GameCore.clearText();
            GameCore.appendText("-");
            GameCore.appendText(flagSymbol(itemFlags[item]));
            GameCore.appendText("-");
            GameCore.drawTextLine(g, x + iconWidth / 2 + GlyphFont.charWidth(GameCore.fontId, '-'), y, 8, 1, scrollTimer);
         } else {
            GameCore.drawTextLeft(g, itemLabels[item], x - iconWidth / 2, y, 4);
            GlyphFont.drawString(GameCore.fontId, flagSymbol(itemFlags[item]), x + iconWidth / 2, y, 0, 8);
         }
      }

      GameCore.fontId = 1;
   }

   /**
    * Builds the whole static table: each slot's title and kind, then each item's label, type,
    * value and flags, then the initial rows of each page. Every setSlot call comes before the
    * first insertItem, because setSlot takes each start from the next slot and needs all runs
    * empty. The menu then starts on page 0 with savedGameState 3.
    */
   public static final void loadMenuTable() {
      clearSlots();
      setSlot(0, 15, 1);
      setSlot(1, -1, 1);
      setSlot(3, -1, 5);
      setSlot(2, 8, 0);
      setSlot(4, 58, 0);
      setSlot(5, 59, 0);
      setSlot(6, -1, 2);
      setSlot(7, 10, 0);
      // Without hasFeatures, items 5 and 6 close the menu (-3) instead of opening page 1.
      setSlotWithFlags(5, 11, 0, hasFeatures?1:-3);
      setSlotWithFlags(6, 12, 0, hasFeatures?1:-3);
      setSlotWithFlags(7, 58, 0, -1);
      setSlotWithFlags(8, 60, 0, 9);
      setSlotWithFlags(9, 59, 0, 5);
      setSlotWithFlags(10, 61, 0, -1);
      setSlotWithFlags(12, 8, 0, 2);
      setSlotWithFlags(34, 10, 0, 7);
      setSlotWithFlags(11, 62, 0, 10);
      setSlotWithFlags(76, 28, 0, -1);
      setSlotWithFlags(13, 13, 0, -1);
      // Type 5 rows need confirmation; their values (66, 67, 65, 68 and so on) are prompt string
      // ids, not pages.
      setSlotWithFlags(15, 14, 5, 66);
      // Items 16 and 18 start with flag 2; refreshItemList rewrites both on every frame.
      setSlotFull(16, 15, 6, -1, 2);
      setSlotFull(18, 63, 1, -1, 2);
      if(GameCore.levelCount > 1) {
         setSlotWithFlags(17, 0, 0, -1);
      }

      setSlotWithFlags(19, 16, 5, 67);
      setSlotWithFlags(20, 17, 0, -2);
      setSlotWithFlags(21, 18, 0, -3);
      setSlotWithFlags(22, 19, 5, 65);
      setSlotWithFlags(23, 20, 5, 68);
      setSlotWithFlags(24, 3, 0, -3);
      setSlotWithFlags(25, 3, 5, 69);
      setSlotWithFlags(32, 21, 0, 9);
      setSlotWithFlags(26, 22, 0, -3);
      setSlotWithFlags(27, 23, 5, 70);
      setSlotWithFlags(28, 22, 0, -3);
      setSlotWithFlags(29, 23, 5, 71);
      setSlotWithFlags(30, 20, 0, -3);
      setSlotWithFlags(31, 19, 0, -3);
      setSlotWithFlags(14, 142, 0, -1);
      setSlotWithFlags(35, 82, 0, -3);
      setSlotWithFlags(36, 83, 0, -3);
      setSlotWithFlags(37, 84, 0, -3);
      setSlotWithFlags(38, 85, 0, -3);
      setSlotWithFlags(39, 86, 0, -3);
      setSlotWithFlags(40, 87, 0, -3);
      setSlotWithFlags(41, 88, 0, -3);
      setSlotWithFlags(42, 89, 0, -3);
      setSlotWithFlags(43, 90, 0, -3);
      setSlotWithFlags(44, 91, 0, -3);
      setSlotWithFlags(45, 92, 0, -3);
      setSlotWithFlags(46, 93, 0, -3);
      setSlotWithFlags(47, 93, 0, -3);
      // Item 81 is the blank spacer: no label, and flag 1 so the cursor skips it.
      setSlotFull(81, -1, 0, -1, 1);
      setSlotWithFlags(80, 9, 0, -1);
      setSlotWithFlags(79, 17, 0, -2);
      setSlot(13, -1, 3);
      setSlotWithFlags(78, -1, 0, -1);
      setSlot(11, -1, 4);
      setSlotWithFlags(49, 72, 3, -1);
      setSlotWithFlags(50, 73, 3, -1);
      setSlotWithFlags(51, 74, 3, -1);
      setSlotWithFlags(52, 75, 3, -1);
      setSlotWithFlags(53, 76, 0, -1);
      setSlotWithFlags(54, 77, 3, -1);
      setSlotWithFlags(55, 78, 3, -1);
      setSlotWithFlags(56, 79, 3, -1);
      setSlotWithFlags(57, 80, 3, -1);
      setSlotWithFlags(77, 81, 0, -1);
      setSlot(12, -1, 2);
      setSlot(10, 58, 5);
      // Rank rows of the high-score page; their labels start as -1.
      setSlotWithFlags(58, -1, 3, -1);
      setSlotWithFlags(59, -1, 3, -1);
      setSlotWithFlags(60, -1, 3, -1);
      setSlotWithFlags(61, -1, 3, -1);
      setSlotWithFlags(62, -1, 3, -1);
      setSlotWithFlags(63, -1, 3, -1);
      setSlotWithFlags(64, -1, 3, -1);
      setSlotWithFlags(65, -1, 3, -1);
      setSlot(9, 60, 6);
      // Level rows 66 to 75; each closes the menu (-3) and starts its level through activateItem.
      setSlotWithFlags(66, 2, 4, -3);
      setSlotWithFlags(67, 2, 4, -3);
      setSlotWithFlags(68, 2, 4, -3);
      setSlotWithFlags(69, 2, 4, -3);
      setSlotWithFlags(70, 2, 4, -3);
      setSlotWithFlags(71, 2, 4, -3);
      setSlotWithFlags(72, 2, 4, -3);
      setSlotWithFlags(73, 2, 4, -3);
      setSlotWithFlags(74, 2, 4, -3);
      setSlotWithFlags(75, 2, 4, -3);
      // Initial rows; pages 1, 3, 4 and 6 are rebuilt later by refreshItemList, and page 9 by
      // buildNumberPage.
      insertItem(5, 0);
      insertItem(6, 0);
      insertItem(7, 1);
      insertItem(8, 1);
      insertItem(9, 1);
      insertItem(10, 1);
      insertItem(12, 1);
      insertItem(34, 1);
      insertItem(11, 1);
      if(GameCore.portalUrl != null) {
         insertItem(76, 1);
      }

      insertItem(13, 1);
      insertItem(15, 1);
      insertItem(16, 2);
      insertItem(18, 2);
      if(GameCore.levelCount > 1) {
         insertItem(17, 2);
      }

      insertItem(19, 2);
      insertItem(21, 3);
      insertItem(16, 3);
      insertItem(18, 3);
      insertItem(23, 3);
      insertItem(22, 3);
      insertItem(26, 4);
      insertItem(27, 4);
      insertItem(28, 5);
      insertItem(29, 5);
      insertItem(30, 6);
      insertItem(22, 6);
      insertItem(14, 7);
      insertItem(35, 7);
      insertItem(36, 7);
      insertItem(37, 7);
      insertItem(38, 7);
      insertItem(39, 7);
      insertItem(40, 7);
      insertItem(41, 7);
      insertItem(42, 7);
      insertItem(45, 7);
      insertItem(78, 13);
      insertItem(81, 12);
      insertItem(81, 10);
      insertItem(58, 10);
      insertItem(59, 10);
      insertItem(60, 10);
      insertItem(61, 10);
      insertItem(62, 10);
      insertItem(63, 10);
      insertItem(64, 10);
      insertItem(65, 10);
      insertItem(66, 9);
      insertItem(67, 9);
      insertItem(68, 9);
      insertItem(69, 9);
      insertItem(70, 9);
      insertItem(71, 9);
      insertItem(72, 9);
      insertItem(73, 9);
      insertItem(74, 9);
      insertItem(75, 9);
      currentPage = 0;
      currentCursor = firstFreeIndex(currentPage);
      topIndex = topIndexFor(currentPage);
      targetPage = currentPage;
      targetCursor = currentCursor;
      targetTop = topIndex;
      savedGameState = 3;
      refreshItemList();
   }

   /**
    * Runs every frame. It updates the flags of items 16 and 18 from the current settings, then
    * rebuilds the current page when its rows depend on progress or on the stage. The insertion
    * order fixes which item each cursor index means, so it must stay the same from frame to frame.
    */
   public static final void refreshItemList() {
      setFlags(16, settingsFlags());
      setFlags(18, GameCore.musicOn?2:0);
      switch(currentPage) {
      case 1:
         clearRow(1);
         insertItem(7, 1);
         // Progress-gated entries: item 8 appears once maxIndex is above 0, item 9 with lastStage,
         // and item 10 with lastSavedStage.
         if(LevelController.maxIndex > 0) {
            insertItem(8, 1);
         }

         if(LevelController.lastStage > 0) {
            insertItem(9, 1);
         }

         if(LevelController.lastSavedStage > 0) {
            insertItem(10, 1);
         }

         insertItem(11, 1);
         if(GameCore.portalUrl != null) {
            insertItem(76, 1);
         }

         insertItem(12, 1);
         insertItem(34, 1);
         insertItem(13, 1);
         insertItem(15, 1);
         return;
      case 2:
      default:
         break;
      case 3:
         clearRow(3);
         insertItem(21, 3);
         insertItem(16, 3);
         insertItem(18, 3);
         insertItem(23, 3);
         // Pause-page extras depend on mode and stage type: level select (32), the type 15 list
         // (34), or next stage (25).
         if(LevelController.modeId == 127 && LevelController.stageType == 16) {
            insertItem(32, 3);
         }

         if(LevelController.modeId == 127 && LevelController.stageType == 15) {
            insertItem(34, 3);
         }

         if(LevelController.modeId == 20 && (LevelController.stageType == 16 || LevelController.stageType == 17)) {
            insertItem(25, 3);
         }

         insertItem(22, 3);
         return;
      case 4:
         clearRow(4);
         insertItem(26, 4);
         insertItem(27, 4);
         break;
      case 5:
         return;
      case 6:
         clearRow(6);
         insertItem(30, 6);
         if(LevelController.modeId == 20 && (LevelController.stageType == 16 || LevelController.stageType == 17)) {
            insertItem(24, 6);
         }

         if(LevelController.modeId == 127 && LevelController.stageType == 16) {
            insertItem(32, 6);
         }

         insertItem(22, 6);
         break;
      case 7:
         return;
      case 8:
         return;
      case 9:
         return;
      case 10:
         // The title follows the shown table: strings 58, 59 and 61 for offsets 0, 8 and 16.
         if(tabOffset == 0) {
            itemIds[10] = 58;
         }

         if(tabOffset == 8) {
            itemIds[10] = 59;
         }

         if(tabOffset == 16) {
            itemIds[10] = 61;
         }

         // Rank rows whose label is 1 get flag 4, and so font 0.
         for(int index = 0; index < 8; ++index) {
            setFlags(58 + index, itemLabels[58 + index] == 1?4:0);
         }

         return;
      case 11:
         updateScore(LevelController.stageType);
         return;
      case 12:
         return;
      }

   }

   /**
    * Computes the results bonus for stageType and writes scoreBase + scoreBonus into
    * LevelController.score, entering a high score when the score changed. It acts once
    * transitionTimer reaches 10, or whenever helpShown is set. Because the total is rebuilt from
    * scoreBase each time, repeated frames do not add the bonus again.
    */
   public static final void updateScore(int stageType) {
      if(transitionTimer >= 10 || helpShown) {
         if(helpShown) {
            // Counts are stored as bytes, so values above 127 wrap to negative numbers.
            itemValues[49] = (byte)LevelController.explosions;
            itemValues[50] = LevelController.maxChain;
            itemValues[51] = (byte)LevelController.shakeTimer;
            itemValues[52] = LevelController.player.hopCounter;
            itemValues[54] = (byte)LevelController.timeLeft;
            itemValues[55] = LevelController.stageIndex;
            itemLabels[80] = 64;
         }

         switch(stageType) {
         case 16:
            scoreBonus = 0;
            helpShown = true;
            break;
         case 17:
            // Example: 10 explosions, a max chain of 2 and 3 time left give 50 + 50 + 150 = 250.
            scoreBonus = itemValues[49] * 5 + itemValues[50] * 25 + itemValues[54] * 50;
            helpShown = true;
            break;
         case 18:
            // With no explosions, chain or shake, the stage count earns no 5000 bonus.
            if(itemValues[49] == 0 && itemValues[50] == 0 && itemValues[51] == 0) {
               itemValues[55] = 0;
            }

            scoreBonus = itemValues[49] * 5 + itemValues[50] * 25 + itemValues[51] * 10 + itemValues[55] * 5000;
            helpShown = true;
            break;
         case 19:
         default:
            break;
         case 20:
            scoreBonus = itemValues[49] * 5 + itemValues[50] * 25 + itemValues[51] * 10 + itemValues[52] * 50;
            helpShown = true;
         }

         if(helpShown && LevelController.score != scoreBase + scoreBonus) {
            LevelController.score = scoreBase + scoreBonus;
            // High-score table key: 20 in mode 20, otherwise the stage type.
            LevelController.insertHighScore(LevelController.modeId == 20?20:LevelController.stageType);
         }

      }
   }

   /**
    * Maps Images mode 0 to 3 to the flag level 0, 8, 16 or 32 shown by item 16; any other mode
    * gives 0.
    */
   private static int settingsFlags() {
      switch(Images.getMode()) {
      case 0:
         return 0;
      case 1:
         return 8;
      case 2:
         return 16;
      case 3:
         return 32;
      default:
         return 0;
      }
   }

   /**
    * Marker for item 16: string 12 for 0 or unknown values, and 2, 4 or 6 slashes for 8, 16 or 32.
    */
   private static String flagSymbol(int flags) {
      switch(flags) {
      case 0:
         return GameCore.strings[12];
      case 8:
         return "//";
      case 16:
         return "////";
      case 32:
         return "//////";
      default:
         return GameCore.strings[12];
      }
   }

   /**
    * With on, the Images mode becomes GameCore.optionValue, first raising 0 to 1 so mode 0 is not
    * chosen; with off, it becomes 0.
    */
   private static void applySound(boolean on) {
      if(!on) {
         Images.setMode(0);
      } else {
         if(GameCore.optionValue == 0) {
            GameCore.optionValue = 1;
         }

         Images.setMode(GameCore.optionValue);
      }
   }

   /**
    * Wraps each string from first up to, but not including, last to width using the current font.
    * All lines are joined in order into pageStrings, and pageCount is computed from them. It runs
    * only while pageStrings is null, so later draws reuse the cached lines; an empty range gives
    * an empty array.
    */
   public static final void loadPageStrings(int first, int last, int width, int height) {
      if(pageStrings == null) {
         Vector lines = new Vector();

         for(int id = first; id < last; ++id) {
            // pageStrings is scratch space here and is replaced after the loop.
            pageStrings = GameCore.wrapText(GameCore.strings[id], width, GameCore.fontId);

            for(int line = 0; line < pageStrings.length; ++line) {
               lines.addElement(pageStrings[line]);
            }
         }

         pageStrings = null;
         pageStrings = new String[lines.size()];

         for(int line = 0; line < lines.size(); ++line) {
            pageStrings[line] = (String)lines.elementAt(line);
         }

         pageCount = GameCore.measurePages(pageStrings, width, height);
      }

   }

   /**
    * Returns a new array holding first's elements then second's; neither argument may be null.
    */
   public static final String[] concatArrays(String[] first, String[] second) {
      String[] joined = new String[first.length + second.length];
      System.arraycopy(first, 0, joined, 0, first.length);

      for(int index = 0; index < second.length; ++index) {
         joined[first.length + index] = second[index];
      }

      return joined;
   }

   /**
    * Appends count empty strings to lines; a count of 0 gives a plain copy.
    */
   public static final String[] padArray(String[] lines, int count) {
      String[] blanks = new String[count];

      for(int index = 0; index < blanks.length; ++index) {
         blanks[index] = "";
      }

      return concatArrays(lines, blanks);
   }

   /**
    * pageStrings must be loaded first; when it is null this throws NullPointerException.
    */
   public static final int getStringCount() {
      return pageStrings.length;
   }
}
