package game2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** In-game runtime, map rendering, entities, camera, HUD, events and input. */
public final class GameScreen2 implements SpriteRegions, Tickable {

    private BombermanCanvas state = null;

    private BitmapFont bodyFont = null;
    private SoundPlayer hud = null;
    private int elapsed;

    private boolean dirty = false;
    private boolean dirty2 = false;
    private String[] labels;
    private String[] labels2;
    private int[]  offsets=new int[2];
    private boolean paused=false;
    private boolean active=false;
    private int firstIndex=0;
    private int secondIndex=1;
    private int screenWidth = 0;
    private int screenHeight = 0;

    private boolean finished = false;


    private boolean active2 = false;
    private boolean hidden = false;
    private String[]  messages;

    private int cursor = 0;

    private String[] descriptions;

    private String[] alertLines;

    private static int  cellSize = 8;
    public static int canvasHeight;
    public static int offsetX;
    public static int offsetY;
    private static int cachedW;

    private Random      random = new Random();

private int addend = 0;
        private Image[] sprites;
        private static int  phaseTimer;
        private static int flagB = 0;

    public  static int tileWidth = 0;
    public  static int tileHeight = 0;

    private static byte[][] bitmapBytes = new byte[32][3];

    private static short[][] tileFlags = (short[][])null;
    private static int[][] tileData = (int[][])null;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    // grid steps for the four facing directions
    private final int[][] directions = {{1,0},{0,-1},{-1,0},{0,1}};

    private static short[] pathKeys = new short[32];

    private static int[][] levelGrid = (int[][])null;
    private static int [][] particles = new int[64][6];

    private static int[][]  entities = new int[16][20];

    private int [][] gateSlots = new int[4][4];

    public int[][] effects = new int[32][5];

    private static int[][]  actors;

    private static int[] actorTimers;
    public int[][] buildings = new int[8][6];

    private static int[][]  monsters;
    private static int[]    itemDrops;

    public static int boardWidth;
    public static int boardHeight;
    private static int      score;
    private static int  cameraY2;
    private static int      gameMode;
    private static int      lastDrawX;
    private static int          lastDrawY;
    private static int entityCount;
    private static int      bonusTimer;
    private static int        frameTicks;
    private static int           mouseX;
    private static int      bonus;
    private static int pressX;
    private static int actionType;
    private static int lastX;
    private static int hoverIndex;
    private static int comboMultiplier;
    private static int attackCost;
    private static int        comboBonus;
    private static int animStep;
    private int[][] hudRows = new int[36][3];
    private static boolean bonusTurn;
    private static boolean bonusFlag;
    private int bonusCounter = 0;
    private static boolean eventPending;

    private static byte[]  header;
    // pickup kinds to hide on the map, in order; a value of 0 ends the list
    private byte[] buffer = new byte[32];

    private Image[] buttonImages= null;

    private Image[] iconImages = null;

    // collected count per pickup kind, capped at 99
    private int[] killCounts= new int[12];

    // index of the last collected pickup kind, -1 for none
    private int lastHitIndex  = -1;

    // records the on-screen position of a monster for the HUD layer
    private void buildHudRow(int i2) {
        int[] m=monsters[i2];
        if(m[1]==0) return;
        int ex,ey,h;
        // In a bonus turn, monster kind 100 is placed relative to the screen offset and ignores
        // the camera.
        if(bonusTurn && m[0]==100){
            ex=offsetX+m[3]; ey=offsetY; h=m[4];
        } else {
            ex=m[3]-cameraX+(offsetX-flagB);
            ey=m[4]-cameraY;
            h=offsetY-flagB;
        }
        ey+=h;
        // Monster i2 goes to row 4+i2, so 32 monsters fill rows 4 to 35.
        hudRows[4+i2][0]=100+i2;
        hudRows[4+i2][1]=ex;
        hudRows[4+i2][2]=ey;
    }


    private void paintUnit(Graphics g,int i2) {
        int[] m=monsters[i2];
        if(m[1]==0) return;
        if(bonusTurn && m[0]==100){
            drawUnit(g,m);
        } else {
            int mx=m[3]-cameraX;
            int my=m[4]-cameraY;
            // Frame 2 for state 8, frame 1 for state 5, and frame 3 when bit 32 is set and the
            // monster stands on a soft block.
            int ff=m[1]==8?2:(m[1]==5?1:((m[2]&32)!=0&&(((tileFlags[m[5]][m[6]])&0xFF)==4)?3:0));
            mx+=(offsetX-flagB);
            my+=(offsetY-flagB);
            // Odd values of slot 17 skip drawing, which makes the monster blink.
            if(0==m[17]%2){drawPlayerFrame(g,ff,mx,my);}
        }
    }

