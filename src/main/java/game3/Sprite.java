/*
 * Holds sprite definitions in the static sprites table and instances copied from them, and drives
 * their animation, movement, hit boxes and drawing. allocateTables must precede loadPixelData,
 * which fills the shared region table pixelData, and allocateSprites must precede any copy.
 * readVariants fills a sprite's variants and animations, and instances take these arrays by
 * reference through readProperties or the copy constructor. Each update runs the animation script,
 * which sets velocity and variant, then moves by that velocity; draw picks an orientation from
 * velocity and blits each region to MainCanvas.g. acquire and release total region uses per image
 * slot so refreshImages can drop unused images and load needed ones.
 */
package game3;

import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite {

    
    private static javax.microedition.lcdui.Image[] images;
    
    /**
     * Low seven bits are read as a count of slots starting at this one: draw may step that far by
     * frameIndex and refreshImages clears that many.
     */
    private static byte[] regionSpan;
    
    /**
     * Set for every slot named by a region in loadPixelData; refreshImages only touches these
     * slots.
     */
    private static boolean[] loaded;
    
    /**
     * Per slot, the sum of region uses from acquired definitions; zero lets refreshImages drop the
     * image.
     */
    private static int[] refCounts;

    /**
     * Animation scripts: [0] loop count, [1] type, [2] end flags, [3] Short.MAX_VALUE, steps from
     * index 6.
     */
    public short[][] animations;
    public short[] currentAnimation;
    /**
     * Index of the next value in currentAnimation; 0 marks a finished script and stops
     * advanceAnimation.
     */
    private int animPos;
    /**
     * Decremented once per advanceAnimation call; the next step is read when it drops from 0 to
     * -1.
     */
    private int frameTicks;
    private int loopCount;

    public int variant;
    /**
     * 0 up, 1 right, 2 down, 3 left, as resolveOrientation derives them from velocity.
     */
    public int orientation;
    /**
     * When 0 or more it replaces the orientation worked out from velocity, both in draw and in the
     * box edges.
     */
    public int forcedOrientation = -1;
    public int posX, posY, dx, dy;
    public int originX = 0;
    public int originY = 0;
    public int fadeDistance = 200;
    public int radius = 5;
    /**
     * Number of updates after which the sprite hides and stops; 0 or less never expires.
     */
    public int lifetime = -1;
    public int spawnIndex = -1;
    public int age = 0;
    public boolean visible = true;
    public short anchorX, anchorY;
    /** Set by script opcode 59; nothing draws by it. */
    public int depth;
    public int scale = 100;
    public byte colorKey = -1;
    public boolean running = false;
    public int spriteIndex;
    public int flags;
    /**
     * Per variant: byte 0 type, bytes 1-4 left, top, right and bottom of the box, then four bytes
     * per region: x offset, y offset and a big-endian pixelData region index.
     */
    public byte[][] variants;
    public int[][] variantMasks;
    /**
     * When 0 or more, draw takes the mask from variantMasks for the current variant instead of
     * frameMask.
     */
    public int maskIndex = -1;
    public int frameIndex;
    private boolean flipped = false;
    public int animId = -1;
    public int instanceCount = 0;
    /**
     * One bit per region, all set by default so every region draws.
     */
    public long frameMask = -1L;
    /**
     * When true the first region uses the highest mask bit and later ones lower bits; when false
     * the first uses bit 0.
     */
    public boolean reverseMask = true;
    public static byte[] pixelData;
    public static Sprite[] sprites;
    /**
     * Per definition, 0 or 1: whether acquire has added it to refCounts.
     */
    private static int[] instanceRefs;

    // Each region takes five bytes: source x, source y, width, height and image slot.
    public static final void loadPixelData(DataInputStream stream)
            throws IOException {

        // A header short gives the total region count; then groups of a region-count short and an
        // image-slot byte, each followed by four bytes per region.
        pixelData = new byte[stream.readShort() * 5];

        int pointer = 0;
        int rasters = stream.readShort();
        for (int n = rasters; n > 0; n--) {
            int slot = stream.readShort();
            int file = stream.readByte();

            for (int m = slot; m > 0; m--) {
                stream.readFully(pixelData, pointer, 4);
                pointer += 4;
                pixelData[pointer++] = (byte) file;
                // The file byte is used unsigned, so allocateTables must have sized the tables
                // above every slot named.
                loaded[file&255] = true;
            }
        }

    }

    /**
     * Sizes the per-slot tables; must run before loadPixelData, which writes loaded.
     */
    public static final void allocateTables(int fileCount) {
        images = new javax.microedition.lcdui.Image[fileCount];
        loaded = new boolean[fileCount];
        refCounts = new int[fileCount];
        regionSpan = new byte[fileCount];
    }

    public Sprite() {
    }

    public Sprite(Sprite source) {
        copyFrom(source);
    }

    public final void readProperties(DataInputStream stream)
            throws IOException {
        int propertySetSize;

        // Definition index; copyFrom then overwrites fields from that definition and increments
        // its instance count.
        spriteIndex = stream.readByte();


        copyFrom(Sprite.sprites[spriteIndex]);

        frameIndex = 0;

        propertySetSize = stream.readShort();
        // Each record is an id byte followed by a value sized by the id; ids 6, 7 and above 13
        // read no value.
        while (--propertySetSize >= 0) {
            byte propertyIndex;

            switch (propertyIndex = stream.readByte()) {
              case 0:
                lifetime = stream.readShort();
                break;
              case 1:
                anchorX = stream.readShort();
                break;
              case 2:
                anchorY = stream.readShort();
                break;

            case 3:
              originX = stream.readByte();
              break;
            case 4:
              originY = stream.readByte();
              break;

            case 5:
              visible = stream.readBoolean();

              break;

            case 8:
              fadeDistance = stream.readByte();
              break;
            case 9:
              // The byte is multiplied by 100, so 2 gives 200.
              scale = stream.readByte() * 100;


              break;
            case 10:
              radius = stream.readByte();
              break;

              case 11:
                frameIndex = stream.readByte();
              break;
            case 12:
              flags = stream.readInt();

              break;
            case 13:
               animId = stream.readByte();
              break;
            default:
            }
        }

    }

    public final void readVariants(DataInputStream stream) throws IOException {
        // Two leading shorts are read and discarded.
        stream.readShort();
        stream.readShort();

        long options = stream.readLong();
        // Bit 0 means each variant's masks sit between its five header bytes and its regions; bit
        // 2 sets reverseMask.
        boolean doRead = (options & 1) != 0;
            reverseMask = (options & 4) != 0;

        short variantCount = stream.readShort();
        variants = new byte[variantCount][];
        for (int n = 0; n < variantCount; n ++) {
            byte[] t;
            // Five header bytes plus four per region, so 3 regions give 17 bytes.
            variants[n] = t = new byte[5 + 4 * stream.readShort()];
            if (doRead) {
                stream.readFully(t, 0, 5);


                short maskCount = stream.readShort();

                if (maskCount > 0) {
                    // Created on the first variant that has masks; variants without masks keep a
                    // null entry, which draw checks.
                    if (variantMasks == null)
                        variantMasks = new int[variantCount][];
                    variantMasks[n] = new int[maskCount];
                    for (int m = 0; m < maskCount; m ++)
                        variantMasks[n][m] = stream.readInt();

                }
                stream.readFully(t, 5, t.length - 5);
            } else {
                stream.readFully(t);
            }

        }

        animations = new short[stream.readShort()][];
        for (int n = 0; n < animations.length; n++) {
        	short steps = stream.readShort();
        	byte type = stream.readByte();
        	// header of six values, then two values per step for type 4, four otherwise
        	animations[n] = new short[6 + (type == 4 ? 2 : 4) * steps];
        	animations[n][1] = type;
        	animations[n][0] = stream.readByte();
        	animations[n][2] = stream.readByte();
        	// Slots 4 and 5 stay zero; steps start at 6, where setAnimation places animPos.
        	animations[n][3] = Short.MAX_VALUE;
            for (int m = 6; m < animations[n].length; m ++) {
            	animations[n][m] = stream.readShort();
            }
        }
    }

    /**
     * Only running sprites update and draw; age restarts so lifetime counts from here.
     */
    public final void play() {
        this.running = true;
        age = 0;
    }

    public final void stop() {
        this.running = false;
    }

    /**
     * Boxes are inclusive, so sprites whose edges just touch collide; the horizontal edges follow
     * orientation through getLeft and getRight.
     */
    public final boolean collidesWith(Sprite other) {
        if (this.posX + this.getRight() < other.posX + other.getLeft()
                || this.posX + this.getLeft() > other.posX + other.getRight()
                || this.posY + this.getBottom() < other.posY + other.getTop()
                || this.posY + this.getTop() > other.posY + other.getBottom())
            return false;
        return true;
    }

    public final boolean containsPoint(int x, int y) {
        if (this.posX + this.getRight() < x || this.posX + this.getLeft() > x
                || this.posY + this.getBottom() < y
                || this.posY + this.getTop() > y)
            return false;
        return true;
    }

    /**
     * Always returns false; nothing is drawn unless running and visible, and x, y shift the whole
     * sprite.
     */
    public final boolean draw( int x, int y) {

        if (!running
                || !visible
            )
            return false;
        
        x += this.posX;
        y += this.posY;
        // Stored so getLeft and getRight mirror the box the same way as the drawing.
        this.orientation = resolveOrientation();


        int rotation = 0;
        byte[] variantData;
        byte varType = (variantData = this.variants[variant])[0];
        // Transform 1 flips the region vertically and 2 mirrors it horizontally in drawRegion.
        // Type 4 art faces up (0), and drawRegion turns it clockwise: right (1) is TRANS_ROT90.
        switch (orientation) {

        case 0:
          break;
        case 1:
          if (varType == 4) rotation = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
          break;
        case 2:
          if (varType == 3) rotation = 1;
          else
            if (varType == 4) rotation = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
          break;
        case 3:
          if (varType == 2) rotation = 2;
          else
            if (varType == 4) rotation = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
          break;
        }

        long mask = 0,activeBit = 0;

        // maskIndex 0 or more requires variantMasks to exist; otherwise frameMask decides.
        if (maskIndex>=0 && variantMasks[variant]!=null)
          mask = variantMasks[variant][maskIndex];
          else mask = this.frameMask;
        // one mask bit per region decides whether that region is drawn
        activeBit = reverseMask?( 1L<<((variantData.length-5)>>2) -1):1;

        // With reverseMask the start bit is 1L << (regions - 1), since subtraction binds tighter
        // than the shift: 3 regions use bits 4, 2, 1 in turn.
        for (int n = 5; n < variantData.length; ) {
           // A hidden region still shifts the mask bit and skips its four bytes, keeping bits and
           // regions aligned.
           if (( mask & activeBit)==0) {
              n+=4;
              activeBit = reverseMask?activeBit>>1:activeBit<<1;
              continue;
           }
           activeBit = reverseMask?activeBit>>1:activeBit<<1;
           int dx = variantData[n++];
           int dy = variantData[n++];

           int w,h,o,v,index;

           // The short cast makes region indexes above 32767 negative.
           index = (short) (((variantData[n++]&0xff)<<8)| (variantData[n++]&0xff));
           v = 5*index;
           int srcX = pixelData[v++]&0xff;
           int srcY = pixelData[v++]&0xff;
           // Width and height are signed bytes, unlike srcX and srcY.
           w = pixelData[v++];
           h = pixelData[v++];
           o = pixelData[v]&255;

           // frameIndex moves to a following image slot only while it is below that slot's span;
           // otherwise the base slot is drawn.
           if (frameIndex<(regionSpan[o]&0x7f))
        	  o += frameIndex;

           // Mirrors the region's offset about the anchor for down and left; e.g. dx 4 with width
           // 10 becomes -14, so the span 4..13 lands at -14..-5.
           if (varType == 2 || varType == 4 || varType==8 || (varType == 3 && orientation == 2))
               switch (orientation) {
               case 2:
                   dy = -dy-h;
                   break;
               case 3:
                   dx = -dx-w;
                   if (flipped) ;
                   break;
               }

           // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x+dx, y+dy is the region's top-left
           // corner.
           MainCanvas.g.drawRegion(
                          images[o ]
                          ,
                      srcX,srcY,
                          w,h,rotation,
                          x+dx,
                          y+dy,
                          20);
        }

        flipped = false;
        return false;
    }


    /**
     * Derives facing from velocity by variant type and keeps the current orientation when the
     * relevant velocity is zero; only the forced case stores its result.
     */
    public final int resolveOrientation() {
        if (forcedOrientation >= 0) {
            return (this.orientation = forcedOrientation);
        }
        int dir = orientation;
        switch (variants[variant][0]) {
        case 2:
          if (dx != 0) {
            dir = dx < 0?3:1;
          } else {
            // Type 2 faces only left or right; with no horizontal motion any other orientation
            // becomes left (3).
            if (dir != 1 && dir != 3)
              dir = 3;
          }
          ;break;

        case 3:
          if (dy != 0) {
            dir = dy < 0?0:2;
          } else {
            // Type 3 faces only up or down; with no vertical motion a sideways orientation becomes
            // up (0).
            if (dir != 2 && dir != 0)
              dir = 0;
          }
          ;break;

        case 4:
          // The larger axis wins and ties go vertical: dx -3, dy 2 gives left (3); dx 2, dy 2
          // gives down (2).
          if (Math.abs(dy)<Math.abs(dx)) {
            if (dx != 0)
              dir = dx < 0?3:1;
          } else {
            if (dy != 0) {
              dir = dy < 0?0:2;
            }
          }
          ;break;
        default:break;
        }
        return dir;
    }

    /**
     * The animation step runs before moving, so a velocity it sets applies in the same update;
     * with lifetime 10, the 11th update hides and stops the sprite.
     */
    public final void update() {
        if (!running)
            return;
        advanceAnimation();

     posX += this.dx;
     posY += this.dy;
     this.age++;
     if (lifetime > 0 && this.age > lifetime) {
             visible = false;
             stop();
         }
  }

    /**
     * frameTicks 0 makes the next advanceAnimation read the first step at once.
     */
    public final void setAnimation(int n) {

        currentAnimation = animations[n];
        animPos = 6;
        loopCount = 0;
        frameTicks = 0;
        animId = n;
    }

    public final void advanceAnimation() {
        short[] current = this.currentAnimation;
        int anim = animId;
        if (current == null || animPos <= 0)
            return;
        // A step with tick count t holds for t calls; t = 0 applies its values and moves on within
        // the same call.
        while (--frameTicks == -1) {
            if (animPos == current.length) {
                // A loop count of 0 or less repeats forever; with 2 the script plays twice, then
                // clears itself and applies end flags 2 (hide), 4 (stop) and 8
                // (GameScene.onSpriteEvent with the finished id).
                if (++loopCount >= current[0] && current[0] > 0) {
                    animPos = 0;
                    currentAnimation = null;
                    animId = -1;
                    if ( (current[2] & 2) > 0)
                        visible = false;
                    if ( (current[2] & 4) > 0)
                        stop();
                    if ( (current[2] & 8) > 0)
                        GameScene.instance.onSpriteEvent(this, anim);
                    return;
                }
                animPos = 6;
                // Other types reset frameTicks to 0, so the loop reads the first step again within
                // this call.
                if (current[1] != 2 && current[1] != 3)
                    frameTicks = 0;
            }
            else {
                frameTicks = current[animPos++];


                int dx = 0, dy = 0;
                if (current[1]!= 4) {
                	dx = current[animPos++];
                	dy = current[animPos++];
                }

                // The step's fourth value sets variant only with type bit 0x10 or type 4;
                // otherwise it is skipped.
                if  ( (current[1] & 0x10) > 0||current[1]== 4)
                    variant = current[animPos++] ;
                else
                    animPos++;

                // A step's x motion is mirrored while a type-2 variant faces left; that facing
                // comes from the velocity before this step.
                if (variants[variant][0]==2
                    && resolveOrientation()==3)
                  dx=-dx;
                // Low four bits: 0 replaces the velocity, 1 adds to it, any other value leaves it
                // as is.
                switch (current[1] & 15) {
                case 0:
                    this.dx = dx;
                    this.dy = dy;
                    break;
                case 1:
                    this.dx += dx;
                    this.dy += dy;
                    break;
                }
            }
        }
    }


    public final boolean isPlaying(int n) {
        if ( (this.currentAnimation != null) && (n == this.animId)) {
            return true;
        }
        return false;
    }

    /**
     * An out-of-range variant prints a message and gives 0; facing left (3) mirrors the box about
     * posX, so left -4, right 10 become left -10, right 4.
     */
    public final int getLeft() {
        if (variant>=variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta "+variant);
            return 0;
        }
        int orientationEx = forcedOrientation!=-1?forcedOrientation:orientation;
        if (orientationEx == 3) return -variants[variant][3];
        return variants[variant][1];
    }

    public final int getTop() {
        if (variant>=variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta "+variant);
            return 0;
        }

        return variants[variant][2];
    }

    public final int getRight() {
        if (variant>=variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta "+variant);
            return 0;
        }
        int orientationEx = forcedOrientation!=-1?forcedOrientation:orientation;
        if (orientationEx == 3) return -variants[variant][1];
        return variants[variant][3];
    }


    public final int getBottom() {
        if (variant>=variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta "+variant);
            return 0;
        }
        // The stored bottom is one past the box, so 1 is taken off for the inclusive tests.
        return variants[variant][4] - 1;
    }

    public static final void allocateSprites(int definitions) {
        sprites = new Sprite[definitions];
        instanceRefs = new int[definitions];

    }

    /**
     * Arrays such as variants, variantMasks and animations are shared with source by reference;
     * running, variant, animation state, flags and forcedOrientation are not copied, and an index
     * outside sprites throws.
     */
    public final void copyFrom(Sprite source) {
        spriteIndex = source.spriteIndex;
        if ((spriteIndex >= 0) && (spriteIndex < Sprite.sprites.length)) {
            variantMasks = source.variantMasks;
            maskIndex = source.maskIndex;
            reverseMask = source.reverseMask;

            frameIndex = source.frameIndex;
            this.variants = source.variants;
            this.visible = source.visible;

            this.posX = source.posX;
            this.posY = source.posY;
            this.dx = source.dx;
            this.dy = source.dy;

            this.anchorX = source.anchorX;
            this.anchorY = source.anchorY;
            this.originX = source.originX;
            this.originY = source.originY;
            this.fadeDistance = source.fadeDistance;
            this.radius = source.radius;
            this.scale = source.scale;

            lifetime = source.lifetime;
            // The definition's count grows with each copy, and this copy keeps the new running
            // total.
            sprites[spriteIndex].instanceCount++;
            instanceCount = sprites[spriteIndex].instanceCount;
            this.animations = source.animations;
        } else
            throw new IllegalArgumentException("ERROR: sprite index " +
                                               spriteIndex + " nenalezen");
    }


    /**
     * Iterates from the last element, so element 0 is drawn last, over the others; every element
     * must be non-null.
     */
    public static final void drawAll(Sprite[] sprites, int x, int y) {
        for (int i = sprites.length - 1; i >= 0; --i)
            sprites[i].draw(x, y);

    }

    public static final void updateAll(Sprite[] sprites) {
        for (int i = sprites.length - 1; i >= 0; --i)
            sprites[i].update();

    }

    /**
     * A definition is counted once however often it is acquired, and release undoes that once.
     */
    public static final void acquire(int name) {
        if (instanceRefs[name] == 0) {
            instanceRefs[name]++;
            sprites[name].adjustRefs(1);
        }
    }

    public static final void release(int name) {
        if (instanceRefs[name] > 0) {
            instanceRefs[name]--;
            sprites[name].adjustRefs(-1);
        }
    }

    /**
     * Adds delta to the slot of every region in every variant, so a slot used by three regions
     * moves by 3.
     */
    private void adjustRefs(int delta) {
        for (int m = 0; m < variants.length; m ++) {
            adjustRegionRefs(m, delta);
        }
    }

    private void adjustRegionRefs(int v, int rc) {
        int index, k;
        int n = 5;
        byte[] prop = variants[v];
        while (n < prop.length) {
            // skip the region's x and y offsets
            n += 2;
            index = (short) (((prop[n++]&0xff)<<8)| (prop[n++]&0xff));
            // The fifth byte of the region's pixelData record is its image slot.
            k = pixelData[5*index+4]&255;
            refCounts[k] += rc;

        }
    }

    // Drops images no longer referenced and loads referenced ones that are missing.
    public static final void refreshImages() {
        int slotCount = refCounts.length;
        for (int n = 0; n < slotCount; n ++) {
            // Unused images go first; the slot's span is cleared and images n through n + span - 1
            // are set to null.
            if (loaded[n] && refCounts[n] == 0 && images[n] != null) {
                byte slotSpan = (byte)(regionSpan[n] & 0x7f);
                regionSpan[n] = 0;
                images[n] = null;
                for (int m = 0; m < slotSpan; m++)
                    images[n + m] = null;
            }
        }
        Class rct = GMIDlet.instance.getClass();
        for (int n = 0; n < slotCount; n ++) {
            if (loaded[n] && refCounts[n] > 0 && images[n] == null) {
                String path = "/s" + n;
                // An IOException leaves the slot null, so a later refreshImages tries it again.
                try {
                    // Resolves to "/d/s" plus the slot, e.g. /d/s5 for slot 5.
                    path = new StringBuffer((path.startsWith("/") ? "/d" : "/d/")).append(path).toString();
                    System.out.println(path);
                    DataInputStream in = new DataInputStream(rct.getResourceAsStream(path));
                    try {
                        // GMIDlet.loadImages receives this slot along with images and regionSpan;
                        // the stream is closed even when loading throws.
                        GMIDlet.loadImages(in, images, regionSpan, n, -1, true);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {}
            }
        }
    }
}
