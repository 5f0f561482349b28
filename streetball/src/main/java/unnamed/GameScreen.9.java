package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

// 游戏屏幕 - 主游戏场景
// 处理游戏逻辑的更新、状态转换和渲染
public final class GameScreen extends BaseScreen implements Updatable {
    public static int frameCount = 0; // 帧计数器
    public static int courtCenter = courtWidth - 5; // 球场中心
    public Timer challengeLoadItem = new Timer(true); // 挑战加载项
    public Timer bottomList = new Timer(true); // 底部列表
    public Sprite aimSprite; // 瞄准精灵
    public Sprite accuracyArrowSprite; // 准确度箭头精灵
    public Sprite energyBarsFrameSprite; // 能量条框架精灵
    public Sprite levelLayer; // 关卡层
    public int[][] laneData = {
            {0, 0, 0, 0, 11, 0},
            {0, 0, 0, 0, 10, 0},
            {0, 0, 0, 0, 10, 0},
            {0, 0, 0, 0, 10, 0}
    }; // 行数据
    public static int activeIndex = -1; // 活动索引
    public int offsetX = 0; // X偏移
    public int offsetY = 0; // Y偏移
    public int centerRadius = Screen2.toScreenX(64); // 中心半径
    public int[] posX = new int[2]; // 两个玩家的X位置数组
    public int[] posY = new int[2]; // 两个玩家的Y位置数组
    public int[] energy = new int[4]; // 能量数组（定点数）
    public int activeIndex2 = 0; // 活动索引2
    public int roundIndex = 0; // 回合索引
    public int[] jumpPower = new int[2]; // 跳跃力
    public int fixedOne = 65536; // 定点数1.0（16.16）
    public int ballStartY = 0; // 球开始Y
    public int dirY = 0; // Y方向标志
    public int phase = 0;
    public int durationAlert = FixedMath.parse("92");
    public int direction = 1; // 方向
    public int bumpCount = 0; // 碰撞计数
    public boolean isOver = false; // 游戏结束标志
    public int cooldown = 0; // 冷却
    public int currentAction = 0; // 当前动作
    public int currentAnim = 0; // 当前动画
    public boolean actionLocked = false;
    public int[] shiftTable = {0, -2, 1, 2, -2, 3, -1};
    public int stepIndex = 0; // 步骤索引
    public int elapsedMs = 0; // 已过时间（毫秒）
    public int countdown2 = 3; // 倒计时
    public boolean dashing = false;
    public boolean flashActive = false;
    public boolean isIntro = true; // 是否引导关卡
    public boolean finished = false; // 是否完成
    public boolean blingAwarded = false; // 是否奖励闪亮
    public int guardPush = 0;
    public int gravity = FixedMath.parse("0.6");
    public int aiMode = 0;
    public static int gameMode = RandomUtil.MODE_NONE; // 游戏模式
    public static String firstName = ""; // 第一个名字
    public static String player2Name = ""; // 第2个名字
    public int height;
    public int bumpTimer = 0; // 碰撞定时器
    public int bannerPhase = 0;
    public int introTimer = 300;
    public int menuState = 0;
    public static boolean chasing;
    public int cooldown2 = 0; // 冷却2
    public boolean frontEndShown = false;
    public int[] ringX = new int[8]; // 环X
    public int[] ringY = new int[8];
    public int dialogMode; // 对话模式
    public int flashTicks; // 闪光计数
    public boolean needsRefresh; // 是否需要刷新
    public int[] particleX; // 粒子X
    public int[] particleY; // 粒子Y
    public int[] particleVX; // 粒子速度X
    public int[] particleVY; // 粒子速度Y
    public int[] particleType; // 粒子类型
    public int[] particleScale; // 粒子尺度
    public int[] particleActive; // 粒子活动
    public int[] ballColors; // 球色数组
    public int spawnTimer; // 粒子生成计时
    private int hintTicks; // 提示计时

