/*
 * Plays scripted cutscenes stored as byte-coded commands in the "all.cs" resource, starting at the
 * entry for a given cutscene id. startCutscene resets the shared static state and positions the
 * stream. update is called once per frame: it moves actors, handles skipping and dialog input,
 * then runs commands until a delay, an input wait, an awaited actor or the end of the script stops
 * it. render draws the world, the entities, the dialog covers and the overlays chosen by the
 * current view style. stopCutscene copies duplicated actors back onto their originals, restores
 * any swapped entity list and can close the stream. All state is static, so only one cutscene runs
 * at a time.
 */
package game4;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CutscenePlayer {

    /**
     * Positioned at the next command byte of the running cutscene; startCutscene replaces it and a
     * shutdown stop sets it to null.
     */
    private static DataInputStream describerInputStream = null;

    /**
     * Icon text id drawn near the bottom of the screen; 65535 means none. Set by the 15/14 command
     * and kept across cutscenes.
     */
    private static int leftIconId = 65535;
    /**
     * Speaker name text id drawn just below the bottom cover in view styles 1 and 2; 65535 means
     * no name.
     */
    public static int speakerNameId = 65535;
    /**
     * Origin for script coordinates, in fixed point with 8 fractional bits. Script offsets are
     * whole units shifted left by 8, so an offset of 10 adds 2560.
     */
    private static int viewCenterX;
    private static int viewCenterY;
    /**
     * Once true, update returns at once and the command loop ends; stopCutscene sets it and
     * startCutscene clears it.
     */
    public static boolean leaveCutscene;
    /**
     * Set by dialog and click-wait commands and cleared by a confirm key; while it is set, no
     * commands are read.
     */
    private static boolean waitingForInput;
    /**
     * Set by the skip key. While it is set, delay and click-wait commands are ignored and moving
     * actors snap to their targets, so the rest of the script runs with no waits.
     */
    private static boolean isSilent;

    /**
     * Actor slots addressed by the low four bits of each command byte.
     */
    private static Entity[] scriptActors;
    /**
     * Four movement slots. A moving actor's currentAnim holds slot + 1, so 0 means idle, 1 to 4
     * mean moving and 253 marks the special type 8 state.
     */
    private static boolean[] moveSlotUsed;
    /** Target x positions of actors moving along x, one per slot */
    private static int[] moveTargetX;

    /**
     * Frames left before the next command is read; it is decremented only when no actor is being
     * awaited.
     */
    private static int delayFrames;
    /**
     * Slot of the actor whose movement must finish before the script continues, or 65535 for none.
     */
    private static int awaitedActor = 65535;
    /**
     * View style from 0 to 5, set by the 15/13 command. Style 4 turns into 5 in update once the
     * covers settle, and style 3 hands drawing to RoundState.
     */
    private static int describerDialogStyle;
    /**
     * Actor shown with the speech icon. When it is set, a confirm key pages through the dialog
     * before the input wait ends.
     */
    private static Entity speakingActor;
    /**
     * Actor the camera eases toward every frame; null leaves the camera target alone.
     */
    private static Entity cameraFollowingActor;
    /**
     * Horizontal camera offset in fixed point, used only when useGravityOffset is false.
     */
    private static int cameraSkewX;
    private static boolean drawGame = true;

    /**
     * positionType from startCutscene; it decides on which side of the view centre duplicateActor
     * looks for the entity to copy.
     */
    private static int duplicateType;

    /**
     * Set when one cutscene chains into another and cleared at the start of the next update.
     */
    private static boolean redrawing;
    private static int nextCutsceneId;

    /**
     * Entity list held aside while the live list is swapped. It starts null, so the first swap
     * leaves the live list empty.
     */
    private static Entity savedHead;
    private static Entity savedTail;
    /**
     * When true, the camera's horizontal offset is GameLevel.gravity times the actor's direction
     * instead of cameraSkewX.
     */
    private static boolean useGravityOffset = true;
    /**
     * true while the live entity list is swapped with the saved one
     */
    private static boolean worldSwapped;

    /**
     * Start executing one of cutscene descriptor
     */
    public static final void startCutscene(int cutsceneId, int x, int y, int positionType) {
        useGravityOffset = true;
        new StringBuffer().append("init cutscene - file ").append(cutsceneId).toString();
        // Clears every actor slot and movement slot so nothing carries over from an earlier
        // cutscene.
        for (int i = 0; i < MAX_ACTORS_ON_CUTSCENE; i++) {
            scriptActors[i] = null;
        }
        for (int i = 0; i < moveSlotUsed.length; i++) {
            moveSlotUsed[i] = false;
        }
        drawGame = true;

        // Closes any stream left open, for example when one cutscene chains into another, before
        // the resource is opened again.
        if (describerInputStream != null) {
            try {
                describerInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            describerInputStream = null;
        }
        describerInputStream = GameUtil.openResource("all.cs");
        // Moves the stream to the record keyed by cutsceneId, so the first read in update is that
        // cutscene's first command.
        GameUtil.seekKey(describerInputStream, cutsceneId);

        leaveCutscene = false;
        waitingForInput = false;
        isSilent = false;
        cameraFollowingActor = null;

        awaitedActor = 65535;
        speakerNameId = 65535;
        delayFrames = 0;

        // The view centre starts at the player's position, with Y moved down by the player type's
        // entityExtra value in fixed point.
        viewCenterX = GameLevel.player.posX;
        viewCenterY = GameLevel.player.posY + (SpriteCache.entityExtra[GameLevel.player.type] << 8);
        // The saved list is dropped here without being restored, so a swapped world must be
        // restored by stopCutscene before starting again; the chaining command calls stopCutscene
        // first.
        savedHead = null;
        savedTail = null;
        worldSwapped = false;
        describerDialogStyle = 0;
        speakingActor = null;
        ScrollList.reset();
        duplicateType = positionType;
    }

    public static final void stopCutscene(boolean isShutdown) {
        // The slot and list restore runs only once per cutscene; a later call with isShutdown only
        // closes the stream.
        if (!leaveCutscene) {
            for (int i = 0; i < MAX_ACTORS_ON_CUTSCENE; i++) {
                Entity cutsceneActor;
                if ((cutsceneActor = scriptActors[i]) != null) {
                    // Only duplicated actors have a parent. Their final position, facing and
                    // animation state are copied onto the original, the bit that duplicateActor
                    // set is cleared (0xfffffffd clears the value 2) and the clone is deactivated.
                    if (cutsceneActor.parent != null) {
                        cutsceneActor.parent.posX = cutsceneActor.posX;
                        cutsceneActor.parent.posY = cutsceneActor.posY;
                        cutsceneActor.parent.direction = cutsceneActor.direction;
                        cutsceneActor.parent.flags &= 0xfffffffd;
                        cutsceneActor.parent.frameIndex = cutsceneActor.frameIndex;
                        cutsceneActor.parent.frameTimer = cutsceneActor.frameTimer;
                        cutsceneActor.parent.animFinished = cutsceneActor.animFinished;
                        cutsceneActor.parent = null;
                        cutsceneActor.active = false;
                    }
                }
                scriptActors[i] = null;
            }
            // Frees every entity created while swapped, then puts the world's own list back as the
            // live list.
            if (worldSwapped) {
                Entity.releaseAll();
                Entity.activeHead = savedHead;
                Entity.activeTail = savedTail;
                worldSwapped = false;
                savedHead = null;
                savedTail = null;
            }
            for (int i = 0; i < moveSlotUsed.length; i++) {
                moveSlotUsed[i] = false;
            }
            awaitedActor = 65535;
            ScrollList.reset();
            describerDialogStyle = 0;
            speakingActor = null;
            leaveCutscene = true;
            if (isShutdown) {
                // A shutdown stop requests game state 2; the 15/9 command then overwrites this
                // with its own state.
                GameLoop.nextState = 2;
            }
            try {
                if (isShutdown) {
                    describerInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        if (isShutdown) {
            // Shutdown also drops the stream and asks for garbage collection.
            if (describerInputStream != null) {
                try {
                    describerInputStream.close();
                } catch (IOException e) {
                }
            }
            describerInputStream = null;
            System.gc();
        }
    }

    /**
     * Duplicate entity: clones the nearest free entity of the given type
     * relative to the view centre and hides the original.
     */
    public static final Entity duplicateActor(int type) {
        new StringBuffer().append("dup ").append(type).toString();
        Entity e = null;//clone
        Entity en = null;//prototype
        // While the world is swapped out, the real entities are in the saved list, so the search
        // walks that list instead.
        for (Entity c = worldSwapped ? savedHead : Entity.activeHead; c != null; c = c.next) {
            // 8192 is 32 units in fixed point. For styles 0 and 1 the code picks the leftmost
            // match not more than 32 units left of the view centre. With viewCenterX 25600 and
            // candidates at 20000 and 24000, both pass 20000 + 8192 > 25600 and the code picks
            // 20000. Other styles pick the rightmost match less than 32 units to its right.
            if (duplicateType == 1 || duplicateType == 0) {
                if (c.type == type && (c.posX + 8192 > viewCenterX) && (en == null ? true : c.posX < en.posX)) {
                    // Entities with a parent are clones made by earlier duplications, so they are
                    // never copied again.
                    if (c.parent == null) {
                        en = c;
                    }
                }
            } else {
                if (c.type == type && (c.posX - 8192 < viewCenterX) && (en == null ? true : c.posX > en.posX)) {
                    if (c.parent == null) {
                        en = c;
                    }
                }
            }
        }
        if (en == null) {
            new StringBuffer().append("Could not find target entity to dup: ").append(type).toString();
            return null;
        } else {
            // The clone takes the original's type, position, image, facing and gravity. A scale of
            // 16384 sets the velocity limit that stepActor clamps to, and parent links back so
            // stopCutscene can write the final state back.
            e = Entity.spawn(en.type, en.posX, en.posY);
            e.scaleX = 16384;
            e.scaleY = 16384;
            e.imageIndex = en.imageIndex;
            e.currentAnim = 0;
            e.direction = en.direction;
            e.gravity = en.gravity;
            e.flags = 1;
            e.parent = en;
            // The original is moved to 0,0 and stopped. Flag bit 2 is set only when it is in the
            // live list, and stopCutscene clears it again.
            en.posX = 0;
            en.posY = 0;
            en.velX = 0;
            en.velY = 0;
            if (!worldSwapped) {
                en.flags |= 2;
            }
        }
        return e;
    }

    /**
     * Render of actors, text and description background
     */
    public static final void render(Graphics g) {
        // After a skip, only the covers are drawn while the script runs through.
        if (isSilent) {
            ScrollList.paintCovers(g);
            return;
        }
        // Style 2 draws no world, only the covers, the soft keys and the speaker name.
        if (describerDialogStyle == 2) {
            ScrollList.paintCovers(g);
            GameLoop.drawSoftKeys(g, 9);
            if (speakerNameId != 65535) {
                GameUtil.drawMarker(speakerNameId, GameCanvas.centerX, ScrollList.bottomCover + 8, 1, 9, 1, g);
            }
            return;
        }

        if (drawGame) {
            TileMap.render(g);
        }

        Entity.renderAll(g);
        Particles.render(g);
        ScrollList.paintCovers(g);

        // Style 3 hands the rest of the frame to RoundState, so no dialog overlays are drawn.
        if (describerDialogStyle == 3) {
            RoundState.render(g);
            return;
        } else {
            if (leftIconId != 65535) {
                // Each value is drawn twice, one pixel apart, with style 8 and then 9. The icon is
                // drawn left of centre and the delay counter right of centre.
                GameUtil.drawTextAt(leftIconId, GameCanvas.centerX - 16, GameCanvas.screenHeight - 10, 1, 8, 1, g);
                GameUtil.drawTextAt(leftIconId, GameCanvas.centerX + 1 - 16, GameCanvas.screenHeight - 9, 1, 9, 1, g);
                GameUtil.drawTextAt(delayFrames, GameCanvas.centerX + 16, GameCanvas.screenHeight - 10, 1, 8, 1, g);
                GameUtil.drawTextAt(delayFrames, GameCanvas.centerX + 16, GameCanvas.screenHeight - 9, 1, 9, 1, g);
            }
        }

        // Styles 4 and 5 show no speech icon, menu or corner marker.
        if ((describerDialogStyle != 4) && (describerDialogStyle != 5)) {
            // The speech icon appears only after the covers have stopped moving.
            if ((speakingActor != null) && ScrollList.isCoverSettled()) {
                int sx = Camera.toScreenX(speakingActor.posX) + 4;
                int sy = Camera.toScreenY(speakingActor.posY) - 14;
                // Clips to a 13 by 12 area and draws image 18 shifted by -129,-32, so only that
                // part of the image shows above the speaker. The image is loaded on first use.
                g.setClip(sx, sy, 13, 12);
                if (SpriteCache.images[18] == null) {
                    SpriteCache.getImage(18);
                }
                g.drawImage(SpriteCache.images[18], sx - 129, sy - 32, 0);
            }
            if (describerDialogStyle == 1) {
                // Dialog text is drawn only once the bottom cover has reached its target.
                if (ScrollList.bottomCover == ScrollList.bottomCoverTarget) {
                    ScrollList.paintMenu(g);
                }
            }
            GameUtil.drawMarker(148, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 12, 1, 9, 2, g);
        }

        if (describerDialogStyle == 1) {
            // While the covers are still apart, a one-pixel white line marks each cover edge.
            if (ScrollList.topCover < GameCanvas.centerY) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, ScrollList.topCover, GameCanvas.screenWidth, 1);
                g.fillRect(0, ScrollList.bottomCover, GameCanvas.screenWidth, 1);
            }
            if (speakerNameId != 65535) {
                GameUtil.drawMarker(speakerNameId, GameCanvas.centerX, ScrollList.bottomCover + 8, 1, 9, 1, g);
            }
        }
    }

    /**
     * Advances the cutscene by one frame and runs script commands until
     * a delay, a dialog, a moving actor or the end of the script stops it.
     */
    public static final void update() {
        if (redrawing) {
            redrawing = false;
        }
        if (leaveCutscene) {
            return;
        }

        // Style 4 waits for the covers to settle, then places the top cover 32 below centre and
        // the bottom cover 32 above it and switches to style 5. While style 4 lasts, the command
        // loop breaks at once.
        if (describerDialogStyle == 4) {
            if (ScrollList.isCoverSettled()) {
                ScrollList.topCover = GameCanvas.centerY + 32;
                ScrollList.bottomCover = GameCanvas.centerY - 32;
                ScrollList.topCoverTarget = GameCanvas.centerY + 32;
                ScrollList.bottomCoverTarget = GameCanvas.centerY - 32;
                describerDialogStyle = 5;
            }
        }

        if (cameraFollowingActor != null) {
            // The camera eases toward the actor's X plus a horizontal offset plus half of
            // entityBoxHeight in fixed point, using damping 56.
            if (useGravityOffset) {
                Camera.setTarget(cameraFollowingActor.posX + GameLevel.gravity * cameraFollowingActor.direction + (SpriteCache.entityBoxHeight[cameraFollowingActor.type] >> 1 << 8), cameraFollowingActor.posY);
            } else {
                Camera.setTarget(cameraFollowingActor.posX + cameraSkewX + (SpriteCache.entityBoxHeight[cameraFollowingActor.type] >> 1 << 8), cameraFollowingActor.posY);
            }
            Camera.setDamping(56);
        }
        Camera.update();

        // The skip key (bit 16384) ends any input wait, turns on silent mode and uses up all keys,
        // and this frame does nothing more. Styles 4 and 5 cannot be skipped.
        if (((GameCanvas.keyState & 16384) != 0) && (describerDialogStyle != 4) && (describerDialogStyle != 5)) {
            waitingForInput = false;
            isSilent = true;
            GameCanvas.keyState = 0;
            return;
        }
        Entity.updateAll();
        Particles.update();
        if (waitingForInput) {
            // Bits 64 and 8192 confirm. With a speaker, each press turns a page until the last
            // page, and only then does the wait end.
            if (((GameCanvas.keyState & 64) != 0) || ((GameCanvas.keyState & 8192) != 0)) {
                GameCanvas.keyState = 0;
                if (speakingActor != null) {
                    if (ScrollList.isLastPage()) {
                        waitingForInput = false;
                    } else {
                        ScrollList.pageForward();
                    }
                } else {
                    waitingForInput = false;
                }
            } else {
                // Bits 8 and 0x200 scroll the dialog. With no key, the frame ends here unless
                // silent mode is on.
                if ((GameCanvas.keyState & 8) != 0) {
                    ScrollList.scrollUp();
                } else if ((GameCanvas.keyState & 0x200) != 0) {
                    ScrollList.scrollDown();
                } else if (!isSilent) {
                    return;
                }
            }
        }

        for (int i = 0; i < scriptActors.length; i++) {
            if (scriptActors[i] != null) {
                Entity cutsceneActor = scriptActors[i];
                // Actors with currentAnim 1 to 4 move at counter units per frame toward their
                // slot's target. Once they reach or pass it, or in silent mode, they snap exactly
                // onto the target and free the slot. For example, a counter of 200 from 25500 with
                // target 25600 reaches 25700 and is set back to 25600.
                if (scriptActors[i].currentAnim != 0 && scriptActors[i].currentAnim != 253) {
                    int k = cutsceneActor.currentAnim - 1;
                    cutsceneActor.velX = cutsceneActor.counter;
                    if (((cutsceneActor.counter > 0 && cutsceneActor.posX >= moveTargetX[k])
                            || (cutsceneActor.counter < 0 && cutsceneActor.posX <= moveTargetX[k])) || isSilent) {
                        cutsceneActor.counter = 0;
                        cutsceneActor.currentAnim = 0;
                        moveSlotUsed[k] = false;
                        cutsceneActor.posX = moveTargetX[k];
                        cutsceneActor.velX = 0;
                        cutsceneActor.velY = 0;
                    }
                }
            }
        }

        // The awaited slot must hold an actor. Delay frames count down only after that actor has
        // stopped.
        if (awaitedActor == 65535 || scriptActors[awaitedActor].currentAnim == 0) {
            delayFrames--;
            awaitedActor = 65535;
        }
        while (delayFrames <= 0 && !waitingForInput && awaitedActor == 65535 && !leaveCutscene) {
            if (describerDialogStyle == 4) {
                break;
            }
            try {
                // The high four bits are the opcode and the low four bits are an actor slot, or a
                // sub-command for opcode 15. For example, 0x93 is opcode 9 with value 3, which
                // sets a delay of 4 frames.
                int command = describerInputStream.readUnsignedByte(), arg1, arg2;
                int actorID = command & 15;// low 4 bits: actor slot
                Entity a = scriptActors[actorID];
                switch (command >> 4) {
                    case 0:// set actor position
                        a.posX = viewCenterX + (describerInputStream.readShort() << 8);
                        a.posY = viewCenterY + (describerInputStream.readShort() << 8);
                        // Places the actor relative to the view centre, then drops it until it
                        // rests.
                        stepActor(a);
                        break;
                    case 1: {// moveX
                        int p = 0;
                        // Looks for a free movement slot; the target and speed are read only when
                        // one is found.
                        while (p < moveSlotUsed.length && moveSlotUsed[p] != false) {
                            p++;
                        }
                        if (p < moveSlotUsed.length) {
                            moveTargetX[p] = viewCenterX + (describerInputStream.readShort() << 8);
                            moveSlotUsed[p] = true;
                            a.currentAnim = 1 + p;				// MoveX
                            a.counter = describerInputStream.readUnsignedShort();
                            // The speed is read unsigned and made negative when the target is to
                            // the left. For example, posX 30000, target 25600 and speed 200 give a
                            // counter of -200.
                            if (a.posX > moveTargetX[p]) {
                                a.counter = -a.counter;
                            }
                        } else {
                            new StringBuffer().append("Too many characters moving. lim: ").append(moveSlotUsed.length).toString();
                        }
                        break;
                    }
                    case 2:// setVec
                        a.velX = describerInputStream.readShort();
                        a.velY = describerInputStream.readShort();
                        break;

                    case 3:// follow actor with camera and jump to it
                        // Unlike command 7, this also moves the camera straight to the actor
                        // instead of easing toward it.
                        cameraFollowingActor = a;

                        cameraSkewX = describerInputStream.readByte() << 8;
                        if (useGravityOffset) {
                            Camera.jumpTo(cameraFollowingActor.posX + GameLevel.gravity * cameraFollowingActor.direction + (SpriteCache.entityBoxHeight[cameraFollowingActor.type] >> 1 << 8), cameraFollowingActor.posY);
                        } else {
                            Camera.jumpTo(cameraFollowingActor.posX + cameraSkewX + (SpriteCache.entityBoxHeight[cameraFollowingActor.type] >> 1 << 8), cameraFollowingActor.posY);
                        }
                        break;

                    case 4:// set anim
                        int anim = describerInputStream.readUnsignedByte();
                        Entity.setAnimation(a, anim);
                        // Animation 7 on a type 8 actor also sets a timer of 16 and flag 32 and
                        // spawns a particle at the actor's bottom centre. currentAnim 253 keeps it
                        // out of movement, and the next dialog command deactivates it.
                        if (a.type == 8) {
                            if (anim == 7) {
                                a.timer = 16;
                                a.flags |= 32;
                                Particles.spawnFull(34, 16, a.posX + ((a.getWidth() / 2) << 8), a.posY + (a.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                                a.currentAnim = 253;
                            }
                        }
                        break;

                    case 5:// set gravity
                        // The gravity byte is shifted into fixed point, and flag bit 1 is set with
                        // it.
                        a.gravity = describerInputStream.readUnsignedByte() << 8;
                        a.flags |= 1;
                        break;

                    case 6:// setDir
                        a.direction = describerInputStream.readByte();
                        break;

                    case 7:// follow actor with camera
                        cameraFollowingActor = a;

                        cameraSkewX = describerInputStream.readByte() << 8;
                        break;

                    case 8:// wait until actor stops moving
                        awaitedActor = actorID;
                        break;

                    case 9:// delay
                        if (!isSilent) {
                            // The low four bits give 1 to 16 frames of delay; silent mode ignores
                            // this command.
                            delayFrames = 1 + actorID;
                        }
                        break;

                    case 10:// show dialog text
                        ScrollList.reset();
                        speakingActor = a;
                        if (!isSilent) {
                            waitingForInput = true;
                        }
                        ScrollList.loadItems(describerInputStream.readUnsignedShort());
                        // Starting a dialog deactivates every type 8 entity left in state 253 by
                        // the animation command.
                        Entity e = Entity.activeHead;
                        while (e != null) {
                            if (e.type == 8 && e.currentAnim == 253) {
                                e.active = false;
                            }
                            e = e.next;
                        }
                        break;

                    case 11:
                        a.flags |= describerInputStream.readUnsignedByte();
                        break;

                    case 12:// spawn actor
                        arg1 = describerInputStream.readUnsignedByte();
                        // The spawned actor starts at 0,0 and gets its position from the script.
                        // The second byte is read but not used.
                        a = Entity.spawn(arg1, 0, 0);
                        a.scaleX = 16384;
                        a.scaleY = 16384;
                        describerInputStream.readUnsignedByte();
                        a.flags = 1;
                        a.posX = viewCenterX + (describerInputStream.readShort() << 8);
                        a.posY = viewCenterY + (describerInputStream.readShort() << 8);
                        scriptActors[actorID] = a;
                        stepActor(a);
                        break;

                    case 13:// duplicate actor
                        arg1 = describerInputStream.readUnsignedByte();
                        // Stores whatever duplicateActor returns and then drops that actor to the
                        // ground.
                        scriptActors[actorID] = duplicateActor(arg1);
                        stepActor(scriptActors[actorID]);
                        break;

                    case 14:// destroy actor
                        a.active = false;
                        // Destroying a duplicate also deactivates its original.
                        if (a.parent != null) {
                            a.parent.active = false;
                            a.parent = null;
                        }
                        scriptActors[actorID] = null;
                        break;

                    default:
                        switch (actorID) {
                            case 0:// move cutscene position
                                // Moves the origin for all later script coordinates.
                                viewCenterX += (describerInputStream.readShort() << 8);
                                viewCenterY += (describerInputStream.readShort() << 8);
                                break;

                            case 1:
                                describerInputStream.readShort();
                                break;

                            case 2:// clickWait
                                if (!isSilent) {
                                    waitingForInput = true;
                                }
                                break;

                            case 3:// swap in the saved entity list
                                // Swaps the live list with the saved one only once, so later
                                // spawns go into a separate list. stopCutscene frees that list and
                                // restores the world.
                                if (!worldSwapped) {
                                    worldSwapped = true;
                                    Entity head = savedHead;
                                    Entity tail = savedTail;
                                    savedHead = Entity.activeHead;
                                    savedTail = Entity.activeTail;
                                    Entity.activeHead = head;
                                    Entity.activeTail = tail;
                                }
                                break;

                            case 4:// jump to another cutscene
                                // Reads the next cutscene id and skips one byte. stopCutscene sets
                                // leaveCutscene and startCutscene clears it again and reopens the
                                // stream, so the loop goes on with the new cutscene in the same
                                // frame.
                                nextCutsceneId = describerInputStream.readUnsignedShort();
                                redrawing = true;
                                describerInputStream.readUnsignedByte();
                                stopCutscene(false);
                                startCutscene(nextCutsceneId, 0, 0, 1);
                                break;

                            case 5:// set speaker
                                speakerNameId = describerInputStream.readUnsignedShort();
                                // The two bytes after the speaker id are read and skipped.
                                describerInputStream.readByte();
                                describerInputStream.readByte();
                                break;

                            case 6:// set camera target
                                // Sets the camera target directly, relative to the view centre.
                                Camera.targetX = viewCenterX + (describerInputStream.readShort() << 8);
                                Camera.targetY = viewCenterY + (describerInputStream.readShort() << 8);
                                break;

                            case 9:
                                byte resourceId = describerInputStream.readByte();
                                // Requests for state 7 are ignored until the map is ready; break
                                // only leaves the switch, so the next command is read. Only state
                                // 2 also closes the stream.
                                if (resourceId == 7 && !TileMap.mapReady) {
                                    break;
                                }
                                stopCutscene(resourceId == 2);
                                GameLoop.nextState = resourceId;
                                return;

                            case 10:// spawnParticle
                                arg1 = describerInputStream.readUnsignedByte();
                                arg2 = describerInputStream.readUnsignedByte();
                                // The second byte packs an actor slot in its low four bits and a
                                // value in its high four bits, which is passed to Particles.spawn.
                                // The position is the actor's position plus byte offsets.
                                a = scriptActors[arg2 & 15];
                                Particles.spawn(arg1, arg2 >> 4,
                                        a.posX + (describerInputStream.readByte() << 8), a.posY + (describerInputStream.readByte() << 8),
                                        describerInputStream.readShort(), describerInputStream.readShort(),
                                        describerInputStream.readShort(), describerInputStream.readShort());
                                break;

                            case 11:// camera release
                                cameraFollowingActor = null;
                                break;

                            case 12:// choose camera offset mode
                                // A byte of 0 picks the gravity and direction offset; any other
                                // value picks cameraSkewX.
                                useGravityOffset = describerInputStream.readByte() == 0;
                                break;

                            case 13:// set view mode
                                describerDialogStyle = describerInputStream.readUnsignedByte();
                                switch (describerDialogStyle) {
                                    default:
                                        new StringBuffer().append("Invalid view # ").append(describerDialogStyle).toString();
                                        break;
                                    case 0:
                                        // Style 1 moves the covers 40 pixels in from each edge, so
                                        // with screenHeight 320 the targets are 40 and 280. Style
                                        // 4 with centerY 160 gives targets of 240 and 80. Styles 3
                                        // and 5 leave the covers alone.
                                        ScrollList.topCoverTarget = 0;
                                        ScrollList.bottomCoverTarget = GameCanvas.screenHeight;
                                        break;
                                    case 1:
                                        ScrollList.topCoverTarget = 40;
                                        ScrollList.bottomCoverTarget = GameCanvas.screenHeight - 40;
                                        break;
                                    case 2:
                                        ScrollList.topCover = GameCanvas.centerY - 10;
                                        ScrollList.bottomCover = GameCanvas.centerY - 10;
                                        ScrollList.topCoverTarget = GameCanvas.centerY - 10;
                                        ScrollList.bottomCoverTarget = GameCanvas.centerY - 10;
                                        break;
                                    case 4:
                                        ScrollList.topCoverTarget = GameCanvas.screenHeight - (GameCanvas.centerY >> 1);
                                        ScrollList.bottomCoverTarget = GameCanvas.centerY >> 1;
                                        break;
                                }
                                break;

                            case 7:
                                // These commands are read and thrown away, which keeps the stream
                                // on the next command.
                                describerInputStream.readUnsignedByte();
                                describerInputStream.readUnsignedByte();
                                describerInputStream.readUnsignedShort();
                                break;

                            case 8:
                                describerInputStream.readUnsignedByte();
                                describerInputStream.readUnsignedShort();
                                break;

                            case 14:// set left character icon, 65535 = none
                                leftIconId = describerInputStream.readUnsignedShort();
                                break;

                            case 15:// exit describer
                                // stopCutscene sets leaveCutscene, and that ends the command loop.
                                stopCutscene(true);
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopCutscene(true);
                return;
            }
        }
    }

    /**
     * Lets the actor fall until it rests on the ground.
     */
    public static final void stepActor(Entity a) {
        // Repeats a fall step with gravity 4 until an iteration leaves posY unchanged. Velocity
        // stays within plus or minus the actor's scale values.
        a.gravity = 4;
        int oldy = -1;
        while (oldy != a.posY) {
            oldy = a.posY;
            a.velY += a.gravity;
            // clamp velocity
            a.velX = GameUtil.clamp(a.velX, -a.scaleX, a.scaleX);
            a.velY = GameUtil.clamp(a.velY, -a.scaleY, a.scaleY);
            int myLeft = a.posX + (SpriteCache.entityOffsetY[a.type] << 8);			// entity hitbox left
            int myTop = a.posY + (SpriteCache.entityBoxWidth[a.type] << 8);			// entity hitbox top
            int myWidth = (SpriteCache.entityBoxHeight[a.type] << 7);				// half of hitbox width
            int myHeight = (SpriteCache.entityExtra[a.type] << 8);			// hitbox height
            // Sweeps from the bottom centre of the hitbox, which is left plus half the width and
            // top plus the height.
            TileMap.sweepMove(myLeft + myWidth, myTop + myHeight, a.velX, a.velY, a);
            // Probes one unit (256) below the bottom centre; a result of -2 sets contact flag bit
            // 1.
            if (TileMap.findBlockingEdge(myLeft + myWidth, myTop + myHeight + 256) == -2) {
                a.contactFlags = a.contactFlags | 1;
            }
            a.posY += a.velY;
        }
    }
    /**
     * Sixteen slots, matching the range of the low four bits of a command byte.
     */
    final static int MAX_ACTORS_ON_CUTSCENE = 16;

    static {
        scriptActors = new Entity[MAX_ACTORS_ON_CUTSCENE];
        // Four movement slots, so at most four actors can move along X at once.
        moveSlotUsed = new boolean[4];
        moveTargetX = new int[4];
    }

    /**
     * Gives other threads a chance to run.
     */
    public static void yieldCpu() {
        Thread.yield();
    }
}
