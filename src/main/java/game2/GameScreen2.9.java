package game2;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面类，控制对战流程和资源加载。
 */
public final class GameScreen2 implements GameCore, Utils
{
    // 绘图引擎
    private Display2 state = null;
    
    // 两套文本排版器
    private TextRenderer layer = null;
    private TextRenderer bodyFont = null;
    
    private Camera hud = null;
    
    private String[] labels2;
    private int[] offsets = new int[2];
    
    private boolean active = false;
    
    // 对战双方在 actors 中的下标：firstIndex 为本机玩家，secondIndex 为对手。
    private int firstIndex = 0;
    /**
     * firstIndex and secondIndex must stay distinct, valid rows of actors.
     */
    private int secondIndex = 1;
    
    // 画面宽高
    private int screenWidth = 0;
    private int screenHeight = 0;
    
    private boolean finished = false;
    private boolean active2 = false;
    
    // 物品栏是否打开
    private boolean hidden = false;
    
    // 说明页面的文字行
    private String[] messages;
    
    private int cursor = 0;
    /**
     * This is the divisor applied to bonusTimer when the score is recorded.
     */
    private static int cellSize = 8;
    private Random random = new Random();
    
    private int posX = 0;
    private int addend = 0;
    
    private Image[] sprites;
    
    private static int[][] tileData = (int[][]) null;
    private static int[][] baseCost = (int[][]) null;
    
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int dirtyCount;
    private static int frameCounter;
    private static int hoverX;
    private static int bestX;
    private static int bestY;
    
    private static int[][] actors;
    public int[][] buildings = new int[8][6];
    
    private static byte[] spriteData;
    
    private static int score;
    private static int gameMode;
    private static int bonusTimer;
    private static int bonus;
    private static int animStep;
    // 当前执行的动作
    private static int actionCode;
    private static int nextState;
    private static int levelTimer;
    private static int stateTime;
    private static boolean bonusTurn;
    private static long lastTime;
    
    private static byte[] header;
    
    private byte[] buffer = new byte[32];
    private Image[] cursorImages = null;
    private int mapLoadIndex = 0;
    private String[] labels3 = new String[4];
    
    private int menuRow = 0;
    private int menuCol = 0;
    private int[] killCounts = new int[12];
    /**
     * -1 means no slot is waiting to be used.
     */
    private int lastHitIndex = -1;
    
    /**
     * 秘技按键序列。
     */
    private final int[] codeSeqA = {64, 64, 2048, 256, 128};
    private final int[] codeSeqB = {64, 64, 16384, 65536, 128};
    private final int[] codeSeqC = {64, 64, 64, 16384, 65536, 256, 256, 128};
    private final int[] codeSeqD = {64, 64, 64, 1024, 32768, 128};
    
    // 各秘技序列当前已匹配到的位置
    private int hpLeft = 0;
    private int mpLeft = 0;
    private int expGain = 0;
    private int goldGain = 0;
    private boolean busy = false;
    
    /**
     * 动画定义。
     */
    public SpriteAnimation[] animations = null;
    public SpriteAnimation[] buttons = null;
    
    /**
     * 全部动画帧图像。
     */
    private Image[] frames = null;
    
