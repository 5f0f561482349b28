/*
 * Holds the whole state of one match screen: static tuning tables indexed by the player indices in
 * GameApp.playerIndices, many per-match fields (positions, energy and speeds mostly in 16.16 fixed
 * point), and sprite handles taken from three sprite sheets. The constructor loads the sheets and
 * sprites, then calls initMatch, which runs resetMatch to release player animations, place both
 * players, refill energy and re-derive the per-player speeds. The static activeIndex is shared
 * with isIdleState and isEndState, which read it without an instance. The static helpers map a
 * team index 0–7 and a stat index to localized strings, and drawGradientBar paints a partly filled
 * colour-ramp bar.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements ChoiceListener {

	/**
	 * One in 16.16 fixed point; scale starts at this value.
	 */
	private static final int FIXED_1 = 65536;

	public static Image backgroundImage = null;

	/**
	 * Static, so it outlives screens; the constructor lowers it to 10 for short matches only after
	 * initMatch has run, so anchorX and currentHeight of that first reset still use the value it
	 * had before.
	 */
	public static int matchLength = 200;

	public static int counter = 0;

	/**
	 * Worked out once when the class loads, from the initial 200, giving 195; later changes to
	 * matchLength do not update it.
	 */
	public static int limitScore = matchLength - 5;

	public Gauge flashEffect = new Gauge();

	public Animator2 menuButton = new Animator2( false );

	public Animator2 leftMeter = new Animator2( true );

	public Animator2 challengeButton = new Animator2( true );

	public Animator2 cheatWinButton = new Animator2( true );

	public Animator2 accuracyMeter = new Animator2( true );

	public Animator2 leftPath = new Animator2( true );

	public Animator2 backButton = new Animator2( true );

	public Animator2 angleMeter = new Animator2( true );

	public Animator2 exitButton = new Animator2( true );

	public Menu gameResources;

	public Menu leftSprite;

	public Menu dialogImage;

	public Sprite ballSprite;

	public Sprite ballShadowSprite;

	public Sprite shadowSprite;

	public Sprite accuracyArrowSprite;

	public Sprite energyBarsSprite;

	public Sprite clockSprite;

	public Sprite miniPortraitSprite;

	public int[][] shotTable = {
			{ 0, 0, 0, 0, 11, 0 }, { 0, 0, 0, 0, 0xa, 0 }, { 0, 0, 0, 0, 0xa, 0 }, { 0, 0, 0, 0, 0xa, 0 }
	};

	/**
	 * Static state index read by isIdleState and isEndState; -1 until resetMatch sets it to 0.
	 */
	public static int activeIndex = -1;

	public int baseX = GameScreen2.toScreenX( 0 );

	public int bodyHeight = 0;

	public int paceLimit = GameScreen2.toScreenX( 10 );

	public int jumpHeight = GameScreen2.toScreenX( 5 );

	public int maxShotDistance = GameScreen2.toScreenX( 64 );

	public int[] posX = new int[2];

	public int[] posY = new int[2];

	public int[] energy = new int[4];

	public int activePlayer = 0;

	public int activeSide = 0;

	public int[] ballVelocity = new int[2];

	public int[] aimPos = new int[2];

	/**
	 * matchLength moved into 16.16; negative values are negated, shifted and negated back, so 200
	 * gives 200 << 16 = 13107200.
	 */
	public int anchorX = matchLength < 0 ? -( ( 0 - matchLength ) << 16 ) : matchLength << 16;

	public int scale = FIXED_1;

	public int attackMode = 0;

	public int targetX = 0;

	public int targetY = 0;

	public int comboCount2 = 0;

	public int animFrame2 = 0;

	public int currentShot = 0;

	public int drag = 0;

	public int accel = 0;

	public int accelY = 0;

	/**
	 * Decimal text turned into fixed point by FixedMath.parseFixed, as are the other parsed tuning
	 * fields below.
	 */
	public int aimSpeed = FixedMath.parseFixed( "0.3" );

	public int phase = 0;

	public int[] cursorRange = new int[2];

	public int[] rimPositions = new int[2];

	public int direction = 1;

	public int phase2 = 0;

	public int accelRate = FixedMath.parseFixed( "90" );

	public int accelerationFactor = FixedMath.parseFixed( "90" );

	public int panelDepth = FixedMath.parseFixed( "90" );

	public int decelerationFactor = FixedMath.parseFixed( "122" );

	public int dashSpeed = FixedMath.parseFixed( "45" );

	public int jumpSpeed = FixedMath.parseFixed( "55" );

	public int facing = 1;

	public int counterH = 0;

	public int animFrame = 0;

	public int comboBonus = 0;

	public int bonusPoints = 0;

	public int counterL = 0;

	public int blockTimer = 0;

	public int comboCount = 0;

	public int hitCount = 0;

	public boolean dragging = false;

	public int attackPhase = 0;

	public boolean attacking = false;

	public int aiTicks = 0;

	public int pendingShot = 0;

	public int shotStage = 0;

	public boolean actionChanged = false;

	public boolean active = false;

	public int[] bounceDeltas = {
			0, -2, 1, 2, -2, 3, -1
	};

	/**
	 * Index into bounceDeltas; its seven entries bound the usable range 0–6.
	 */
	public int bounceIndex = 0;

	public int hintLimit = 3;

	public boolean animDone = false;

	public boolean flashing = false;

	public boolean inIntro = true;

	public boolean inMenu = false;

	public boolean aiming = false;

	public boolean isReplay = false;

	public static boolean isTutorialShown = false;

	public static boolean isMusicOn = false;

	public static boolean isSoundOn = false;

	public boolean firstHit = true;

	public int chargeAmount = 0;

	public int defenseSpeed = FixedMath.parseFixed( "0.6" );

	public int aiState = 0;

	public static int gameMode = MathUtil.defaultMode;

	public static String nameA = "";

	public static String nameB = "";

	public static int difficultyLevel = 1;

	public Animator ball1Marker;

	public Animator animPlayer;

	/**
	 * This table and the ones below hold eight entries each, one per player index 0–7, read
	 * through GameApp.playerIndices.
	 */
	public static int[] shotDelays = {
			40, 40, 80, 90, 60, 50, 60, 70
	};

	public static int[] attackChance = {
			20, 18, 20, 12, 13, 17, 15, 10
	};

	public static int[] playerSpeeds = {
			75, 80, 45, 25, 40, 45, 65, 30
	};

	public static int[] opponentRange = {
			50, 30, 35, 50, 55, 15, 20, 35
	};

	public static int[] levelDelay = {
			50, 52, 54, 50, 50, 50, 55, 50
	};

	/**
	 * Kept as text because resetMatch parses it with FixedMath.parseFixed for the first player's
	 * index into accelerationFactor.
	 */
	public static String[] playerRatingTexts = {
			"85", "95", "65", "70", "80", "75", "75", "80"
	};

	/**
	 * resetMatch parses the second player's entry and drops the fraction to get accelRate.
	 */
	public static String[] moveNames = {
			"72", "82", "62", "82", "72", "82", "68", "82"
	};

	public static int[] playerBonusValues = {
			10, 0, 20, 0, 8, -3, 0, 12
	};

	public static int[] baseSpeeds = {
			90, 95, 97, 95, 97, 93, 92, 93
	};

	/**
	 * Animation resource names passed to Animator.load by loadPlayerAnimation, chosen by each
	 * side's player index.
	 */
	public static String[] animationNames = {
			"acehood-animations", "djmurs-animations", "djquik-animations",
			"raekwon-animations", "rakim-animations", "fatjoe-animations",
			"paulwall-animations", "florida-animations"
	};

	public int bounceCount;

	public int flashFrame = 0;

	public int flashCount = 0;

	public boolean fireHeld = false;

	public int minCharge = 5;

	public int frameCount = 0;

	public String playerLabel = "";

	public int angle;

	public boolean bonusFlag = false;

	public boolean blinkOn = true;

	public int blinkTicks = 0;

	public int assistCount = 0;

	public int flashFrame2 = 0;

	public int courtLeft = GameScreen2.screenWidth + 2;

	/**
	 * Sits to the left of x = 0 by the width of nameB plus 2, measured with textFont when the
	 * screen is built, so a later nameB change does not move it.
	 */
	public int courtRight = 0 - ( MathUtil.textFont.stringWidth( nameB ) + 2 );

	public int barWidth = 0;

	public int barMaxWidth = GameScreen2.screenHeight / 3;

	public int bannerOffset = 0;

	public int barState = 0;

	public int avatarOffset = 0;

	public int avatarX = GameScreen2.screenWidth;

	public int introTimer = 300;

	public String levelText = "";

	public int introTimer2 = 0;

	public int comboTimer = 0;

	public static int initState = 0;

	public static boolean exitRequested = false;

	public int dribbleTime = 0;

	public int passTarget = 0;

	public int endXTile = 0;

	/**
	 * Sizes the four key arrays below when the screen is built; changing it afterwards does not
	 * resize them.
	 */
	public int capacity = 16;

	public int[] keyX = new int[capacity];

	public int[] keyY = new int[capacity];

	public int[] keyX2 = new int[capacity];

	public int[] keyY2 = new int[capacity];

	public int[] arcHeights = {
			0, 0xc, 0x18, 0x1e, 0x20, 0x20, 0x20, 0x20, 32, 0x1e, 0x1c, 0x1c, 0x16, 0x10, 0xc, 2
	};

	public boolean bounce = false;

	public boolean isSlamDunk = false;

	public byte[] comboBuffer = {
			0, 1, 2
	};

	public int hudAlpha = GameScreen2.toScreenX( 50 );

	public int crowdNoise = 0;

	private int bounceDelay = 0;

	public int shotRecoveryTimer = 0;

	public int currentHeight = matchLength;

	public boolean isBlocked = false;

	public int blockedCount = 0;

	public boolean frontEndActive = false;

	private int bonusTimer = 0;

	private int gutterTimer = 0;

	private int cameraShift = 0;

	private int cameraZoom = 0;

	private int cameraTilt = 0;

	public int ballSpin = 0;

	public boolean isPlayerTurnEnded = false;

	/**
	 * Taken from levelDelay using the second player's index at construction; resetMatch does not
	 * refresh it.
	 */
	public int stealWindow = levelDelay[GameApp.playerIndices[1]];

	public int stealsLimit = 15;

	public int[] ringX = new int[8];

	public int[] ringY = new int[8];

	public int shotTimer = 0;

	public int shotPhase = 0;

	public int shotFrame = 0;

	public int lastShooter = -1;

	public int replayFrame = 0;

	public int replayStep = 1;

	public int replayTimer = 0;

	public int flashTimer = 0;

	public boolean showHud = true;

	public int scoreFlashTimer = 0;

	public int scoreFlashValue = 0;

	public int scoreFlashSide = 0;

	public int reboundTimer = 0;

	public int reboundX;

	public int reboundY = 0;

	public int reboundFrame = 0;

	public int stealX;

	public int stealTimer = 0;

	public int stealY;

	public boolean canSteal = true;

	public int shakeTimer = 0;

	public int shakeX = 0;

	public int shakeY = 0;

	public int[] hopOffsets = {
			2, 4, 7, 0, 0, 0, -7, -4, -1, -1
	};

	public int celebrationTimer = 0;

	public int celebrationFrame = 0;

	public int celebrationX = 0;

	public int celebrationY = 0;

	public int celebrationSide = 0;

	public int celebrationStep = 0;

	public boolean celebrationFirst = true;

	/**
	 * Parallel arrays of 32 slots, one index per particle, shared across position, velocity, life,
	 * colour and size.
	 */
	public int[] particleX = new int[32];

	public int[] particleY = new int[32];

	public int[] particleVx = new int[32];

	public int[] particleVy = new int[32];

	public int[] particleLife = new int[32];

	public int[] particleColor = new int[32];

	public int[] particleSize = new int[32];

	public int[] particleColors = {
			16711680, 16770049, 16739585, 16756225, 12128541, 15296263, 16674890, 13440273
	};

	public int particleCount = 0;

	private int particleSpawnTimer = 0;

	private int particleSpawnInterval = 12;

	static {
		int[] spareRatings = { 50, 20, 50, 45, 40, 30, 20, 75 };
		int[] evenRatings = { 50, 50, 50, 50, 50, 50, 50, 50 };
	}

	/**
	 * Maps team 0–7 to string ids 211–218; any other team gives an empty string. Concatenating
	 * with "" makes the result a String whatever Strings.get returns.
	 */
	private static String getTeamName( int team )
	{
		switch( team )
		{
		case 0:
			return "" + Strings.get( 211 ) + "";
		case 1:
			return "" + Strings.get( 212 ) + "";
		case 2:
			return "" + Strings.get( 213 ) + "";
		case 3:
			return "" + Strings.get( 214 ) + "";
		case 4:
			return "" + Strings.get( 215 ) + "";
		case 5:
			return "" + Strings.get( 216 ) + "";
		case 6:
			return "" + Strings.get( 217 ) + "";
		case 7:
			return "" + Strings.get( 218 ) + "";
		}

		return "";
	}

	/**
	 * Stat 0 selects the first id of the team's pair and any other stat the second; the pairs are
	 * not in team order, for example team 1 uses 122/123 while team 0 uses 142/143.
	 */
	private static String getTeamStatLabel( int team, int stat )
	{
		switch( team )
		{
		case 0:
			if( stat == 0 )
			{
				return "" + Strings.get( 142 ) + "";
			}
			return "" + Strings.get( 143 ) + "";

		case 1:
			if( stat == 0 )
			{
				return "" + Strings.get( 122 ) + "";
			}
			return "" + Strings.get( 123 ) + "";

		case 2:
			if( stat == 0 )
			{
				return "" + Strings.get( 146 ) + "";
			}
			return "" + Strings.get( 147 ) + "";

		case 3:
			if( stat == 0 )
			{
				return "" + Strings.get( 138 ) + "";
			}
			return "" + Strings.get( 139 ) + "";

		case 4:
			if( stat == 0 )
			{
				return "" + Strings.get( 126 ) + "";
			}
			return "" + Strings.get( 127 ) + "";

		case 5:
			if( stat == 0 )
			{
				return "" + Strings.get( 130 ) + "";
			}
			return "" + Strings.get( 131 ) + "";

		case 6:
			if( stat == 0 )
			{
				return "" + Strings.get( 134 ) + "";
			}
			return "" + Strings.get( 135 ) + "";

		case 7:
			if( stat == 0 )
			{
				return "" + Strings.get( 150 ) + "";
			}
			return "" + Strings.get( 151 ) + "";
		}

		return "";
	}

	/**
	 * Same shape as getTeamStatLabel, with each team's pair two ids above it: team 0 uses 144/145
	 * where getTeamStatLabel uses 142/143.
	 */
	private static String getTeamLabel( int team, int stat )
	{
		switch( team )
		{
		case 0:
			if( stat == 0 )
			{
				return "" + Strings.get( 144 ) + "";
			}
			return "" + Strings.get( 145 ) + "";

		case 1:
			if( stat == 0 )
			{
				return "" + Strings.get( 124 ) + "";
			}
			return "" + Strings.get( 125 ) + "";

		case 2:
			if( stat == 0 )
			{
				return "" + Strings.get( 148 ) + "";
			}
			return "" + Strings.get( 149 ) + "";

		case 3:
			if( stat == 0 )
			{
				return "" + Strings.get( 140 ) + "";
			}
			return "" + Strings.get( 141 ) + "";

		case 4:
			if( stat == 0 )
			{
				return "" + Strings.get( 128 ) + "";
			}
			return "" + Strings.get( 129 ) + "";

		case 5:
			if( stat == 0 )
			{
				return "" + Strings.get( 132 ) + "";
			}
			return "" + Strings.get( 133 ) + "";

		case 6:
			if( stat == 0 )
			{
				return "" + Strings.get( 136 ) + "";
			}
			return "" + Strings.get( 137 ) + "";

		case 7:
			if( stat == 0 )
			{
				return "" + Strings.get( 152 ) + "";
			}
			return "" + Strings.get( 153 ) + "";
		}

		return "";
	}

	/**
	 * Four ids per team for stat 0–3, such as 174–177 for team 0 and 154–157 for team 1; a stat
	 * outside 0–3 or an unknown team yields an empty string.
	 */
	private static String getAttributeLabel( int team, int stat )
	{
		switch( team )
		{
		case 0:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 174 ) + "";
			case 1:
				return "" + Strings.get( 175 ) + "";
			case 2:
				return "" + Strings.get( 176 ) + "";
			case 3:
				return "" + Strings.get( 177 ) + "";
			}
			return "";
		case 1:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 154 ) + "";
			case 1:
				return "" + Strings.get( 155 ) + "";
			case 2:
				return "" + Strings.get( 156 ) + "";
			case 3:
				return "" + Strings.get( 157 ) + "";
			}
			return "";
		case 2:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 178 ) + "";
			case 1:
				return "" + Strings.get( 179 ) + "";
			case 2:
				return "" + Strings.get( 180 ) + "";
			case 3:
				return "" + Strings.get( 181 ) + "";
			}
			return "";
		case 3:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 170 ) + "";
			case 1:
				return "" + Strings.get( 171 ) + "";
			case 2:
				return "" + Strings.get( 172 ) + "";
			case 3:
				return "" + Strings.get( 173 ) + "";
			}
			return "";
		case 4:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 158 ) + "";
			case 1:
				return "" + Strings.get( 159 ) + "";
			case 2:
				return "" + Strings.get( 160 ) + "";
			case 3:
				return "" + Strings.get( 161 ) + "";
			}
			return "";
		case 5:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 162 ) + "";
			case 1:
				return "" + Strings.get( 163 ) + "";
			case 2:
				return "" + Strings.get( 164 ) + "";
			case 3:
				return "" + Strings.get( 165 ) + "";
			}
			return "";
		case 6:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 166 ) + "";
			case 1:
				return "" + Strings.get( 167 ) + "";
			case 2:
				return "" + Strings.get( 168 ) + "";
			case 3:
				return "" + Strings.get( 169 ) + "";
			}
			return "";
		case 7:
			switch( stat )
			{
			case 0:
				return "" + Strings.get( 182 ) + "";
			case 1:
				return "" + Strings.get( 183 ) + "";
			case 2:
				return "" + Strings.get( 184 ) + "";
			case 3:
				return "" + Strings.get( 185 ) + "";
			}
			return "";
		}
		return "";
	}

	/**
	 * True when activeIndex is -1, 2, 3, 5 or 6; false for 0, 1, 4 and any other value, so right
	 * after resetMatch (index 0) it is false.
	 */
	public static boolean isIdleState() {
		if( activeIndex != -1 && activeIndex != 2 && activeIndex != 3 && activeIndex != 6 && activeIndex != 5 ) {
			return false;
		}
		return true;
	}

	/**
	 * Only state 5 counts, which isIdleState also accepts, so an ended match also reads as idle.
	 */
	public static boolean isEndState() {
		if( activeIndex == 5 ) {
			return true;
		}
		return false;
	}

	/**
	 * Quarter 0 shows localized string 225, 1–3 show their digit, and anything else shows nothing.
	 */
	private static String getClockText( final int quarter ) {
		switch( quarter ) {
			case 0:
				return "" + Strings.get( 225 ) + "";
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
	 * Creates each side's Animator lazily; while the field is non-null a repeat call does nothing,
	 * and a side other than 0 or 1 has no effect. After load the animation is started and rewound
	 * to frame 0.
	 */
	private void loadPlayerAnimation( int side ) {
		if( side == 0 && ball1Marker == null ) {
			ball1Marker = new Animator();
			ball1Marker.load( animationNames[GameApp.playerIndices[0]] );
			ball1Marker.play();
			ball1Marker.setFrame( 0 );
		}
		if( side == 1 && animPlayer == null ) {
			animPlayer = new Animator();
			animPlayer.load( animationNames[GameApp.playerIndices[1]] );
			animPlayer.play();
			animPlayer.setFrame( 0 );
		}
	}

	/**
	 * Sprite sheets must be loaded before getSprite is called on them, and the match is reset
	 * before the short-match override is applied.
	 */
	public GameScreen() {
		int[] unusedWidths = { 240, 240, 240 };
		int[] unusedHeights = { 209, 273, 401 };
		gameResources = new Menu( "/game.is", true );
		ballSprite = gameResources.getSprite( "basketball" );
		leftSprite = new Menu( "/sfx.is", true );
		leftSprite.getSprite( "flip-effect" );
		dialogImage = new Menu( "/hud.is", true );
		energyBarsSprite = dialogImage.getSprite( "energy-bars-frame" );
		clockSprite = dialogImage.getSprite( "clock" );
		accuracyArrowSprite = gameResources.getSprite( "accuracy-arrow" );
		ballShadowSprite = gameResources.getSprite( "basketball-shadow" );
		miniPortraitSprite = dialogImage.getSprite( "mini-portrait" );
		shadowSprite = gameResources.getSprite( "shadow" );
		initMatch();
		if( GameApp.bShortMatch ) {
			matchLength = 10;
		}
		initMenu();
	}

	/**
	 * Releases and then nulls both animators so the next loadPlayerAnimation builds fresh ones;
	 * initState returns to 0 with them.
	 */
	private void releaseAnimations() {
		if( ball1Marker != null ) {
			ball1Marker.release();
		}
		if( animPlayer != null ) {
			animPlayer.release();
		}
		ball1Marker = null;
		animPlayer = null;
		initState = 0;
	}

	private void initMatch() {
		resetMatch();
	}

	/**
	 * Restores a fresh match: releases player animations, sets positions, energy and velocities,
	 * then runs the shot, velocity, range, position and state-machine setup before clearing timers
	 * and re-deriving speeds.
	 */
	public final void resetMatch() {
		releaseAnimations();
		// Player x coordinates in 16.16: 0x780000 is 120 << 16 and 0x1540000 is 340 << 16.
		posX[0] = 0x780000;
		// The scaled y of 270 is shifted into 16.16, with the sign handled by negating before and
		// after the shift.
		posY[0] = GameScreen2.toScreenY( 0x10e ) < 0 ? -( ( 0 - GameScreen2.toScreenY( 0x10e ) ) << 16 ) : GameScreen2.toScreenY( 0x10e ) << 16;
		posX[1] = 0x1540000;
		posY[1] = GameScreen2.toScreenY( 0x10e ) < 0 ? -( ( 0 - GameScreen2.toScreenY( 0x10e ) ) << 16 ) : GameScreen2.toScreenY( 0x10e ) << 16;
		// Both rims share one height: the screen bottom minus a scaled 72.
		rimPositions[0] = GameScreen2.screenHeight - GameScreen2.toScreenY( 72 );
		rimPositions[1] = rimPositions[0];
		cursorRange[0] = 0;
		cursorRange[1] = GameScreen2.toScreenY( 100 );
		// Each of the four energy slots starts at 100 in 16.16.
		energy[0] = 100 << 16;
		energy[1] = 100 << 16;
		energy[2] = 100 << 16;
		energy[3] = 100 << 16;
		activePlayer = 0;
		activeSide = 0;
		ballVelocity[0] = 0;
		ballVelocity[1] = 0;
		aimPos[0] = 0;
		aimPos[1] = 0;
		// Set before resetShot and runStateMachine run, so they start from state 0.
		activeIndex = 0;
		resetShot();
		aiState = 6;
		// Recomputed from the current matchLength, which may differ from the value used when the
		// field was initialised.
		anchorX = matchLength < 0 ? -( ( 0 - matchLength ) << 16 ) : matchLength << 16;
		clearVelocity();
		rollReactRange();
		updatePositions();
		runStateMachine();
		// These timers are cleared after runStateMachine, so whatever that call set for them is
		// overwritten.
		introTimer = 0;
		celebrationTimer = 0;
		reboundTimer = 0;
		stealTimer = 0;
		// Parses the second player's moveNames entry and shifts the fraction away, truncating
		// toward zero: "82" becomes 82 << 16 and then 82.
		accelRate = FixedMath.parseFixed( moveNames[GameApp.playerIndices[1]] ) < 0
				? -( ( 0 - FixedMath.parseFixed( moveNames[GameApp.playerIndices[1]] ) ) >> 16 )
				: FixedMath.parseFixed( moveNames[GameApp.playerIndices[1]] ) >> 16;
		// Unlike accelRate this keeps the 16.16 form, so "85" stays 85 << 16 = 5570560.
		accelerationFactor = FixedMath.parseFixed( playerRatingTexts[GameApp.playerIndices[0]] );
		exitRequested = false;
		blockedCount = 0;
		inIntro = true;
		inMenu = false;
		frontEndActive = false;
		resetStun();
	}

	// Fills a horizontal bar with a colour ramp; fill is a 16.16 fraction of the full width.
	private static void drawGradientBar( Graphics g, int x, int y, int w, int h,
									   int fill, int color1, int color2, boolean rightAligned ) {
		// When the shared clip flag is set, the clip is widened to twice the screen size and the
		// flag cleared, so later bars skip this step until something marks the clip dirty again.
		if( Sprite.clipDirty ) {
			g.setClip( 0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2 );
			Sprite.clipDirty = false;
		}

		// Width moved into 16.16 so it can be multiplied by the fixed-point fill.
		int widthFixed = w < 0 ? -( -w << 16 ) : w << 16;
		// The product is formed in a long and shifted back by 16, keeping 16.16 form: w = 100 with
		// fill 0x8000 (one half) gives 50 << 16.
		int filledFixed = ( ( widthFixed ^ fill ) & 0x8000000 ) != 0
				? -( int )( ( long ) -widthFixed * fill >> 16 )
				: ( int )( ( long ) widthFixed * fill >> 16 );
		// Integer pixel count of the filled part, 50 in the example above.
		int filledWidth = filledFixed < 0 ? -( -filledFixed >> 16 ) : filledFixed >> 16;

		int x2 = x;
		// Right-aligned bars start so the filled part ends at the right edge: x = 10, w = 100,
		// filledWidth 50 starts at 60.
		if( rightAligned ) {
			x2 = x2 + w - filledWidth;
		}

		// One 1-pixel column per step; a filledWidth of 0 draws nothing and never reaches the
		// division.
		for( int i = 0; i < filledWidth; i++ ) {
			// t is i / filledWidth in 16.16, running from 0 up to just below one; with filledWidth
			// 50, column 25 gives t = 32768.
			int t = ( int )( ( ( long )( i < 0 ? -( -i << 16 ) : i << 16 ) << 16 )
					/ ( filledWidth < 0 ? -( -filledWidth << 16 ) : filledWidth << 16 ) );
			// ColorRamp.colorAt blends from color1 at t = 0 toward color2 as t grows.
			g.setColor( ColorRamp.colorAt( t, color1, color2 ) );
			g.fillRect( x2 + i, y, 1, h );
		}

	}
}