    private static int getTerrain(int index) {
        return header[index];
    }

    private void startBattle(int i2) {

        state.setLoadingProgress(0);

        loadEnemies();
        gameMode=i2;
        mouseX=-1;
        initTurnState();
        state.setLoadingProgress(100);
    }

    private void initTurnState() {
        if(!state.showProgress)state.setLoadingProgress(0);

        score=0;bonus=0;

        resetActor(0);
        resetActor(1);
        resetActor(2);
        resetActor(3);

        resetSlots();
        setupStage();
    }

    private void setupStage(){
        if(!state.showProgress)state.setLoadingProgress(0);
        runAction(0);
        actors[1][1]=0;
        actors[2][1]=0;
        actors[3][1]=0;

        // Uses the unit count of the previous round, before the switch below sets the new one.
        for(int i2=0;i2<entityCount;i2++) initActor(i2,false);
        firstIndex=0;
        secondIndex=1;
        switch(gameMode){
            case 0:
                entityCount=1;
                actors[0][25]=0;
                break;
            case 1:
                // Mode 1 restores saved state and then continues as mode 0.
                gameMode=0;
                restoreState();
                entityCount=1;
                actors[0][25]=0;
                break;
            case 2:
                entityCount=2;
                // Decides which actor slot the local player takes; the remote player takes the
                // other one.
                if(state.bluetooth.releasePlayer()){
                    firstIndex=0;
                    secondIndex=1;
                } else {
                    firstIndex=1;
                    secondIndex=0;
                }
                actors[firstIndex][25]=state.skinIndex;
                if(0<=state.remoteSkin) actors[secondIndex][25]=state.remoteSkin;
                // split the prompt texts to the screen width
                dirty2    = false;
                paused  = false;
                String[][] w = bodyFont.splitLines(BombermanCanvas.texts[7][13], screenWidth - 40, 0);
                labels = w[0];
                bodyFont.splitLines(BombermanCanvas.texts[7][12], screenWidth - 40, 0);
                labels2 = bodyFont.splitLines(BombermanCanvas.texts[12][2],    screenWidth - 40, 0)[0];

                cameraY2 = state.roundCount;
                bonusTimer = state.timeLimit * cellSize;
                break;
            case 3:
                entityCount=4;
                cameraY2 = state.roundCount;
                bonusTimer = state.timeLimit * cellSize;
                for(int i2=0;i2<4;i2++) actors[i2][25]=i2;
                // Swaps skins so that unit 0 wears the player's skin and all four skins stay
                // different.
                actors[state.skinIndex][25]=actors[0][25];
                actors[0][25]=state.skinIndex;
                break;
        }

    }

    private void resetScroll(int i2){
        loadAllPaks();
    }

    private void beginBattle(){
        if(!state.showProgress)state.setLoadingProgress(0);
        notifyBoard(-1,-1);
        // Mode 0 takes its timer from boardWidth. Other modes scale the time limit by cellSize, so
        // a limit of 30 with cellSize 8 gives 240.
        bonusTimer=(gameMode==0?boardWidth:state.timeLimit*cellSize);
        cursor=0;
        lastHitIndex=-1;
        clearEffects();
        frameTicks=0;
        pressX=-1;
        actionType=0;
        hoverIndex=0;
        lastX=0;
        comboMultiplier=1;

        attackCost = 0;

        animStep=-1;
        int i2;
        if(gameMode==0){
            mouseX=bonus;i2=mouseX;
        } else {
            // Battle stages are numbered from 51, so mapIndex 0 loads stage 51.
            i2=state.mapIndex+50+1;
            mouseX=i2;
            System.out.println("Btl_stage : "+mouseX+" : "+state.mapIndex);
        }
        resetScroll(i2);

        clearPickups();

        clearSlots();

        state.setLoadingProgress(300);
        loadLevel(mouseX);

        clearMarks();

        // Every tenth stage is a bonus turn: bonus 9, 19, 29 and so on. With bonus 19,
        // bonusCounter is (19/10)*3 = 3.
        bonusFlag = (0 == (bonus + 1) % 10);
        bonusTurn=(0==(bonus+1)%10);
        if(bonusTurn) bonusCounter=(bonus/10)*3;
        int trg;
        for(int j=0;j<entityCount;j++){
            int[] bomber=actors[j];
            if(gameMode==3||gameMode==2){
                bomber[3]=0;
                bomber[18]=1;
                bomber[17]=1;
                bomber[15]=1;
            } else
            if(state.hardMode)bomber[3]=0;
            placeActor(j);
            // This write comes before placeMarks, which only fills cells whose low byte and bit 15
            // are both zero.
            tileFlags[bomber[7]][bomber[8]]=(short)bomber[4];
        }
        placeMarks();
        for(i2=0;i2<32;i2++) monsters[i2][1]=0;
        state.setLoadingProgress(1000);
        if(gameMode==0){
            shuffleTiles();
            if(bonusTurn){
                initMover((bonus+1)%10);
            } else {
                trg=getTerrain(0);
                // The header byte is signed, so it is masked to 0..255 before it is scaled. A
                // value of 3 gives 300.
                comboBonus=(getTerrain(2)&255)*100;

                for(int j=0;j<getTerrain(1);j++) findNextTarget(j,trg);
            }
            itemDrops=null;

        }
        clearEffects2();
        lastDrawY=lastDrawX=-9999;
        cameraY=cameraX=0;
    }