    /**
     * 绘制结算面板。
     * @param g Graphics
     */
    private void drawResultPanel(Graphics g)
    {
        state.paintBackground(g);
        
        int y = 77;
        y += state.drawTextRow(g, Display2.texts[4][24], 0, y);
        state.drawCancelButton(g);
        
        int textY = y + 8;
        
        // 面板放不下时整体上移
        if (screenHeight - textY - 21 < 142)
        {
            textY = screenHeight - 163;
        }
        
        int x = 0;
        int w = screenWidth;
        int h = 142;
        
        state.drawPanel(g, x, textY, w, h);
        
        textY += 5;
        
        int fontHeight = bodyFont.getHeight();
        int deltaY = 28;
        
        drawImageAt(g, sprites[0], 200, textY, Graphics.TOP | Graphics.LEFT);
        
        if (3 == gameMode)
        {
            int[] siegeTypes = {5, 6, 7, 8};
            
            // 四名玩家的名称与成绩
            for (int i = 0; i <= 3; ++i)
            {
                bodyFont.drawString(g, Display2.texts[3][siegeTypes[i]], 20, textY + deltaY * i, Graphics.TOP | Graphics.LEFT);
                bodyFont.drawString(g, labels3[i], 100, textY + deltaY * i, Graphics.TOP | Graphics.LEFT);
            }
            
            // Every actor whose score equals the maximum gets sprite 5, so ties show more than one
            // winner. All others get sprite 6.
            int max = Math.max(Math.max(actors[0][2], actors[1][2]), Math.max(actors[2][2], actors[3][2]));
            
            drawSprite(g, 0, actors[0][25], max <= actors[0][2] ? 5 : 6, 0, 170, textY + 8);
            
            drawSprite(g, 1, actors[1][25], max <= actors[1][2] ? 5 : 6, 0, 170, textY + deltaY + 8);
            
            drawSprite(g, 2, actors[2][25], max <= actors[2][2] ? 5 : 6, 0, 170, textY + deltaY * 2 + 8);
            
            drawSprite(g, 3, actors[3][25], max <= actors[3][2] ? 5 : 6, 0, 170, textY + deltaY * 3 + 8);
            
            bodyFont.drawString(g, Display2.texts[3][22], screenWidth / 2, textY + deltaY * 4, Graphics.TOP | Graphics.HCENTER);
            
            state.drawArrowPair(g, true, screenWidth / 2, textY + deltaY * 4 + 5, 8 + bodyFont.getStringWidth(Display2.texts[3][22]));
        }
        else if (2 == gameMode)
        {
            int deltaX = fontHeight;
            // The local player wins ties (<=). The opponent's flag at line 201 also uses <=, so a
            // draw shows sprite 5 for both.
            boolean flag = actors[secondIndex][2] <= actors[firstIndex][2];
            
            // 本机玩家
            String myName = bodyFont.truncate(Images.getLocalName(), 150);
            
            if ((null == myName) || (myName.length() <= 0))
            {
                myName = Display2.texts[3][5];
            }
            
            bodyFont.drawString(g, myName, 20, textY, Graphics.TOP | Graphics.LEFT);
            bodyFont.drawString(g, labels3[0], screenWidth / 2, textY + deltaX * 1, Graphics.TOP | Graphics.HCENTER);
            
            drawSprite(g, firstIndex, actors[firstIndex][25], flag ? 5 : 6, 0, 170, textY + 8);
            
            // This shifts the opponent's rows 6 pixels lower than the local player's.
            textY += 6;
            flag = (actors[firstIndex][2] <= actors[secondIndex][2]);
            // 对方
            String peerName = bodyFont.truncate(state.bluetooth.getPeerName(), 150);
            
            if ((null == peerName) || (peerName.length() <= 0))
            {
                peerName = Display2.texts[3][5];
            }
            
            bodyFont.drawString(g, peerName, 20, textY + deltaX * 2, Graphics.TOP | Graphics.LEFT);
            bodyFont.drawString(g, labels3[1], screenWidth / 2, textY + deltaX * 3, Graphics.TOP | Graphics.HCENTER);
            drawSprite(g, secondIndex, actors[secondIndex][25], flag ? 5 : 6, 0, 170, textY + deltaX * 2 + 8);
            
            // Only the server draws the continue prompt. The client stops here.
            if (!state.bluetooth.isServerMode())
            {
                return;
            }
            
            textY += 6;
            bodyFont.drawString(g, Display2.texts[3][22], screenWidth / 2, textY + deltaX * 4, Graphics.TOP | Graphics.HCENTER);
            
            state.drawArrowPair(g, true, screenWidth / 2, textY + deltaX * 4 + 5, 8 + bodyFont.getStringWidth(Display2.texts[3][22]));
        }
    }
    
    /**
     * 重置物品栏的选择与数量。
     */
    private void resetSlots()
    {
        menuRow = 0;
        menuCol = 0;
        
        for (int i = 0; i < killCounts.length; i++)
        {
            killCounts[i] = 0;
        }
    }
    