    private void updateState2() {
        // 根据游戏状态执行不同的逻辑
        switch (activeIndex) {
            // While isIntro is true elapsedMs never advances, so the countdown holds until the
            // intro ends.
            case 0: // 倒计时状态
                if (!isIntro) {
                    elapsedMs += GameApp.lastFrameTime; // 更新经过时间
                }
                if (elapsedMs > 500) { // 半秒钟
                    elapsedMs = 0; // 重置时间
                    countdown2--; // 减少倒计时
                    // 当倒计时结束
                    if (countdown2 < 0) {
                        // 生成一些粒子效果
                        spawnTimed(Screen2.screenWidth >> 1, Screen2.screenHeight >> 1, 0x00FFFFFF, 1);
                        // Starts the shift table at its last index, 6.
                        stepIndex = shiftTable.length - 1; // 设置为移动表的最大索引
                        countdown2 = 3; // 重置倒计时
                        activeIndex = 1; // 切换到下一个状态
                    }
                }
                break;

            case 1: // 主游戏逻辑状态
                // 每隔定点数1.0的时间累加能量
                fixedOne -= GameApp.fp_deltatime;
                // One unit of fixedOne is 65536, so energy is granted once per accumulated 1.0 of
                // fp_deltatime. Leftover time is dropped on reset, not carried into the next
                // interval.
                if (fixedOne <= 0) {
                    fixedOne = 65536; // 重置间隔（1.0的定点数表示）
                    if (activeIndex2 == 0) {
                        if (isSpecialState(currentAction) || isGroundState(currentAction)) {
                            // A state that is both special or ground and down or moving gets both
                            // grants, 4 + 2 = 6 units per interval.
                            energy[activeIndex2] += 4 << 16;
                        }
                        if (isDownAnimState(currentAction) || isMovingState(currentAction)) {
                            energy[activeIndex2] += 2 << 16;
                        }
                        // Energy is 16.16 fixed point; the integer part is taken with truncation
                        // toward zero, so a negative value like -1.5 reads as -1. Only an integer
                        // part above 100 clamps to exactly 100.0, so values from 100.0 up to just
                        // under 101.0 pass unclamped.
                        if ((energy[activeIndex2] >= 0 ? energy[activeIndex2] >> 16 : -(-energy[activeIndex2] >> 16)) > 100) {
                            energy[activeIndex2] = 100 << 16;
                        }
                    }
                    // Only roundIndex 0 is ever updated here, so the opponent's energy lives in
                    // slot 2 of the four-slot array.
                    if (roundIndex == 0) {
                        if (isSpecialState(currentAnim) || isGroundState(currentAnim)) {
                            energy[2 + roundIndex] += 4 << 16;
                        }
                        if (isDownAnimState(currentAnim) || isMovingState(currentAnim)) {
                            energy[2 + roundIndex] += 2 << 16;
                        }
                        if ((energy[2 + roundIndex] >= 0 ? energy[2 + roundIndex] >> 16 : -(-energy[2 + roundIndex] >> 16)) > 100) {
                            energy[2 + roundIndex] = 100 << 16;
                        }
                    }
                }

                // 处理冲刺时的往返摆动
                if (dashing) {
                    guardPush += gravity;
                    // guardPush swings between integer parts 1 and 10, flipping the sign of
                    // gravity at each bound. With gravity 0.6 that is about 15 ticks per leg.
                    if ((guardPush >= 0 ? guardPush >> 16 : -(-guardPush >> 16)) > 10) {
                        guardPush = 10 << 16;
                        gravity = -gravity;
                    }
                    if ((guardPush >= 0 ? guardPush >> 16 : -(-guardPush >> 16)) < 1) {
                        guardPush = 1 << 16;
                        gravity = -gravity;
                    }
                }

                // 当不是引导、游戏未结束、无冷却阶段，或处于强制刷新状态时执行更新
                if (!isIntro && !finished && cooldown2 == 0 && cooldown == 0 || needsRefresh) {
                    needsRefresh = false;
                    updateState3(); // 更新游戏逻辑
                    // 当前非冷却阶段
                    if (cooldown == 0) {
                        updateAi(); // 更新AI控制的角色逻辑
                    }
                    // 当前非冷却阶段
                    if (cooldown == 0) {
                        updateGame(); // 更新游戏状态
                    }
                    applyDrift(); // 应用漂移效果
                    mirrorStates(); // 镜像状态处理
                    updateState(); // 更新场景状态
                    updateOpponent(); // 更新对手逻辑
                }

                updateRoundTimer();
                tickTimers();
                updateParticles();
                tickHint();
                break;

            case 2:
            case 3:
            case 5:
            case 6:
                // 持续执行通用更新逻辑
                updateState3();
                break;

            default:
                break;
        }

        // chasing is static, so once set it stays set across instances until cleared elsewhere,
        // and the reset runs only once.
        if (isKeyPressed(1 << 16) && !chasing && isOnPace()) {
            chasing = true;
            checkReset();
        }

        // 结束后的确认按键处理
        if (finished && (isKeyPressed(16) || isKeyPressed(1 << 15)) && !frontEndShown) {
            // The confirm key steps menuState 0 to 1. A second press from 1 leaves the game. State
            // 2 drops back to 0 and clears the bling award.
            if (menuState == 0) {
                menuState = 1;
            } else if (menuState == 1) {
                returnToMenu();
            } else if (menuState == 2) {
                menuState = 0;
                blingAwarded = false;
            }
        }

        // 减少共享冷却计时器
        if (cooldown > 0) {
            cooldown--;
        }

        // 闪光计时
        if (flashActive) {
            // The flash lasts 42 ticks: counts 0 to 40 increment, then the next tick clears it.
            if (flashTicks > 40) {
                flashActive = false;
                flashTicks = 0;
            } else {
                flashTicks++;
            }
        }

        // 引导逻辑
        // 处理进入游戏引导场景
        if (isIntro && introTimer > 0) {
            if (isKeyPressed(16) || isKeyPressed(1 << 15)) {
                introTimer = 0;
                dialogMode = 2;
                isIntro = false;
                flashActive = true;
            }
            if (isKeyPressed(1 << 16)) {
                GameApp.openMenuScreen(GameApp.mapScreen);
            }
        }

        // Evaluated after the block above. If that block just cleared isIntro, this is skipped in
        // the same frame.
        if (isIntro && introTimer > 0) {
            if ((isKeyPressed(16) || isKeyPressed(1 << 15)) && blingAwarded) {
                blingAwarded = false;
            }
        }
        if (isIntro && bannerPhase == 1) {
            if (isKeyPressed(16) || isKeyPressed(1 << 15)) {
                dialogMode = 2;
                isIntro = false;
                flashActive = true;
            }
            if (dialogMode >= 2) {
                isIntro = false;
                flashActive = true;
            }
        }

    }