    // clears soft blocks on a cell and its four neighbours, returns how many were removed
    private static int consumeAdjacentTargets(int sx,int sy){
        int av=0;
        // No bounds check is done. sx and sy must lie between 1 and the map size minus 2 so that
        // every neighbour is on the map.
        int[][] dd={{sx,sy},{sx+1,sy},{sx-1,sy},{sx,sy+1},{sx,sy-1}};
        for(int i2=0;i2<dd.length;i2++){
            if((tileFlags[dd[i2][0]][dd[i2][1]]&255)==4){
                tileFlags[dd[i2][0]][dd[i2][1]]=0;
                av++;
            }
        }
        return av;
    }

    private static int[] getLevelLayout(int v){
        int[] l=null;
        switch(v){
            case 10:l=new int[]{0,2};break;
            case 22:l=new int[]{1,4};break;
            case 24:l=new int[]{1,2};break;
            case 28:l=new int[]{2,2};break;
            case 31:l=new int[]{2,2};break;
            default:l=new int[]{1,1};break;
        }
        return l;
    }

    // fills free cells with soft blocks, keeps the start cells clear, thins them out and hides pickups under some
    private void placeMarks(){

        try{
            int x=0;
            for(int y=0;y<mapHeight;y++){
                for(int h=0;h<mapWidth;h++){
                    if((tileFlags[h][y]&0x80FF)==0){
                        setTileType(h,y,4);
                        x++;}
                }
            }
            int[] layout=getLevelLayout(bonus);
            x-=consumeAdjacentTargets(layout[0],layout[1]);
            if(gameMode==3||gameMode==2){
                // Battle modes also clear the other three corners so that every start cell is
                // free.
                x-=consumeAdjacentTargets(1,mapHeight-2);
                x-=consumeAdjacentTargets(mapWidth-2,1);
                x-=consumeAdjacentTargets(mapWidth-2,mapHeight-2);
            }

            int[] traT=new int[x];
            int xb=0;
            for(int j=0;j<mapHeight;j++){
                for(int i2=0;i2<mapWidth;i2++){
                    if(((tileFlags[i2][j])&255)==4){
                        // Packs a cell as (x<<8)+y. This needs both coordinates below 256.
                        traT[xb]=(i2<<8)+j;
                        xb++;
                    }
                }
            }
            for(int k=0;k<3;k++)shuffle(traT);
            // Keeps at least half of the soft blocks, or mapWidth*(mapHeight/4) if that is larger,
            // and removes the rest. With 100 blocks on a 15x13 map it keeps max(50, 15*3=45) = 50,
            // so off = 50.
            int off=Math.max(0,x-Math.max(x/2,mapWidth*(mapHeight/4)));

            for(int j=0;j<off;j++){

                xb=traT[j];
                tileFlags[(xb>>8)&255][(xb&255)]=(short)((tileFlags[(xb>>8)&255][(xb&255)]&32768)|0);
            }

            // Pickups go into the surviving blocks that follow the removed ones in shuffled order.
            // The list ends at the first kind of 0 or less, or after x cells.
            xb=off;
            int ai2=-1;
            for(int j=0;j<x;j++){
                if(buffer[j]<=0) break;
                int cell=traT[xb++];

                int ngx=(cell>>8)&255;
                int ngy=cell&255;
                effects[j][0]=buffer[j];
                // The first pickup that lands in the far third of the map (beyond two thirds of
                // the width or height) is recorded. A later kind 1 swaps kinds with it, so kind 1
                // ends up in that far cell. If no far cell is recorded yet, a near kind 1 is moved
                // to the next shuffled cell while cells remain.
                if(ai2==-1&&(ngx>(mapWidth*2/3)||ngy>(mapHeight*2/3)))
                    ai2=j;
                else
                if(buffer[j]==1){
                    if(ai2>=0){
                        effects[j][0]=effects[ai2][0];

                        effects[ai2][0]=1;
                    }else
                    if(ngx<=(mapWidth*2/3)&&ngy<=(mapHeight*2/3)&&xb<x){j-=1;continue;}
                }

                effects[j][2]=ngx;
                effects[j][3]=ngy;
                effects[j][1]=1;
                // Bit 16384 marks a pickup hidden under this cell. Removal at 386 keeps only bit
                // 32768, so the hidden bit is never set on a removed block.
                tileFlags[ngx][ngy]|=16384;
            }
            for(int j=0;j<mapHeight;j++){
                for(int i2=0;i2<mapWidth;i2++){
                    if(((tileFlags[i2][j])&255)==4){
                        tileData[i2][j]=packTile(2,0);
                    }

                }} } catch (Exception e){e.printStackTrace();}
    }

