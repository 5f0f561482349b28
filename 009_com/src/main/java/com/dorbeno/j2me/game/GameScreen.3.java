package com.dorbeno.j2me.game;

import java.util.Vector;
import unnamed.AtlasLoader;
import unnamed.Banner;
import unnamed.BaseCanvas;
import unnamed.Button;
import unnamed.Cache;
import unnamed.Geometry;
import unnamed.ItemListener;
import unnamed.SceneCanvas;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;

public final class GameScreen extends BaseCanvas implements ItemListener {
    public static Match state;
    public static int gameMode = 0;
    public static int selectedIndex = 0;
    private static SpriteSheet spriteSheet;
    private static SpriteSheet overlaySheet;
    private static AtlasLoader atlas;
    private static AtlasLoader overlayAtlas;
    public static TextRenderer font;
    private static int ballCounts[] = {5, 0, 8, 8, 0, 0}; // number of levels per mode
    private static int optionEnabled[] = {1, 1, 1, 1, 1, 1, 1, 1, 1}; // second player setting per level
    private static int timeLimits[] = {120000, 120000, 120000, 120000, 115000, 100000, 145000,
            120000}; // time limit per level in 8 ball
    private static int emptyList[] = new int[0];
    private static Banner banner = new Banner();
    private static Button keyState = new Button(true);
    private static int cheatCount = 0;
    private static int aiCommand = 0;
    public static String message;
    public static byte currentReplay[];
    public static Vector currentRecords = new Vector<>();
    private static int cooldown = 0;
    private static boolean dirty2 = false;
    private static int cueImgy;
    private static int cueImgx;
    private static int cueViewWidth;
    private static int[] cuex;
    private static int[][] cueOffsetList;
    public static boolean dirty;

    private static String getHintText(int selected) {
        String s = "";
        // Clamps the index into the current mode's level count; for a mode whose count is 0 the
        // upper bound becomes -1, and the result is -1.
        if (selected < 0) {
            selected = 0;
        } else if (selected > ballCounts[Match.mode] - 1) {
            selected = ballCounts[Match.mode] - 1;
        }
        switch (Match.mode) {
            case 0:
                switch (selected) {
                    case 0:
                        s = "英式落袋";
                        break;
                    case 1:
                        s = "美式落袋";
                        break;
                    case 2:
                        s = "９球";
                        break;
                    case 3:
                        s = "直球";
                        break;
                    case 4:
                        s = "杀手模式";
                        break;
                }
                break;
            case 2:
                switch (selected) {
                    case 0:
                        s = "击入所有的球";
                        break;
                    case 1:
                        s = "击入所有的球";
                        break;
                    case 2:
                        s = "击入所有的球";
                        break;
                    case 3:
                        s = "击入所有的球";
                        break;
                    case 4:
                        s = "击入所有的球";
                        break;
                    case 5:
                        s = "击入所有的球";
                        break;
                    case 6:
                        s = "击入所有的球";
                        break;
                    case 7:
                        s = "击入所有的球";
                        break;
                }
                break;
            case 3:
                switch (selected) {
                    case 0:
                        s = "用非凡双击把黑球击入对面的球袋";
                        break;
                    case 1:
                        s = "不碰其他球击入９号球。|要点：离球台近点，最好用最大的力度击打球的左边。";
                        break;
                    case 2:
                        s = "一击击入两球|要点：尽量使用回旋。";
                        break;
                    case 3:
                        s = "将９号球击入底部左侧球袋。";
                        break;
                    case 4:
                        s = "一击击入两球";
                        break;
                    case 5:
                        s = "不碰其他球击入９号球。";
                        break;
                    case 6:
                        s = "不动其他球击入９号球。|要点：瞄准黄球和紫球中间的白球然后全力击杆。";
                        break;
                    case 7:
                        s = "将９号球击入临近的中袋";
                        break;
                }
                break;
        }
        // Returns an empty string for modes and indexes with no entry.
        return s.toUpperCase();
    }

    public static int getModeValue(int index) {
        return ballCounts[index];
    }

    public static void selectLevel(int level) {
        message = "";
        gameMode = level;
        // Modes 2, 3 and 4 keep level layouts in records; currentRecords must hold at least one
        // element after this load, since element 0 is read below.
        if (Match.mode == 3 || Match.mode == 4 || Match.mode == 2) {
            GameApp.loadRecords(getReplayPath(Match.mode, level));
        }
        if (Match.mode == 0) {
            Match.setupLevel(gameMode, 2);
            state.loadLevel(gameMode);
            // Level 4 of mode 0 opens in state 17 instead of the default state.
            if (gameMode == 4) {
                state.setState(17);
            }
        }
        if (Match.mode == 3 || Match.mode == 4) {
            currentReplay = (byte[]) (byte[]) currentRecords.elementAt(0);
            state.loadLayout(currentReplay);
            // When the user controls play, the user takes player 1 and shoots first; otherwise
            // player 2's type comes from optionEnabled and player 2 starts.
            boolean canUseShotAngle = Match.userControlled;
            if (!canUseShotAngle) {
                Match.player1Type = 0;
                Match.player2Type = optionEnabled[level];
                Match.player2Side = 0;
            } else {
                Match.player1Type = 1;
                Match.player2Type = 0;
            }
            Match.firstTurn = canUseShotAngle ? 0 : 1;
            if (Match.mode == 4 || GameConfig.gameType != 1) {
                Match.difficulty = 5;
            }
            if (Match.mode == 4) {
                // emptyList has no elements, so this read throws for every level.
                Match.levelParam = emptyList[level];
            }
            gameMode = level;
        }

        if (Match.mode == 2) {
            state.loadLayout((byte[]) (byte[]) currentRecords.elementAt(0));
            Match.player1Type = 0;
            // Mode 2 is timed; timeLimits is in milliseconds, e.g. 115000 is 1 min 55 s for level
            // 4, and holds eight entries, matching the eight levels.
            Match.timeLimit = timeLimits[level];
            startLevelTimer();
        }
        // Shows the level title and hint banner, then enters state 11 before play.
        if (Match.mode == 3 || Match.mode == 4 || Match.mode == 2) {
            banner.clear();
            banner.addText(font, getUpperLabel(level));
            banner.addText(SceneCanvas.bodyFont, "||" + getHintText(level));
            banner.layout();
            state.setState(11);
        }
        resetRow(1);
    }