    /**
     * 清空音频通道
     */
    public static void clearChannels() {
        SoundManager.stopChannel(0);
        SoundManager.stopChannel(1);
    }

    private void returnToMenu() {
        finished = false;
        elapsedMs = 0;
        cooldown2 = 0;
        menuState = 0;
        Application.setAppLoading(); // 显示加载模块
        // Modes 3 and 5 always go to the main menu; only mode 3 also clears bGameInProgress.
        if (activeIndex == 3) {
            GameApp.openMenu();
            GameApp.bGameInProgress = false;
        } else if (activeIndex == 5) {
            GameApp.openMenu();
        } else {
            if (gameMode == RandomUtil.MODE_NONE) {
                GameApp.openMenu();
                GameApp.bGameInProgress = false;
            } else {
                GameApp.openMenuScreen(GameApp.mapScreen);
            }
        }

    }


    private void releaseArrays() {
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        particleType = null;
        particleScale = null;
        particleActive = null;
    }

    private void allocateArrays() {
        int i = 32;
        particleX = new int[i];
        particleY = new int[i];
        particleVX = new int[i];
        particleVY = new int[i];
        particleType = new int[i];
        particleScale = new int[i];
        particleActive = new int[i];
    }

    /**
     * Takes the first free slot of the fixed 32-slot pool. When all slots are active the spawn is
     * silently dropped.
     */
    private void spawnParticle(int i, int i2, int i3) {
        int i4 = 0;
        while (true) {
            int i5 = i4;
            if (i5 >= particleActive.length) {
                return;
            }
            if (particleActive[i5] == 0) {
                particleActive[i5] = 1;
                particleType[i5] = i;
                // Positions are stored as 16.16 fixed point.
                particleX[i5] = i2 << 16;
                particleY[i5] = i3 << 16;
                switch (particleType[i5]) {
                    case 0:
                        int randomInt = RandomUtil.nextInt(0, 255);
                        // 640 << 10 is 10.0 in 16.16, the same 10.0 that renderParticles divides
                        // the scale by.
                        particleScale[i5] = 640 << 10;
                        // Speed is 7 to 22 units, assuming nextInt is inclusive. The angle adds
                        // 4194304, which is 64.0, to get the second component. This gives cos only
                        // if a full turn in FixedMath is 256.0, matching the angle range 0 to 255.
                        int randomInt2 = 6 + RandomUtil.nextInt(1, 16);
                        particleVX[i5] = FixedMath.mul(randomInt2 << 16, FixedMath.sin(randomInt << 16));
                        particleVY[i5] = FixedMath.mul(randomInt2 << 16, FixedMath.sin((randomInt << 16) + 4194304));
                        break;
                }
                return;
            }
            i4 = i5 + 1;
        }
    }

