/*
 * Holds the state of a two-sided ball game screen and the routines that set it up and reset it.
 * Fields get their values from field initializers, then the constructor body, and the static
 * tables are filled once at class load. The constructor loads three sprite sheets and fetches
 * named animations from them. It then runs resetAll, which calls restart, lowers startEnergy in
 * quick mode and builds the menu. restart releases both character animations and rebuilds
 * positions, energy, timers and speeds from the selected characters. loadAnimation must therefore
 * run again after each restart before either character is drawn. The text lookups map a level and
 * a button or index to fixed string-table entries, and return an empty string for anything out of
 * range.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import javax.microedition.lcdui.Image;

// The play screen: its fields, the static per-character tables, the constructor, the text lookups
// for the level, action, hint and team labels, and the routines that restart a level.
public final class PlayScreen extends BaseScreen implements InputListener
{
    public static Image           image;
    /**
     * Static and shared by every instance. Its starting value of 200 feeds captureDistance at
     * class load, angle2 and energyLimit when an instance is created, and angle2 again on each
     * restart. The constructor sets it to 10 in quick mode.
     */
    public static int             startEnergy                = 200;
    public static int             savedAngle                 = 0;
    /**
     * Computed once at class load from the starting startEnergy, so it is 200 - 5 = 195. Later
     * changes to startEnergy do not update it.
     */
    public static int             captureDistance            = startEnergy - 5;
    public Menu                   menu                       = new Menu();
    /**
     * The only KeyState here created with false; every other KeyState field passes true.
     */
    public KeyState               fuelMeter                  = new KeyState(false);
    public KeyState               backButton                 = new KeyState(true);
    public KeyState               leftKey                    = new KeyState(true);
    public KeyState               bottomMeter                = new KeyState(true);
    public KeyState               boostMeter                 = new KeyState(true);
    public KeyState               downKey                    = new KeyState(true);
    public KeyState               bufferTwo                  = new KeyState(true);
    public KeyState               ballMeter                  = new KeyState(true);
    public KeyState               backItem                   = new KeyState(true);
    // Sprite sheets: game, sound effects and HUD.
    public Anim                   bandSprite;
    public Anim                   sfxSheet;
    public Anim                   carSprite;
    public Animation              basketballSprite;
    public Animation              anchorImage;
    public Animation              ballImage;
    public Animation              accuracyArrowSprite;
    public Animation              energyFrameSprite;
    public Animation              clockSprite;
    public Animation              centerAnimation;
    /**
     * Four rows of six values; in each row only the fifth entry is non-zero.
     */
    public int[][]                frameSizes                 = { { 0, 0, 0, 0, 11, 0 }, { 0, 0, 0, 0, 10, 0 }, { 0, 0, 0, 0, 10, 0 }, { 0, 0, 0, 0, 10, 0 } };
    /**
     * Starts at -1, which isPlayable accepts. restart sets it to 0, which isPlayable rejects.
     */
    public static int             gameMode2                  = -1;
    public int                    camX                       = Scale.scaleX(30);
    public int                    scrollX                    = 0;
    public int                    minPaddleX                 = Scale.scaleX(10);
    /**
     * Reads minPaddleX, which is declared earlier and so is already set when this initializer
     * runs. Reordering these fields would make it read 0.
     */
    public int                    baseY                      = Scale.scaleX(300) - Scale.screenTop - minPaddleX;
    public int                    gapSize                    = Scale.scaleX(5);
    public int                    rowHeight                  = Scale.scaleX(64);
    /**
     * These static finals are computed once, when the class is first used, from the Scale values
     * at that moment. Scale must already hold the screen metrics by then, or every layout constant
     * here is fixed at the wrong size.
     */
    public static final int       finishLineX                = Scale.scaleX(150);
    public static final int       finishLineY                = Scale.scaleY(150);
    public static final int       columnX                    = Scale.scaleX(70);
    public static final int       rightColumnX               = Scale.scaleX(236);
    public static final int       aimY1                      = Scale.scaleX(24);
    public static final int       aimY2                      = Scale.scaleX(276);
    /**
     * Same value as finishLineY.
     */
    public static final int       bottomY                    = finishLineY;
    public static final int       bottomY2                   = Scale.scaleY(300);
    public static final int       meterWidth                 = Scale.scaleX(125);
    public static final int       barHeight                  = Scale.scaleY(40);
    public static final int       barWidth                   = Scale.scaleX(54);
    public static final int       dialRadius                 = Scale.scaleY(32);
    // Starting ball positions (16.16 fixed point).
    public int[]                  ballStartX                 = new int[2];
    public int[]                  ballStartY                 = new int[2];
    /**
     * Four energy slots; restart resets all four, including slots 2 and 3.
     */
    public int[]                  energy                     = new int[4];
    public int                    activeTrack                = 0;
    public int                    ballFrame                  = 0;
    public int[]                  boostTimers                = new int[2];
    public int[]                  aimVector                  = new int[2];
    // Launch angle (16.16 fixed point).
    public int                    angle2                     = startEnergy < 0 ? -(-startEnergy << 16) : startEnergy << 16;
    // Ball scale (16.16 fixed point, 1.0).
    public int                    ballScale                  = 65536;
    public int                    mode                       = 0;
    public int                    targetX                    = 0;
    public int                    targetY                    = 0;
    public int                    ballVelZ                   = 0;
    public int                    cursorY                    = 0;
    public int                    shotsMade                  = 0;
    public int                    comboCount                 = 0;
    public int                    ballBounces                = 0;
    public int                    hitCount                   = 0;
    /**
     * Holds the value FixedParser produces for "0.3"; it is not changed by restart.
     */
    public int                    moveSpeed                  = FixedParser.parse("0.3");
    public int                    stopSpeed                  = 0;
    public int[]                  minX                       = new int[2];
    public int[]                  maxX                       = new int[2];
    public int                    dir                        = 1;
    public int                    frameCount                 = 0;
    /**
     * restart overwrites chaseSpeed and brake from the selected characters. dashSpeed, dashSpeed2,
     * direction and dashSpeedUnused keep these parsed values.
     */
    public int                    chaseSpeed                 = FixedParser.parse("80");
    public int                    brake                      = FixedParser.parse("80");
    public int                    dashSpeed                  = FixedParser.parse("80");
    public int                    dashSpeed2                 = FixedParser.parse("112");
    public int                    direction                  = FixedParser.parse("35");
    public int                    dashSpeedUnused            = FixedParser.parse("45");
    public int                    pendingMisses              = 1;
    public int                    attackTimer                = 0;
    public int                    guardTimer                 = 0;
    public int                    coinCount                  = 0;
    public int                    blockTimer                 = 0;
    public int                    fouls                      = 0;
    public int                    bonusTimer                 = 0;
    public int                    comboCount2                = 0;
    public int                    crashCount                 = 0;
    public boolean                ballInAir                  = false;
    public int                    cooldown                   = 0;
    public boolean                shotTaken                  = false;
    public int                    missCount                  = 0;
    public int                    action                     = 0;
    public int                    pendingAction              = 0;
    public boolean                showResult                 = false;
    public boolean                scored                     = false;
    public int[]                  swayOffsets                = { 0, -2, 1, 2, -2, 3, -1 };
    public int                    bounceIndex                = 0;
    public int                    bounceCount                = 0;
    /**
     * Starts at 3; restart does not reset it.
     */
    public int                    lives                      = 3;
    public boolean                goalScored                 = false;
    public boolean                faultCommitted             = false;
    public boolean                canShoot                   = true;
    public boolean                flipActive                 = false;
    public boolean                boostActive                = false;
    public boolean                gameLost                   = false;
    /**
     * These static flags are shared by every instance and are not touched by restart, so they keep
     * their values across matches.
     */
    public static boolean         tutorialShown              = false;
    public static boolean         helpShown                  = false;
    public static boolean         introShown                 = false;
    public boolean                showHud                    = true;
    public int                    fadeTimer                  = 0;
    public int                    friction                   = FixedParser.parse("0.6");
    public int                    state                      = 0;
    /**
     * Copied from Draw.defaultMode once, at class load.
     */
    public static int             gameMode                   = Draw.defaultMode;
    /**
     * Static names; opponentNameX measures opponentName when an instance is created. The name must
     * therefore be set before construction for that starting offset to match it.
     */
    public static String          playerName                 = "";
    public static String          opponentName               = "";
    public static int             currentLevel               = 1;
    // Special-move animations of the player and the opponent.
    public Character              hero;
    public Character              animator;
    // Per-character tuning tables, indexed by character.
    public static int[]           attackChances              = { 40, 40, 80, 90, 60, 50, 60, 70 };
    public static int[]           dodgeChances               = { 20, 18, 20, 12, 13, 17, 15, 10 };
    /**
     * Declared without values; the static block fills these tables.
     */
    public static int[]           pursueChances;
    public static int[]           shotAngles;
    public static int[]           shotPowers;
    public static String[]        playerSpeeds;
    public static String[]        playerAgilities;
    public static int[]           damageTable;
    public static int[]           lengthTable;
    // Animation folder name for each character.
    public static String[]        animationFolders;
    public int                    selectedOption;
    public int                    scrollOffset               = 0;
    public int                    scrollTarget               = 0;
    public boolean                paused                     = false;
    public int                    countdown                  = 5;
    public int                    countdownTimer             = 0;
    public String                 statusText                 = "";
    public int                    statusTimer;
    public boolean                showStatus                 = false;
    public boolean                firstFrame                 = true;
    public int                    bannerTimer                = 0;
    public int                    bannerPhase                = 0;
    public int                    bannerX                    = 0;
    /**
     * Two pixels below the top of the usable screen.
     */
    public int                    bannerY                    = Scale.screenTop + 2;
    // Starts just off the left edge, one name width away.
    public int                    opponentNameX              = 0 - (Fonts.small.stringWidth(opponentName) + 2);
    public int                    playerNameX                = 0;
    public int                    nameY                      = Scale.screenHeight / 3;
    public int                    introPhase                 = 0;
    public int                    introStep                  = 0;
    public int                    introDelay                 = 0;
    public int                    headerY                    = Scale.screenTop;
    /**
     * restart sets this to 0, so the 300 only holds until the constructor's reset runs.
     */
    public int                    introTimer                 = 300;
    public String                 message                    = "";
    public int                    messageTimer               = 0;
    public int                    messageX                   = 0;
    public static int             effectTimer;
    public static boolean         active;
    public int                    shakeTimer                 = 0;
    public int                    shakeX                     = 0;
    public int                    shakeY                     = 0;
    /**
     * The four trail arrays are sized from trailLength when the instance is created, so they hold
     * 16 entries. Changing trailLength later does not resize them.
     */
    public int                    trailLength                = 16;
    public int[]                  trailX                     = new int[trailLength];
    public int[]                  trailY                     = new int[trailLength];
    public int[]                  trailVelX                  = new int[trailLength];
    public int[]                  trailVelY                  = new int[trailLength];
    /**
     * Sixteen entries, the same count as trailLength.
     */
    public int[]                  arcHeights                 = { 0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 28, 28, 22, 16, 12, 2 };
    public boolean                trailActive                = false;
    public boolean                trailVisible               = false;
    public byte[]                 layerOrder                 = { 0, 1, 2 };
    public int                    laneWidth                  = Scale.scaleX(50);
    public int                    laneOffset                 = 0;
    private int                   laneShift                  = 0;
    public int                    rimTimer                   = 0;
    /**
     * Copied from startEnergy before the constructor body runs. On a first construction in quick
     * mode this is still 200, because the body lowers startEnergy only later.
     */
    public int                    energyLimit                = startEnergy;
    public boolean                energyLow                  = false;
    public int                    ballState                  = 0;
    public boolean                resultShown                = false;
    private int                   swingTimer                 = 0;
    private int                   swingFrame                 = 0;
    private int                   swingX                     = 0;
    private int                   swingY                     = 0;
    private int                   swingDelay                 = 0;
    public int                    dunkTimer                  = 0;
    public boolean                dunking                    = false;
    /**
     * Looks up the opponent's entry in shotPowers when the instance is created. This needs the
     * static block to have run already, which class initialization ensures. It also needs
     * GameApp.selectedCharacters[1] to be in 0-7, or the lookup throws
     * ArrayIndexOutOfBoundsException. restart does not refresh it.
     */
    public int                    opponentShotPower          = shotPowers[GameApp.selectedCharacters[1]];
    public int                    shotDelay                  = 15;
    /**
     * Eight digit values and eight matching x positions.
     */
    public int[]                  scoreDigits                = new int[8];
    public int[]                  scoreDigitsX               = new int[8];
    public int                    aimX;
    public int                    aimY;
    public int                    aimStep;
    public int                    aimTarget;
    public int                    aimTimer;
    public int                    aimDirection;
    public int                    powerLevel;
    public int                    powerTimer;
    public boolean                powerRising;
    public int                    crowdFrame;
    public int                    crowdTimer;
    public int                    crowdLevel;
    public int                    cheerTimer;
    public int                    cheerX;
    public int                    cheerY;
    public int                    cheerFrame;
    public int                    flashX;
    public int                    flashTimer;
    public int                    flashY;
    public boolean                flashVisible;
    public int                    comboTimer;
    public int                    comboX;
    public int                    comboY;
    public int[]                  bounceOffsets;
    public int                    bounceStep;
    public int                    bounceX;
    public int                    bounceY;
    public int                    spinFrame;
    public int                    spinTimer;
    public int                    spinSpeed;
    public boolean                particlesEnabled;
    public int[]                  particleX;
    public int[]                  particleY;
    public int[]                  particleVelX;
    public int[]                  particleVelY;
    public int[]                  particleLife;
    public int[]                  particleType;
    public int[]                  particleSize;
    // Particle colours as 0xRRGGBB.
    public int[]                  particleColors;
    public int                    particleCount;
    private int                   blinkTimer;
    private int                   blinkPeriod;

    /**
     * Runs once when the class is loaded, before any instance exists. The tables it fills are
     * therefore ready for the instance initializers, such as opponentShotPower, and for restart.
     */
    static
    {
        // Rating tables that are built but never read.
        int[] altRatings = { 50, 20, 50, 45, 40, 30, 20, 75 };
        int[] defaultRatings = { 50, 50, 50, 50, 50, 50, 50, 50 };
        // Eight entries per table, one per character index 0-7.
        pursueChances = new int[] { 75, 80, 45, 25, 40, 45, 65, 30 };
        shotAngles = new int[] { 50, 30, 35, 50, 55, 15, 20, 35 };
        shotPowers = new int[] { 50, 52, 54, 50, 50, 50, 55, 50 };
        // Kept as strings because restart passes them to FixedParser.parse: agilities for the
        // opponent and speeds for the player.
        playerSpeeds = new String[] { "75", "85", "55", "60", "70", "65", "65", "70" };
        playerAgilities = new String[] { "62", "72", "52", "72", "62", "72", "58", "72" };
        damageTable = new int[] { 10, 0, 20, 0, 8, -3, 0, 12 };
        lengthTable = new int[] { 90, 95, 97, 95, 97, 93, 92, 93 };
        // Eight folder names, one per character index; loadAnimation picks one with
        // GameApp.selectedCharacters.
        animationFolders = new String[] { "acehood-animations", "djmurs-animations", "djquik-animations", "raekwon-animations", "rakim-animations", "fatjoe-animations",
                "paulwall-animations", "florida-animations" };
        // releaseAnimations also zeroes effectTimer, so it goes back to 0 on every restart.
        effectTimer = 0;
        active = false;
    }

    /**
     * Returns the display name of the given level.
     *
     * @param level
     *            the level index (0-7)
     * @return the level name string, or an empty string for other indices
     */
    public final String getLevelName(int level)
    {
        // Levels 0-7 map to the consecutive entries 211-218. Wrapping the result in ""
        // concatenation always yields a String, and a null entry would become "null".
        switch (level)
        {
            case 0:
                return "" + Strings.get(211) + "";
            case 1:
                return "" + Strings.get(212) + "";
            case 2:
                return "" + Strings.get(213) + "";
            case 3:
                return "" + Strings.get(214) + "";
            case 4:
                return "" + Strings.get(215) + "";
            case 5:
                return "" + Strings.get(216) + "";
            case 6:
                return "" + Strings.get(217) + "";
            case 7:
                return "" + Strings.get(218) + "";
        }
        // Reached for any level outside 0-7, including negative values.
        return "";
    }

    /**
     * Returns the action label for the given level.
     *
     * @param level
     *            the level index (0-7)
     * @param button
     *            0 for the first label, anything else for the second
     * @return the label string
     */
    public final String getActionText(int level, int button)
    {
        // Each level owns a block of four consecutive string entries: the first two are its action
        // labels and the next two its hint labels. For example, level 0 uses 142 and 143 here and
        // 144 and 145 in getHintText. The blocks are not in level order; level 1 starts at 122 and
        // level 7 at 150.
        switch (level)
        {
            case 0:
                // Only 0 selects the first label; any other value, negative included, selects the
                // second.
                if (button == 0)
                {
                    return "" + Strings.get(142) + "";
                }

                return "" + Strings.get(143) + "";
            case 1:
                if (button == 0)
                {
                    return "" + Strings.get(122) + "";
                }

                return "" + Strings.get(123) + "";
            case 2:
                if (button == 0)
                {
                    return "" + Strings.get(146) + "";
                }

                return "" + Strings.get(147) + "";
            case 3:
                if (button == 0)
                {
                    return "" + Strings.get(138) + "";
                }

                return "" + Strings.get(139) + "";
            case 4:
                if (button == 0)
                {
                    return "" + Strings.get(126) + "";
                }

                return "" + Strings.get(127) + "";
            case 5:
                if (button == 0)
                {
                    return "" + Strings.get(130) + "";
                }

                return "" + Strings.get(131) + "";
            case 6:
                if (button == 0)
                {
                    return "" + Strings.get(134) + "";
                }

                return "" + Strings.get(135) + "";
            case 7:
                if (button == 0)
                {
                    return "" + Strings.get(150) + "";
                }

                return "" + Strings.get(151) + "";
        }
        // Levels outside 0-7 get an empty label whatever the button.
        return "";
    }

    /**
     * Returns the hint text for the given level.
     *
     * @param level
     *            the level index (0-7)
     * @param button
     *            0 for the first hint, anything else for the second
     * @return the hint string
     */
    private String getHintText(int level, int button)
    {
        // Uses the last two entries of each level's four-entry block, just after the pair used by
        // getActionText. Level 3, for instance, gives 140 for button 0 and 141 otherwise.
        switch (level)
        {
            case 0:
                if (button == 0)
                {
                    return "" + Strings.get(144) + "";
                }

                return "" + Strings.get(145) + "";
            case 1:
                if (button == 0)
                {
                    return "" + Strings.get(124) + "";
                }

                return "" + Strings.get(125) + "";
            case 2:
                if (button == 0)
                {
                    return "" + Strings.get(148) + "";
                }

                return "" + Strings.get(149) + "";
            case 3:
                if (button == 0)
                {
                    return "" + Strings.get(140) + "";
                }

                return "" + Strings.get(141) + "";
            case 4:
                if (button == 0)
                {
                    return "" + Strings.get(128) + "";
                }

                return "" + Strings.get(129) + "";
            case 5:
                if (button == 0)
                {
                    return "" + Strings.get(132) + "";
                }

                return "" + Strings.get(133) + "";
            case 6:
                if (button == 0)
                {
                    return "" + Strings.get(136) + "";
                }

                return "" + Strings.get(137) + "";
            case 7:
                if (button == 0)
                {
                    return "" + Strings.get(152) + "";
                }

                return "" + Strings.get(153) + "";
        }
        // Levels outside 0-7 get an empty hint.
        return "";
    }

    /**
     * Returns the team text for a given level and index.
     *
     * @param level
     *            the level index (0-7)
     * @param index
     *            the index within the level (0-3)
     * @return the team string
     */
    private String getTeamText(int level, int index)
    {
        // Each level maps to four consecutive entries between 154 and 185, not in level order:
        // level 1 starts at 154, level 0 at 174, level 7 at 182.
        switch (level)
        {
            case 0:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(174) + "";
                    case 1:
                        return "" + Strings.get(175) + "";
                    case 2:
                        return "" + Strings.get(176) + "";
                    case 3:
                        return "" + Strings.get(177) + "";
                }
                // An index outside 0-3 breaks out of the inner switch, falls through to the final
                // return and yields an empty string. The same holds for every level.
                break;
            case 1:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(154) + "";
                    case 1:
                        return "" + Strings.get(155) + "";
                    case 2:
                        return "" + Strings.get(156) + "";
                    case 3:
                        return "" + Strings.get(157) + "";
                }
                break;
            case 2:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(178) + "";
                    case 1:
                        return "" + Strings.get(179) + "";
                    case 2:
                        return "" + Strings.get(180) + "";
                    case 3:
                        return "" + Strings.get(181) + "";
                }
                break;
            case 3:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(170) + "";
                    case 1:
                        return "" + Strings.get(171) + "";
                    case 2:
                        return "" + Strings.get(172) + "";
                    case 3:
                        return "" + Strings.get(173) + "";
                }
                break;
            case 4:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(158) + "";
                    case 1:
                        return "" + Strings.get(159) + "";
                    case 2:
                        return "" + Strings.get(160) + "";
                    case 3:
                        return "" + Strings.get(161) + "";
                }
                break;
            case 5:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(162) + "";
                    case 1:
                        return "" + Strings.get(163) + "";
                    case 2:
                        return "" + Strings.get(164) + "";
                    case 3:
                        return "" + Strings.get(165) + "";
                }
                break;
            case 6:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(166) + "";
                    case 1:
                        return "" + Strings.get(167) + "";
                    case 2:
                        return "" + Strings.get(168) + "";
                    case 3:
                        return "" + Strings.get(169) + "";
                }
                break;
            case 7:
                switch (index)
                {
                    case 0:
                        return "" + Strings.get(182) + "";
                    case 1:
                        return "" + Strings.get(183) + "";
                    case 2:
                        return "" + Strings.get(184) + "";
                    case 3:
                        return "" + Strings.get(185) + "";
                }
                break;
        }
        return "";
    }

    /**
     * @return true if the current mode is -1, 2, 3, 5 or 6
     */
    public static final boolean isPlayable()
    {
        // Right after restart, gameMode2 is 0, so this returns false until other code sets it to
        // one of the listed modes. Mode 5, the bonus mode, counts as playable.
        return (gameMode2 == -1 || gameMode2 == 2 || gameMode2 == 3 || gameMode2 == 6 || gameMode2 == 5);
    }

    /**
     * @return true if the current mode is 5
     */
    public static final boolean isBonusMode()
    {
        return gameMode2 == 5;
    }

    /**
     * Returns the badge label for the given index.
     *
     * @param type
     *            0 for the localized label, 1-3 for the digit itself
     * @return the label string
     */
    public final String getBadgeText(int type)
    {
        // Only type 0 goes through the string table; types 1-3 return their own digit, and any
        // other type returns an empty string.
        switch (type)
        {
            case 0:
                return "" + Strings.get(225) + "";
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
        }
        return "";
    }

    /**
     * Loads the player's (0) or the opponent's (1) character animations if not loaded yet.
     */
    public final void loadAnimation(int side)
    {
        // Loads a side only when it has no Character yet, so repeated calls for the same side do
        // nothing. After restart nulls both, the next call loads again from the current
        // GameApp.selectedCharacters. Any side other than 0 or 1 is ignored.
        if (side == 0 && hero == null)
        {
            // Load the player's animation for their selected character
            hero = new Character();
            // The Character is loaded, then initialized, then put in state 0, in that order. The
            // character index must be in 0-7 to be a valid index into animationFolders.
            hero.load(animationFolders[GameApp.selectedCharacters[0]]);
            hero.initialize();
            hero.setState(0);
        }

        if (side == 1 && animator == null)
        {
            // Load the opponent's animation for their selected character
            animator = new Character();
            animator.load(animationFolders[GameApp.selectedCharacters[1]]);
            animator.initialize();
            animator.setState(0);
        }
    }

    /**
     * Constructs the play screen, loading graphics resources and resetting the game to its initial
     * state.
     */
    public PlayScreen()
    {
        // Lane tables that are built but never read.
        int[] laneXs = { finishLineX, finishLineX, finishLineX };
        int[] laneYs = { finishLineY + 64, finishLineY + 128, finishLineY + 256 };
        // These fields are declared without values, so the constructor sets their starting values
        // here.
        aimX = 0;
        aimY = 0;
        aimStep = 0;
        // -1 here, unlike the other aim fields, which start at 0 or 1.
        aimTarget = -1;
        aimTimer = 0;
        aimDirection = 1;
        powerLevel = 0;
        powerTimer = 0;
        powerRising = true;
        crowdFrame = 0;
        crowdTimer = 0;
        crowdLevel = 0;
        cheerTimer = 0;
        cheerY = 0;
        cheerFrame = 0;
        flashTimer = 0;
        flashVisible = true;
        comboTimer = 0;
        comboX = 0;
        comboY = 0;
        // Ten offsets that rise to 7, hold at 0 and come back through negative values.
        bounceOffsets = new int[] { 2, 4, 7, 0, 0, 0, -7, -4, -1, -1 };
        bounceStep = 0;
        bounceX = 0;
        bounceY = 0;
        spinFrame = 0;
        spinTimer = 0;
        spinSpeed = 0;
        particlesEnabled = true;
        // Fixed capacity of 32 particles, with particleCount starting at 0.
        particleX = new int[32];
        particleY = new int[32];
        particleVelX = new int[32];
        particleVelY = new int[32];
        particleLife = new int[32];
        particleType = new int[32];
        particleSize = new int[32];
        particleColors = new int[] { 16711680, 16770049, 16739585, 16756225, 12128541, 15296263, 16674890, 13440273 };
        particleCount = 0;
        blinkTimer = 0;
        blinkPeriod = 12;

        // Initialize shared game graphics
        bandSprite = new Anim("/game.is", true);
        basketballSprite = bandSprite.getAnimation("basketball");

        // Initialize shared effect and HUD resources
        sfxSheet = new Anim("/sfx.is", true);
        sfxSheet.getAnimation("flip-effect");
        carSprite = new Anim("/hud.is", true);
        energyFrameSprite = carSprite.getAnimation("energy-bars-frame");
        clockSprite = carSprite.getAnimation("clock");
        accuracyArrowSprite = bandSprite.getAnimation("accuracy-arrow");
        anchorImage = bandSprite.getAnimation("basketball-shadow");
        centerAnimation = carSprite.getAnimation("mini-portrait");
        ballImage = bandSprite.getAnimation("shadow");

        // Runs before the quick-mode check. This first restart therefore computes angle2 from the
        // earlier startEnergy, for example 200 << 16 = 13107200.
        resetAll();

        if (GameApp.quickMode)
        {
            // startEnergy is static, so the new value carries over to later restarts and later
            // instances. A later restart computes angle2 as 10 << 16 = 655360, and a new
            // instance's energyLimit starts at 10.
            startEnergy = 10;
        }

        // Build the menu items
        buildMenu();
    }

    /**
     * Releases whichever characters are loaded and clears both references so loadAnimation will
     * load them again. It also zeroes the shared effectTimer.
     */
    private void releaseAnimations()
    {
        if (hero != null)
        {
            hero.release();
        }

        if (animator != null)
        {
            animator.release();
        }

        hero = null;
        animator = null;
        effectTimer = 0;
    }

    /**
     * Full game reset.
     */
    public final void resetAll()
    {
        // restart does not read its argument, so this behaves the same as restart(false).
        restart(/* fullReset= */ true);
    }

    /**
     * Game initialization, called every time a new match starts. Releases the character animations
     * and resets positions, energy, speeds and state.
     *
     * @param fullReset
     *            not read
     */
    public final void restart(boolean fullReset)
    {
        // Runs first, so any Character loaded for the previous selection is released before the
        // rest of the state is rebuilt.
        releaseAnimations();

        // --- Starting ball positions for each zone ---
        ballStartX[0] = Scale.scaleX(70) < 0 ? -(-Scale.scaleX(70) << 16) : Scale.scaleX(70) << 16;
        ballStartY[0] = Scale.scaleY(270) < 0 ? -(-Scale.scaleY(270) << 16) : Scale.scaleY(270) << 16;
        ballStartX[1] = Scale.scaleX(220) < 0 ? -(-Scale.scaleX(220) << 16) : Scale.scaleX(220) << 16;
        ballStartY[1] = Scale.scaleY(270) < 0 ? -(-Scale.scaleY(270) << 16) : Scale.scaleY(270) << 16;

        // --- Zone bounds ---
        maxX[0] = Scale.screenHeight - Scale.scaleY(72);
        maxX[1] = maxX[0];
        minX[0] = 0;
        minX[1] = Scale.scaleY(100);

        // --- Energy: 100.0 in 16.16 fixed point ---
        energy[0] = 6553600;
        energy[1] = 6553600;
        energy[2] = 6553600;
        energy[3] = 6553600;
        activeTrack = 0;
        ballFrame = 0;

        boostTimers[0] = 0;
        boostTimers[1] = 0;
        aimVector[0] = 0;
        aimVector[1] = 0;
        // Sets the shared mode to 0, which isPlayable treats as not playable.
        gameMode2 = 0;
        resetAim();
        // state and angle2 are set before the helper calls that follow, so any of them reading
        // those fields sees the new values.
        state = 6;
        // Recomputed from the static startEnergy at call time, which picks up the quick-mode value
        // on restarts after the constructor.
        angle2 = startEnergy < 0 ? -(-startEnergy << 16) : startEnergy << 16;

        // These helpers run in a fixed order after the fields above are reset.
        resetSpeed();
        chooseSearchRange();
        applyDrift();
        updatePaddle();
        updateState();

        // Zeroes the intro, bounce, cheer and flash timers, so effects from a previous match do
        // not carry over.
        introTimer = 0;
        bounceStep = 0;
        cheerTimer = 0;
        flashTimer = 0;

        // --- Speeds from the selected characters ---
        chaseSpeed = FixedParser.parse(playerAgilities[GameApp.selectedCharacters[1]]) < 0
                ? -(-FixedParser.parse(playerAgilities[GameApp.selectedCharacters[1]]) >> 16)
                : FixedParser.parse(playerAgilities[GameApp.selectedCharacters[1]]) >> 16;
        brake = FixedParser.parse(playerSpeeds[GameApp.selectedCharacters[0]]);

        // Clears the shared static flag along with the per-instance ball and shot flags, so a new
        // match starts with shooting allowed.
        active = false;
        ballState = 0;
        canShoot = true;
        flipActive = false;
        resultShown = false;

        // Runs last, after every other field and helper has been reset.
        resetTimer();
    }

}