    /**
     * 绘制物品栏。
     * @param g Graphics
     */
    private void drawInventory(Graphics g)
    {
        int w = screenWidth - 10 * 2;
        int[] types = {2, 3, 3, 1};
        int[] heights = {10 + bodyFont.getHeight(), 31, 64, 21};
        // Vertical slack is split in half to centre the four stacked boxes. Each later top is
        // pulled up one more pixel (-1, -2, -3) so adjacent frames share a border line.
        int space = (screenHeight - (10 + heights[0] + heights[1] + heights[2] + heights[3])) / 2;
        int[] tops = {space, space + heights[0] - 1, space + heights[0] + heights[1] - 2, space + heights[0] + heights[1] + heights[2] - 3};
        
        // 绘制方框
        for (int i = 0; i < heights.length; ++i)
        {
            state.drawFramedPanel(g, 10, tops[i], w, heights[i], types[i]);
        }
        
        // 绘制方框两侧的标记
        g.setColor(16760324);
        
        for (int i = 1; i < heights.length; ++i)
        {
            state.drawCursor(g, 10, tops[i] - 2);
            state.drawCursor(g, 10 + w - 6, tops[i] - 2);
        }
        
        String title = Display2.texts[4][18];
        bodyFont.drawString(g, title, screenWidth / 2, tops[0] + bodyFont.getHeight() / 2 + 6, Graphics.VCENTER | Graphics.HCENTER);
        
        // 物品格坐标，每行 4 格
        int[] wx = {26, 73, 120, 167};
        // There are three rows of four slots, indexed by i / 4 and i % 4. tileIndexMap may
        // therefore hold at most 12 entries, matching killCounts.
        int[] wy = {tops[1] + 8, tops[2] + 8, tops[2] + 8 + 28};
        int t = menuCol;
        
        // 绘制物品图及数量
        for (int i = 0; i < GameCore.tileIndexMap.length; ++i)
        {
            // Slots mapped to -1 draw nothing, including no count.
            if (-1 == GameCore.tileIndexMap[i])
            {
                continue;
            }
            
            if (killCounts[i] == 0)
            {
                Display2.drawSprite(g, sprites[2], wx[i % 4], wy[i / 4], GameCore.tileRects[GameCore.tileIndexMap[i]][0], GameCore.tileRects[GameCore.tileIndexMap[i]][1], GameCore.tileRects[GameCore.tileIndexMap[i]][2], GameCore.tileRects[GameCore.tileIndexMap[i]][3]);
            }
            else
            {
                drawTileFrame(g, cursorImages, GameCore.indexMapR[i], wx[i % 4], wy[i / 4]);
            }
            
            layer.drawString(g, new StringBuffer().append("x").append(killCounts[i]).toString(), wx[i % 4] + GameCore.tileRects[GameCore.tileIndexMap[i]][2] + 1, wy[i / 4] + GameCore.tileRects[GameCore.tileIndexMap[i]][3] + 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        // 选中框的红色随 menuRow 明暗变化
        g.setColor(((192 * (Utils.SINE_TABLE[menuRow] + 1000)) / 2000 + 63) << 16);
        g.drawRect(wx[t % 4] - 1, wy[t / 4] - 1, GameCore.tileRects[GameCore.tileIndexMap[t]][2] + 1, GameCore.tileRects[GameCore.tileIndexMap[t]][3] + 1);
        
        // Advancing by 30 degrees each frame completes the pulse in 12 frames. Every cursor move
        // resets it to 0.
        menuRow = (menuRow + 30) % 360;
        
        // 当前选择项的说明
        layer.drawString(g, Display2.texts[10][t], screenWidth / 2, tops[3], Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * 处理物品栏的按键。
     * @return 物品栏是否处于打开状态
     */
    private boolean handleInput2()
    {
        boolean isChange = false;
        
        if ((isSinglePlayer()) && (state.hardMode))
        {
            // A pending slot is consumed only when applyAction succeeds; otherwise it stays
            // queued.
            if ((0 <= lastHitIndex) && isValidIndex(256) && applyAction(firstIndex, GameCore.indexMapB[lastHitIndex]))
            {
                --killCounts[lastHitIndex];
                lastHitIndex = -1;
            }
            
            if (hidden)
            {
                if (isValidIndex(524288))
                {
                    // 关闭物品栏
                    hidden = false;
                    // This local variable shadows the static actionCode field.
                    int actionCode = isChasing() ? 11 : -1;
                    
                    if (isSinglePlayer())
                    {
                        actionCode = state.hardMode ? 4 : isChasing() ? 11 : -1;
                    }
                    
                    notifyBoard(actionCode, 3);
                }
                else if (isValidIndex(16392))
                {
                    // 右
                    menuCol = (3 == (menuCol % 4)) ? menuCol / 4 * 4 : menuCol + 1;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 0;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(4098))
                {
                    // 左
                    menuCol = (0 == (menuCol % 4)) ? menuCol / 4 * 4 + 3 : menuCol - 1;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 0;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(1028))
                {
                    // 上
                    menuCol = (0 == (menuCol / 4)) ? 8 + menuCol % 4 : menuCol - 4;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 11;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(65552))
                {
                    // 下
                    menuCol = (2 == (menuCol / 4)) ? menuCol % 4 : menuCol + 4;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 7;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(270368) && 0 < killCounts[menuCol])
                {
                    // 使用选中的物品
                    if (applyAction(firstIndex, GameCore.indexMapB[menuCol]))
                    {
                        --killCounts[menuCol];
                    }
                    
                    updateSelection();
                }
            }
            else
            {
                // 打开物品栏
                if (isValidIndex(262144))
                {
                    hidden = true;
                    lastHitIndex = -1;
                    
                    updateSelection();
                }
            }
            
            // This is true only while the inventory is open in single-player hard mode. In every
            // other case the inventory is forced closed.
            isChange = hidden;
        }
        else
        {
            hidden = false;
        }
        
        return isChange;
    }
    
    /**
     * 根据当前选中物品是否还有剩余更新状态。
     */
    private void updateSelection()
    {
        // A state of 0 is reported only when the selected slot still holds items; an empty slot
        // reports -1.
        int actionCode = (0 < killCounts[menuCol]) ? 0 : -1;
        
        notifyBoard(actionCode, 1);
    }
    
    /**
     * 按游戏模式选择待执行的动作。
     */
    private void chooseAction()
    {
        // This local variable shadows the static actionCode field, so choosing an action never
        // changes the field; only setPending receives it.
        int actionCode = 1;
        
        if (gameMode == 0)
        {
            // Math.abs(Integer.MIN_VALUE) stays negative, so value can be -2. No case then matches
            // and actionCode stays 1.
            int value = ((Math.abs(random.nextInt())) % 3);
            
            switch (value)
            {
                case 0:
                    actionCode = 1;
                    break;
                        
                case 1:
                    actionCode = 14;
                    break;
                
                case 2:
                    actionCode = 15;
                    break;
            }
        }
        else if (gameMode == 3)
        {
            actionCode = 5;
        }
        else if (gameMode == 2)
        {
            actionCode = 4;
        }
        else if (bonusTurn)
        {
            actionCode = 3;
        }
        
        setPending(actionCode);
    }
    
    /**
     * 执行指定动作。
     * @param actionCode 动作编号
     */
    private void runAction(int actionCode)
    {
        // The class name is needed because the parameter has the same name as the static field.
        GameScreen2.actionCode = actionCode;
        nextState = -1;
        levelTimer = 0;
        stateTime = 0;
        
        // 双人联机且本机为主机时，把动作同步给对方
        if ((gameMode == 2) && (state.bluetooth.isServerMode()))
        {
            state.bluetooth.sendCommand((byte) 16, bonusTimer, actionCode, 0);
            
            // 同时同步双方成绩
            if ((6 == actionCode) || (7 == actionCode))
            {
                state.bluetooth.sendCommand((byte) 17, animStep, actors[firstIndex][2], actors[secondIndex][2]);
            }
        }
        
        switch (actionCode)
        {
            case 1:
            {
                chooseAction();
                active = true;
                
                int deepState = isChasing() ? 11 : -1;
                
                if (isSinglePlayer())
                {
                    deepState = state.hardMode ? 4 : isChasing() ? 11 : -1;
                }
                
                notifyBoard(deepState, 3);
                
                break;
            }
                
            case 4:
            {
                if (2 == gameMode)
                {
                    // In two-player mode the stored offsets overwrite both scores, keeping the two
                    // devices aligned.
                    actors[firstIndex][2] = offsets[0];
                    actors[secondIndex][2] = offsets[1];
                }
                
                break;
            }
            
            case 5:
            {
                if (2 == gameMode)
                {
                    actors[firstIndex][2] = offsets[0];
                    actors[secondIndex][2] = offsets[1];
                }
                
                break;
            }
            
            case 6:
            {
                if (2 == gameMode)
                {
                    notifyBoard(state.bluetooth.isServerMode() ? 0 : -1, 10);
                }
                else
                {
                    notifyBoard(0, -1);
                }
                
                buildScoreLabels();
                break;
            }
            
            case 7:
            {
                if (2 == gameMode)
                {
                    notifyBoard(state.bluetooth.isServerMode() ? 0 : -1, 10);
                }
                else
                {
                    notifyBoard(0, -1);
                }
                
                rebuildScoreLabels();
                break;
            }
            
            case 8:
            {
                // The time is reduced by integer division by cellSize. For example, with cellSize
                // 8, a bonusTimer of 400 records as 50.
                state.recordScore(score, bonusTimer / GameScreen2.cellSize, 50);
                state.resetStats();
                notifyBoard(0, -1);
                break;
            }
                
            case 10:
            {
                notifyBoard(0, -1);
                break;
            }
            
            case 12:
                
                if (null != Display2.demoUrl)
                {
                    notifyBoard(9, 1);
                }
                else
                {
                    notifyBoard(-1, 1);
                }
                
                state.initCreditsScreen();
                
                break;
                
            default:
                break;
        }
    }
    
    /**
     * 秘技按键处理。
     * @param keyCode 按键码
     */
    public final void checkCheatCode(int keyCode)
    {
        // Cheat codes are ignored entirely in demo mode, and their progress is not reset.
        if (Display2.demoMode)
            return;
        
        // A zero key code returns before any sequence is touched, so frames with no key held do
        // not break a partly entered code.
        if (0 == keyCode)
        {
            return;
        }
        
        // 序列一：所有物品数量设为 90，并多次触发效果
        if (codeSeqA[hpLeft] == keyCode)
        {
            ++hpLeft;
            
            if (codeSeqA.length <= hpLeft)
            {
                hpLeft = 0;
                
                for (int i = 0; i < killCounts.length; ++i)
                {
                    // Every slot is set to 99 - 9 = 90.
                    killCounts[i] = 99 - 9;
                }
                
                // Nine rounds of three calls make 27 applyAction calls in total.
                for (int i = 0; i < 9; ++i)
                {
                    applyAction(0, 6);
                    applyAction(0, 5);
                    applyAction(0, 3);
                }
                
                applyAction(0, 7);
                applyAction(0, isSinglePlayer() ? 8 : 16);
                
                applyAction(0, 10);
                applyAction(0, 4);
            }
        }
        else
        {
            hpLeft = 0;
        }
        
        // 序列二
        if (codeSeqB[mpLeft] == keyCode)
        {
            ++mpLeft;
            
            if (codeSeqB.length <= mpLeft)
            {
                mpLeft = 0;
                
                busy = true;
            }
        }
        else
        {
            mpLeft = 0;
        }
        
        // 序列三
        if (codeSeqC[expGain] == keyCode)
        {
            ++expGain;
            
            if (codeSeqC.length <= expGain)
            {
                expGain = 0;
                
                busy = true;
                // bonus is set to 7 * 7 = 49.
                bonus = 7 * 7;
            }
        }
        else
        {
            expGain = 0;
        }
        
        // 序列四
        if (codeSeqD[goldGain] == keyCode)
        {
            ++goldGain;
            
            if (codeSeqD.length <= goldGain)
            {
                goldGain = 0;
                
                busy = true;
                // This forces the ones digit of bonus to 8 and rounds a trailing 9 upward. For
                // example, 49 becomes 58, 59 becomes 68, and 0 becomes 8.
                bonus = ((bonus + 1) / 10) * 10 + 8;
            }
        }
        else
        {
            goldGain = 0;
        }
    }
    
    /**
     * 绘制说明文字页面。
     * @param g Graphics
     */
    private void drawTextList(Graphics g)
    {
        state.paintBackground(g);
        
        int y = 77;
        y += state.drawTextRow(g, Display2.texts[4][16], 0, y);
        state.drawCancelButton(g);
        y += 8;
        
        int h = screenHeight - y - 21;
        
        state.drawPanel(g, 0, y, screenWidth, h);
        
        y += 5;
        
        drawImageAt(g, sprites[0], 180, y + 85, Graphics.TOP | Graphics.LEFT);
        // Lines are stacked at the text layer's line height with no limit against the panel height
        // h.
        for (int i = 0; i < messages.length; i++)
        {
            layer.drawString(g, messages[i], 10, y, Graphics.TOP | Graphics.LEFT);
            y += layer.getHeight();
        }
    }
    
    /**
     * 加载动画定义与帧图像。
     */
    private void loadAssets()
    {
        loadAnimations();
        loadImages();
        linkAnimationFrames();
    }
    
    /**
     * 读取动画定义。
     */
    private void loadAnimations()
    {
        DataInputStream is = null;
        
        try
        {
            String path = "/game_sprite.bin";
            // The resource path is always "/game_sprite.bin", which starts with "/", so the "/b"
            // prefix is chosen and the stream opens "/b/game_sprite.bin".
            path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
            System.out.println(path);
            is = new DataInputStream(getClass().getResourceAsStream(path));
            
            // The file begins with the animation count. A zero or negative count returns here and
            // leaves animations null, so linkAnimationFrames then does nothing.
            int numAnims = is.readInt();
            
            if (0 >= numAnims)
            {
                return;
            }
            
            animations = new SpriteAnimation[numAnims];
            
            for (int i = 0; i < numAnims; i++)
            {
                // Each animation record is preceded by 4 bytes that are skipped before
                // SpriteAnimation reads its own data.
                is.skip(4);
                animations[i] = new SpriteAnimation(is);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (null != is)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * 读取全部帧图像。
     */
    private void loadImages()
    {
        DataInputStream dis = null;
        
        try
        {
            dis = openPak(("/game_sprite.pak"));
            
            // The number of frame images comes from mapLoadIndex, not from the pak. When it is
            // zero or negative, frames stays null.
            int size = mapLoadIndex - 0;
            
            if (0 < size)
            {
                frames = new Image[size];
                
                for (int i = 0; i < size; ++i)
                {
                    frames[i] = readImage(dis);
                }
            }
            
            closeQuietly(dis);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            try
            {
                closeQuietly(dis);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * 按顺序把帧图像分配给各动画，并复制出按钮动画。
     */
    private void linkAnimationFrames()
    {
        int pos = 0;
        
        if (null == animations)
        {
            return;
        }
        
        for (int i = 0; i < animations.length; i++)
        {
            Image[] images = new Image[animations[i].getRegionCount()];
            
            for (int j = 0; j < animations[i].getRegionCount(); j++)
            {
                // Frames are taken strictly in order across all animations. The sum of every
                // getRegionCount() must not exceed frames.length, and frames must be non-null
                // whenever any animation has regions.
                images[j] = frames[pos++];
            }
            
            animations[i].images = images;
            
            // The 65 button copies are made only after animations[1].images has been assigned on
            // this same pass. Moving this block before the assignment changes what each copy
            // starts from.
            if (1 == i)
            {
                buttons = new SpriteAnimation[65];
                
                for (int j = 0; j < buttons.length; j++)
                {
                    buttons[j] = animations[1].copy();
                }
            }
        }
    }
}