    private void updateParticles() {
        for (int i = 0; i < particleActive.length; i++) {
            if (particleActive[i] == 1) {
                switch (particleType[i]) {
                    case 0:
                        // 球状效果
                        particleX[i] += particleVX[i];
                        particleY[i] += particleVY[i];
                        // Each tick velocity keeps 70% and scale keeps 80%. Starting from 10.0,
                        // the integer part reaches 0 after about 11 ticks, when the particle is
                        // freed.
                        particleVX[i] = FixedMath.mul(particleVX[i], FixedMath.parse("0.7"));
                        particleVY[i] = FixedMath.mul(particleVY[i], FixedMath.parse("0.7"));
                        particleScale[i] = FixedMath.mul(particleScale[i], FixedMath.parse("0.8"));
                        if ((particleScale[i] >= 0 ? particleScale[i] >> 16 : -(-particleScale[i] >> 16)) <= 0) {
                            particleActive[i] = 0;
                        }
                        break;
                }
            }
        }
    }

    private void renderParticles(Graphics graphics) {
        // r, g and b are drawn but not used below.
        int r = RandomUtil.nextInt(20, 255);
        int g = RandomUtil.nextInt(20, 255);
        int b = RandomUtil.nextInt(20, 255);
        for (int i = 0; i < particleX.length; i++) {
            if (Sprite.clipDirty) {
                // The clip is reset at most once per call, only when Sprite marks it dirty.
                graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                Sprite.clipDirty = false;
            }
            if (particleActive[i] == 1) {
                switch (particleType[i]) {
                    case 0:
                        // Scale divided by 10.0 gives a 0 to 1 blend factor that fades toward
                        // white as the particle shrinks.
                        int f = FixedMath.div(particleScale[i], 655360);
                        int color = ColorUtil.blendColor(f, 0x00FFFFFF, ballColors[RandomUtil.nextInt(0, ballColors.length - 1)]);
                        int r_s = particleScale[i]>=0 ? particleScale[i]>>16 : -(-particleScale[i]>>16);
                        // Square size is capped at 4 px. It is drawn over a black square 1 px
                        // larger on each side as an outline.
                        if(r_s > 4){
                            r_s = 4;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(
                                ((particleX[i] >= 0 ? particleX[i] >> 16 : -(-particleX[i] >> 16)) - (r_s >> 1)) - offsetX - 1,
                                (particleY[i] >= 0 ? particleY[i] >> 16 : -(-particleY[i] >> 16)) - (r_s >> 1) - offsetY - 1,
                                r_s + 2,
                                r_s + 2
                        );
                        graphics.setColor(color);
                        graphics.fillRect(
                                ((particleX[i] >= 0 ? particleX[i] >> 16 : -(-particleX[i] >> 16)) - (r_s >> 1)) - offsetX,
                                (particleY[i] >= 0 ? particleY[i] >> 16 : -(-particleY[i] >> 16)) - (r_s >> 1) - offsetY,
                                r_s,
                                r_s
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 计时器不为0时先递减到0，再生成一次粒子环
    private void spawnTimed(int i, int i2, int i3, int i4) {
        int i5 = i4;
        // Each ring requires spawnTimer to count down to 0 first. The loop spins synchronously
        // through up to 60 decrements per ring, so the timer does not delay across frames.
        while (i5 > 0) {
            if (spawnTimer == 0) {
                spawnRing(i, i2, i3);
                spawnTimer = 60;
                i5--;
                continue;
            }
            spawnTimer--;
        }
    }

    private void spawnRing(int i, int i2, int i3) {
        // 16 spawns per ring, so a pool of 32 holds at most two live rings.
        for (int i4 = 0; i4 < 16; i4++) {
            spawnParticle(0, i, i2);
        }
    }

    private void resetHint() {
        hintTicks = 0;
    }

    private void tickHint() {
        if (hintTicks > 0) {
            // hintTicks only runs once something sets it above 0, then it wraps to 0 after
            // reaching 60.
            if (hintTicks < 60) {
                hintTicks++;
            } else {
                hintTicks = 0;
            }
        }
    }

    // 构建游戏场景标题
    private static String buildTitle(int i) {
        String str = firstName + " " + MultiLingual.get(230) + " " + player2Name + " " + MultiLingual.get(231) + "";
        // The default title applies to every other value of i; values 6 and 3 swap in their own
        // layouts, and 3 reverses the name order.
        if (i == 6) {
            str = "" + MultiLingual.get(232) + " " + firstName + " " + MultiLingual.get(235) + " " + player2Name + " " + MultiLingual.get(233) + "";
        } else if (i == 3) {
            str = player2Name + " " + MultiLingual.get(230) + " " + firstName + " " + MultiLingual.get(234) + "";
        }
        return RandomUtil.wrapText(str, Screen2.screenWidth - Screen2.toScreenX(8));
    }

    private static String buildLevelLabel() {
        int i = GameApp.iCurrentLevel;
        String str = "" + MultiLingual.get(228) + " " + i + " " + MultiLingual.get(229) + "";
        // With MODE_NONE the level number is left out.
        if (gameMode == RandomUtil.MODE_NONE) {
            str = "" + MultiLingual.get(228) + "" + " " + MultiLingual.get(229) + "";
        }
        return str;
    }

    // 设置环上八个点的坐标位置
    private void setRingPoints(int i, int i2) {
        // Eight points clockwise from top. The ring is 24 px wide by 16 px tall, an ellipse, in
        // screen units.
        ringX[0] = i;
        ringY[0] = i2 - Screen2.toScreenY(16);
        ringX[1] = i + Screen2.toScreenX(16);
        ringY[1] = i2 - Screen2.toScreenY(8);
        ringX[2] = i + Screen2.toScreenX(24);
        ringY[2] = i2;
        ringX[3] = i + Screen2.toScreenX(16);
        ringY[3] = i2 + Screen2.toScreenY(8);
        ringX[4] = i;
        ringY[4] = i2 + Screen2.toScreenY(16);
        ringX[5] = i - Screen2.toScreenX(16);
        ringY[5] = i2 + Screen2.toScreenY(8);
        ringX[6] = i - Screen2.toScreenX(24);
        ringY[6] = i2;
        ringX[7] = i - Screen2.toScreenX(16);
        ringY[7] = i2 - Screen2.toScreenY(8);
    }

    // 根据两点的相对位置随机选取一个方向
    private static int pickDirection(int i, int i2, int i3, int i4) {
        // Values 0 to 25 give the first choice and 26 to 50 the second. The rest give the third,
        // assuming nextInt is inclusive. A roll of exactly 25 takes the first branch because it is
        // tested first.
        int randomInt = RandomUtil.nextInt(0, 75);
        if (i <= i3) {
            if (i2 <= i4) {
                return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 0 : 6 : 7;
            } else {
                return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 4 : 6 : 5;
            }
        } else if (i2 <= i4) {
            return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 0 : 2 : 1;
        } else {
            return (randomInt < 0 || randomInt > 25) ? (randomInt < 25 || randomInt > 50) ? 3 : 4 : 2;
        }
    }

    private void chooseFacing(int i) {
        if (aiMode == 17) {
            // Ties in distance choose the horizontal facing.
            if (Math.abs(posX[0] - posX[1]) >= Math.abs(posY[0] - posY[1])) {
                if (posX[1] > posX[0]) {
                    direction = 2;
                    if (isMovingState(1)) {
                        return;
                    }
                    setAnimation(6);
                    return;
                }
                direction = 3;
                if (isMovingState(1)) {
                    return;
                }
                setAnimation(4);
                return;
            } else if (posY[1] > posY[0]) {
                direction = 0;
                if (isMovingState(1)) {
                    return;
                }
                setAnimation(7);
                return;
            } else {
                direction = 1;
                if (isMovingState(1)) {
                    return;
                }
                setAnimation(5);
                return;
            }
        }
        // Directions 0, 1, 6 and 7 face one way; 2 to 5 face the other. Other values leave the
        // facing unchanged.
        if (aiMode == 15) {
            switch (i) {
                case 0:
                case 1:
                case 6:
                case 7:
                    direction = 3;
                    setAnimation(4);
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                    direction = 2;
                    setAnimation(6);
                    return;
                default:
                    return;
            }
        }
    }

    // 将定点数的整数部分换算为屏幕Y坐标，再转回定点数
    private static int roundFixed(int i) {
        // Keeps only the truncated integer part, so the fraction is lost. For example 3.75 becomes
        // toScreenY(3) as fixed point.
        int i2 = (i >= 0 ? i >> 16 : -(-i >> 16));
        return (Screen2.toScreenY(i2) >= 0 ? Screen2.toScreenY(i2) << 16 : -(-Screen2.toScreenY(i2) << 16));
    }

}
