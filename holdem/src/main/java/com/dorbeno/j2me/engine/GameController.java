/*
 * Drives the in-game screen as a small state machine kept entirely in static fields. update reads
 * the keys once per frame and advances screenState, and paint draws whatever that same state
 * shows. While screenState is 1, update sends keys to the ListMenu on top of the currentMessage
 * stack for card selection, the bet slider or an option menu. It also ticks Game until Game.ready
 * is set and expires timed banners. A separate banner of up to five char lines is filled by the
 * show and set methods and drawn by paint, while saveGameState and loadGameState store Game under
 * a record named by the mode.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FontData;
import unnamed.FontFileReader;
import unnamed.ScreenUtil;

public final class GameController
{
    /**
     * Counts the Game.tick calls made during one synchronous deal in update; it is reset to 0
     * before each deal loop.
     */
    private static int gameStateTimer;
    
    /**
     * Alignment argument passed to font.drawAligned for banner text; it is assigned in the second
     * static block as a scaled 10.
     */
    public static final int TEXT_ROW;

    public static FontFileReader archive;

    /** Sheets of the table art archive, read by PokerGame's loading steps. */
    public static FontData tableCanvas, backgroundCanvas, casinoCanvas, warehouseCanvas, barTransCanvas;

    /** The interface art and the dealing cards, each with its frame table. */
    public static FontFileReader canvasReady, pendingCanvas;

    /** The venue (tournament stage) in play: the background loaded and the stage's opponents. */
    public static int transitionType;

    public static FontFileReader backgroundImage;

    /**
     * Horizontal offset, scaled from 5, at which paint draws player 0's chip stack.
     */
    private static int textIndex;

    /**
     * Horizontal offset, scaled from 8, passed to Game.drawHeader for the stack amount text.
     */
    private static int textDirection;

    /**
     * Top of a stack of ListMenus: each one is created with the previous top as its parent, and
     * pop returns that parent, so popping until null empties the stack.
     */
    private static ListMenu currentMessage;

    /**
     * The type last given to showMessage, or -1 once cleared; queueMessage pads the line count
     * only when this is 0 or more.
     */
    private static byte messageKind;

    /**
     * Five banner slots, of which the first messageCount are in use; setMessageTable and
     * queueMessage both index into it directly.
     */
    private static char[][] messageLines;

    private static byte[] messageData;

    /**
     * Absolute time in milliseconds at which update clears the banner, or -1 for a banner with no
     * expiry.
     */
    private static long messageExpireTime;

    public static boolean messageTimed;

    private static byte messageCount;

    private static byte blinkCounter;

    private static long blinkTime;
    
    public static boolean messageActive;
    
    public static FontFileReader pendingData, loadedData;

    private static FontData bgImage;

    /**
     * 0 idle, 1 playing, 2 after the exit key, 3 after game state 2 (update turns it into 0 on the
     * next call), 4 waiting for a key before returning to 0.
     */
    public static byte screenState;

    private static byte[] mainMenuButtonData = new byte[] { 0, 0, 5, 0, 1, -1, -1, -1, -1 };

    /**
     * One set of four unscaled (x, y) pairs.
     */
    public static final short[][][] buttonPositions;

    /**
     * Each row holds the archive path and the sheet name that loadBackground reads; the third
     * column is not read in this class.
     */
    private static String[][] backgroundTable;
    
    private static FontData currentArchive;    
    
    public static FontData gameOverCanvas, gameOverCanvasAlt, tableData, tableDataAlt, spareData;

    private static final String[] MODE_NAMES;

    public static byte currentGameState;

    static
    {
      short[] listColumns = { 2, 2, 3 };
      short[] listX = { (short) ScreenUtil.scaleX(240), (short) ScreenUtil.scaleX(258), (short) ScreenUtil.scaleX(254) };
      short[] listY = { (short) ScreenUtil.scaleY(148), (short) ScreenUtil.scaleY(150), (short) ScreenUtil.scaleY(155) };
      int[] menuOrder = { 0, 2, 4, 1, 3 };

      // Both offsets are scaled here, before any paint call uses them.
      textIndex = ScreenUtil.scaleX(5);
      textDirection = ScreenUtil.scaleX(8);

      byte[] chipColors = { -1, 0, -1, 1, -1, -1, -1 };

      new Vector(8);

      byte[][] menuOptionFlags = new byte[][] { { 0, 1, 0, 0, 12 }, {  2,  3,  0,  18,  22 }, 
              {  4,  5,  0,  23,  27 }, {  6,  7,  0,  30,  34 }, { 8, 9, 0, 39, 48 }, 
              {  10,  11,  0,  51,  53 }, {  12,  13,  0,  57,  61 }, { 14, 15, 0,  64,  67 }, 
              {  16,  17,  0,  69,  73 }, {  18,  19,  0,  75,  80 } };

      int[] chipDenominations = new int[] { 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 250000, 500000, 1000000 };

      buttonPositions = new short[][][] { { { (short) 75, (short)200 }, {(short) 185,(short)200 }, {(short)295,(short)200}, {(short)405,(short)200} } };

      short[][] animFrames = new short[][] { { 70 }, { 65 }, { 0 }, { 50 }, { 0 }, { 0 }, { 0 } };
     
      backgroundTable = new String[][] { { "/background1.is", "bg-pool", "table1" },
              { "/background2.is", "bg-warehouse", "table2" },
              { "/background3.is", "bg-casino", "table3" }, 
              { "/background4.is", "bg-reece", "table4" }};

      gameOverFrame = 0;
      
      MODE_NAMES = new String[]{ "GAME_QUICK", "GAME_TOURN" };

      screenState = 0;
      // Five slots, so setMessageTable accepts at most five labels and queueMessage at most index
      // 4.
      messageLines = new char[5][];
    }

    static
    {
      // Assigned in a second static block, which runs after the first in textual order.
      TEXT_ROW =  ScreenUtil.scaleX(10);
    }

    /**
     * Runs one frame for the current screenState and returns the state after the frame, so callers
     * can react to transitions such as 3 or 4.
     */
    public static int update()
    {
        int keysPressed = Device.getKeys();
    
        switch(screenState)
        {
            case 0:
                break;

            case 1:
                if (  Game.debugMode )
                    Device.pressSoftKeys(65568);

                long currentTime;
                if (messageTimed)
                {	
                    currentTime = System.currentTimeMillis();
                   
                	// Each expiry of blinkTime steps the counter down once; for example 4 becomes
                	// 3, which is odd, so the next step comes after 50 ms, and 3 becomes 2, which
                	// gives 150 ms.
                	if (blinkCounter > 0 && currentTime >= blinkTime)
                    {
                       if ((--blinkCounter & 1) == 1)
                            blinkTime = currentTime + 50;
                        else
                            blinkTime = currentTime + 150;
                    }
                    // A value of -1 fails the first test, so banners without a duration stay until
                    // something clears them.
                    if ((messageExpireTime >= 0) && (messageExpireTime < currentTime))
                    	clearMessages();
                }
               
                char[] label;
                
                // Game state 2 ends play: the menu stack and the players are cleared, and the
                // frame stops here without ticking.
                if (Game.gameState == 2){
                    screenState = 3;
                    resetAll();
                    System.gc();
                    break;
                }

               if (Game.gameState == 8 && currentMessage != null){
                	currentMessage = null;
                } 
                
                if (messageActive)
                {
                	if(PokerGame.isSelectPressed())
                    {
                    	closeMessage();
                    }
                }

                if (currentMessage != null)
                {
                	// In game state 9 the player picks a card: the highlighted card's faceUp is
                	// cleared before the key moves the cursor and set again on the new index, so
                	// only the current card is raised.
                	if (Game.gameState == 9 )
                    {
                		if ((keysPressed & 0xc050) != 0){ 
                			Game.players[0].hand.getCard(currentMessage.selectedIndex).faceUp = 0;
                			currentMessage.handleKey(16400, 32832, keysPressed);
                        Game.players[0].hand.getCard(currentMessage.selectedIndex).faceUp = 1;
                        Game.players[0].hand.selectedCard =  (byte)currentMessage.selectedIndex;
                        Game.players[0].hand.holdTimer =  0;
                    	}
                		else if (PokerGame.isSelectPressed() )
                        {
                    		// Select discards the highlighted card, drops the menu and sets
                    		// selectedCard to -2.
                    		Game.players[0].hand.discard(currentMessage.selectedIndex);
                    		currentMessage = null;
                    		
                            Game.players[0].hand.selectedCard = -2;
                        }
                        else if (Game.players[0].hand.holdTimer < maxChargeStep)
                        {
                        	// With no key, holdTimer grows each frame; at a scale of 1 this is 4
                        	// per frame (0, 4, 8, 12, 16), and it stops once it reaches 16.
                        	Game.players[0].hand.holdTimer += chargeStep;
                        }
                    }
                    else if(!(Game.players[0].active) && !Game.fastForward)
                    {
                    	// Starting a deal runs Game.tick synchronously, blocking here until the
                    	// game state becomes 7 or 8. fastForward (every wait ends at once) is set around the loop so
                    	// other code can tell the deal is in progress.
                    	if (PokerGame.isSelectPressed() || Device.isKeyDown(8448))
                        {
                            Device.clearKeys();
                            Game.fastForward = true;
                            showScreen(4, -1);
                            PokerGame.repaintScreen();

                            gameStateTimer = 0;

                            currentMessage = null;

                            // run the game until the deal has finished
                            while (Game.gameState != 8 && Game.gameState !=7)
                            {
                            	Thread.yield();
                                Game.tick();
                                gameStateTimer++;
                            }

                            Device.redraw = true;
                            Game.fastForward = false;
                        }
                    }
                    else if (Game.activeMenu != null)
                    {
                        // Slider menu: Select sets autoRaise and pops the whole stack, Back pops
                        // one level, and any other key may return a new slider label to show.
                        if (PokerGame.isSelectPressed())
                        {
                            Game.autoRaise = true;
                            Game.activeMenu = null;

                            while ((currentMessage = currentMessage.pop()) != null);

                            PokerGame.setHintId(7);
                            clearMessages();
                        }
                        else if (PokerGame.isBackPressed())
                        {
                            Game.activeMenu = null;
                            currentMessage = currentMessage.pop();

                            PokerGame.setHintId(7);
                            clearMessages();
                        }
                        else if ((label = Game.formatSlider(keysPressed)) != null)
                            Game.activeMenu.setLabel(0, label);
                    }
                   else
                    {
                        // Any other menu moves its cursor with the same key masks used for card
                        // selection.
                        currentMessage.handleKey(16400, 32832, keysPressed);

                        if (PokerGame.isSelectPressed())
                        {
                            Device.clearKeys();

                            // Stores the chosen index in Game.pendingMenuChoice. For indexes 0 and 1 the menu
                            // is closed with hint 7; any other index leaves the menu open and
                            // shows hint 8.
                            if ((Game.pendingMenuChoice = currentMessage.selectedIndex) < 2)
                            {
                                currentMessage = currentMessage.pop();
                                PokerGame.setHintId(7);
                            }
                            else
                                PokerGame.setHintId(8);
                        }
                    }
                }
               
                // The exit key is honoured only while no result is shown; Game.ready then halts
                // the per-frame ticking below.
                if (!PokerGame.showResult && Device.isKeyDown(262144) )
                {
                   Player2.register(Game.players[0]);
                	
                	screenState = 2;
                    
                    Device.clearKeys();
                    Game.ready = true;
                }

                // Game advances one tick per update call until ready is set.
                if (!Game.ready)
                    Game.tick();

                break;

            case 2:
                break;

            case 3:
                screenState = 0;
                break;

            case 4:

                if (Device.isKeyDown(327712))
                	screenState = 0;
                
                break;
        }

        return screenState;
    }

    /**
     * Clears the banner and resets Game before entering state 1 with ready false, so the next
     * update starts ticking a fresh game.
     */
    public static void enterGame()
    {
        clearMessages();

        Game.clearState();
        Game.setPaused(false);
        Game.configure(true, false);
        Game.setLocked(false);
        PokerGame.resetAnimation();
        Game.ready = false;
        screenState = 1;
    }

    /**
     * Re-enters state 1 with ticking enabled, without resetting Game or the banner.
     */
    public static void resetGameFlags()
    {
        Game.ready = false;

        screenState = 1;
    }

    /**
     * Draws only in state 1; the other states leave the screen to other code.
     */
    public static void paint(Graphics g)
    {
        switch(screenState)
        {
            case 0:

                break;

            case 1:
                Game.paintGame(g);

                if (!PokerGame.showResult)
                {
                    char[] label;

                    // Places the stack 2 pixels above the status bar plus one font extent.
                    int y = Device.statusY - PokerGame.font.maxExtent - 2;

                    Game.players[0].stack.draw(g, textIndex, y);

                    Game.drawHeader(g, Game.players[0].stack.amountText, textDirection, Game.headerY, 0xFFFFFFFF, 2, 20);

                    if (messageTimed)
                    {
                        boolean toggle = (blinkCounter & 1) == 0;
                        int alignY = TEXT_ROW;
                        int rowHeight = 20;
                        int i;
                        int y2 = PokerGame.font.maxExtent;
                        if (messageLines[0] != null && toggle)
                        	PokerGame.font.drawAligned(g, messageLines[0], alignY, 0, rowHeight);

                        if (messageLines[1] != null)
                        	PokerGame.font.drawAligned(g, messageLines[1], alignY, y2, rowHeight);

                        if (alignY > TEXT_ROW)
                        {
                            alignY = Device.lastRow - 1;
                            rowHeight = 24;
                        }

                        // Lines from index 2 up are drawn one font extent lower per index.
                        for (i = 2; i < messageCount; i++)
                            if (messageLines[i] != null && (i != 0 || toggle)){
                            	PokerGame.font.drawAligned(g, messageLines[i], alignY, i * y2, rowHeight);
                            }}
                    else if ((label = Game.readText()) != null)
                    	PokerGame.font.drawAligned(g, label, TEXT_ROW, 0, 20);

                    // The black band is twice the image height and centred vertically;
                    // gameOverFrame cycles 0 to 20, and frames 5 and 13 show the on image (as does
                    // every frame if the off image failed to load), so the sign flickers at the
                    // repaint rate.
                    if (showGameOver)
                    {
                        g.setColor(0);
                        g.fillRect(0, ((((ScreenUtil.screenHeight) - (gameOverOnImage.getHeight() << 1))) >>1), ScreenUtil.screenWidth, gameOverOnImage.getHeight() << 1);
                        if((gameOverOffImage !=null) && ( gameOverFrame != 5 && gameOverFrame != 13)){
                        	g.drawImage(gameOverOffImage,ScreenUtil.screenWidth >> 1, ScreenUtil.screenHeight >> 1, 3);
                        }else{
                        	 g.drawImage(gameOverOnImage,ScreenUtil.screenWidth >> 1, ScreenUtil.screenHeight >> 1, 3);
                        }
                        
                        if (gameOverFrame <20 )
                        	gameOverFrame++;
                        else
                        	gameOverFrame = 0;
                    }

                    y = Device.statusY - PokerGame.font.averageHeight;

                   Game.paintOverlay(g);
                    
                    // The menu is drawn last so it sits above the table, the banner and the
                    // overlay.
                    if(currentMessage != null)
                    	currentMessage.paintCurrent(g, PokerGame.font, Device.panelX, y, 0x11);
                }

                break;

            case 2:
                break;
        }
    }

    /**
     * Disposes of the previous fonts and drops every reference, then collects garbage before
     * opening the new archive, so that two sets of art are never held at once; index must be 0 to
     * 3.
     */
    public static void loadBackground(int index)
    {
    	String bgFileName = backgroundTable[index][0];
        String bgTableName = backgroundTable[index][1];
        
        if(Game.titleFont != null)
    		Game.titleFont.dispose();

        if(Game.overlayFont != null)
    		Game.overlayFont.dispose();
        
        currentArchive = null;
        Game.titleFont = null;
        bgImage = null;
        Game.overlayFont = null;
        System.gc();
       
       archive = new FontFileReader( bgFileName, true);
       
       currentArchive = archive.loadSheet( bgTableName);
       gameOverOnImage = FontFileReader.loadImage("/gameover_on.png");
       gameOverOffImage = FontFileReader.loadImage("/gameover_off.png");
       
       Game.titleFont = currentArchive;
       Game.overlayFont = null;
       
       try
       {
    	   Game.tableBounds[0] = 480;
       	   Game.maxY =  Game.baseY + ScreenUtil.scaleY(138);
       }
       catch (Exception e)
       {
    	   System.out.println("CRAPOLA");
       }

       // Table width is taken from frame 0 of the newly loaded sheet, so titleFont must be set
       // first.
       Game.tableBounds[1] = Game.titleFont.frameWidth(0);
       Game.tableBounds[2] = 0;
    }

    /**
     * Pushes a menu of the given type onto the stack; a hintId of 0 or less keeps the current
     * hint.
     */
    public static ListMenu showScreen(int type, int hintId)
    {
    	if (hintId > 0){
    		PokerGame.setHintId(hintId);
    	}

        return currentMessage = ListMenu.create(PokerGame.text, type, ListMenu.altDefs[type], currentMessage);
    }

    /**
     * Sets hint 7 and pushes a menu built from the labels.
     */
    public static ListMenu showLines(char[][] labels, int hintId)
    {
    	PokerGame.setHintId(7);
        return currentMessage = ListMenu.fromLabels(labels, currentMessage, 1);
    }

    /**
     * Pushes a single-label menu holding text and sets hint 8.
     */
    public static ListMenu showText(char[] text, int hintId)
    {
        PokerGame.setHintId(8);
        currentMessage = ListMenu.fromLabels(null, currentMessage, 0);
        currentMessage.setLabel(0, text);
        return currentMessage;
    }
    
    /**
     * Shows the banner with no expiry; type 4 starts the lose sound and type 3 the win sound.
     */
    public static void showMessage(int type, char[] text1, char[] text2)
    {
        messageKind = (byte)type;

        setMessageLines(text1, text2, -1);
        if (type == 4)
            SoundFx.startSound(SoundFx.loseSound);

        else
        {
            if (type == 3)
                SoundFx.startSound(SoundFx.winSound);
            else if (type == 0)
                SoundFx.startSound(null);
        }
    }

    /**
     * A null string leaves its banner slot empty; the banner is cleared 3000 ms later by update.
     */
    public static void showTimedMessage(String text1, String text2, long duration)
    {
        char label2[];
        label2 = null;
        char label1[] = null;
        if (text1 != null)
            label1 = text1.toCharArray();

        if (text2 != null)
            label2 = text2.toCharArray();

        setMessageLines(label1, label2, 3000);
    }

    /**
     * messageTimed is set even with no expiry, since paint uses it to decide whether to draw the
     * banner at all.
     */
    private static void setMessageTimer(long duration)
    {
        messageTimed = true;

        if (duration > 0)
            messageExpireTime = System.currentTimeMillis() + duration;

        else
            messageExpireTime = -1;
    }

    /**
     * Any old banner is cleared first; the count is 2 only when a second label exists, and
     * otherwise it is 1, even for a null first label.
     */
    public static void setMessageLines(char[] label1, char[] label2, long duration)
    {
        if (messageCount > 0)
            clearMessages();

        messageLines[0] = label1;
        messageLines[1] = label2;
        messageCount = (byte)(label2 != null ? 2 : 1);

        setMessageTimer(duration);
    }

    /**
     * Copies up to five labels into the banner with no expiry; a sixth would overflow
     * messageLines.
     */
    public static void setMessageTable(char[][] labels, byte[] mask, long i)
    {
        if (messageCount > 0)
            clearMessages();

        messageData = null;

        int p;
        for (p = 0; p < labels.length; p++)
            messageLines[p] = labels[p];

        messageCount = (byte)p;
        setMessageTimer(-1);
    }

    /**
     * Resets the banner but leaves messageActive, which closeMessage also clears.
     */
    public static void clearMessages()
    {
        messageKind = -1;

        for (int i = 0; i < messageLines.length; i++)
            messageLines[i] = null;

        messageCount = 0;
        messageTimed = false;
        blinkCounter = 0;
        messageData = null;
    }

    /**
     * Adds the prompt line below the banner. After showMessage with two lines, the count is padded
     * from 2 to 3, the prompt lands at index 3, and the count becomes 4. messageActive then blocks
     * further calls until Select in update calls closeMessage.
     */
    public static void queueMessage()
    {
        if (messageActive)
            return;

        if (messageKind >= 0)
            while (messageCount < 3)
                messageCount++;
        messageLines[messageCount++] = PokerGame.text.getChars(2);
        setMessageTimer(-1);
        messageActive = true;
    }

    public static void closeMessage()
    {
        Device.clearKeys();
        messageActive = false;
        clearMessages();
    }

    public static boolean isMessageActive()
    {
        return messageActive;
    }

    /**
     * Pops every menu until the stack is empty, then drops the players.
     */
    public static void resetAll()
    {
        if (currentMessage != null)
            while ((currentMessage = currentMessage.pop()) != null);

        if (Game.players != null)
            Game.clearPlayers();

        System.gc();
    }

    /**
     * Only indexes 0 and 1 exist.
     */
    public static String getModeName(int index)
    {
        return MODE_NAMES[index];
    }

    public static void saveGameState()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        Game.saveTo(dos);

        // The save is keyed by the current mode name. loadGameState reads the same key and record
        // 1, so both must agree on Game.gameMode.
        RecordStoreUtil.writeRecord(MODE_NAMES[Game.gameMode], 1, baos.toByteArray());
    }

    /**
     * Returns false when no record exists and otherwise returns what Game.loadFrom reports.
     */
    public static boolean loadGameState()
    {
        byte[] data;
        if ((data = RecordStoreUtil.readRecord(MODE_NAMES[Game.gameMode], 1)) == null)
            return false;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        return Game.loadFrom(dis);
    }
    
    /**
     * Limit and per-frame increment for holdTimer during card selection, both scaled vertically.
     */
    private static byte maxChargeStep = (byte)ScreenUtil.scaleY(16);
    
    private static byte chargeStep = (byte)ScreenUtil.scaleY(4);
    
    public static boolean showGameOver = false;
    
    public static int gameOverFrame = 0;

    private static Image gameOverOnImage;

    private static Image gameOverOffImage;
}
