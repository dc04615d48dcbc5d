package game7;

import javax.microedition.lcdui.Canvas;

/**
 * Entity data lives in static fields, so every instance of this canvas shares the same 60 rows.
 */
public class GameCanvas extends Canvas {

    //映射表
    public static final int[] list123 = new int[]{0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176,};
    //屏幕状态标识
    public static int zt;
    //屏幕右边界、下边界，以及X方向的基准坐标
    public static int screenWidth, screenHeight, xscreen;
    //随机选取可击打实体时的随机上限
    public static int fireSee;
    //当前选择的等级索引
    public static int level;
    public static int mode;
    public static int footgo;
    static int[] zd = new int[4];
    //存实体的所有数据，每行一个实体
    //0：块种类（1到4）
    //1：存贮轨道，4：坐标X
    //5：前一个实体的索引，6：出现的块
    //7：坐标Y
    //10：尺寸调节变量
    //14：保存第6项的值
    public static int[][] stm = new int[60][15];
    public long sound;

    /**
     * 当前小节，决定实体的出现方式
     */
    public static int history;
    /**倒计时状态下设置的标志位*/
    public static int startFlag;
    /**被随机选中的实体索引，-1表示还没有选中*/
    public static int sky;


	/**
	 * 按当前小节决定单个实体要出现的块
	 * @param index 实体索引
	 */
    public final void updateState(int index) {

        // Sections outside 1 to 15 change nothing. A type or track that a case does not test keeps
        // its old column 6, and the tests on column 1 only match tracks 0 and 1.
        switch (history) {
            case 1:
                if (stm[index][0] == 1)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3)
                    stm[index][6] = 1;
                if (stm[index][0] == 4)
                    stm[index][6] = 0;
                break;
            case 2:
                if (stm[index][0] == 1)
                    stm[index][6] =0;
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4)
                    stm[index][6] =1;
                break;
            case 3:
                if (stm[index][0] == 1)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3 &&stm[index][1] == 0)
                    stm[index][6] =1;
                if (stm[index][0] == 3&&stm[index][1] == 1)
                    stm[index][6] =0;
                if (stm[index][0] == 4)
                    stm[index][6] =0;
                break;

            case 4:
                if (stm[index][0] == 1 &&stm[index][1] == 0)
                    stm[index][6] =1;
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2)
                    stm[index][6] =0;
                if (stm[index][0] == 3)
                    stm[index][6] =randomRange(1,2);
                break;

            case 5:
                if (stm[index][0] == 1 || stm[index][0] == 2||stm[index][0] == 4)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3)
                    stm[index][6] =randomRange(0,1);
                break;
            case 6:
                if (stm[index][0] == 1 || stm[index][0] == 3)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2 || stm[index][0] == 4)
                    stm[index][6] =randomRange(0,1);
                break;
            case 7:
                if (stm[index][0] == 1 || stm[index][0] == 3)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2 || stm[index][0] == 4)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                break;
            case 8:
                if (stm[index][0] == 1)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2 ||stm[index][0] == 4)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                if (stm[index][0] == 3)
                    stm[index][6] =1;
                break;
            case 9:
                if (stm[index][0] == 1||stm[index][0] == 3)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4)
                    stm[index][6] =randomRange(1,2);

                break;
            case 10:
                if (stm[index][0] == 1||stm[index][0] == 3)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4)
                    stm[index][6] =randomRange(0,1);
                break;
            case 11:
                if (stm[index][0] == 1||stm[index][0] == 3)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2||stm[index][0] == 4)
                    stm[index][6] =randomRange(1,2);

                break;
            case 12:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 3 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1] == 1)
                    stm[index][6] =1;
                if (stm[index][0] == 4)
                    stm[index][6] =0;
                break;
            case 13:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =1;
                if (stm[index][0] == 2 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2&&stm[index][1]==1)
                    stm[index][6] =0;
                if (stm[index][0] == 3&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1]==1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4&&stm[index][1]==1)
                    stm[index][6] =0;
                break;
            case 14:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =0;
                if (stm[index][0] == 2 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2&&stm[index][1]==1)
                    stm[index][6] =0;
                if (stm[index][0] == 3&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1]==1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4&&stm[index][1]==1)
                    stm[index][6] =0;
                break;
            case 15:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2&&stm[index][1]==1)
                    stm[index][6] =0;
                if (stm[index][0] == 3&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1]==1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4&&stm[index][1]==1)
                    stm[index][6] =0;
                break;
        }



        //设置倒计时数据
        if (zt == 12292) {

            // This runs after the switch, so while zt is 12292 it overrides the section's choice.
            // Every entity gets block 1, and footgo 0 or 10 also sets zd[0] to 2.
            if (mode == 1) {
                startFlag = 1;
                if (footgo == 0) {
                    stm[index][6] = 1;
                    zd[0] = 2;
                } else if (footgo == 10) {
                    stm[index][6] = 1;
                    zd[0] = 2;
                }else
                    stm[index][6] = 1;
            }


            // Rewrites the row as a type 1 entity on track 0 at x = xscreen + 40, y = 0, replacing
            // the type that the switch above read.
            if (mode == 4) {
                startFlag = 1;
                if (footgo >= 0 || footgo <= 4) {
                    stm[index][6] = 1;
                    stm[index][0] = 1;
                    stm[index][1] = 0;
                    stm[index][2] = 1;
                    stm[index][4] = xscreen + 40;
                    stm[index][7] = 0;
                    if (footgo == 0)
                        zd[0] = 2;
                }

            }

        }

        // This runs after the overrides, so a 2 from any branch may still become 1 here. When
        // randomRange(1, 2) returns anything but 1, it stays 2.
        if (stm[index][6] == 2) {
            if ( randomRange( 1, 2) == 1) {
                stm[index][6] = 1;
            }
        }
        // Only sections that are multiples of 3 (3, 6, 9, 12 and 15 above, and also 0) keep a copy
        // in column 14, taken after the 2-to-1 step.
        if (history %  3 == 0) {
            stm[index][14] = stm[index][6];
        }


        //还没有选中实体时，随机选中一个出现块为1的实体
        if (zt == 12293 && history >= 3 || zt == 12294) {
            if (stm[index][6] == 1) {
                // Only the first pick sticks: this method never sets sky back to -1, so later
                // candidates are passed over until sky is reset.
                if (sky == -1) {
                    // The larger fireSee is, the less likely a pick is on any one call.
                    if ( randomRange(1,fireSee) == 1) {
                        sky = index;
                    }
                }
            }
        }

    }

	/**
	 * 更新实体的位置
	 * @param index 实体索引
	 * @param key 为1时同时按前一个实体的位置更新另一个坐标
	 */
    public final void updatePosition(int index, int key) {
        if (stm[index][0] == 1) {

            if (GameData.lp[level][0] != -1) {
                // Track 0 sits 3 past the lane start and each further track adds 18. With a lane
                // start of 100, track 2 gives 100 + 3 + 36 = 139. When the level table holds -1 in
                // the first column, column 20 is used instead.
                stm[index][4] = GameData.lp[level][0] + 3 + stm[index][1] * 18;
            } else {
                stm[index][4] = GameData.lp[level][20] + 3 + stm[index][1] * 18;
            }
            if (key == 1) {
                // Column 5 must hold a valid row of stm (0 to 59) whenever key is 1. The new
                // entity goes 17 + column 10 above the previous one, but never lower than y = -17,
                // so it starts at or above the top edge. Example: with column 10 = 3, a previous y
                // of -20 gives -40, and a previous y of 50 gives 30, which is replaced by -17.
                if (stm[stm[index][5]][7] -( 17 + stm[index][10]) < -17) {
                    stm[index][7] = stm[stm[index][5]][7] - (17 + stm[index][10]);
                } else {
                    stm[index][7] = -17;
                }
            }
        } else if (stm[index][0] == 2) {
            if (GameData.lp[level][8] != -1) {
                stm[index][7] = GameData.lp[level][9] + 3 + stm[index][1] * 18;
            } else {
                stm[index][7] = GameData.lp[level][29] + 3 + stm[index][1] * 18;
            }
            if (key == 1) {
                // Same rule along X: the entity trails the previous one to the right and never
                // starts left of screenWidth.
                if (stm[stm[index][5]][4] + (17 + stm[index][10]) > screenWidth) {
                    stm[index][4] = stm[stm[index][5]][4] + (17 + stm[index][10]);
                } else {
                    stm[index][4] = screenWidth;
                }
            }
        } else if (stm[index][0] == 3) {
            // Types 3 and 4 count tracks the other way: the start minus 15 (17 for type 4) minus
            // 18 per track.
            if (GameData.lp[level][16] != -1) {
                stm[index][4] = GameData.lp[level][16] - 15 - stm[index][1] * 18;
            } else {
                stm[index][4] = GameData.lp[level][4] - 15 - stm[index][1] * 18;
            }
            if (key == 1) {
                // Placed below the previous entity, and never above screenHeight.
                if (stm[stm[index][5]][7]+ (17 + stm[index][10]) > screenHeight) {
                    stm[index][7] = stm[stm[index][5]][7] + (17 + stm[index][10]);
                } else {
                    stm[index][7] = screenHeight;
                }
            }
        } else if (stm[index][0] == 4) {
            if (GameData.lp[level][24] != -1) {
                stm[index][7] = GameData.lp[level][25] - 17 - stm[index][1] * 18;
            }else{
                stm[index][7] = GameData.lp[level][13] - 17 - stm[index][1] * 18;
            }
            if (key == 1) {
                // Placed left of the previous entity, and never right of x = -17.
                if (stm[stm[index][5]][4] - (17 + stm[index][10]) < -17){
                    stm[index][4] = stm[stm[index][5]][4] - (17 + stm[index][10]);
                }  else {
                    stm[index][4] = -17;
                }
            }
        }


    }
}