    private void shuffle(int[] a){
        for(int t7=a.length-1;t7>=0;t7--){
            int j=nextRandomBelow(a.length);
            int e=a[t7];
            a[t7]=a[j];
            a[j]=e;
        }

    }

    private void tickEffects(){
        byte[] a2;
        int tpm;
        // Each slot holds a timer followed by the x and y of the tile it clears.
        for(int j=0;j<32;j++){
            a2=bitmapBytes[j];
            if(a2[0]>0){
                a2[0]--;
                // when the timer runs out the tile is cleared and a hidden pickup is revealed
                if(a2[0]<=0){
                    byte xb=a2[1],yb_=a2[2];
                    setTileType(xb,yb_,0);
                    if(((tileFlags[xb][yb_])&16384)!=0){
                        tpm=findPickupAt(xb,yb_);
                        startPickupFade(tpm);
                        // Only kind 1 loses its hidden bit here, so handleUnitCell never collects
                        // it; its cell is kept in lastX and hoverIndex. Other kinds keep the bit
                        // so a unit stepping on them picks them up.
                        if(effects[tpm][0]==1){ tileFlags[xb][yb_]&=~16384;lastX=xb;hoverIndex=yb_;}
                    }
                }
            }

        }
    }

    private void handleUnitCell(int idx){
        int[] bomber=actors[idx];
        int xb,yb_,ei;
        xb=bomber[7];yb_=bomber[8];
        int mt=(tileFlags[xb][yb_]);
        if((mt&16384)==0) return;
        // A pickup still covered by a soft block cannot be collected.
        if((mt&255)==4) return;
        ei=findPickupAt(xb,yb_);
        int mt2=effects[ei][0];
        if((state.controlMode)==2) setSpeed(12);
        tileFlags[xb][yb_]&=~16384;
        effects[ei][1]=0;
        // In hard single-player, pickups other than kind 17 are counted instead of applied.
        if(!state.hardMode||!isSinglePlayer()||17==mt2)applyAction(idx,mt2);
        else {
            for(int i2=0;i2<indexMapB.length;i2++){
                if(mt2==indexMapB[i2]){
                    if(killCounts[i2]<99) killCounts[i2]++;
                    lastHitIndex=i2;
                    break;
                }
            }
        }


    }

    private boolean applyAction(int idx,int mt2){
        int[] bomber=actors[idx];
        boolean b=true;
        switch(mt2){
            // Kinds 2, 8 and 16 set bits 4, 8 and 0x200, which exclude each other: taking one
            // clears the other two.
            case 2: {if(0!=(bomber[3]&4)) b=false;else{
                bomber[3]|=4;
                bomber[3]&=~8;
                bomber[3]&=~0x200;}}
                break;
            case 3:{if(bomber[15]<5) bomber[15]++;else b=false;} break;
            case 4: {if(0!=(bomber[3]&1))b=false;else{bomber[3]|=1;}}break;
            case 5:{if(bomber[17]<9) bomber[17]++;else b=false;}break;
            case 6:{if(bomber[18]<9){ bomber[18]++; bomber[19]++;}else b=false;}break;
            // Kinds 7 and 11 exclude each other: kind 7 sets bit 2 and zeroes slot 23, and kind 11
            // clears bit 2 and sets slot 23 to 100.
            case 7:{if(0!=(bomber[3]&2))b=false;else{bomber[23]=0;bomber[3]|=2;}}break;
            case 8:{if(0!=(bomber[3]&8)) b=false;else{
                bomber[3]|=8;bomber[3]&=~4;bomber[3]&=~0x200;
            }}break;
            // Only one unit can hold this action at a time. While actionType is non-zero,
            // updateUnit moves only the unit in pressX.
            case 9:if(actionType==boardHeight) b=false; else{ pressX=idx;actionType=boardHeight;} break;
                                              case 10:{if(0!=(bomber[3]&16)) b=false;else{bomber[3]|=16;}}break;
                                              case 11:if(100==bomber[23]){b=false;}else{bomber[3]&=~2;bomber[23]=100;} break;

                                                      case 16:{if(0!=(bomber[3]&512)) b=false;else{bomber[3]|=512;bomber[3]&=~8;bomber[3]&=~4;}}break;
                                                      case 17:bomber[16]++;break;
        }
        // The board is notified even when the pickup is refused; the return value only reports
        // whether the pickup took effect.
        if(!this.hidden){int mx2=isChasing()?11:-1;
            if(isSinglePlayer())mx2=(state.hardMode?4:(isChasing()?11:-1));
            notifyBoard(mx2,3);}
        return b;
    }

