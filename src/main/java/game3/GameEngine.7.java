package game3;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    public static Graphics graphics;
    private PetScreen canvas;
    public static int counter;
    public String[] textLines;
    public static short[] activeUnits = new short[4];
    public static short[][] scripts;
    private boolean clearText = false;

    public boolean skipping;
    public boolean chainDisabled;
    public int blockedScript = -1;

    private static int winScript = -1;
    private static int loseScript = -1;

    public static int flags;

    public static final byte[] byteTable = { 1, 1, 1, 1, 1, 1, 13, 9, 5, 1, 2, 1, 1, 5, 0, 0 };

    public Sprite mainSprite;

    public static int currentIndex;
    public static short[] startPoints;
    public static short[] endPoints;
    public static short[] stats;

    public static int phase;
    public static int sceneOption = 0;
    public static int auxValue;
    public static int scriptValue;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public Sprite companion;
    public Sprite player;
    public Sprite cameraTarget;
    public TileMap tileMap;
    private int[] mapItems;
    public static short[] removedItems;
    public static int removedCount;
    public static int[] events;
    public static int eventCount;
    private Sprite[] buttons;
    private Sprite[] props;
    public static int[] spriteStates;
    public static int spriteStateCount;
    private Sprite[] bubbles;
    private int bubbleIndex;
    public static byte defaultDelay;
    public boolean unitActive;
    public int packedOwner;
    public static int delay = 4;
    private int sceneX;
    private int sceneY;
    private int cameraX;
    private int cameraY;
    private int playerFixedX;
    private int playerFixedY;
    private int playerSpeedX;
    private int playerSpeedY;
    private int companionFixedX;
    private int companionFixedY;
    private int companionSpeedX;
    private int companionSpeedY;
    public SpatialItem playerGoal;
    public SpatialItem playerNextGoal;
    public SpatialItem companionGoal;
    public static int introTimer;
    public static int selectedIndex = -1;
    public short unitArgument;
    public short timerMax;
    public short timerMin;
    public short timerTimeout;
    public static int[] slotStates;
    public static boolean conditionFlag;
    public boolean exitRequested;
    public static int unlockBits;
    private Sprite[] cutsceneSprites;
    private boolean cutsceneActive;
    private int savedCameraX;
    private int savedCameraY;
    private int cutsceneStep;
    private boolean cameraLocked;
    private int freeStateSlot;

    // Empacoto um estado do sprite (visibilidade, x, y ou animacao) na tabela
    // de estados: reuso a entrada existente, o espaco livre ou acrescento no fim.
    private void packSpriteState(int idx, int suff, int prop) {
        int seq = findSlot(idx, suff, prop);
        // Bit layout: index in bits 0-7, pendingCount from bit 8, list in bits 12-13 (0 buttons, 1
        // props), property in bits 14-16, value from bit 17, orientation from bit 28. For example,
        // index 5, pendingCount 2, props, x 40 gives 5 + 512 + 4096 + 16384 + 5242880 = 5263877.
        int mask = idx & 255 | MainCanvas.pendingCount << 8
                | suff << 12 | prop << 14;
        Sprite s = suff == 1 ? props[idx] : buttons[idx];
        switch (prop) {
        case 0:
            if (s.visible)
                mask |= 1 << 17;
            break;
        case 1:
            mask |= s.x << 17;
            break;
        case 2:
            mask |= s.y << 17;
            break;
        case 3:
            mask |= s.animation << 17;
            if (s.forcedOrientation > -1)
                mask |= s.forcedOrientation << 28;
            break;
        default:
            break;
        }
        if (seq >= 0)
            spriteStates[seq] = mask;
        else if (freeStateSlot >= 0)
            spriteStates[freeStateSlot] = mask;
        else
            spriteStates[spriteStateCount++] = mask;
    }

    // Ativo um script: reinicio o ponteiro (posicao 7), o contador e as
    // repeticoes e guardo os dois parametros. Retorno -1 se o indice for
    // negativo ou se o script ja estiver ativo.
    public static final short placeUnit(int unitIndex, short i1, short i2) {
        // A negative index, such as a branch with no target, starts nothing.
        if (unitIndex >= 0) {

            // The sound plays before the running check, so it plays even when the script is
            // already active.
            if (unitIndex == winScript) {
                SoundPlayer.playSound(2);
            } else if (unitIndex == loseScript) {
                SoundPlayer.playSound(3);
            }

            if (!hasScript(scripts[unitIndex])) {
                // Slots are searched from 3 down to 0, and -1 marks a free one. With all four
                // taken, the script still starts but is not listed.
                for (int i3 = 3; i3 >= 0; --i3) {
                    if (activeUnits[i3] == -1) {
                        activeUnits[i3] = (short) unitIndex;
                        break;
                    }
                }
                short[] data;
                short cronoIndex = (data = scripts[unitIndex])[6];
                data[0] = 7;
                data[2] = 0;
                data[1] = 0;
                data[3] = i1;
                data[4] = i2;

                // data[6] is returned only when it is 1 or less; larger values return 0.
                return cronoIndex > 1 ? (short) 0 : cronoIndex;
            }
        }
        return -1;
    }

    // Verdadeiro se o script existe e esta em execucao.
    public static final boolean hasScript(short[] data) {
        if (data != null && data[0] > 0)
            return true;
        return false;
    }

    // Executo os comandos do script ate a proxima espera. Retorno true quando
    // o script termina ou quando pede para encerrar a tela.
    public final boolean runScript(int scriptIndex) {
        if (scriptIndex == this.blockedScript)
            return false;
        short[] data;
        if ((data = scripts[scriptIndex]) != null && data[0] > 0) {
            if (skipping)
                data[1] = 0;
            // The wait in data[1] drops by one per call, and commands run only when it was already
            // 0. Each command then loads its own wait, so a wait of 3 lets three more calls pass
            // before the next command runs.
            while (--data[1] == -1) {
                if (clearText) {
                    textLines = null;
                    clearText = false;
                }
                // Header layout: data[0] is the read position (0 means stopped, commands start at
                // 7), data[1] is the wait, data[2] counts finished passes and data[5] is the pass
                // limit. With data[5] <= 0 the script loops from position 7 forever.
                if (data[0] == data.length) {
                    if ((data[2] = (short) (data[2] + 1)) >= data[5]
                            && data[5] > 0) {
                        data[0] = 0;
                        // Fim de um dos dois scripts de resultado: aviso qual foi.
                        if (scriptIndex == winScript || scriptIndex == loseScript) {
                            boolean won = scriptIndex == winScript;
                            winScript = -1;
                            loseScript = -1;
                            dispatchResult(won);
                        }
                        return true;
                    }
                    data[0] = 7;
                    data[1] = 0;
                }
                // Each command is its opcode, its wait, then its operands. Every case must read
                // exactly its operands, or the read position falls out of step.
                short opCode = data[data[0]++];
                data[1] = data[data[0]++];

                switch (opCode) {
                case 0:
                    sceneX = data[data[0]++];
                    sceneY = data[data[0]++];
                    delay = data[data[0]++];
                    // Valor <= 0 vira 5000 (pausa longa).
                    if (delay <= 0) {
                        delay = 5000;
                        // Na fase 0 posiciono a camera direto no ponto.
                        if (phase == 0) {
                            cameraX = sceneX;
                            cameraY = sceneY;
                            cameraTarget.x = sceneX;
                            cameraTarget.y = sceneY;
                            updateCamera();
                        }
                    }
                    break;
                case 1:
                    delay = data[data[0]++];
                    // Valor <= 0 vira 5000 (pausa longa).
                    if (delay <= 0)
                        delay = 5000;
                    break;

                case 6:
                    // While skipping, the three operands (text id, clear mode, bubble) are still
                    // stepped over.
                    if (skipping)
                        data[0] = (short) (data[0] + 3);
                    else {
                        short textId = data[data[0]++];
                        // Mode 1 clears the text before the next command runs; other values keep
                        // the current setting.
                        switch (data[data[0]++]) {
                        case 0:
                            this.clearText = false;
                            break;
                        case 1:
                            this.clearText = true;
                            break;
                        }
                        // Indice do balao onde o texto aparece.
                        this.bubbleIndex = data[data[0]++];

                        // Ids a partir de 1000 so escolhem a animacao do balao, sem texto.
                        if (textId >= 1000) {
                            bubbles[this.bubbleIndex].setAnimation(textId - 1000);
                            setText((String) null);
                        } else {
                            if (this.bubbleIndex >= 0)
                                bubbles[this.bubbleIndex].setAnimation(0);
                            setText(PetScreen.strings[textId]);
                        }
                    }
                    break;
                case 8: {
                    short targetLayer = data[data[0]++],
                            targetColumn = data[data[0]++],
                            index = data[data[0]++];
                    // The tile id is the operand plus 3, so operand 0 writes tile 3.
                    byte tileId = (byte) (index + 3);
                    tileMap.setTile(targetLayer, targetColumn, tileId);
                    break;
                }
                case 25: {
                    short targetLayer = data[data[0]++],
                            targetColumn = data[data[0]++];
                    for (int i = 0, length = mapItems.length; i < length; i += 2) {
                        int tgmcw;
                        // Items are key/value pairs. The key's low 12 bits and bits 12-23 must
                        // equal the two operands, and only the first match is removed.
                        if (((tgmcw = mapItems[i]) & 4095) != targetLayer
                                || (tgmcw & 16773120) >> 12 != targetColumn)
                            continue;
                        mapItems[i] = -1;
                        mapItems[i + 1] = 0;
                        // Registro a remocao do item neste quadro.
                        removedItems[removedCount++] = (short) (MainCanvas.pendingCount << 8
                                | (i / 2 & 255));
                        break;
                    }
                    break;
                }
                case 35: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short anim = data[data[0]++], val = data[data[0]++];
                    Sprite sprite;
                    if ((sprite = findSprite(idx, suff)) != null) {
                        sprite.forcedOrientation = val;
                        sprite.setAnimation(anim);

                        // Gravo animacao e orientacao para restaurar depois.
                        if (sprite.spawnIndex >= 0
                                && sprite.currentAnimation[0] == 0)
                            packSpriteState(sprite.spawnIndex, suff - 2, 3);
                    }
                    break;
                }
                case 37: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short x1 = data[data[0]++], y1 = data[data[0]++];
                    Sprite s;
                    if ((s = findSprite(idx, suff)) != null) {
                        s.x = x1;
                        s.y = y1;
                        // Gravo a posicao para restaurar depois.
                        if (s.spawnIndex >= 0) {
                            suff -= 2;
                            packSpriteState(s.spawnIndex, suff, 1);
                            packSpriteState(s.spawnIndex, suff, 2);
                            // With spawnIndex cleared, later commands on this sprite store nothing
                            // until findSprite sets it again.
                            s.spawnIndex = -1;
                        }
                        if (s == this.player) {
                            System.out.println();

                            // Sincronizo a posicao em ponto fixo e zero a velocidade.
                            this.playerFixedX = this.player.x << 8;
                            this.playerFixedY = this.player.y << 8;
                            this.playerSpeedX = this.playerSpeedY = 0;
                            setIdleFrame(this.player);
                            this.player.flags = 1;
                            this.playerNextGoal = this.playerGoal = null;

                        } else if (s == this.companion) {
                            this.companionFixedX = this.companion.x << 8;
                            this.companionFixedY = this.companion.y << 8;
                            this.companionSpeedX = this.companionSpeedY = 0;
                            setIdleFrame(this.companion);
                            this.companion.flags = 1;
                            this.companionGoal = null;
                        }
                    }
                    break;
                }

                case 60:
                case 38: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short i1 = data[data[0]++], i2 = data[data[0]++];
                    Sprite s;
                    if ((s = findSprite(idx, suff)) != null) {
                        if (opCode == 38) {
                            s.x = i1;
                            s.y = i2;
                        } else {
                            s.dx = i1;
                            s.dy = i2;
                        }
                        // Desmarco spawnIndex para este sprite nao ser persistido depois.
                        s.spawnIndex = -1;
                    }
                    break;
                }
                case 39: {
                    // Codes below 32 set a flag bit, and 201-203 set menu bits 1-3. Other codes
                    // except 300 do nothing.
                    if ((opCode = data[data[0]++]) < 32) {
                        flags |= 1 << opCode;
                    } else if (opCode > 200 & opCode < 204)
                        // Codigos 201 a 203 marcam flags de menu.
                        canvas.menuFlags |= 1 << opCode - 200;
                    // Codigo 300: limites do cronometro voltam a -1 e o tempo a -1000.
                    else if (opCode == 300) {
                        timerMin = timerMax = (short) -1;
                        timerTimeout = (short) -1000;
                    }
                    break;
                }
                case 40:
                    // Java takes the shift count modulo 32, so 32 would clear bit 0.
                    flags &= ~(1 << data[data[0]++]);
                    break;
                case 41: {
                    opCode = data[data[0]++];
                    int index = data[data[0]++],
                            index1 = data[data[0]++];
                    // Codes 0-31 test one flag bit. Codes above 1000 use the rest as a mask and
                    // pass if any bit is set, so 1006 tests bits 1 and 2. Codes matching no case
                    // count as false.
                    if (opCode < 32 && opCode > -1) {
                        placeUnit((flags & 1 << opCode) != 0 ? index : index1,
                                (short) 0, (short) 0);
                    } else if (opCode > 1000) {
                        opCode -= 1000;
                        placeUnit((flags & opCode) != 0 ? index : index1,
                                (short) 0, (short) 0);
                    } else {
                        boolean condition = false;
                        switch (opCode) {
                        case 100:
                            condition = conditionFlag;
                            break;
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                        case 108:
                            // Codes 101-108 test unlockBits bits 0-7.
                            condition = (unlockBits & 1 << opCode - 101) != 0;
                            break;
                        case 120:
                            // No quadro base, algum dos quatro status abaixo de 50.
                            condition = (MainCanvas.pendingCount == canvas.baseFrame &&
                                    (stats[3] < 50 || stats[2] < 50
                                            || stats[0] < 50 || stats[1] < 50));
                            break;
                        case 121:
                            // This is one-shot: 100 becomes 101, so it is true only the first
                            // time.
                            condition = stats[4] == 100;
                            if (stats[4] == 100)
                                stats[4] = 101;
                            break;
                        case 400:
                            // Bits 22-25 of packedOwner are compared with baseFrame; -1 means
                            // there is no owner.
                            condition = packedOwner != -1 && (packedOwner >> 22 & 15) != canvas.baseFrame;
                            break;
                        }
                        placeUnit(condition ? index : index1,
                                (short) 0, (short) 0);
                    }
                    break;
                }

                case 44:
                case 43: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    Sprite spr;
                    if ((spr = findSprite(idx, suff)) != null) {
                        // Opcode 43 shows the sprite and 44 hides it.
                        spr.visible = opCode == 43;
                        // Se findSprite marcou um indice de persistencia, gravo a
                        // visibilidade para restaurar depois.
                        if (spr.spawnIndex >= 0) {
                            packSpriteState(spr.spawnIndex, suff - 2, 0);
                            spr.spawnIndex = -1;
                        }
                    }
                }
                    break;

                case 47:
                    short i1 = data[data[0]++];
                    short i2 = data[data[0]++];
                    short i6 = data[data[0]++];
                    unitArgument = data[data[0]++];
                    // Ids a partir de 100 (ou com a flag 16 ligada) iniciam o contador
                    // de 55 e guardam uma copia dos status.
                    if (MainCanvas.hasFlag(16) > 0 && i1 < 100)
                        i1 += 100;
                    if (i1 >= 100) {
                        i1 -= 100;
                        introTimer = 55;
                        // stats[5..9] receive a copy of stats[0..4].
                        for (byte i = 0; i < 5; ++i)
                            stats[5 + i] = stats[i];
                    }

                    else
                        introTimer = -1;

                    unitActive = false;

                    if (!chainDisabled)
                        placeUnit(i1, i2, i6);
                    // Chaining ends this call even when the wait is 0. With chainDisabled the next
                    // script is not started, but the call still stops here.
                    return false;
                case 48:
                    timerMax = data[data[0]++];
                    timerTimeout = (short) -1000;
                    refreshStatus();
                    break;
                case 49:
                    sceneOption = data[data[0]++];
                    break;
                case 50: {
                    short slot = data[data[0]++];
                    slotStates[slot] = 469762048;
                    storeSlotState(slot, 2);
                    break;
                }
                case 51:
                    minX = data[data[0]++];
                    minY = data[data[0]++];
                    maxX = data[data[0]++];
                    maxY = data[data[0]++];
                    // Limites da camera presos ao tamanho do mapa.
                    if (minX < 0)
                        minX = 0;
                    if (minY < 0)
                        minY = 0;
                    // A negative maximum means the full map width or height. Minimums are not
                    // checked against maximums.
                    if (maxX < 0 || maxX > tileMap.width)
                        maxX = tileMap.width;
                    if (maxY < 0 || maxY > tileMap.height)
                        maxY = tileMap.height;
                    updateCamera();
                    cameraLocked = false;
                    refreshStatus();
                    break;
                case 52: {
                    short ev = data[data[0]++];
                    short step = data[data[0]++];
                    short frame = data[data[0]++];
                    recordEvent(ev, step, frame, true);
                    // The change is always recorded, but it is applied to the map item now only
                    // when its frame is the current pendingCount.
                    if (frame == MainCanvas.pendingCount)
                        setTriggered(ev, step, true);
                    break;
                }
                case 53: {
                    short ev = data[data[0]++];
                    short step = data[data[0]++];
                    short frame = data[data[0]++];
                    recordEvent(ev, step, frame, false);
                    if (frame == MainCanvas.pendingCount)
                        setTriggered(ev, step, false);
                    break;
                }
                case 54: {
                    short slot = data[data[0]++];
                    short enabled = data[data[0]++];
                    setSlotEnabled(slot, enabled != 0);
                    storeSlotState(slot, enabled != 0 ? 1 : 0);
                    break;
                }
                case 55:
                    scriptValue = data[data[0]++];
                    break;
                case 56: {
                    // Crio os sprites da cena e guardo a camera para restaurar no fim.
                    short count = data[data[0]++];
                    cutsceneSprites = new Sprite[count];
                    for (int i = 0; i < count; i++) {
                        short spriteId = data[data[0]++];
                        cutsceneSprites[i] = createSprite(spriteId, true, -1);
                    }
                    Sprite.refreshTemplates();
                    savedCameraX = cameraX;
                    savedCameraY = cameraY;
                    cutsceneStep = 0;
                    cutsceneActive = true;
                    break;
                }
                case 57:
                    // Libero os sprites da cena e devolvo a camera e a pausa padrao.
                    cutsceneActive = false;
                    // This needs an earlier opcode 56. Each sprite drops its own count and its
                    // template's, and the template is released once the sprite's count reaches 0.
                    for (int i = cutsceneSprites.length - 1; i >= 0; i--) {
                        Sprite sprite = cutsceneSprites[i];
                        sprite.useCount--;
                        Sprite.templates[sprite.templateIndex].useCount--;
                        if (sprite.useCount == 0)
                            Sprite.releaseTemplate(sprite.templateIndex);
                    }
                    Sprite.refreshTemplates();
                    cutsceneSprites = null;
                    // sceneX and sceneY are reset too, so the camera does not head back toward the
                    // last scene point.
                    sceneX = cameraX = savedCameraX;
                    sceneY = cameraY = savedCameraY;
                    delay = defaultDelay;
                    break;
                case 58: {
                    // Points are stored as x, y pairs, so point 3 uses positions 6 and 7.
                    int pos = data[data[0]++] * 2;
                    startPoints[pos] = data[data[0]++];
                    startPoints[pos + 1] = data[data[0]++];
                    endPoints[pos] = data[data[0]++];
                    endPoints[pos + 1] = data[data[0]++];
                    break;
                }
                case 59: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short value = data[data[0]++];
                    Sprite s;
                    if ((s = findSprite(idx, suff)) != null)
                        s.depth = value;
                    break;
                }
                case 61:
                    skipping = false;
                    break;
                case 62:
                    if (MainCanvas.endingEnabled) {
                        Popup popup = new Popup(1, 0);
                        popup.duration = 1200;
                        canvas.showPopup(popup, null);
                        exitRequested = true;
                        return true;
                    }
                    break;
                default:
                    break;
                }
                // While skipping, every wait is forced to 0, so the whole script runs in one call.
                // Opcode 61 ends skipping, and its own wait is then kept.
                if (skipping)
                    data[1] = 0;
            }
        }
        return false;
    }

    // Ligo ou desligo o bit 0x100000 do item do mapa com essas coordenadas.
    private void setTriggered(int ev, int flag, boolean on) {

        for (int i = 0, l = mapItems.length; i < l; i += 2) {
            int index;
            // The -1 check matters: -1 & 4095 is 4095, so a removed item would otherwise match
            // event 4095.
            if ((index = mapItems[i]) != -1 && (index & 4095) == ev)
                if ((index & 16773120) >> 12 == flag) {
                    if (on) {
                        mapItems[i + 1] |= 1048576;
                    } else
                        mapItems[i + 1] &= ~1048576;
                    return;
                }

        }
    }

    // Registro o evento na lista: se a mesma chave ja existe atualizo a entrada,
    // senao uso um espaco livre (-1) ou acrescento no fim.
    private void recordEvent(int roteiroIdx, int stepIdx, int action,
            boolean old) {
        if (events == null)
            events = new int[128];
        int index = -1, index1 = -1;
        // The key holds 12 bits of event, 12 bits of step and 4 bits of action from bit 24. For
        // example, 5, 2, 1 gives 5 + 8192 + 16777216 = 16785413. Larger values are cut to the
        // field width, so action 16 is stored as 0.
        int eventId = roteiroIdx & 4095
                | (stepIdx & 4095) << 12
                | (action & 15) << 24;
        for (int i = 0; i < eventCount; i++) {
            int item;
            if ((item = events[i]) == -1)
                index1 = i;
            else if ((item & 268435455) == eventId) {
                index = i;
                break;
            }
        }
        // Bit 28 marks a set rather than a clear; 16785413 becomes 285220869.
        if (old)
            eventId |= 268435456;
        if (index >= 0)
            events[index] = eventId;
        else if (index1 >= 0)
            events[index1] = eventId;
        else
            events[eventCount++] = eventId;
    }

    // Busco o sprite pelo tipo (suff) e pelo indice; nos tipos 2 e 3 marco
    // spawnIndex com a posicao encontrada.
    private Sprite findSprite(int idx, int suff) {

        Sprite[] list;
        Sprite found = null;
        list = null;
        // Type 0 gives the player, 3 a prop by position, 5 a cutscene sprite and 6 the companion.
        // Type 2 searches buttons by scale. Any other type, or no button with that scale, gives
        // null. Only 2 and 3 set spawnIndex, which lets the move, visibility and animation
        // commands store a state.
        switch (suff) {
        case 0:
            return player;
        case 2:
            list = buttons;
            break;
        case 3:
            (found = props[idx]).spawnIndex = idx;
            return found;
        case 5:
            return cutsceneSprites[idx];
        case 6:
            return companion;
        default:
            break;
        }
        if (list != null)
            for (int i = 0; i < list.length; ++i) {
                if (list[i].scale == idx) {
                    (found = list[i]).spawnIndex = i;
                    return found;
                }
            }
        return found;
    }
}