    private static boolean hasControlHints() {
        // Only these phases have a control hint; showControlHints leaves the banner unchanged for
        // any other phase.
        return state.phase == 1 || state.phase == 2 || state.phase == 3 || state.phase == 8 || state.phase == 10;
    }

    private static void showControlHints() {
        if (!hasControlHints()) {
            return;
        }
        banner.clear();
        switch (state.phase) {
            case 1:
                banner.addText(SceneCanvas.hintFont, "上键、下键或２键、８键可以调整瞄准速度||左键、右键或４键、６键进行瞄准");
                break;
            case 2:
                banner.addText(SceneCanvas.hintFont, "方向键或２键、４键、６键、８键可以变换击球点");
                break;
            case 3:
                banner.addText(SceneCanvas.hintFont, "上键、下键或２键、８键可以调整力度");
                break;
            case 8:
                // aiCommand selects which camera controls phase 8 describes.
                if (aiCommand == 0) {
                    banner.addText(SceneCanvas.hintFont, "左键、右键或４键、６键可以移动台桌||下键或８键可以看侧面角度");
                } else {
                    banner.addText(SceneCanvas.hintFont, "左键、右键或４键、６键可以转动观察角度||下键或８键可以看到你正面对的角度||上键或２键是转换到俯看形式");
                }
                break;
            case 10:
                banner.addText(SceneCanvas.hintFont, "方向键或２键、４键、６键、８键可以移动球||确认键或５键摆球");
                break;
        }
        banner.layout();
    }

    static void resetCountdown() {
        // Countdown of 2000, presumably milliseconds; dirty2 flags that it has been restarted.
        cooldown = 2000;
        dirty2 = true;
    }

    // Projects the cue position and scrolls the view vertically towards it.
    private static void updateCuePosition(int[] cueY2) {
        cuex[0] = cueY2[0];
        cuex[1] = cueY2[1];
        // Fixed z of the cue point in 16.16 (1.25) before projection.
        cuex[2] = 81920;
        // Projection uses an unscrolled viewport so the result does not depend on the current
        // cueImgy.
        Geometry.setViewport(0, 0, screenWidth, screenHeight);
        Geometry.project(cueOffsetList[0], cuex);
        // Pixel y of the projected cue relative to the view centre; the 16.16 value is shifted
        // toward zero for both signs, so -1.5 gives -1, where a bare >>16 would give -2.
        int topOffset = (cueOffsetList[0][1] < 0 ? -(-cueOffsetList[0][1] >> 16) : cueOffsetList[0][1] >> 16)
                - cueViewWidth / 2;
        // Maps the offset to a scroll target four times the image margin per view width and
        // opposite in sign, e.g. cueImgx 20, offset 10, width 160 gives -5.
        int newTopY = -4 * cueImgx * topOffset / cueViewWidth;
        // Keeps the target within plus or minus cueImgx so the view never scrolls past the image
        // margin.
        if (newTopY < -cueImgx) {
            newTopY = -cueImgx;
        } else if (newTopY > cueImgx) {
            newTopY = cueImgx;
        }
        int drawTop = newTopY - (screenHeight - cueViewWidth) / 2;
        if (drawTop != cueImgy) {
            // Step budget is three times the gap, but never under 75, so small gaps still close
            // quickly.
            int distance = (cueImgy - drawTop < 0 ? -(cueImgy - drawTop) : cueImgy - drawTop) * 3;
            int speed = 75 > distance ? 75 : distance;
            int speedFixed = speed < 0 ? -(-speed << 16) : speed << 16;
            // fixed-point multiply by Cache.scale
            int scaled = ((speedFixed ^ Cache.scale) & 0x8000000) != 0
                    ? -(int) ((long) -speedFixed * Cache.scale >> 16)
                    : (int) ((long) speedFixed * Cache.scale >> 16);
            // Whole pixels to move this frame, truncated toward zero; a scale under one can yield
            // zero, leaving the view where it is this frame.
            int loopLimit2 = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            // Moves one pixel per step and stops changing once cueImgy equals drawTop, so a large
            // budget cannot overshoot the target.
            for (int i = 0; i < loopLimit2; i++) {
                if (drawTop < cueImgy) {
                    cueImgy--;
                } else if (drawTop > cueImgy) {
                    cueImgy++;
                }
            }
        }
        // Applies the new vertical scroll for later drawing; dirty asks for a redraw.
        Geometry.setViewport(0, cueImgy, screenWidth, screenHeight);
        dirty = true;
    }
}
