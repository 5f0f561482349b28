/*
 * Runs a top-down lake map where the player steers a boat, finds fishing spots shown as sonar
 * blips, and opens a fishing game for the spot under the boat. Positions, velocities and angles
 * are mostly 16.16 fixed point; angles wrap at 256.0 because they are masked with 0xFFFFFF. Each
 * frame, process() reads keys and the touch fields written by the static onTouch handlers, then
 * updates pings, ripples, the hovered spot, physics and the camera, and paint() draws the map and
 * its overlays from the camera offset. Zone barriers, hover results, pause state and touch input
 * are static, so they are shared with other screens and with the static handlers. The constructor
 * must load the map image before defining zones and spots, because every layout coordinate is
 * scaled by the image size.
 */
package unnamed;

import com.dorbeno.j2me.lib.gui.layout.MenuLayout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.BitVector;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.RandomGenerator;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the ControlHandler of the pause menu, so controlExecuted receives that menu's button
 * presses.
 */
public final class PlayScreen extends ScreenLayout implements ControlHandler {
	/**
	 * Speeds are given in 360-wide layout units per second; currentSpeed scales them to the map
	 * width and updatePhysics multiplies them by the frame delta.
	 */
	private static final int BASE_SPEED=FixedPoint.stringToFP("25.0");
	private static final int MID_SPEED=FixedPoint.stringToFP("30.0");
	private static final int TOP_SPEED=FixedPoint.stringToFP("35.0");
	/**
	 * Quarter-turn offsets of 64.0 elsewhere show that a full turn is 256.0, so this turn rate is
	 * about a third of a turn per second of delta.
	 */
	private static final int TURN_RATE=FixedPoint.stringToFP("90.0");
	private static final int SPIN_DAMPING=FixedPoint.stringToFP("1.5");
	private static final int SPIN_RATE=FixedPoint.stringToFP("180");
	private static final int DRAG=FixedPoint.stringToFP("0.98");
	/**
	 * Distance behind the boat, along its heading, at which wake pings and ripples start.
	 */
	private static final int PING_DIST=FixedPoint.stringToFP("4");
	private static final int RIPPLE_INTERVAL=FixedPoint.stringToFP("0.25");
	/**
	 * Ripple lifetime, counted down by Application.fp_deltatime in updateRipples.
	 */
	private static final int RIPPLE_LIFE=FixedPoint.stringToFP("2");
	private static final int RIPPLE_MIN=FixedPoint.stringToFP("2");
	private static final int RIPPLE_MAX=FixedPoint.stringToFP("20");
	private static final int PING_JITTER=FixedPoint.stringToFP("2");
	private static final int BLIP_BASE=FixedPoint.stringToFP("3");
	private static final int BLIP_PULSE=FixedPoint.stringToFP("2");
	private static final int SELECTED_BASE=FixedPoint.stringToFP("4");
	private static final int SELECTED_PULSE=FixedPoint.stringToFP("7");
	private static final int PULSE_RATE=FixedPoint.stringToFP("100");
	private static final int HIT_RADIUS=BaseScreen.getScaledX(16);
	/**
	 * Squared hit distance is 1.5 times the radius squared. For example, a radius of 16 gives
	 * 16*16*3>>1 = 384, so a spot is hit within about 19.6 pixels.
	 */
	private static final int HIT_AREA=(HIT_RADIUS*HIT_RADIUS*3>>1);
	private static final int SPLASH_STEP=FixedPoint.stringToFP("5");
	private static final int PARTICLE_SCALE=FixedPoint.stringToFP("1.0");
	private static final int SWIRL_RATE=FixedPoint.stringToFP("90");
	private static final int SWIRL_STEP=FixedPoint.stringToFP("22");
	/**
	 * Initial heading of 224.0 out of a 256.0 turn.
	 */
	private static final int START_HEADING=FixedPoint.stringToFP("224");
	private Image lakeImage;
	private ImageSet spriteSheet;
	private ImageSequence mapBoatSprite;
	private ImageSequence midBoatSprite;
	private ImageSequence fastBoatSprite;
	private ImageSequence sonarSprite;
	private ImageSequence pauseMenuSprite;
	/**
	 * Holds one bit per square cell of heightMapScale pixels; a set bit marks that cell as blocked
	 * for the boat and for ripple probes.
	 */
	private BitVector heightMap=null;
	private int heightMapScale=1;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Boat position in 16.16 map pixels; the camera fields hold the map pixel shown at the
	 * screen's top-left.
	 */
	private int boatX;
	private int boatY;
	private int boatVelX;
	private int boatVelY;
	private int cameraX;
	private int cameraY;
	private int heading;
	private int spinAngle;
	/**
	 * Holds a vertical bob offset in 16.16 from updatePhysics; paint and touch steering subtract
	 * it from the boat's screen y.
	 */
	private int turnRate;
	private int boatFrame;
	private int sonarFrame;
	private int sonarFrameTimer;
	private ImageSequence currentBoatSprite=null;
	/**
	 * Fixed pool of 10 wake pings; a slot is free while its life is 0 or less.
	 */
	private int[] pingX=new int[10];
	private int[] pingY=new int[10];
	private int[] pingLife=new int[10];
	private int pingTimer=0;
	private int wakeCounter=0;
	/**
	 * Ring buffer of 16 ripples; rippleIndex is the next slot to overwrite, and origins are in
	 * 16.16 map pixels.
	 */
	private int[][] rippleOrigin=new int[16][2];
	private int[][] rippleVelocity=new int[16][2];
	private int[] rippleLife=new int[16];
	private int[] rippleRadius=new int[16];
	private int[] rippleAngle=new int[16];
	private boolean[] rippleHit=new boolean[16];
	private int rippleIndex;
	private int rippleTimer=0;
	private boolean sonarIdle;
	private  boolean sonarActive;
	private boolean boatInRange;
	private int pulsePhase;
	/**
	 * Each zone is a line segment between these two endpoints in map pixels, with a 16.16 unit
	 * direction in zoneSlope and a dot count in zoneSteps.
	 */
	private int[][] zoneMin=new int[5][2];
	private int[][] zoneMax=new int[5][2];
	private int[][] zoneSlope=new int[5][2];
	private int[] zoneSteps=new int[5];
	private int swirlPhase;
	/**
	 * Static, so the active-barrier set persists across instances; a spot whose type equals an
	 * active zone's index is hidden and can't be hovered.
	 */
	private static boolean[] zoneActive=new boolean[5];
	private static boolean[] zoneDefault=new boolean[5];
	/**
	 * Type (0-4) of the spot under the boat, or -1 when there is none; updateHeading recomputes it
	 * every frame.
	 */
	public static int hoveredAction=-1;
	private int hoveredZone=-1;
	public static int hoveredBoat=-1;
	/**
	 * Per spot: [0],[1] are the current position, and [2],[3] to [4],[5] bound the area resetBoats
	 * picks positions from, all in map pixels.
	 */
	private int[][] boatPosition=new int[8][6];
	private int[] boatType=new int[8];
	private int introCounter;
	private boolean actionPending;
	/**
	 * Allocated by the constructor, so clearFlags needs an instance to have been built first.
	 */
	public static boolean[] boatFlags;
	public static int[][] boatStats;
	public static int[] boatTimers;
	/**
	 * The menu currently shown while paused; pushScene sets it.
	 */
	public static MenuLayout activeScreen=null;
	public static MenuLayout menuScreen=new MenuLayout();
	public static GuiControl playButton=new GuiControl(false);
	public static GuiControl helpButton=new GuiControl(true);
	public static GuiControl quitButton=new GuiControl(true);
	private static boolean paused=false;
	private boolean exitRequested=false;
	private TextScrollLayout topPanel=new TextScrollLayout();
	private TextScrollLayout bottomPanel=new TextScrollLayout();
	/**
	 * Padding around the pause button, used both for its drawing inset and for its enlarged touch
	 * area.
	 */
	public static final int halfSonarWidth=BaseScreen.getScaledX(3);
	public static final int halfSonarHeight=BaseScreen.getScaledY(3);
	public static RandomGenerator randomSource;
	private int idleCounter;
	private int visibleBoatCount;
	public static int boatSize=8;
	public static boolean firstRun;
	public int rippleStepSize=3;
	public int rippleMaxSize=32;
	public int rippleMinSize=4;
	/**
	 * Field initializers run in order, so this starts at rippleMinSize, which is already 4.
	 */
	public int sonarRadius=rippleMinSize;
	/**
	 * Bounces between 50 and 255 in steps of 5 in paint and is used as the hovered blip's colour
	 * intensity.
	 */
	public int pulseAlpha=50;
	public int pulseDirection=0;
	public static int touchX;
	public static int touchY;
	public static boolean touchHeld=false;
	public static boolean touchReleased=false;
	public static boolean touchTapped=false;
	public static long lastTouchTime=System.currentTimeMillis();
	/**
	 * Call order matters: loadAssets sets mapWidth and mapHeight, which every defineZone and
	 * defineBoat call needs for scaling.
	 */
	public  PlayScreen() {
		firstRun=true;
		loadAssets();
		// Zone and spot coordinates are in the 360x480 layout and are scaled to the map image.
		defineZone(0,184,256,266,306,false);
		defineZone(1,258,183,315,238,true);
		defineZone(2,148,221,142,274,true);
		defineZone(3,159,285,185,302,true);
		defineZone(4,289,365,235,435,true);
		// Each defineBoat call also runs resetBoats, so positions are re-randomized once per spot
		// as they are defined.
		defineBoat(0,195,35,179,14,255,61,1);
		defineBoat(1,297,134,287,64,306,207,1);
		defineBoat(2,277,305,207,234,294,326,0);
		defineBoat(3,184,172,157,152,211,184,0);
		defineBoat(4,75,134,45,104,110,147,2);
		defineBoat(5,65,201,54,184,107,261,2);
		defineBoat(6,125,380,78,368,143,384,3);
		defineBoat(7,285,442,267,413,323,457,4);
		introCounter=300;
		// Copies the defaults just recorded by defineZone into the active set.
		restoreZones();
		initMenus();
		initPanels();
		boatFlags=new boolean[8];
		boatStats=new int[8][18];
		boatTimers=new int[8];
		// Blip diameter is picked once per construction, from 8 to 20 inclusive.
		boatSize=PlayScreen.randomInRange(8,20);
	}
	private void defineZone(int index,int x1,int y1,int x2,int y2,boolean active) {
		zoneMin[index][0]=toFixedX(x1);
		zoneMin[index][1]=toFixedY(y1);
		zoneMax[index][0]=toFixedX(x2);
		zoneMax[index][1]=toFixedY(y2);
		zoneDefault[index]=active;
		int dx=(zoneMax[index][0]-zoneMin[index][0])<<16;
		int dy=(zoneMax[index][1]-zoneMin[index][1])<<16;
		// The +2 keeps length above zero, so the two divisions below never divide by zero when
		// both endpoints coincide.
		int length=FixedPoint.sqrt_bits(fixedMul(dx,dx)+fixedMul(dy,dy))+2;
		zoneSlope[index][0]=fixedDiv(dx,length);
		zoneSlope[index][1]=fixedDiv(dy,length);
		// Dot count is the pixel length over the 5-pixel step plus 2, at least 3. For example, a
		// 50-pixel segment gives 50/5+2 = 12 dots.
		zoneSteps[index]=fromFixed(length)/fromFixed(SPLASH_STEP)+2;
		zoneSteps[index]=3>zoneSteps[index]?3:zoneSteps[index];
	}
	private void defineBoat(int index,int x1,int y1,int x2,int y2,int x3,int y3,int id) {
		boatPosition[index][0]=toFixedX(x1);
		boatPosition[index][1]=toFixedY(y1);
		boatPosition[index][2]=toFixedX(x2);
		boatPosition[index][3]=toFixedY(y2);
		boatPosition[index][4]=toFixedX(x3);
		boatPosition[index][5]=toFixedY(y3);
		// The type indexes both the zone arrays and the game index chosen in process.
		boatType[index]=id;
		resetBoats();
	}
	public static final int randomInRange(int low,int high) {
		// Created and seeded from the clock once, on the first call.
		if(randomSource==null) {
			randomSource=new RandomGenerator();
			int seed=(int)System.currentTimeMillis();
			randomSource.setSeed(seed);
		}
		// Masking the sign bit keeps the modulo non-negative, so the result lies in [low, high]
		// inclusive. For example, (8,20) takes a value mod 13 and adds 8.
		return (randomSource.nextInt()&0x7fffffff)%(high-low+1)+low;
	}
	public final void resetBoats() {
		int unusedX=0;
		int unusedY=0;
		// Only spots 0-5 are moved; spots 6 and 7 keep the first point given to defineBoat.
		for(int i=0;i<6;i++) {
			int x=PlayScreen.randomInRange(boatPosition[i][2],boatPosition[i][4]);
			int y=PlayScreen.randomInRange(boatPosition[i][3],boatPosition[i][5]);
			boatPosition[i][0]=x;
			boatPosition[i][1]=y;
		}
		idleCounter=0;
		// Also restarts the on-screen intro text countdown.
		introCounter=300;
	}
	private void loadAssets() {
		lakeImage=ImageSet.loadImage("/lakemap.png");
		spriteSheet=new ImageSet("/map.is",false);
		mapBoatSprite=spriteSheet.getImageSequence("map-boat");
		midBoatSprite=spriteSheet.getImageSequence("mid-boat");
		fastBoatSprite=spriteSheet.getImageSequence("fast-boat");
		sonarSprite=spriteSheet.getImageSequence("sonar");
		pauseMenuSprite=spriteSheet.getImageSequence("pausemenu");
		mapWidth=lakeImage.getWidth();
		mapHeight=lakeImage.getHeight();
		// resetState comes after the image size is known, because it scales the start position
		// with toFixedX.
		loadHeightMap("/lakemap-heightmap.bin");
		resetState();
	}
	private void loadHeightMap(String path) {
		DataInputStream stream=null;
		try {
			stream=new DataInputStream(getClass().getResourceAsStream(path));
			// The first byte is the cell size in pixels, and the bit vector follows. If the read
			// fails before this point, the scale stays 1.
			heightMapScale=stream.readByte();
			heightMap=new BitVector(0);
			heightMap.load(stream);
		} catch(Exception e) {
			// a missing or broken height map is ignored
		} finally {
			try { if(stream!=null) stream.close(); } catch(Exception e) {}
		}
	}
	// scales a fixed-point value from the 360-wide layout to the map image width
	private int scaleX(int value) {
		// Computes value/360*mapWidth with both operands in 16.16. For example, with a 720-pixel
		// map, 240.0 becomes 480.0.
		return fixedMul(fixedDiv(value,23592960),mapWidth<<16);
	}
	private int toFixedX(int value) {
		// Takes an integer layout x and returns an integer map pixel. For example, 180 on a
		// 720-wide map gives 360.
		return fromFixed(scaleX(value<<16));
	}
	// scales a layout y coordinate from the 480-high layout to the map image height
	private int toFixedY(int value) {
		return fromFixed(fixedMul(fixedDiv(value<<16,31457280),mapHeight<<16));
	}
	public final void resetState() {
		// Start point is layout (240,262), converted to map pixels and then to 16.16.
		boatX=toFixedX(240)<<16;
		boatY=toFixedY(262)<<16;
		boatVelX=0;
		boatVelY=0;
		cameraX=0;
		cameraY=0;
		heading=START_HEADING;
		spinAngle=0;
		turnRate=0;
		for(int i=0;i<10;i++) {
			pingLife[i]=0;
		}
		for(int i=0;i<16;i++) {
			rippleLife[i]=0;
		}
		rippleIndex=0;
		rippleTimer=0;
		// The sonar animation is only enabled when its sprite loaded.
		if(sonarSprite!=null) {
			sonarActive=true;
		}
		sonarFrame=0;
		sonarFrameTimer=0;
		sonarIdle=true;
		pulsePhase=0;
		hoveredAction=-1;
		hoveredBoat=-1;
		actionPending=false;
		// Sprite choice follows shop upgrades, the second upgrade taking priority; mode 0 always
		// uses the plain sprite.
		if(GameApp.frontEnd.shopScreen==null) {
			currentBoatSprite=mapBoatSprite;
		} else if(ShopScreen.hasSpecialSecond()) {
			currentBoatSprite=fastBoatSprite;
		} else if(ShopScreen.hasSpecialFirst()) {
			currentBoatSprite=midBoatSprite;
		} else {
			currentBoatSprite=mapBoatSprite;
		}
		if(GameSettings.gameMode==0) {
			currentBoatSprite=mapBoatSprite;
		}
	}
	public final void buildMenus() {
		BitmapFont font=ScreenStack.fontSmallTight;
		playButton.controlImage=new TextImage(ScreenStack.font,""+MultiLingual.get(119)+"");
		helpButton.controlImage=new TextImage(font,""+MultiLingual.get(123)+"");
		quitButton.controlImage=new TextImage(font,""+MultiLingual.get(122)+"");
		// Layout runs after the text images are set, so control sizes come from the new text.
		menuScreen.layout();
	}
	public final void initMenus() {
		buildMenus();
		menuScreen.addControl(playButton);
		menuScreen.addControl(helpButton);
		menuScreen.addControl(quitButton);
		menuScreen.clipRect.w=(short)BaseScreen.displayWidth;
		menuScreen.clipRect.x0=0;
		// Centres the menu vertically, using the height that the layout above computed.
		menuScreen.clipRect.y0=(short)((BaseScreen.displayHeight-menuScreen.clipRect.h)/2);
		menuScreen.controlHandler=this;
		GameLogic.layoutMenu(menuScreen);
		menuScreen.open();
	}
	public final void pushScreen(ScreenLayout screen,boolean do_transition) {
		GameSettings.instance.pushScreen(screen,do_transition);
	}
	/**
	 * On the pause menu, the help button clears the paused flag, and the quit button sets
	 * exitRequested, which switches paint and process to the exit confirmation.
	 */
	public final void controlExecuted(ScreenLayout scene,GuiControl button) {
		if(scene==menuScreen) {
			if(button==helpButton) {
				paused=false;
			}
			if(button==quitButton) {
				exitRequested=true;
			}
		}
	}
	public final void initPanels() {
		// Both panels get the same rectangle and localized text; paint only shows bottomPanel, and
		// only while actionPending is set.
		topPanel.cellRows=1;
		topPanel.clipRect.x0=0;
		topPanel.clipRect.w=(short)BaseScreen.displayWidth;
		topPanel.clipRect.y0=(short)BaseScreen.getScaledY(100);
		topPanel.clipRect.h=(short)(ScreenStack.fontSmall.getFontHeight()*6);
		bottomPanel.cellRows=1;
		bottomPanel.clipRect.x0=0;
		bottomPanel.clipRect.w=(short)BaseScreen.displayWidth;
		bottomPanel.clipRect.y0=(short)BaseScreen.getScaledY(100);
		bottomPanel.clipRect.h=(short)(ScreenStack.fontSmall.getFontHeight()*6);
		topPanel.textLayout.clearText();
		topPanel.textLayout.formatText(ScreenStack.fontSmall,""+MultiLingual.get(113)+"");
		topPanel.textLayout.formatText(ScreenStack.fontSmall,""+MultiLingual.get(114)+"");
		topPanel.layout();
		bottomPanel.textLayout.clearText();
		bottomPanel.textLayout.formatText(ScreenStack.fontSmall,""+MultiLingual.get(116)+"");
		bottomPanel.layout();
	}
	public final void open() {
		// Resets the frame clock so the first delta excludes the time the screen was closed.
		Application.timeLastFrame=System.currentTimeMillis();
		// close() drops the map image, so it is reloaded here.
		if(lakeImage==null) {
			lakeImage=ImageSet.loadImage("/lakemap.png");
		}
		spriteSheet.reloadImages();
		// Mode 0 uses mask 4, which disables every barrier; otherwise the mask is the current
		// round, and a full reset happens only when the round timer has run out.
		if(GameSettings.gameMode==0) {
			setZoneMask(4);
			boatVelX=0;
			boatVelY=0;
		} else {
			setZoneMask(GameSequence.round);
			if(GameLogic.timeLeft==0) {
				resetState();
				boatVelX=0;
				boatVelY=0;
			}
		}
		visibleBoatCount=0;
		boatInRange=false;
		resetBoats();
	}
	/**
	 * Frees image memory while the screen is not shown; open() reloads it.
	 */
	public final void close() {
		lakeImage=null;
		spriteSheet.unloadImages();
	}
	public final void layout() {
	}
	/**
	 * Pixels on the map border always count as blocked.
	 */
	public final boolean isBlocked(int x,int y) {
		if(x<=0||x>=mapWidth-1||y<=0||y>=mapHeight-1) {
			return true;
		}
		int cellX=x/heightMapScale;
		int cellY=y/heightMapScale;
		// Bits are row-major, with each row's cell count rounded up. For example, width 250 and
		// scale 4 give 62+1 = 63 cells per row, so pixel (10,9) maps to cell (2,2) and bit 2+2*63
		// = 128.
		int rowCells=mapWidth/heightMapScale;
		int extra=mapWidth%heightMapScale==0?0:1;
		return heightMap.isBitSet(cellX+cellY*(rowCells+extra));
	}
	public final void paint(Graphics graphics) {
		int camX=fromFixed(cameraX);
		int camY=fromFixed(cameraY);
		int boatScreenX=fromFixed(boatX-cameraX);
		// The boat sprite is raised by the bob offset, while boatTop keeps the unbobbed y for the
		// sonar ring.
		int boatScreenY=fromFixed(boatY-cameraY-turnRate);
		int boatTop=fromFixed(boatY-cameraY);
		// Anchor 20 is Graphics.TOP|LEFT, so the map is drawn shifted by the camera.
		graphics.drawImage(lakeImage,-camX,-camY,20);
		if(paused) {
			drawBoats(graphics);
			if(!exitRequested) {
				GameSettings.instance.drawMenuItems(graphics,activeScreen);
				activeScreen.paint(graphics);
			}
		} else {
			drawRipples(graphics);
			drawPings(graphics);
			// While the sonar is enabled, it overrides the idle flag that steering clears, so the
			// ring keeps drawing while the boat moves.
			if(sonarActive) {
				sonarIdle=true;
			}
			if(sonarIdle) {
				graphics.setColor(172546);
				graphics.drawArc(boatScreenX-(sonarRadius>>1),boatTop-(sonarRadius>>1)+0,sonarRadius,sonarRadius,0,360);
				if(sonarActive) {
					sonarSprite.drawImage(graphics,sonarFrame,boatScreenX-(sonarSprite.getRectWidth(sonarFrame)>>1),boatScreenY-(sonarSprite.getRectHeight(sonarFrame)>>1));
					// On even timer ticks the ring grows by a step that shrinks to 1. For example,
					// it goes 4, 7, 9, 10, 11 and so on, then resets to 4 with step 3 once it
					// reaches 32.
					if(sonarFrameTimer%2==0) {
						if(sonarRadius<rippleMaxSize) {
							sonarRadius+=rippleStepSize;
							if(rippleStepSize>1) {
								rippleStepSize--;
							}
						} else {
							sonarRadius=rippleMinSize;
							rippleStepSize=3;
						}
					}
					// The timer counts 0 to 9, so the sonar sprite advances one of its 8 frames
					// every 10 paints.
					if(sonarFrameTimer>8) {
						if(sonarFrame<7) {
							sonarFrame++;
						} else {
							sonarFrame=0;
						}
						sonarFrameTimer=0;
					} else {
						sonarFrameTimer++;
					}
				}
			}
			// Moves the intensity 50 to 255 and back in steps of 5; it takes 41 steps each way.
			if(pulseDirection==0) {
				if(pulseAlpha<255) {
					pulseAlpha+=5;
				} else {
					pulseDirection=1;
				}
			} else if(pulseAlpha>50) {
				pulseAlpha-=5;
			} else {
				pulseDirection=0;
			}
			visibleBoatCount=0;
			for(int k=0;k<8;k++) {
				// A spot is skipped while its type's zone barrier is active.
				if(!zoneActive[boatType[k]]) {
					int blipRadius;
					int blipColorSeed;
					if(k==hoveredBoat) {
						// By operator precedence this is BASE+((PULSE+PULSE*sin)>>1), so the
						// radius swings between BASE and BASE+PULSE as the sine runs from -1 to 1.
						blipRadius=fromFixed(SELECTED_BASE+(SELECTED_PULSE+fixedMul(SELECTED_PULSE,FixedPoint.sinLut(pulsePhase))>>1));
						blipColorSeed=65280;
					} else {
						blipRadius=fromFixed(BLIP_BASE+(BLIP_PULSE+fixedMul(BLIP_PULSE,FixedPoint.sinLut(pulsePhase))>>1));
						blipColorSeed=16734976;
					}
					int blipX=boatPosition[k][0]-camX;
					int blipY=boatPosition[k][1]-camY;
					int half=boatSize/2;
					// Without the sonar, every visible spot gets a square and a pulsing ring; with
					// it, only the hovered spot is drawn and counted.
					if(!sonarActive)
					{
						graphics.setColor(16711680);
						graphics.fillRect(blipX-2,blipY-2,5,5);
						graphics.setColor(blipColorSeed);
						graphics.drawArc(blipX-blipRadius,blipY-blipRadius+0,blipRadius<<1,blipRadius<<1,0,360);
					} else if(k==hoveredBoat) {
						graphics.setColor(pulseAlpha,0,0);
						// The circle has a diameter of half of boatSize and is offset by half of
						// that to centre it on the spot.
						graphics.fillArc(blipX-(half>>1)+1,blipY-(half>>1)+1,half,half,0,360);
						graphics.setColor(pulseAlpha,pulseAlpha,pulseAlpha);
						graphics.drawArc(blipX-(half>>1),blipY-(half>>1)+0,half,half,0,360);
						boatInRange=true;
						visibleBoatCount++;
					}
				}
			}
			// When no spot was drawn, boatInRange clears, which lets process advance the idle
			// counter.
			if(visibleBoatCount==0) {
				boatInRange=false;
			}
			drawBoats(graphics);
			currentBoatSprite.drawImage(graphics,boatFrame,boatScreenX-(currentBoatSprite.getRectWidth(boatFrame)>>1),boatScreenY-(currentBoatSprite.getRectHeight(boatFrame)>>1));
			int labelY=BaseScreen.getScaledY(220);
			// The hovered spot's type shows a zone title and the HUD; otherwise a touched barrier
			// shows its own name.
			if(hoveredAction!=-1) {
				GameLogic.drawCentered(graphics,ScreenStack.font,zoneName(hoveredAction),labelY);
				GameApp.gameScreen.drawHud(graphics,true);
			} else if(hoveredZone!=-1) {
				GameLogic.drawCentered(graphics,ScreenStack.font,boatName(hoveredZone),labelY);
			}
			if(actionPending) {
				bottomPanel.paint(graphics);
			}
			GameApp.gameScreen.drawTimer(graphics);
		}
		GameApp.gameScreen.drawMessage(graphics);
		GameApp.gameScreen.drawScore(graphics);
		if(!paused) {
			int px=BaseScreen.displayWidth-pauseMenuSprite.getRectWidth(0)-halfSonarWidth;
			int py=BaseScreen.displayHeight-pauseMenuSprite.getRectHeight(0)-halfSonarHeight;
			pauseMenuSprite.drawImage(graphics,0,px,py);
			// The pause button's touch area is rebuilt every unpaused frame at the button's
			// current position, padded on each side.
			HitArea.touchAreas[1]=new HitArea(px-halfSonarWidth,py-halfSonarHeight,pauseMenuSprite.getRectWidth(0)+(halfSonarWidth<<1),pauseMenuSprite.getRectHeight(0)+(halfSonarHeight<<1));
		} else if(exitRequested) {
			// Precedence makes this (displayHeight - fontHeight)>>1. For example, 320 and 16 give
			// 152.
			int textY=BaseScreen.displayHeight-ScreenStack.font.getFontHeight()>>1;
			GameLogic.drawCentered(graphics,ScreenStack.fontSmall,""+MultiLingual.get(80)+"",textY);
			short top=(short)BaseScreen.cPointerMenuBarY;
			((ScreenStack)GameSettings.instance).drawButton(graphics,0,""+MultiLingual.get(96)+"",top,GameSettings.instance.menuButtonHeight,0,0);
			((ScreenStack)GameSettings.instance).drawButton(graphics,1,""+MultiLingual.get(97)+"",top,GameSettings.instance.menuButtonHeight,0,1);
		} else {
			short top=(short)BaseScreen.cPointerMenuBarY;
			((ScreenStack)GameSettings.instance).drawButton(graphics,0,""+MultiLingual.get(95)+"",top,GameSettings.instance.menuButtonHeight,0,0);
		}
		// Counts down once per unpaused painted frame, so the intro text shows for 300 such
		// frames.
		if(introCounter>0&&!paused) {
			GameLogic.drawCentered(graphics,ScreenStack.fontSmall,""+MultiLingual.get(117)+"",BaseScreen.displayHeight>>2);
			GameLogic.drawCentered(graphics,ScreenStack.fontSmall,""+MultiLingual.get(118)+"",(BaseScreen.displayHeight>>2)+ScreenStack.font.getFontHeight());
			introCounter--;
		}
	}
	/**
	 * Despite its name, draws each active zone barrier as a dotted line along its segment.
	 */
	private void drawBoats(Graphics graphics) {
		int camX=fromFixed(cameraX);
		int camY=fromFixed(cameraY);
		graphics.setColor(16711680);
		for(int k=0;k<5;k++) {
			if(zoneActive[k]) {
				// The segment start is converted to screen pixels and then to 16.16, so the steps
				// below can add fractional offsets.
				int x=(zoneMin[k][0]-camX)<<16;
				int y=(zoneMin[k][1]-camY)<<16;
				graphics.setColor(16777215);
				int stepX=fixedMul(zoneSlope[k][0],SPLASH_STEP);
				int stepY=fixedMul(zoneSlope[k][1],SPLASH_STEP);
				int steps=zoneSteps[k];
				// A local copy, so advancing the phase per dot gives a wave along the line without
				// changing the field; the field itself moves in updateHeading, which animates the
				// wave.
				int swirlPhase=this.swirlPhase;
				for(int s=0;s<steps;s++) {
					// Each dot moves up to PARTICLE_SCALE (1 pixel) vertically by the sine of its
					// phase.
					int offset=fixedMul(PARTICLE_SCALE,FixedPoint.sinLut(swirlPhase));
					graphics.fillRect(fromFixed(x)-1,fromFixed(y+offset)-1,2,2);
					x+=stepX;
					y+=stepY;
					swirlPhase=(swirlPhase+SWIRL_STEP)&0xFFFFFF;
				}
			}
		}
	}
	public final void process() {
		GameLogic mainMenu=GameApp.gameScreen;
		// While paused, the game doesn't advance; only the exit confirmation keys or the pause
		// menu are handled.
		if(paused) {
			if(exitRequested) {
				if(ScreenLayout.keysDown(32768)) {
					// Progress is saved before leaving only when a choice has been recorded.
					if(GameSettings.lastChoice!=-1) {
						GameApp.saveAll();
					}
					((ScreenStack)GameApp.frontEnd).pushScreen(GameSettings.mainMenu,true);
					paused=false;
					exitRequested=false;
					// Replacing the touch array drops the pause button area set by paint.
					HitArea.touchAreas=new HitArea[2];
				} else if(ScreenLayout.keysDown(65536)) {
					BaseScreen.resetKeys();
					paused=false;
					exitRequested=false;
					updateSonarInput();
					HitArea.touchAreas=new HitArea[2];
				}
			} else {
				activeScreen.process();
				// Clears keys after the menu handles them, so they don't reach the game on resume.
				BaseScreen.resetKeys();
			}
			return;
		}
		// Starts the looping sound if it isn't already playing.
		updateSonarInput();
		if(ScreenLayout.keysPressed(65536)) {
			// Opening the pause menu and then calling updateSonarInput with paused set stops the
			// looping sound.
			pushScene(menuScreen,true);
			paused=true;
			exitRequested=false;
			updateSonarInput();
			HitArea.touchAreas=new HitArea[2];
			return;
		}
		// Counts frames with no spot in range; after 600, spots are randomized again.
		if(idleCounter<600) {
			if(!boatInRange) {
				idleCounter++;
			}
		} else {
			resetBoats();
			System.out.println("RANDOMISE !!");
			idleCounter=0;
		}
		// Order matters: hover detection uses the previous position, physics moves the boat, and
		// the camera then follows the new position.
		tickPings();
		updateRipples();
		updateHeading();
		updatePhysics();
		updateCamera();
		mainMenu.afterUpdateTail();
		if(GameSettings.gameMode==0) {
			if(GameLogic.timeLeft>0) {
				// Subtracts the frame time and clamps at zero. For example, 30 left with a 50 ms
				// frame gives 0.
				GameLogic.timeLeft=0>GameLogic.timeLeft-Application.lastFrameTime?0:GameLogic.timeLeft-Application.lastFrameTime;
			} else if(hoveredAction<0) {
				// After time runs out in this mode, spot type 0 is used when nothing is hovered;
				// updateHeading overwrites this next frame, so it only matters for a tap in the
				// same frame.
				hoveredAction=0;
			}
			if(ScreenLayout.keysPressed(16)||touchTapped) {
				touchTapped=false;
				if(hoveredAction!=-1) {
					int index=0;
					// Spot types map to game indices one-to-one except 2 and 3, which swap.
					switch(hoveredAction) {
					case 0:
						index=0;
						break;
					case 1:
						index=1;
						break;
					case 2:
						index=3;
						break;
					case 3:
						index=2;
						break;
					case 4:
						index=4;
						break;
					}
					// While firstRun is set, the level opens through openLevelAndStart instead of
					// openGame.
					if(!firstRun) {
						GameApp.frontEnd.openGame(index);
						return;
					}
					GameApp.frontEnd.openLevelAndStart(index);
					return;
				}
			}
		} else {
			GameLogic.stateMachine.updateSlots();
			// When the round timer reaches zero, the round ends and the stack pops back to the
			// course screen.
			if(GameLogic.timeLeft>0) {
				GameLogic.timeLeft=0>GameLogic.timeLeft-Application.lastFrameTime?0:GameLogic.timeLeft-Application.lastFrameTime;
			} else {
				GameSequence.finishRound(false);
				GameApp.gameScreen.requestEnd();
				((ScreenStack)GameSettings.instance).popScreenUntil((ScreenLayout)GameSettings.instance.courseScreen,(ScreenLayout)null);
			}
			if(ScreenLayout.keysPressed(16)||touchTapped) {
				touchTapped=false;
				if(actionPending) {
					GameLogic.stateMachine.catchUpSlots();
					GameApp.gameScreen.requestEnd();
					GameSequence.finishRound(false);
					((ScreenStack)GameSettings.instance).popScreenUntil((ScreenLayout)GameSettings.instance.courseScreen,(ScreenLayout)null);
				}
				if(hoveredAction!=-1) {
					int index=0;
					switch(hoveredAction) {
					case 0:
						index=0;
						break;
					case 1:
						index=1;
						break;
					case 2:
						index=3;
						break;
					case 3:
						index=2;
						break;
					case 4:
						index=4;
						break;
					}
					GameApp.frontEnd.openGame(index);
				}
			} else if(actionPending&&GameLogic.timeLeft<FishingGame.timeThreshold) {
				GameSequence.finishRound(false);
				GameApp.gameScreen.requestEnd();
				((ScreenStack)GameSettings.instance).popScreenUntil((ScreenLayout)GameSettings.instance.courseScreen,(ScreenLayout)null);
			}
		}
	}
	public final void updateSonarInput() {
			if(paused) {
				// Channel 0 carries the looping sound; it stops while paused.
				if(SoundBank.currentSound[0]!=-1) {
					SoundBank.stop(0);
				}
			} else {
				int index=0;
				// Starts sound 5 looping on channel 0 only when sound is on, no pause dialog
				// shows, and the sound isn't already current.
				if(GameSettings.soundOn&&!BaseScreen.pauseDialogShown&&SoundBank.currentSound[0]!=5) {
					SoundBank.play(0,5,true,0);
				}
			}
	}
	public final void pushScene(ScreenLayout scene,boolean pushed) {
		activeScreen=(MenuLayout)scene;
		GameLogic.layoutMenu(activeScreen);
		// Each push starts with the first menu item selected.
		activeScreen.iSelected=0;
		activeScreen.open();
	}
	private void updateHeading() {
		// Both phases advance by frame delta and wrap at 256.0.
		pulsePhase+=fixedMul(PULSE_RATE,Application.fp_deltatime);
		pulsePhase&=0xFFFFFF;
		swirlPhase+=fixedMul(SWIRL_RATE,Application.fp_deltatime);
		swirlPhase&=0xFFFFFF;
		// Hover uses the boat's integer map position; the hovered action is that spot's type.
		hoveredBoat=findBoatAt(fromFixed(boatX),fromFixed(boatY));
		if(hoveredBoat==-1) {
			hoveredAction=-1;
			return;
		}
		hoveredAction=boatType[hoveredBoat];
	}
	/**
	 * Returns the first visible spot, in index order, within the hit distance, comparing squared
	 * map-pixel distances.
	 */
	private int findBoatAt(int x,int y) {
		for(int k=0;k<8;k++) {
			if(!zoneActive[boatType[k]]) {
				int dx=boatPosition[k][0]-x;
				int dy=boatPosition[k][1]-y;
				int dist;
				if((dist=(dx*dx)+(dy*dy))<=HIT_AREA) {
					return k;
				}
			}
		}
		return -1;
	}
	private int findZoneAt(int x,int y,int radius) {
		for(int z=0;z<5;z++) {
			if(!zoneActive[z]) {
				continue;
			}
			int x1=zoneMin[z][0];
			int x2=zoneMax[z][0];
			// The || pairs test x against the smaller and larger endpoint, so this bounding-box
			// check works whichever end is larger.
			if(x>=x1||x>=x2) {
				if(x<=x1||x<=x2) {
					int y1=zoneMin[z][1];
					int y2=zoneMax[z][1];
					if(y>=y1||y>=y2) {
						if(y<=y1||y<=y2) {
							int radiusSq=radius*radius;
							int slopeX=zoneSlope[z][0];
							int slopeY=zoneSlope[z][1];
							int localX=(x-x1)<<16;
							int localY=(y-y1)<<16;
							// Projects the point onto the unit direction to find the nearest point
							// on the line. For example, segment (0,0)-(10,10), point (6,4) and
							// radius 3 give a nearest point near (5,5) and a squared distance well
							// under 9, so the zone is returned.
							int proj=fixedMul(localX,slopeX)+fixedMul(localY,slopeY);
							int nearX=x1+fromFixed(fixedMul(slopeX,proj));
							int nearY=y1+fromFixed(fixedMul(slopeY,proj));
							int ddx=x-nearX;
							int ddy=y-nearY;
							// The first active zone whose box holds the point decides the result;
							// later zones are not checked.
							if(ddx*ddx+ddy*ddy>radiusSq) {
								return -1;
							}
							return z;
						}
					}
				}
			}
		}
		return -1;
	}
	private void updatePhysics() {
		// The bob keeps animating even while an action is pending and movement is frozen.
		turnRate=fixedMul(SPIN_DAMPING,FixedPoint.sinLut(spinAngle));
		spinAngle+=fixedMul(SPIN_RATE,Application.fp_deltatime);
		spinAngle&=0xFFFFFF;
		if(actionPending) {
			return;
		}
		int turn=fixedMul(TURN_RATE,Application.fp_deltatime);
		if(ScreenLayout.keysDown(2)) {
			heading+=turn;
			heading&=0xFFFFFF;
			sonarIdle=false;
		}
		if(ScreenLayout.keysDown(4)) {
			heading-=turn;
			heading&=0xFFFFFF;
			sonarIdle=false;
		}
		if(touchHeld) {
			// Steering aims from the boat's bobbed screen position toward the touch point.
			int dxT=fromFixed(boatX-cameraX);
			int dyT=fromFixed(boatY-cameraY-turnRate);
			int tx=dxT-touchX;
			int ty=dyT-touchY;
			int dist=(int)Math.sqrt(tx*tx+ty*ty);
			// a touch exactly on the boat gives no direction
			if(dist!=0) {
				// Angle comes from asin of |tx|/dist, then quarter turns are added by quadrant:
				// touch right-and-below adds none, right-and-above one, left-and-above two, and
				// left-and-below three.
				heading=FixedPoint.asinLut(fixedDiv(Math.abs(tx)<<16,dist<<16));
				if((tx>0)||(ty>0)) {
					heading+=4194304;
				}
				if((tx>0)) {
					heading+=4194304;
				}
				if((tx>0)&&(ty<0)) {
					heading+=4194304;
				}
			}
		}
		// By precedence this rounds heading/16 to the nearest of 16 sprite directions. For
		// example, heading 224.0 gives (232.0>>4) = 14.5, so frame 14.
		boatFrame=fromFixed(heading+524288>>4);
		boatFrame&=0xF;
		int moveX=0;
		int sinH=0;
		int cosH=0;
		if(ScreenLayout.keysDown(1)||touchHeld) {
			// Velocity is set, not accumulated: heading 0 moves along +y and a quarter turn along
			// +x, at the current speed times delta.
			int speed=fixedMul(currentSpeed(),Application.fp_deltatime);
			sinH=FixedPoint.sinLut(heading);
			cosH=FixedPoint.sinLut(heading+4194304);
			boatVelX=fixedMul(sinH,speed);
			boatVelY=fixedMul(cosH,speed);
			wakeCounter++;
			// Every seventh moving frame, three pings are dropped behind the boat.
			if(wakeCounter>6) {
				wakeCounter=0;
				int px=fromFixed(boatX-fixedMul(sinH,PING_DIST));
				int py=fromFixed(boatY-fixedMul(cosH,PING_DIST));
				addPing(px,py);
				addPing(px,py);
				addPing(px,py);
			}
			moveX=1;
			sonarIdle=false;
		}
		boatX+=boatVelX;
		boatY+=boatVelY;
		int blocked=0;
		if(isBlocked(fromFixed(boatX),fromFixed(boatY))) {
			blocked=1;
		}
		hoveredZone=findZoneAt(fromFixed(boatX),fromFixed(boatY),3);
		if(hoveredZone!=-1) {
			blocked=1;
		}
		// On a blocked cell or a touched barrier, the move is undone and the boat bounces back at
		// a quarter speed. For example, a velocity of 4.0 becomes -1.0.
		if(blocked!=0) {
			boatX-=boatVelX;
			boatY-=boatVelY;
			boatVelX=-boatVelX>>2;
			boatVelY=-boatVelY>>2;
		}
		// Ripples spawn at intervals of accumulated delta, only while the boat is moving and not
		// blocked.
		if(moveX!=0&&blocked==0) {
			rippleTimer+=Application.fp_deltatime;
			if(rippleTimer>=RIPPLE_INTERVAL) {
				rippleTimer=0;
				spawnRipple(boatX-fixedMul(sinH,PING_DIST),boatY-fixedMul(cosH,PING_DIST),heading,sinH,cosH);
			}
		}
		// Keeps the sprite's half-size inside the map edges.
		int halfW=currentBoatSprite.getRectWidth(boatFrame)>>1<<16;
		int halfH=currentBoatSprite.getRectHeight(boatFrame)>>1<<16;
		int maxX=(mapWidth<<16)-halfW;
		int maxY=(mapHeight<<16)-halfH;
		if(boatX<halfW) {
			boatX=halfW;
		} else if(boatX>maxX) {
			boatX=maxX;
		}
		if(boatY<halfH) {
			boatY=halfH;
		} else if(boatY>maxY) {
			boatY=maxY;
		}
		// Drag applies every frame, so the boat glides to a stop after input ends.
		boatVelX=fixedMul(boatVelX,DRAG);
		boatVelY=fixedMul(boatVelY,DRAG);
	}
	private int currentSpeed() {
		if(GameSettings.gameMode==0) {
			// Speed scales with map width, so crossing the map takes the same time at any map
			// size.
			return scaleX(BASE_SPEED);
		}
		if(ShopScreen.hasSpecialSecond()) {
			return scaleX(TOP_SPEED);
		}
		if(ShopScreen.hasSpecialFirst()) {
			return scaleX(MID_SPEED);
		}
		return scaleX(BASE_SPEED);
	}
	private void updateCamera() {
		// Centres the camera on the boat and clamps it to the map edges.
		int mapW=(mapWidth-BaseScreen.displayWidth)<<16;
		int mapH=(mapHeight-BaseScreen.displayHeight)<<16;
		cameraX=boatX-(BaseScreen.displayWidth>>1<<16);
		cameraY=boatY-(BaseScreen.displayHeight>>1<<16);
		if(cameraX<0) {
			cameraX=0;
		} else if(cameraX>mapW) {
			cameraX=mapW;
		}
		if(cameraY<0) {
			cameraY=0;
		} else if(cameraY>mapH) {
			cameraY=mapH;
		}
	}
	/**
	 * Takes the first free slot with ±3 pixels of jitter; when all 10 are busy, the ping is
	 * dropped.
	 */
	private void addPing(int x,int y) {
		for(int k=0;k<10;k++) {
			if(pingLife[k]<=0) {
				pingX[k]=x+FishingGame.randomRange(-3,3);
				pingY[k]=y+FishingGame.randomRange(-3,3);
				pingLife[k]=10;
				return;
			}
		}
	}
	private void tickPings() {
		// Lives drop once every third call, so a ping lasts 30 frames.
		if(++pingTimer>2) {
			pingTimer=0;
			for(int k=0;k<10;k++) {
				if(pingLife[k]>0) {
					pingLife[k]--;
				}
			}
		}
	}
	private void drawPings(Graphics graphics) {
		// Resets a clip that ImageSequence left set, so pings anywhere on screen can draw.
		if(ImageSequence.clipSet) {
			graphics.setClip(0,0,BaseScreen.displayWidth*2,BaseScreen.displayHeight*2);
			ImageSequence.clipSet=false;
		}
		int camX=fromFixed(cameraX);
		int camY=fromFixed(cameraY);
		for(int k=0;k<10;k++) {
			if(pingLife[k]>0) {
				int color;
				// Colour fades with life/10 (655360 is 10.0). For example, life 5 blends halfway.
				graphics.setColor(GfxUtils.lerpColour(color=fixedDiv(pingLife[k]<<16,655360),1847870,11587839));
				graphics.fillRect(pingX[k]-camX,pingY[k]-camY,1,1);
			}
		}
	}
	public final void spawnRipple(int x,int y,int heading,int dirX,int dirY) {
		// Overwrites the oldest slot in the ring buffer.
		int slot=rippleIndex;
		rippleIndex++;
		if(rippleIndex==16) {
			rippleIndex=0;
		}
		// The position is 16.16 here, so PING_JITTER adds up to ±2 pixels.
		rippleOrigin[slot][0]=x+FishingGame.randomRange(-PING_JITTER,PING_JITTER);
		rippleOrigin[slot][1]=y+FishingGame.randomRange(-PING_JITTER,PING_JITTER);
		// The heading direction is kept for the collision probes in rippleHitsWater.
		rippleVelocity[slot][0]=dirX;
		rippleVelocity[slot][1]=dirY;
		rippleLife[slot]=RIPPLE_LIFE;
		rippleRadius[slot]=RIPPLE_MIN;
		// Converts heading plus three quarter turns from 256 units to degrees, then adds ±90 of
		// random spread. For example, heading 0 gives 192*360/256 = 270.
		rippleAngle[slot]=fromFixed(heading+12582912)*360>>8;
		rippleAngle[slot]+=FishingGame.randomRange(-90,90);
		rippleHit[slot]=false;
	}
	public final void updateRipples() {
		int frameMs=Application.fp_deltatime;
		for(int k=0;k<16;k++) {
			if(rippleLife[k]>0) {
				rippleLife[k]-=frameMs;
				if(rippleLife[k]<0) {
					rippleLife[k]=0;
				} else {
					// While a ripple lives, its hit state is recomputed every frame, which freezes
					// its drawn radius.
					rippleHit[k]=rippleHitsWater(k);
				}
			}
		}
	}
	public final void drawRipples(Graphics graphics) {
		if(ImageSequence.clipSet) {
			graphics.setClip(0,0,BaseScreen.displayWidth*2,BaseScreen.displayHeight*2);
			ImageSequence.clipSet=false;
		}
		for(int k=0;k<16;k++) {
			if(rippleLife[k]>0) {
				// Progress runs 0 to 1 as life drains; unfrozen ripples grow from 2 to 20 pixels.
				// For example, halfway gives 2+18*0.5 = 11 pixels.
				int progress=65536-fixedDiv(rippleLife[k],RIPPLE_LIFE);
				int x=fromFixed(rippleOrigin[k][0]-cameraX);
				int y=fromFixed(rippleOrigin[k][1]-cameraY);
				int radiusFixed;
				if(rippleHit[k]) {
					radiusFixed=rippleRadius[k];
				} else {
					radiusFixed=fixedMul(RIPPLE_MAX-RIPPLE_MIN,progress)+RIPPLE_MIN;
					rippleRadius[k]=radiusFixed;
				}
				int radius=fromFixed(radiusFixed);
				int color=GfxUtils.lerpColour(progress,8438015,1847870);
				int angle=rippleAngle[k];
				graphics.setColor(color);
				// Draws a 120-degree arc centred on the ripple's angle.
				graphics.drawArc(x-radius,y-radius+0,radius<<1,radius<<1,angle-60,120);
			}
		}
	}
	/**
	 * Returns true when a probe at the current radius hits a blocked cell: ahead first, then to
	 * one side, then to the other.
	 */
	private boolean rippleHitsWater(int k) {
		int progress=rippleRadius[k];
		int x=rippleOrigin[k][0];
		int y=rippleOrigin[k][1];
		int dx=rippleVelocity[k][0];
		int dy=rippleVelocity[k][1];
		for(int step=0;step<3;step++) {
			int nx=x+fixedMul(dx,progress);
			int ny=y+fixedMul(dy,progress);
			if(isBlocked(fromFixed(nx),fromFixed(ny))) {
				return true;
			}
			if(step==0) {
				// Rotates the direction a quarter turn for the second probe; step 1 negates it for
				// the third.
				int tmp=-dx;
				dx=dy;
				dy=tmp;
			} else if(step==1) {
				dx=-dx;
				dy=-dy;
			}
		}
		return false;
	}
	/**
	 * Returns the localized name for a spot type, or an empty string for any other index.
	 */
	public static final String zoneName(int index) {
		switch(index) {
		case 0:
			return ""+MultiLingual.get(102)+"";
		case 1:
			return ""+MultiLingual.get(103)+"";
		case 2:
			return ""+MultiLingual.get(104)+"";
		case 3:
			return ""+MultiLingual.get(105)+"";
		case 4:
			return ""+MultiLingual.get(106)+"";
		default:
			return "";
		}
	}
	/**
	 * Returns the localized name for a barrier zone, or an empty string for any other index.
	 */
	private String boatName(int index) {
		switch(index) {
		case 0:
			return ""+MultiLingual.get(107)+"";
		case 1:
			return ""+MultiLingual.get(108)+"";
		case 2:
			return ""+MultiLingual.get(109)+"";
		case 3:
			return ""+MultiLingual.get(110)+"";
		case 4:
			return ""+MultiLingual.get(111)+"";
		default:
			return "";
		}
	}
	public static final void restoreZones() {
		for(int k=0;k<5;k++) {
			zoneActive[k]=zoneDefault[k];
		}
	}
	public static final void clearZones() {
		for(int k=0;k<5;k++) {
			zoneActive[k]=false;
		}
	}
	/**
	 * Mask n disables zones 0 to n and enables the rest, mask 4 disables all, and any other value
	 * leaves the set unchanged.
	 */
	public static final void setZoneMask(int mask) {
		switch(mask) {
		case 0:
			zoneActive[0]=false;
			zoneActive[1]=true;
			zoneActive[2]=true;
			zoneActive[3]=true;
			zoneActive[4]=true;
			break;
		case 1:
			zoneActive[0]=false;
			zoneActive[1]=false;
			zoneActive[2]=true;
			zoneActive[3]=true;
			zoneActive[4]=true;
			break;
		case 2:
			zoneActive[0]=false;
			zoneActive[1]=false;
			zoneActive[2]=false;
			zoneActive[3]=true;
			zoneActive[4]=true;
			break;
		case 3:
			zoneActive[0]=false;
			zoneActive[1]=false;
			zoneActive[2]=false;
			zoneActive[3]=false;
			zoneActive[4]=true;
			break;
		case 4:
			zoneActive[0]=false;
			zoneActive[1]=false;
			zoneActive[2]=false;
			zoneActive[3]=false;
			zoneActive[4]=false;
			break;
		default:
			break;
		}
	}
	public static final void clearFlags() {
		for(int k=0;k<8;k++) {
			boatFlags[k]=false;
		}
	}
	public static final void onTouchPressed(int x,int y) {
		// While paused, a press only goes to the active menu.
		if(paused) {
			activeScreen.down();
			return;
		}
		// A second press within 500 ms of the previous one counts as a tap, which process
		// consumes.
		if((System.currentTimeMillis()-lastTouchTime)<500L) {
			touchTapped=true;
		}
		// Marks the next drag event to be ignored, as onTouchDragged expects.
		touchReleased=true;
		touchX=x;
		touchY=y;
		touchHeld=true;
		lastTouchTime=System.currentTimeMillis();
		HitArea.clearHits();
	}
	public static final void onTouchDragged(int x,int y) {
		if(paused) {
			return;
		}
		// Drags move the steering target only from 200 ms after the press, and never on the first
		// drag event after it.
		if(!touchReleased&&(System.currentTimeMillis()-lastTouchTime)>=200L) {
			touchX=x;
			touchY=y;
		} else {
			touchReleased=false;
		}
	}
	public static final void onTouchReleased(int x,int y) {
		if(paused) {
			return;
		}
		// Releasing stops touch steering and movement in updatePhysics.
		touchHeld=false;
		touchX=x;
		touchY=y;
	}
	// 16.16 fixed-point multiply
	private static int fixedMul(int a,int b) {
		return ((a^b)&0x8000000)!=0?-(int)((long)-a*b>>16):(int)((long)a*b>>16);
	}
	// 16.16 fixed-point divide
	private static int fixedDiv(int a,int b) {
		// Shifts the numerator in 64 bits before dividing; a zero divisor throws
		// ArithmeticException.
		return (int)(((long)a<<16)/b);
	}
	// 16.16 fixed-point to integer, truncating toward zero
	private static int fromFixed(int value) {
		return value<0?-(-value>>16):value>>16;
	}
}