    private void updateUnit(int idx){
        int[] bomber=actors[idx];
        switch(bomber[1]){
            case 1: case 5: {
                // Other units are frozen while an action held by another unit is running.
                if(actionType==0||idx==pressX){
                    if(animStep!=-1){actorTimers[idx]=0;bomber[23]=0;bomber[22]=0;}
                    else
                    if(idx!=0&&2!=gameMode){
                        moveUnit(idx);
                    }
                    moveActor(idx);
                }

                if(tickActor(idx) && gameMode==0 && idx==0) eventPending=true;
                handleUnitCell(idx);
                updateCharacter(idx);
                if((bomber[3]&0x40)!=0){
                    int eg=-1;int el=-1;
                    for(int j=0;j<16;j++){
                        int[] ent=entities[j];
                        // Picks this unit's entity in state 6 with the smallest slot 8 value and
                        // stops it on its cell centre. With tileWidth 16, cell 3 gives 56.
                        if(ent[18]==idx &&ent[0]==6&& (el<0||ent[8]<el)){el=ent[8];eg=j;}
                    }
                    if(eg>=0){
                        entities[eg][0]=8;
                        entities[eg][2]=entities[eg][4]*tileWidth+tileWidth/2;
                        entities[eg][3]=entities[eg][5]*tileHeight+tileHeight/2;
                        bomber[3]&=~32;
                    }
                    bomber[3]&=~64;
                }
                if((bomber[3]&0x20)!=0){
                    int eg=-1;int el=-1;
                    outer:
                        for(int j=0;j<16;j++){
                            int[] ent=entities[j];
                            if(ent[1]==3){
                                for(int i2=0;i2<gateSlots.length;i2++){
                                    // When an entity of type 3 is present, the first occupied gate
                                    // slot supplies the entity to reset, and that slot is emptied.
                                    if(gateSlots[i2][2]!=0){
                                        eg=gateSlots[i2][3];
                                        for(int k=0;k<gateSlots[i2].length;k++) gateSlots[i2][k]=0;
                                        break outer;
                                    }
                                }
                            } else if(ent[1]!=2||ent[18]!=idx||ent[0]!=8){
                                continue;
                            }
                            if(el<0||ent[8]<el){el=ent[8];eg=j;}
                        }
                    if(eg>=0){ entities[eg][8]=0; }
                    bomber[3]&=~32;
                }
                int dir=bomber[24];
                if(dir>=0){
                    int nx=bomber[7]+directions[dir][0];
                    int ny=bomber[8]+directions[dir][1];
                    int ei=findEntityAt(nx,ny);
                    if(ei>=0&&entities[ei][0]==8){
                        int cx2=nx+directions[dir][0];
                        int cy2=ny+directions[dir][1];
                        // The push happens only if the cell beyond the entity is completely empty.
                        if(tileFlags[cx2][cy2]==0){
                            entities[ei][0]=6;
                            entities[ei][12]=dir;
                        }
                    }
                    // The facing request is used once per tick.
                    bomber[24]=-1;
                }
                break;
            }
            case 2: case 3: {
                // Counts down slot 20, then moves to state 4 and uses up one life. In mode 0 this
                // drops the power-up bits, and hard mode also resets the three stats to 1.
                if(--bomber[20]<=0){
                    bomber[1]=4;
                    bomber[16]--;
                    if(gameMode==0){
                        if(state.hardMode){ bomber[3]=0; bomber[18]=1; bomber[17]=1; bomber[15]=1; }
                        else{bomber[3]=0;}
                    }
                }
                break;
            }
        }
    }

}
