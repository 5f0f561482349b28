package com.dorbeno.j2me.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Drawable;


import unnamed.OperatorConfig;
import unnamed.Renderer;
import unnamed.ScaledCanvas;
import unnamed.ImageBank;

public final class GameController implements Drawable {
  public static boolean loadingScreen;
  private static boolean reloadPending = false;

  public static byte currentState;
  private static byte nextState;
  public static BitmapFont headerFont;
  public static BitmapFont bodyFont;
  private static Image touchUpImage;
  private static Image touchDownImage;
  private static Image touchLeftImage;
  private static Image touchRightImage;
  private static Image touchSelectImage;
  private static Image touchHashImage;
  private static Image touchStarImage;
  private static final int bottomY;
  private static int padX;
  private static int padY;
  public static final int[][] touchRegions;
  public static boolean stateChanged;
  public static TextBuffer text;
  private static Image logoImage;
  private static int operatorMode;
  private static int platformResult;
  private static Image titleImage;
  private static Image splashImage;
  public static boolean fullMode;
  private static MenuEntry currentMenu;
  private static byte loadStep;
  private static byte drawnStep;
  public static byte backgroundIndex;

  private static byte[][] cursorMap;
  private static char[] nameChars;
  public static String playerName = "YOU";
  public static boolean musicEnabled = true;

  public static byte cursorIndex = 0;

  public static short[] pressTimers = new short[2];
  private static boolean nameEntered;
  private static boolean tutorialSeen;
  public static byte languageIndex = -1;

  public static boolean[] unlocked = new boolean[7];
  private static boolean menuReady;
  public static int soundLevel = 0;
  /** The music track saved when the game is paused (GameCanvas). */
  public static int lastValue;
  /** Read and set by the in-game controller (Hud). */
  public static boolean done, fading;
  public static int pendingSlot = -1;
  private static FixedPoint fixedPadX = FixedPoint.parse("0.042");
  private static FixedPoint fixedPadY = FixedPoint.parse("0.333");
  private static int msgOffsetX;
  private static int msgY;
  private static FixedPoint fixedBaseY = FixedPoint.parse("0.850");
  private static int titleY;
  public static int lineHeight;
  public static int gridLeft = 280;
  public static int gridTop = 210;
  public static int leftRegionX;
  public static int leftRegionY;
  public static int rightRegionX;
  public static int rightRegionY;
  private static String scoreText;
  private static short[] messageIds;
  private static char[] infoText;
  private static int infoScrollY;
  private static int infoTextHeight;
  private static char[] promptText;
  private static char[][] listLines;
  private static int layoutMode;
  private static byte returnState;
  private static byte returnStateAlt;
  private static BitmapFont currentFont;
  private static int scrollMargin;
  private static int scrollOffset;
  private static int[] lineX;
  private static int[] lineFlags;
  private static int savedCursor;
  private static FixedPoint fixedTitleFactor = FixedPoint.parse("0.094");
  private static int promptY;
  private static int promptX;
  private static int footerY;
  public static int dialogWidth;
  private static int[] dialogRows;
  public static int[] dialogCols;
  private static FixedPoint fixedXFactor = FixedPoint.parse("0.155");
  private static FixedPoint fixedYFactor = FixedPoint.parse("0.055");
  private static int[] dialogSpacing = new int[]{4, 4};

  static final int[] dialogPad = new int[]{4, 8};
  private static Card[][] dealerLayout = new Card[][]{
      {new Card(0, 8), new Card(0, 9), new Card(0, 10), new Card(0, 11), new Card(0, 12)},
      {new Card(3, 2), new Card(3, 3), new Card(3, 4), new Card(3, 5), new Card(3, 6)},
      {new Card(1, 11), new Card(3, 11), new Card(0, 11), new Card(2, 11), new Card(2, 1)},
      {new Card(1, 8), new Card(0, 8), new Card(2, 8), new Card(3, 12), new Card(2, 12)},
      {new Card(2, 8), new Card(2, 11), new Card(2, 0), new Card(2, 4), new Card(2, 5)},
      {new Card(3, 5), new Card(2, 6), new Card(1, 7), new Card(2, 8), new Card(0, 9)},
      {new Card(3, 3), new Card(0, 3), new Card(2, 3), new Card(1, 9), new Card(0, 12)},
      {new Card(1, 12), new Card(0, 12), new Card(3, 1), new Card(2, 1), new Card(3, 9)},
      {new Card(1, 10), new Card(0, 10), new Card(0, 0), new Card(2, 6), new Card(3, 7)},
      {new Card(2, 12), new Card(3, 1), new Card(1, 2), new Card(3, 3), new Card(0, 4)}};
  private static Card[][] playerLayout = new Card[][]{
      {new Card(3, 3), new Card(3, 2), new Card(3, 1), new Card(3, 0), new Card(3, 12)},
      {new Card(1, 3), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
      {new Card(1, 4), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
      {new Card(1, 4), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
      {new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12)},
      {new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12)},
      {new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0)},
      {new Card(1, 5), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
      {new Card(1, 5), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
      {new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12)},
      {new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12)},
      {new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0)}};
  private static int[] dealerIds = new int[]{14, 366, 16, 342, 340, 365, 20, 369, 22, 345};
  private static int[] playerIds = new int[]{415, 416, -1, -1, -1, -1, -1, -1, -1, -1, -1, 417};
  private static int[] activeIds;
  private static Card[][] activeCards;
  private static char[][] activeTexts;
  private static FixedPoint fixedTopFactor = FixedPoint.parse("0.175");
  private static int totalHeight;
  public static byte nameStep;
  private static Image maleImage;
  private static Image femaleImage;
  private static final int[] genreIds;
  private static String[][] pakFiles;
  private static String[] operatorMenuKeys;

  public static boolean start() {
    nextState = 1;
    return true;
  }

  public static void setNextState(byte s) {
    nextState = s;
  }

  public static int getCurrentState() {
    return currentState;
  }

  public static void changeState() {
    if (currentState == nextState) return;

    if (nextState < 0) {
      return;
    }

    switch (nextState) {
      case 0:
      case 1:
      case 2:
      case 11:
      case 12:
      case 13:
      case 18:
      case 21:
        break;

      case 3:
        loadStep = 0;
        break;

      case 4:
        {
          closeMenu();
          currentMenu = null;
          Hud.releaseAll();
          titleImage = null;
          splashImage = null;
          openMenu(GameCanvas.operatorEnabled ? 23 : 24);
          GameState.profile = new Player(0, -1, GameState.getPlayerName(0), GameState.getPlayerNameChars(), false);
        }
        break;

      case 5:
        currentMenu = null;
        Sound.play(null);
        switch (GameState.mode) {
          case 0:
            for (int i = 17; i < 22; i++) {
              applySetting(i);
            }
            GameState.reset();
            loadingScreen = true;
            break;

          case 1:
            if (fullMode) {
              GameState.buyIn = 40000;
              GameState.blinds[0] = 500;
              GameState.blinds[1] = 1000;
              GameState.difficulty = 0;
              GameState.tableFlags = 8207;
              GameState.playerCount = 5;
              GameState.autoBlinds = true;
              GameState.totalChips = 1000000;
              backgroundIndex = 0;
            } else {
              for (int i = 9; i < 17; i++) {
                applySetting(i);
              }
            }
            if (!fullMode) GameState.totalChips = GameState.playerCount * GameState.buyIn;
            GameState.handCount = 0;
            GameState.reset();
            loadingScreen = true;
            break;

          case 2:
            GameState.difficulty = 0;
            GameState.tableFlags = 8207;
            GameState.reset();
            loadingScreen = true;
            break;

          case 3:
            GameState.seatCount = 6;
            GameState.reset();
            loadingScreen = true;
            break;
        }

        if (GameState.mode == 2) {
          Hud.beginRound();
        } else {
          Hud.loadTables(1);
          Hud.level = 1;
          Hud.beginRound();
        }

        System.gc();
        Thread.yield();
        break;

      case 6:
        if (GameState.gameInProgress) currentMenu = MenuEntry.load(text, 27, MenuEntry.itemTable[27], null);
        else currentMenu = MenuEntry.load(text, 26, MenuEntry.itemTable[26], null);
        setCursor(4);
        Sound.play(Sound.gameMusic);
        System.gc();
        break;

      case 7:
        MenuEntry.currentItemId = -1;
        MenuEntry.setSlot((byte) 0);
        titleY = FixedPoint.multiply(FixedPoint.fromLong(GameCanvas.screenHeight), fixedBaseY).integerPart();
        Sound.play(Sound.menuMusic);
        break;

      case 8:
        openMenuScreen(1, 4);
        break;

      case 9:
        openMenuScreen(0, 4);
        break;

      case 10:
        infoScrollY = GameCanvas.screenHeight;
        currentMenu = closeMenu();
        MenuEntry.setSlot((byte) -1);
        setCursor(6);
        if (infoText == null) {
          TextBuffer localText = text;
          TextBuffer.clear();

          if (GameCanvas.screenWidth <= 176) {
            TextBuffer.buffer.append('\n');
            TextBuffer.buffer.append("POKERMILLION:");
            TextBuffer.buffer.append('\n');
            TextBuffer.buffer.append("DEAD MONEY");
            TextBuffer.buffer.append('\n');
          } else {
            TextBuffer.buffer.insert(0, localText.getChars(messageIds[0]));
          }

          TextBuffer.buffer.append('\n');
          TextBuffer.buffer.append(localText.getChars(259));
          TextBuffer.buffer.append(' ');
          TextBuffer.buffer.append(GameCanvas.appVersion);
          TextBuffer.buffer.append('\n');

          for (int i = 1; i < messageIds.length; i++) {
            if (messageIds[i] == -1) TextBuffer.buffer.append('\n');
            else {
              if (messageIds[i] == 258) {
                if (GameCanvas.screenWidth <= 176) {
                  TextBuffer.buffer.append('\n');
                  TextBuffer.buffer.append("POKERMILLION:");
                  TextBuffer.buffer.append('\n');
                  TextBuffer.buffer.append("DEAD MONEY");
                }
              } else if (messageIds[i] == 265) {
                if (GameCanvas.screenWidth <= 176) {
                  TextBuffer.buffer.append('\n');
                  TextBuffer.buffer.append("WWW.STUDIO.EXAMPLE");
                }
              } else if (messageIds[i] == 263) {
                if (GameCanvas.screenWidth <= 176) {
                  TextBuffer.buffer.append('\n');
                  TextBuffer.buffer.append("NORTHWIND GAMES");
                  TextBuffer.buffer.append('\n');
                  TextBuffer.buffer.append("2010");
                } else {
                  TextBuffer.buffer.append('\n');
                  TextBuffer.buffer.append("NORTHWIND GAMES 2010");
                }
              } else {
                char[] text = localText.getChars(messageIds[i]);
                bodyFont.wrapText(text, GameCanvas.screenWidth - 40);
                TextBuffer.buffer.append(text);
                TextBuffer.buffer.append('\n');
              }
            }
          }

          infoText = TextBuffer.toChars(TextBuffer.buffer);
          infoTextHeight = bodyFont.measureHeight(infoText, 0, infoText.length);
        }
        break;

      case 14:
        if (!nameEntered) {
          currentMenu = MenuEntry.load(text, 32, MenuEntry.itemTable[32], currentMenu);
          nameStep = 0;
          maleImage = ImageBank.findOrLoadImage("/pc_male.png");
          femaleImage = ImageBank.findOrLoadImage("/pc_female.png");

          if (nameChars == null) {
            nameChars = new char[8];
            char[] defaultName = text.getChars(35);

            for (int i = 0; i < 8; i++) {
              if (i < defaultName.length) {
                nameChars[i] = defaultName[i];
              } else {
                nameChars[i] = ' ';
              }
            }

            playerName = String.valueOf(nameChars).trim();
          }

          setCursor(4);
        }
        break;

      case 15:
        currentMenu = MenuEntry.load(text, 33, MenuEntry.itemTable[33], null);
        setCursor(4);
        break;

      case 16:
        openMenuScreen(8, 4);
        msgOffsetX = FixedPoint.multiply(fixedPadX, FixedPoint.fromLong(GameCanvas.screenWidth)).integerPart();
        msgY = FixedPoint.multiply(fixedPadY, FixedPoint.fromLong(GameCanvas.screenHeight)).integerPart();
        bodyFont.wrapText(text.getChars(151), GameCanvas.screenWidth - (msgOffsetX << 1));
        break;

      case 17:
        GameState.handsPlayed = 0;
        GameState.totalHands = 0;
        RecordStoreUtil.deleteRecord("USER_STATS");
        resetSettings();
        saveSettings();
        RecordStoreUtil.deleteRecord("SETTINGS");
        RecordStoreUtil.deleteRecord("CAREER");

        for (int i = 0; i < 3; i++) {
          RecordStoreUtil.deleteRecord(Hud.gameModeName(i, false));
        }

        RecordStoreUtil.deleteRecord(Hud.gameModeName(1, true));
        GameState.profile = new Player(0, -1, GameState.getPlayerName(0), GameState.getPlayerNameChars(), false);
        break;

      case 19:
        GameState.blinds[1] = 250;
        GameState.difficulty = 0;
        GameState.level = 0;

        for (int i = 9; i < 17; i++) {
          if ((MenuEntry.itemTable[i][0] & 0x4000) != 0) {
            MenuEntry.itemState[i] = MenuEntry.itemTable[i][3];
          } else {
            MenuEntry.itemState[i] = 0;
          }
        }

        currentMenu = MenuEntry.load(text, 36, MenuEntry.itemTable[36], null);
        setCursor(4);
        break;

      case 20:
        menuReady = Hud.hasSave(GameState.setType(GameState.mode), fullMode);
        if (menuReady) {
          if (GameState.mode == 0) {
            currentMenu = MenuEntry.load(text, 31, MenuEntry.itemTable[31], currentMenu);
          } else {
            currentMenu = MenuEntry.load(text, 42, MenuEntry.itemTable[42], currentMenu);
          }

          setCursor(5);
          MenuEntry.currentText = text.getChars(genreIds[GameState.mode]);
        }
        break;

      default:
        return;
    }

    stateChanged = true;
    currentState = nextState;
  }

  public static boolean update() {
    if (GameCanvas.paused && Hud.state != 1) {
      return false;
    }

    changeState();

    switch (currentState) {
      case 0:
        return true;

      case 1:
        ScaledCanvas.updateScale(240, 320);
        headerFont = new BitmapFont("pmfont01");

        String mode = ((MIDlet) GameCanvas.midlet).getAppProperty("Operator-Mode");
        operatorMode = 0;

        if (mode != null) {
          operatorMode = Integer.parseInt(mode);
        }

        titleImage = ImageBank.findOrLoadImage("/ttl_playerone.png");

        try {
          Thread.sleep(2000L);
        } catch (Exception e) {
        }

        if (operatorMode == 3) {
          try {
            String uri;
            if ((uri = ((MIDlet) GameCanvas.midlet).getAppProperty("Operator-Logo")) == null) uri = "gmg.png";
            logoImage = Image.createImage(uri = "/" + uri);
          } catch (Exception e) {
          }
        }

        bodyFont = new BitmapFont("pmfont02");
        currentFont = bodyFont;
        promptY = FixedPoint.multiply(fixedTitleFactor, FixedPoint.fromLong(GameCanvas.screenHeight)).integerPart();
        promptX = FixedPoint.multiply(MenuEntry.marginFactor, FixedPoint.fromLong(GameCanvas.screenWidth)).integerPart();
        dialogWidth = FixedPoint.multiply(fixedXFactor, FixedPoint.fromLong(GameCanvas.screenHeight)).integerPart();
        footerY = FixedPoint.multiply(fixedYFactor, FixedPoint.fromLong(GameCanvas.screenWidth)).integerPart();
        footerY = FixedPoint.multiply(fixedYFactor, FixedPoint.fromLong(GameCanvas.screenWidth >> 1)).integerPart();
        dialogRows = new int[]{24, GameCanvas.screenWidth >> 1};
        dialogCols = new int[]{24, GameCanvas.screenWidth >> 1};
        splashImage = ImageBank.findOrLoadImage("/splash_screen.png");
        MenuEntry.backgroundImage = ImageBank.findOrLoadImage("/menu_screen.png");
        loadStep = 0;
        drawnStep = 0;
        nextState = 2;
        touchUpImage = ImageBank.findOrLoadImage("/touch_up.png");
        touchDownImage = ImageBank.findOrLoadImage("/touch_down.png");
        touchLeftImage = ImageBank.findOrLoadImage("/touch_left.png");
        touchRightImage = ImageBank.findOrLoadImage("/touch_right.png");
        touchSelectImage = ImageBank.findOrLoadImage("/touch_select.png");
        ImageBank.findOrLoadImage("/touch_softkey.png");
        touchHashImage = ImageBank.findOrLoadImage("/touch_hash.png");
        touchStarImage = ImageBank.findOrLoadImage("/touch_star.png");
        return false;

      case 2:
        Hud.spareBgTable = (Hud.menuFile = new ImageBank("/hud-misc.is", true)).getSprite("dealer");
        Hud.spareTable = Hud.menuFile.getSprite("hand");
        loadLanguage(0);
        loadStep++;
        System.gc();
        Thread.yield();

        if (operatorMode == 3) {
          try {
            Thread.sleep(3000L);
          } catch (Exception e) {
          }
        }

        Player.firstNames = TextBuffer.load(GameCanvas.midlet, "/R7.PAK", 0, 76);
        Player.lastNames = TextBuffer.load(GameCanvas.midlet, "/R7.PAK", 1, 76);
        Card.renderer = new ImageBank("/cards.is", true);
        Card.renderer.loadSequences("/cards.is.frm");
        Hud.hudFile = new ImageBank("/uielements.is", true);
        Hud.hudFile.loadSequences("/uielements.is.frm");
        MenuEntry.splatSheet = new ImageBank("/sprsplats.is", true);
        MenuEntry.splatSheet.loadSequences("/sprsplats.is.frm");
        Hud.spareFile = new ImageBank("/dealingcards.is", true);
        Hud.spareFile.loadSequences("/dealingcards.is.frm");

        if ((nameChars = text.getChars(35)) != null) {
          playerName = String.valueOf(nameChars);
        }

        Player.allocateTables(15);
        nextState = 3;
        return false;

      case 3:
        if (loadStep++ != 0) {
          Sound.init();
          resetSettings();
          languageIndex = -1;

          if (!loadSettings()) RecordStoreUtil.deleteRecord("SETTINGS");

          nextState = 9;
        }
        return false;

      case 4:
        handleMenuInput();
        return false;

      case 5:
        tickDown();
        switch (Hud.update()) {
          case 0:
            nextState = 4;
            break;
          case 1:
            break;
          case 2:
            nextState = 6;
            break;
        }
        return false;

      case 6:
        Hud.messageShown = false;
        handleMenuInput();
        return false;

      case 7:
        titleImage = null;

        if (GameCanvas.isKeyHeld(327712)) {
          nextState = 4;
          GameCanvas.clearKey(327712);
          splashImage = null;
        }

        MenuEntry.updateAnimation();
        return false;

      case 8:
        int actKeys = GameCanvas.getPressedKeys();
        tickDown();
        MenuEntry.updateAnimation();
        currentMenu.handleKey(4100, 8448, actKeys);

        if (GameCanvas.consumeKey(327712)) {
          Sound.setVolume(currentMenu.getSelectedIndex(), currentMenu.getSelectedIndex() > 0);
          soundLevel = Sound.getVolume();
          MenuEntry.itemState[2] = currentMenu.getSelectedIndex();
          MenuEntry.itemState[3] = (currentMenu.getSelectedIndex() > 0) ? 1 : 0;
          nextState = 7;
          currentMenu = closeMenu();
        }
        return false;

      case 9:
        logoImage = null;
        actKeys = GameCanvas.getPressedKeys();
        tickDown();
        MenuEntry.updateAnimation();
        currentMenu.handleKey(4100, 8448, actKeys);

        if (GameCanvas.consumeKey(327712)) {
          loadLanguage(currentMenu.getSelectedIndex());
          saveSettings();

          byte selLang = languageIndex;

          ((MIDlet) GameCanvas.midlet).getAppProperty("Midlet-Name");
          String operatorUrl = ((MIDlet) GameCanvas.midlet).getAppProperty("Operator-URL");
          ((MIDlet) GameCanvas.midlet).getAppProperty("Operator-Mode");

          if (operatorMode > 0) {
            if (operatorMode == 1 || operatorMode == 2) {
              GameCanvas.operatorEnabled = true;
            }

            // operator mode 3 only shows the logo and leaves the menu untouched
            if (operatorMode != 3 && GameCanvas.operatorEnabled) {
              TextBuffer.clear();
              if (selLang <= 4) {
                String menuLabel;
                if (OperatorConfig.menuNames[selLang] == "") {
                  menuLabel = ((MIDlet) GameCanvas.midlet).getAppProperty(operatorMenuKeys[selLang]);
                } else {
                  menuLabel = OperatorConfig.menuNames[selLang];
                }

                if (menuLabel != null) {
                  text.setString(97, TextBuffer.fromString(menuLabel.toUpperCase()));
                }

                GameCanvas.operatorUrl = operatorUrl;
              }
            }
          }

          nextState = 8;
        }
        return false;

      case 10:
        MenuEntry.updateAnimation();
        infoScrollY -= 2;

        if (GameCanvas.isKeyHeld(1179648) || infoScrollY + infoTextHeight < 0) {
          GameCanvas.clearKeys();
          nextState = 4;
        }
        return false;

      case 11:
        MenuEntry.updateAnimation();
        tickDown();

        switch (layoutMode) {
          case 0:
          case 2:
          case 3:
            if (GameCanvas.consumeKey(327712)) {
              nextState = returnState;
            }

            if (layoutMode == 3) {
              int textHeight = currentFont.measureHeight(listLines[0], 0, listLines[0].length);

              if (GameCanvas.isKeyHeld(8448)) {
                if (scrollOffset + textHeight > GameCanvas.screenHeight - scrollMargin) {
                  scrollOffset -= ScaledCanvas.mapY(currentFont.getLineHeight());
                }

                GameCanvas.clearKeys();
              } else if (GameCanvas.isKeyHeld(4100)) {
                scrollOffset += ScaledCanvas.mapY(currentFont.getLineHeight());

                if (scrollOffset > scrollMargin) {
                  scrollOffset = scrollMargin;
                }

                GameCanvas.clearKeys();
              }
            }
            break;

          case 1:
            if (GameCanvas.consumeKey(1179648)) {
              nextState = returnStateAlt;
            } else if (GameCanvas.consumeKey(327712)) {
              nextState = returnState;
            }
            break;
        }

        GameCanvas.clearKeys();
        return false;

      case 12:
        MenuEntry.updateAnimation();

        if (GameCanvas.consumeKey(327712)) {
          setCursor(savedCursor);
          currentState = (nextState = returnState);
          MenuEntry.currentSlot = -1;
          MenuEntry.applyLayout(currentMenu);
          GameCanvas.clearKeys();
        }

        if (GameCanvas.isKeyHeld(8448)) {
          if (scrollOffset + totalHeight > GameCanvas.screenHeight - scrollMargin) {
            scrollOffset -= ScaledCanvas.mapY(currentFont.getLineHeight());
          }

          GameCanvas.clearKeys();
        } else if (GameCanvas.isKeyHeld(4100)) {
          scrollOffset += ScaledCanvas.mapY(currentFont.getLineHeight());

          if (scrollOffset > scrollMargin) {
            scrollOffset = scrollMargin;
          }

          GameCanvas.clearKeys();
        }
        return false;

      case 13:
        switch (platformRequest(GameCanvas.operatorUrl)) {
          case 0:
            if (operatorMode == 2) {
              Sound.stopAll();
              Sound.stop(Sound.effects);
              Sound.close();
              requestReload();
              GameCanvas.clearKeys();
              nextState = 4;
              MenuEntry.currentSlot = -1;
              if (currentMenu != null) MenuEntry.applyLayout(currentMenu);
              setCursor(4);
              changeState();
            } else if (operatorMode == 1) {
              ((MIDlet) GameCanvas.midlet).notifyDestroyed();
            }
            break;

          case 1:
            nextState = 0;
            break;

          default:
            GameCanvas.clearKeys();
            nextState = 4;
            MenuEntry.currentSlot = -1;
            if (currentMenu != null) MenuEntry.applyLayout(currentMenu);
            setCursor(4);
            changeState();
            break;
        }

        return false;

      case 14:
        handleNameEntry();
        return false;

      case 15:
        tickDown();
        if ((actKeys = handleMenuInput()) == 224) {
          closeMenu();
          tutorialSeen = true;
          saveSettings();
          nextState = 5;
        }

        return false;

      case 16:
        actKeys = GameCanvas.getPressedKeys();
        tickDown();
        MenuEntry.updateAnimation();
        currentMenu.handleKey(4100, 8448, actKeys);

        if (GameCanvas.consumeKey(327712)) {
          GameState.hintsEnabled = (currentMenu.getSelectedIndex() == 1);
          nextState = 5;
          currentMenu = closeMenu();
        }
        return false;

      case 17:
        nextState = 4;
        return false;

      case 18:
        return false;

      case 19:
        tickDown();
        if ((actKeys = handleMenuInput()) == 224) {
          closeMenu();
          saveSettings();
          nextState = 5;
        }

        return false;

      case 20:
        if (!menuReady) {
          showStartScreen();
        } else {
          if (currentMenu.itemId == 31 || currentMenu.itemId == 42) {
            tickDown();
            actKeys = GameCanvas.getPressedKeys();
            tickDown();
            MenuEntry.updateAnimation();

            if ((actKeys & 0x3104) != 0) {
              currentMenu.handleKey(4100, 8448, actKeys);
            }

            if (isConfirmPressed()) {
              closeMenu();
              nextState = 4;
            } else if (isNoInputPressed()) {
              Sound.playEffect(Sound.clickSound);
              int selIdx;
              if (((selIdx = currentMenu.getTargetId()) & 0x1000) != 0) {
                openMenu(selIdx & 0xfff);
              } else {
                switch (selIdx) {
                  case 109:
                    closeMenu();
                    showStartScreen();
                    break;

                  case 110:
                    closeMenu();
                    TextBuffer.clear();
                    TextBuffer.buffer.insert(0, text.getChars(3));
                    TextBuffer.buffer.append('\n');
                    TextBuffer.buffer.append(text.getChars(9));
                    showDialog(null, TextBuffer.toChars(TextBuffer.buffer), 1, (byte) 21, (byte) 20, dialogWidth,
                        GameCanvas.screenWidth >> 1, 1);
                }
              }
            }
          } else {
            handleMenuInput();
          }
        }

        return false;

      case 21:
        Hud.deleteSave(true);
        showStartScreen();
        return false;

      default:
        return true;
    }
  }

  public static void requestReload() {
    if (currentState == 1 || currentState == 2 || currentState == 3 || currentState == 9 || currentState == 8) {
      return;
    }

    reloadPending = true;
  }

  public static void restoreAudio() {
    if (reloadPending) {
      Sound.stopAll();
      Sound.stop(Sound.effects);
      Sound.close();
      Sound.init();
      Sound.restoreVolume(soundLevel);
      Sound.play(Sound.gameMusic);
      reloadPending = false;
    }
  }

  public static void paint(Graphics g, int w, int h) {
    if (reloadPending) {
      int colorStart = 0;
      int offset = 0;
      Graphics tGraphics = g;
      tGraphics.setClip(offset, offset, w, h);
      Renderer.clipDirty = true;
      tGraphics.setColor(colorStart);

      for (int x = 0; x < w; x += 2) {
        tGraphics.drawLine(offset + x, offset, offset + x + w, w + offset);
      }

      for (int y = 0; y < h; y += 2) {
        tGraphics.drawLine(offset, offset + y, h + offset, offset + y + h);
      }

      Graphics swapG = g;

      if (Renderer.clipDirty) {
        swapG.setClip(0, 0, ScaledCanvas.screenWidth << 1, ScaledCanvas.screenHeight << 1);
        Renderer.clipDirty = false;
      }

      if (bodyFont != null && text != null) {
        int totalStr0Width = bodyFont.measureWidth(text.getChars(108), 0, text.getChars(108).length);
        int total2Width = bodyFont.measureWidth(text.getChars(2), 0, text.getChars(2).length);
        int totalMaxWidth = totalStr0Width > total2Width ? totalStr0Width : total2Width;
        int totalBoxWidth = totalMaxWidth + 16;
        int totalBoxHeight = bodyFont.getMaxHeight() << 1;
        int totalBoxX = (GameCanvas.screenWidth - totalBoxWidth) / 2;
        int totalBoxY = GameCanvas.screenHeight / 2 - bodyFont.getMaxHeight();
        swapG.setColor(13004800);

        swapG.fillRect(totalBoxX, totalBoxY - 6, totalBoxWidth, totalBoxHeight + 8);
        swapG.setColor(16711680);
        swapG.drawRect(totalBoxX, totalBoxY - 6, totalBoxWidth, totalBoxHeight + 8);
        swapG.drawRect(totalBoxX - 1, totalBoxY - 6 - 1, totalBoxWidth + 2, totalBoxHeight + 8 + 2);
        currentFont.drawChars(swapG, text.getChars(108), (GameCanvas.screenWidth - totalStr0Width) / 2, totalBoxY,
            Graphics.TOP | Graphics.LEFT);
        currentFont.drawChars(swapG, text.getChars(2), (GameCanvas.screenWidth - total2Width) / 2, GameCanvas.screenHeight / 2,
            Graphics.TOP | Graphics.LEFT);
      }

      return;
    } else if (loadingScreen) {
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      currentFont.drawChars(g, text.getChars(56), 2, GameCanvas.screenHeight - 32, Graphics.BOTTOM | Graphics.LEFT);

      if (GameState.mode != 2) {
        currentFont.drawChars(g, text.getChars(100 + backgroundIndex), 2, 2, Graphics.TOP | Graphics.LEFT);
      }

      if (GameState.mode == 1 && fullMode) {
        g.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
            Graphics.HCENTER | Graphics.VCENTER);
      }

      return;
    }

    switch (currentState) {
      case 1:
        if (titleImage != null) {
          g.setColor(16777215);
          g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
          g.drawImage(titleImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;

      case 2:
        if (drawnStep < loadStep) {
          switch (loadStep) {
            case 0:
              g.setColor(16777215);
              g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
              g.drawImage(titleImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
              break;

            case 1:
            case 2:
              if (logoImage != null) g.drawImage(logoImage, GameCanvas.centerX, 0, Graphics.HCENTER | Graphics.TOP);
              break;
          }

          drawnStep = loadStep;
        }
        break;

      case 3:
        if (logoImage != null) g.drawImage(logoImage, GameCanvas.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        break;

      case 4:
        paintMenu(g);
        break;

      case 5:
        Hud.render(g);
        g.drawImage(touchHashImage, rightRegionX + ((48 - touchHashImage.getWidth()) >> 1),
            rightRegionY + ((48 - touchHashImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        g.drawImage(touchStarImage, leftRegionX + ((48 - touchStarImage.getWidth()) >> 1),
            leftRegionY + ((48 - touchStarImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        break;

      case 6:
        MenuEntry.drawBackground(g);

        if (currentMenu != null) {
          currentMenu.paintItems(g, bodyFont, MenuEntry.anchorX, MenuEntry.anchorY, MenuEntry.anchorFlags, false);
        }

        paintOverlay(g);
        break;

      case 7:
        if (splashImage != null) {
          g.setColor(2436135);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

          Renderer.drawRegion(g, splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0,
              splashImage.getWidth(), splashImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER, 0);

          bodyFont.drawString(g, text.getString(2), GameCanvas.screenWidth >> 1, titleY - 6,
              Graphics.HCENTER | Graphics.TOP);
          bodyFont.drawChars(g, text.getChars(11), 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
          g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          paintButtons(g, false, false);
        }
        break;

      case 8:
        paintMenuBase(g);
        break;

      case 9:
        paintMenuBase(g);
        break;

      case 10:
        MenuEntry.drawBackground(g);
        bodyFont.drawChars(g, infoText, GameCanvas.screenWidth >> 1, infoScrollY, Graphics.HCENTER | Graphics.TOP);
        paintOverlay(g);
        break;

      case 11:
        MenuEntry.drawBackground(g);
        MenuEntry.drawLabel(g, promptText, promptX, promptY, Graphics.TOP | Graphics.LEFT);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (GameCanvas.screenHeight <= 260 && layoutMode == 0) {
          layoutMode = 3;
        }

        if (layoutMode == 3) {
          g.setClip(0, scrollMargin, GameCanvas.screenWidth, GameCanvas.screenHeight - (scrollMargin << 1));
        }

        for (int i = 0; i < listLines.length; i++) {
          if (listLines[i] != null) {
            currentFont.drawChars(g, listLines[i], lineX[i], scrollOffset, Graphics.TOP | lineFlags[i]);
          }
        }

        if (layoutMode == 3) {
          g.setClip(clipX, clipY, clipW, clipH);
          currentFont.drawChars(g, text.getChars(281), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - scrollMargin,
              Graphics.HCENTER | Graphics.TOP);
        }

        paintOverlay(g);
        break;

      case 12:
        Card[][] shownCards = activeCards;
        char[][] shownTexts = activeTexts;
        Card[][] cardsRef = shownCards;
        MenuEntry.drawBackground(g);
        MenuEntry.drawLabel(g, promptText, promptX, promptY, Graphics.TOP | Graphics.LEFT);

        int preClipX = g.getClipX();
        int preClipY = g.getClipY();
        int preClipW = g.getClipWidth();
        int preClipH = g.getClipHeight();

        g.setClip(0, scrollMargin, GameCanvas.screenWidth, GameCanvas.screenHeight - (scrollMargin << 1));

        int rowYPos = scrollOffset;
        int colXPos = (GameCanvas.screenWidth >> 1) - ((Card.measureWidth(false) * cardsRef[0].length) >> 1);

        if (cardsRef != null) {
          for (int row = 0; row < cardsRef.length && cardsRef[row] != null; row++) {
            int startX = colXPos;

            for (int col = 0; col < cardsRef[row].length && cardsRef[row][col] != null; col++) {
              cardsRef[row][col].draw(g, startX, rowYPos, true);
              startX += Card.measureWidth(false);
            }

            rowYPos += Card.getCardHeight();

            if (shownTexts[row] != null) {
              currentFont.drawChars(g, shownTexts[row], GameCanvas.screenWidth >> 1, rowYPos,
                  Graphics.HCENTER | Graphics.TOP);
              rowYPos += currentFont.measureHeight(shownTexts[row], 0, shownTexts[row].length)
                  + currentFont.getLineHeight();
            }
          }
        }

        g.setClip(preClipX, preClipY, preClipW, preClipH);
        currentFont.drawChars(g, text.getChars(281), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - scrollMargin,
            Graphics.HCENTER | Graphics.TOP);
        paintOverlay(g);
        break;

      case 14:
        if (currentMenu != null && !nameEntered) {
          int nameY = MenuEntry.anchorY;
          int nameX = (GameCanvas.screenWidth >> 1) + MenuEntry.iconOffset;
          int nameHeight = currentFont.getLineHeight() - 2;

          if (GameCanvas.screenHeight <= 220) {
            nameY = MenuEntry.titleBottom + bodyFont.getLineHeight() + 9;
          }

          int nameRectY = nameY + 4;

          if (paintMenu(g)) {
            int gender;

            if ((gender = MenuEntry.itemState[22]) == 0) {
              if (maleImage != null) g.drawImage(maleImage, 56, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else if (femaleImage != null) {
              g.drawImage(femaleImage, 56, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (nameStep == 1) {
              g.setColor(0);
              g.fillRect(nameX - 4, nameRectY, 92, nameHeight);
              g.setColor(16777215);
              g.drawRect(nameX - 4, nameRectY, 92, nameHeight);
              currentFont.drawChars(g, nameChars, nameX, nameY, Graphics.TOP | Graphics.LEFT);
            } else {
              if (currentMenu.getTargetId() == 223) {
                g.setColor(MenuEntry.slotColor);
                g.fillRect(nameX - 160, nameRectY, 240, nameHeight);
              }

              currentFont.drawString(g, playerName, nameX, nameY, Graphics.TOP | Graphics.LEFT);
            }
          }
        }

        if (nameStep == 1) {
          int gridRowY = 210;
          g.setColor(15658734);

          for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 10; col++) {
              scoreText = "" + GameCanvas.keyboardLayout[row][col];
              int squareX = 280 + (col << 5);
              int squareY = gridRowY;
              g.drawRect(squareX, squareY, 32, 32);
              bodyFont.drawChars(g, scoreText.toCharArray(), squareX + 16 - (bodyFont.stringWidth(scoreText) >> 1),
                  squareY + 16 - (bodyFont.getMaxHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }

            gridRowY += 32;
          }
        }

        break;

      case 15:
      case 19:
        paintMenu(g);
        break;

      case 16:
        paintMenuBase(g);
        bodyFont.drawChars(g, text.getChars(151), msgOffsetX, msgY, Graphics.TOP | Graphics.LEFT);
        break;

      case 20:
        paintMenu(g);
        break;
    }
  }

  private static void openMenuScreen(int type, int cursorType) {
    currentMenu = null;
    currentMenu = MenuEntry.load(text, type, MenuEntry.itemTable[type], null);
    setCursor(4);
  }

  private static void paintMenuBase(Graphics g) {
    MenuEntry.drawBackground(g);

    if (currentMenu != null) {
      currentMenu.paintItems(g, bodyFont, MenuEntry.anchorX, MenuEntry.anchorY, MenuEntry.anchorFlags, false);
    }

    paintOverlay(g);
  }

  public static void setCursor(int newCursor) {
    for (int i = 0; i <= 1; ++i) {
      byte cmd = cursorMap[newCursor][i];

      if (cmd >= 0 && cmd != cursorMap[cursorIndex][i] && (cursorMap[newCursor][2] & 1) != 0) {
        pressTimers[i] = (short) Hud.hudFile.current.getMaxExtentY(cmd);
      } else {
        pressTimers[i] = 0;
      }
    }

    cursorIndex = (byte) newCursor;
  }

  private static void tickDown() {
    for (int i = 0; i <= 1; ++i) {
      if (pressTimers[i] > 0) {
        pressTimers[i] -= 4;
        if (pressTimers[i] < 0) pressTimers[i] = 0;
      }
    }
  }

  public static boolean isConfirmPressed() {
    return (getDirectionCode(0) == 1 && GameCanvas.consumeKey(131072))
        || (getDirectionCode(1) == 1 && GameCanvas.consumeKey(262144));
  }

  public static boolean isNoInputPressed() {
    return GameCanvas.consumeKey(65568) ||
        (getDirectionCode(1) == 0 && GameCanvas.consumeKey(262144)) ||
        (getDirectionCode(0) == 0 && GameCanvas.consumeKey(131072));
  }

  public static int getCursorAction(int index) {
    return cursorMap[cursorIndex][index];
  }

  private static int getDirectionCode(int dir) {
    int action = getCursorAction(dir);

    switch (action) {
      case 0:
        return 0;

      case '0':
      case '\u0001':
        return 1;

      case '2':
        return 2;
    }

    return -1;
  }

  public static void paintOverlay(Graphics g) {
    if (cursorMap[cursorIndex] == null) return;

    int baseY = GameCanvas.screenHeight;
    int leftFrame = cursorMap[cursorIndex][0];

    if (leftFrame >= 0) {
      if (leftFrame == 50 && languageIndex > 0) {
        leftFrame += languageIndex;
      }

      Hud.hudFile.current.paintFrameIfVisible(g, leftFrame, 1, baseY + pressTimers[0], Graphics.BOTTOM | Graphics.LEFT);
    }

    int rightFrame = cursorMap[cursorIndex][1];

    if (rightFrame >= 0) {
      if (rightFrame == 50 && languageIndex > 0) {
        rightFrame += languageIndex;
      }

      Hud.hudFile.current.paintFrameIfVisible(g, rightFrame, GameCanvas.screenWidth - 1, baseY + pressTimers[1],
          Graphics.BOTTOM | Graphics.RIGHT);
    }

    paintButtons(g, false, false);

    if (Hud.messageShown) {
      char[] stateChar = text.getString(2).toCharArray();
      int stateWidth = bodyFont.measureWidth(stateChar, 0, text.getString(2).length());
      int stateX = (GameCanvas.screenWidth >> 1) - stateWidth / 2;
      int stateY = (GameCanvas.screenHeight >> 1) - (bodyFont.getLineHeight() << 1);
      g.setColor(0);
      g.fillRect(stateX - 3, stateY + 1, stateWidth + 6, bodyFont.getLineHeight() + 2);
      bodyFont.drawString(g, text.getString(2), stateX, stateY, Graphics.TOP | Graphics.LEFT);
    }
  }

  public static void repaintNow() {
    GameCanvas.instance.repaint();
    GameCanvas.instance.serviceRepaints();
  }

  public static void saveSettings() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      if (nameChars != null) {
        dos.writeByte(playerName.length());
        dos.writeUTF(playerName);
      } else {
        dos.writeByte(0);
      }

      dos.writeBoolean(nameEntered);
      dos.writeBoolean(tutorialSeen);

      for (int i = 0; i < 43; i++) {
        dos.writeInt(MenuEntry.itemState[i]);
      }

      for (int i = 0; i < 7; i++) {
        dos.writeBoolean(unlocked[i]);
      }
    } catch (Exception ioe) {
    }

    RecordStoreUtil.saveRecord("SETTINGS", 1, baos.toByteArray());
  }

  private static boolean loadSettings() {
    byte[] data = null;

    if ((data = RecordStoreUtil.loadRecord("SETTINGS", 1)) == null) {
      return false;
    } else {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);

      try {
        byte ns;

        if ((ns = dis.readByte()) > 0) {
          playerName = dis.readUTF();
          nameChars = new char[8];

          for (int i = 0; i < 8; i++) {
            nameChars[i] = ' ';
          }

          playerName.getChars(0, playerName.length(), nameChars, 0);
        }

        nameEntered = dis.readBoolean();
        tutorialSeen = dis.readBoolean();

        for (int i = 0; i < 43; i++) {
          MenuEntry.itemState[i] = dis.readInt();
        }

        for (int i = 0; i < 7; i++) {
          unlocked[i] = dis.readBoolean();
        }

        return true;
      } catch (Exception ioe) {
        return false;
      }
    }
  }

  private static void paintButtons(Graphics g, boolean showDebug, boolean showOverlay) {
    int iconWidth = touchUpImage.getWidth();
    int iconHeight = touchUpImage.getHeight();
    int iconOffsetX = (48 - iconWidth) >> 1;
    int iconOffsetY = (48 - iconHeight) >> 1;

    g.setColor(8947848);

    g.drawRect(touchRegions[3][0], touchRegions[3][1], 48, 48);
    g.drawImage(touchUpImage, touchRegions[3][0] + iconOffsetX, touchRegions[3][1] + iconOffsetY,
        Graphics.TOP | Graphics.LEFT);

    g.drawRect(touchRegions[4][0], touchRegions[4][1], 48, 48);
    g.drawImage(touchDownImage, touchRegions[4][0] + iconOffsetX, touchRegions[4][1] + iconOffsetY,
        Graphics.TOP | Graphics.LEFT);

    g.drawRect(touchRegions[1][0], touchRegions[1][1], 48, 48);
    g.drawImage(touchLeftImage, touchRegions[1][0] + iconOffsetX, touchRegions[1][1] + iconOffsetY,
        Graphics.TOP | Graphics.LEFT);

    g.drawRect(touchRegions[2][0], touchRegions[2][1], 48, 48);
    g.drawImage(touchRightImage, touchRegions[2][0] + iconOffsetX, touchRegions[2][1] + iconOffsetY,
        Graphics.TOP | Graphics.LEFT);

    g.drawRect(touchRegions[0][0], touchRegions[0][1], 48, 48);
    g.drawImage(touchSelectImage, touchRegions[0][0] + iconOffsetX, touchRegions[0][1] + iconOffsetY,
        Graphics.TOP | Graphics.LEFT);
  }

  private static int handleMenuInput() {
    int menuId = currentMenu.itemId;
    boolean mainMenu = (menuId == 24 || menuId == 23);

    if (mainMenu && Sound.currentTrack == null) {
      Sound.play(Sound.menuMusic);
    }

    if (!Sound.ready) {
      Sound.update();
    }

    int actKeys = GameCanvas.getPressedKeys();
    tickDown();
    MenuEntry.updateAnimation();

    if ((actKeys & 0x3104) != 0 && !currentMenu.handleKey(4100, 8448, actKeys)) {
      adjustValue(currentMenu, actKeys);
      GameCanvas.clearKeys();
    }

    if (isConfirmPressed()) {
      closeMenu();
    } else if (isNoInputPressed()) {
      Sound.playEffect(Sound.clickSound);
      int selectedIndex = currentMenu.getTargetId();

      if (currentMenu.commitSelection()) {
        applySetting(currentMenu.itemId);
        MenuEntry.visited[currentMenu.itemId] = true;
        saveSettings();
        closeMenu();
      } else {
        int target = -1;

        if ((selectedIndex & 0x1000) != 0) {
          openMenu(selectedIndex & 0xfff);
        } else {
          switch (selectedIndex) {
            case 57:
              showDialog(null, text.getChars(3), 1, (byte) 4, (byte) 6, dialogWidth, GameCanvas.screenWidth >> 1, 1);
              break;

            case 96:
              target = 10;
              break;

            case 97:
              showDialog(null, text.getChars(468), 1, (byte) 13, currentState, dialogWidth, GameCanvas.screenWidth >> 1,
                  1);
              break;

            case 98:
              showDialog(null, text.getChars(59), 1, (byte) 0, (byte) 4, dialogWidth, GameCanvas.screenWidth >> 1, 1);
              break;

            case 100:
              char[] gameState100 = formatTemplate(GameState.prizeAmounts[0], text.getChars(1), text.getChars(317),
                  text.getChars(321), text.getChars(325), text.getChars(323));
              showDialog(formatMessage(100), gameState100, 0, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 106:
              char[] gameState106 = formatTemplate(GameState.prizeAmounts[6], text.getChars(319), text.getChars(317),
                  text.getChars(321), text.getChars(325), text.getChars(323));
              showDialog(formatMessage(106), gameState106, 0, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 101:
              char[] gameState101 = formatTemplate(GameState.prizeAmounts[1], text.getChars(1), text.getChars(317),
                  text.getChars(322), text.getChars(325), text.getChars(323));
              showDialog(formatMessage(101), gameState101, 0, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 102:
              char[] gameState102 = formatTemplate(GameState.prizeAmounts[2], text.getChars(1), text.getChars(317),
                  text.getChars(321), text.getChars(325), text.getChars(324));
              showDialog(formatMessage(102), gameState102, 0, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 103:
              char[] gameState103 = formatTemplate(GameState.prizeAmounts[3], text.getChars(1), text.getChars(318),
                  text.getChars(321), text.getChars(326), text.getChars(324));
              showDialog(formatMessage(103), gameState103, 0, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 104:
              char[] gameState104 = formatTemplate(GameState.prizeAmounts[4], text.getChars(1), text.getChars(317),
                  text.getChars(321), text.getChars(325), text.getChars(323));
              showDialog(formatMessage(104), gameState104, 0, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 105:
              char[] gameState105 = formatTemplate(GameState.prizeAmounts[5], text.getChars(320), text.getChars(317),
                  text.getChars(321), text.getChars(325), text.getChars(323));
              showDialog(formatMessage(105), gameState105, 0, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 109:
              currentMenu = null;
              Sound.stopAll();
              Sound.play(null);
              Hud.unpause();
              setCursor((int) Hud.state);
              nextState = 5;
              currentState = 5;
              break;

            case 113:
              TextBuffer.clear();
              TextBuffer.buffer.insert(0, text.getChars(3));
              TextBuffer.buffer.append('\n');
              TextBuffer.buffer.append(text.getChars(6));
              showDialog(null, TextBuffer.toChars(TextBuffer.buffer), 1, (byte) 4, (byte) 6, dialogWidth,
                  GameCanvas.screenWidth >> 1, 1);
              break;

            case 122:
              TextBuffer.clear();
              TextBuffer.buffer.insert(0, text.getChars(3));
              TextBuffer.buffer.append('\n');
              TextBuffer.buffer.append(text.getChars(9));
              showDialog(text.getChars(122), TextBuffer.toChars(TextBuffer.buffer), 1, (byte) 17, (byte) 4,
                  dialogWidth, GameCanvas.screenWidth >> 1, 1);
              break;

            case 158:
              GameState.mode = 0;
              target = 14;
              break;

            case 175:
              GameState.mode = 1;
              fullMode = true;
              target = 14;
              break;

            case 176:
              GameState.mode = 1;
              fullMode = false;
              target = 14;
              break;

            case 205:
              GameState.mode = 2;
              target = 14;
              break;

            case 208:
              char[] paytableTitle = text.getChars(208);
              char[][] paytableRows;

              if (GameCanvas.screenHeight <= 220) {
                paytableRows = new char[2][];
                String handsText = text.getString(282);
                handsText = handsText.substring(0, handsText.length() - 2);
                TextBuffer.clear();
                TextBuffer.buffer.append(handsText.toCharArray());
                TextBuffer.buffer.append(text.getChars(297));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(295));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(283));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(296));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(284));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(298));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(285));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(299));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(286));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(300));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(287));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(301));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(288));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(302));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(289));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(303));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(290));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(304));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(291));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(305));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(292));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(306));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(293));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(307));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(text.getChars(294));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append(text.getChars(308));
                TextBuffer.buffer.append("\n");
                TextBuffer.buffer.append('\n');
                paytableRows[0] = TextBuffer.toChars(TextBuffer.buffer);
                TextBuffer.clear();
                TextBuffer.buffer.append(" ");
                paytableRows[1] = TextBuffer.toChars(TextBuffer.buffer);
              } else {
                paytableRows = new char[2][];
                TextBuffer.clear();
                TextBuffer.buffer.insert(0, text.getChars(282));

                for (int i = 283; i < 295; i++) {
                  if (i != 288 && i != 289) {
                    TextBuffer.buffer.append("\n\n");
                    TextBuffer.buffer.append(text.getChars(i));
                  }
                }

                paytableRows[0] = TextBuffer.toChars(TextBuffer.buffer);
                TextBuffer.clear();
                TextBuffer.buffer.insert(0, text.getChars(297));
                TextBuffer.buffer.append("\n\n");
                TextBuffer.buffer.append(text.getChars(295));
                TextBuffer.buffer.append("\n\n");
                TextBuffer.buffer.append(text.getChars(296));

                for (int i = 298; i < 309; i++) {
                  if (i != 302 && i != 303) {
                    TextBuffer.buffer.append("\n\n");
                    TextBuffer.buffer.append(text.getChars(i));
                  }
                }

                paytableRows[1] = TextBuffer.toChars(TextBuffer.buffer);
              }

              showMultiDialog(paytableTitle, paytableRows, 0, currentState, (byte) -1, dialogWidth, dialogRows,
                  dialogSpacing);
              break;

            case 210:
              showTextBlock((byte) 0, currentState);
              break;

            case 211:
              showTextBlock((byte) 1, currentState);
              break;

            case 213:
              showDialog(text.getChars(213), text.getChars(309), 3, currentState, (byte) -1, dialogWidth, footerY, 4);
              break;

            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
              Hud.pendingGameType = GameState.mode;
              Hud.meterValue = backgroundIndex;
              backgroundIndex = (byte) (selectedIndex - 215);
              GameState.replayMode = true;
              GameState.mode = 3;
              target = 5;
              GameState.reset();
              break;

            case 222:
              char[] helpTitle = text.getChars(222);

              TextBuffer.clear();
              TextBuffer.buffer.insert(0, text.getChars(327));
              TextBuffer.buffer.append(":\n\n");
              TextBuffer.buffer.append(text.getChars(371));

              for (int i = 328; i < 371; i++) {
                TextBuffer.buffer.append("\n\n\n\n\n");
                TextBuffer.buffer.append(text.getChars(i));
                TextBuffer.buffer.append(":\n\n");
                TextBuffer.buffer.append(text.getChars(i + 44));
              }

              TextBuffer.buffer.append(" \n \n");
              showDialog(helpTitle, TextBuffer.toChars(TextBuffer.buffer), 3, currentState, (byte) -1, dialogWidth,
                  footerY, 4);
              break;

            case 420:
              showMultiDialog(text.getChars(420), buildStatsText(), 3, currentState, (byte) -1, dialogWidth,
                  dialogCols, dialogPad);
              break;

            case 421:
              if (GameState.profile == null) {
                showMultiDialog(text.getChars(421), buildStatsText(), 3, currentState, (byte) -1, dialogWidth,
                    dialogCols, dialogPad);
              } else {
                byte returnStateAux = currentState;

                if (GameState.profile != null) {
                  Player remoteProfile = GameState.profile;
                  promptText = text.getChars(421);
                  activeCards = new Card[5][5];
                  activeTexts = new char[5][];

                  for (int i = 0; i < activeCards.length && remoteProfile.history[i] != null; i++) {
                    for (int j = 0; j < activeCards[i].length; j++) {
                      activeCards[i][j] = new Card(remoteProfile.history[i].getCard(j).rank,
                          remoteProfile.history[i].getCard(j).suit);
                    }

                    activeTexts[i] = GameState.getHandName(remoteProfile.history[i].handType);
                  }

                  returnState = returnStateAux;
                  scrollOffset = scrollMargin = FixedPoint.multiply(fixedTopFactor, FixedPoint.fromLong(GameCanvas.screenHeight))
                      .integerPart();
                  MenuEntry.setSlot((byte) -1);
                  savedCursor = cursorIndex;
                  setCursor(4);
                  nextState = 12;
                  totalHeight = 0;

                  for (int i = 0; i < activeCards.length; i++) {
                    totalHeight += Card.getCardHeight();

                    if (activeTexts[i] != null) {
                      totalHeight += currentFont.measureHeight(activeTexts[i], 0, activeTexts[i].length)
                          + currentFont.getLineHeight();
                    }
                  }
                }
              }

              break;

            default:
              return selectedIndex;
          }

          if (target >= 0) {
            nextState = (byte) target;
          }
        }
      }
    }

    return -1;
  }

  public static char[] readSetting(int id, int val, boolean forward, boolean backward) {
    char[] ret = null;
    int[] rd = new int[2];

    switch (id) {
      case 9:
        if ((forward || backward) && val >= 10 && val % 10 == 0) {
          val += forward ? 1 : -1;
        }

        int rVal = GameState.getAmount(val);
        int mBet = GameState.blinds[1] * 40;

        if (rVal < mBet) {
          val = GameState.findAmountIndex(mBet);
        }

        ret = GameState.formatAmount(val);
        break;

      case 10:
        GameState.getBlinds(val, rd);
        ret = GameState.formatBlinds(rd[0], rd[1]);
        break;

      case 14:
        ret = TextBuffer.formatNumber(val);
        break;

      case 18:
        if ((forward || backward) && val >= 10 && val % 10 == 0) {
          val += forward ? 1 : -1;
        }

        ret = GameState.formatAmount(val);
        break;

      case 21:
        ret = TextBuffer.formatNumber(val);
        break;
    }

    if (ret != null) {
      MenuEntry.itemState[id] = val;
    }

    return ret;
  }

  private static void adjustValue(MenuEntry m, int keyMask) {
    int val = MenuEntry.itemState[m.itemId];
    boolean forward = false;
    boolean backward = false;

    if ((keyMask & 0x1004) != 0) {
      forward = true;

      if (val < m.rawData[1]) {
        val++;
      }

      GameCanvas.clearKeys();
    } else if ((keyMask & 0x2100) != 0) {
      backward = true;

      if (val > m.rawData[2]) {
        val--;
      }

      GameCanvas.clearKeys();
    }

    char[] text = readSetting(m.itemId, val, forward, backward);
    MenuEntry.itemLabels[m.itemId] = text;
    m.measure(bodyFont, text);
  }

  private static void applySetting(int id) {
    int val;

    if ((val = MenuEntry.itemState[id]) < 0) {
      val = MenuEntry.itemTable[id][3];
      MenuEntry.itemState[id] = val;
    }

    switch (id) {
      case 2:
        Sound.setVolume(MenuEntry.itemState[id], Sound.musicOn > 0);
        soundLevel = Sound.getVolume();
        break;

      case 3:
        Sound.musicOn = (MenuEntry.itemState[id] > 0) ? 1 : 0;

        if (Sound.musicOn == 1 && Sound.currentTrack == null) {
          Sound.play(Sound.menuMusic);
        } else if (Sound.musicOn == 0 && Sound.currentTrack != null) Sound.play(null);
        break;

      case 4:
        break;

      case 5:
        switch (val) {
          case 0:
            GameState.gameSpeed = 1;
            break;

          case 1:
            GameState.gameSpeed = 2;
            break;

          case 2:
            GameState.gameSpeed = 0;
            break;
        }
        break;

      case 16:
        GameState.showTips = (val == 1);
        break;

      case 19:
        GameState.showTips = (val == 1);
        break;

      case 20:
        switch (val) {
          case 0:
            GameState.tableFlags = 8207;
            break;

          case 1:
            GameState.tableFlags = 4106;
            break;

          default:
            GameState.tableFlags = 0;
            break;
        }
        break;

      case 22:
        musicEnabled = (MenuEntry.itemState[id] == 0);
        break;

      case 6:
        switch (val) {
          case 0:
            GameState.deckStyle = 0;
            break;

          case 1:
            GameState.deckStyle = 1;
            break;

          case 2:
            GameState.deckStyle = 2;
            break;
        }
        break;

      case 7:
        if (val == 3) {
          GameState.themeIndex = 4;
        } else {
          GameState.themeIndex = val;
        }
        break;

      case 9:
        GameState.buyIn = GameState.getAmount(val);
        break;

      case 10:
        GameState.getBlinds(val, GameState.blinds);

        int mBet = GameState.blinds[1] * 40;
        int rVal;

        if ((rVal = GameState.getAmount(MenuEntry.itemState[9])) < mBet) {
          int mRVal = GameState.findAmountIndex(mBet);
          MenuEntry.itemState[9] = mRVal;
          char[] bet = GameState.formatAmount(mRVal);
          MenuEntry.itemLabels[9] = bet;
          applySetting(9);
        }
        break;

      case 11:
        GameState.tableFlags = GameState.tableFlagValues[val];
        break;

      case 12:
        GameState.difficulty = (byte) val;
        break;

      case 13:
        GameState.autoBlinds = (val == 0);
        break;

      case 14:
        GameState.playerCount = (byte) val;
        break;

      case 15:
        backgroundIndex = (byte) val;
        break;

      case 17:
        backgroundIndex = (byte) val;
        break;

      case 18:
        Settings.amount = GameState.getAmount(val);
        break;

      case 21:
        GameState.seatCount = val + 1;
        break;

      case 37:
        break;
    }
  }

  private static void resetSettings() {
    for (int i = 0; i < 22; i++) {
      if (2 != i && 3 != i) {
        applySetting(i);
      }
    }

    nameChars = null;
    nameEntered = false;
    tutorialSeen = false;

    for (int i = 0; i < 7; i++) {
      unlocked[i] = false;
    }
  }

  private static MenuEntry openMenu(int id) {
    currentMenu = MenuEntry.load(text, id, MenuEntry.itemTable[id], currentMenu);

    if (currentMenu.isLabel) {
      adjustValue(currentMenu, 0);
    }

    if (currentMenu.parent != null) {
      setCursor(5);
    } else {
      setCursor(4);
    }

    return currentMenu;
  }

  private static MenuEntry closeMenu() {
    if (currentMenu == null) return null;
    currentMenu = currentMenu.parent;
    if ((currentMenu == null)) return null;

    if (currentMenu.parent == null || currentState == 14) {
      setCursor(4);
    } else {
      setCursor(5);
    }

    return currentMenu;
  }

  private static boolean paintMenu(Graphics g) {
    if (!Sound.ready) {
      Sound.update();
    }

    MenuEntry.drawBackground(g);

    if (currentMenu != null) {
      int menuY = MenuEntry.anchorY;
      int menuX = MenuEntry.anchorX;
      boolean paintMenuVerticalScroll = false;

      if (currentMenu.isLabel) {
        menuY = currentMenu.parent.paintItems(g, bodyFont, menuX, menuY, 4, false);
        int maxMenuX = (GameCanvas.screenWidth >> 1) + MenuEntry.iconOffset;
        int remMenuX = GameCanvas.screenWidth - currentMenu.textWidth;
        menuX = remMenuX > maxMenuX ? maxMenuX : remMenuX;
        paintMenuVerticalScroll = true;

        int listBottomReserve;

        if (Hud.hudFile == null) {
          listBottomReserve = 0;
        } else {
          byte leftSoftKeyAction = cursorMap[cursorIndex][0];
          int lowerAreaHeight = 0;

          if (leftSoftKeyAction >= 0) {
            lowerAreaHeight = Hud.hudFile.current.getMaxExtentY(leftSoftKeyAction);
          }

          byte rightSoftKeyAction;

          if ((rightSoftKeyAction = cursorMap[cursorIndex][1]) >= 0) {
            int rightSoftKeyHeight = Hud.hudFile.current.getMaxExtentY(rightSoftKeyAction);

            if (lowerAreaHeight < rightSoftKeyHeight) {
              lowerAreaHeight = rightSoftKeyHeight;
            }
          }

          listBottomReserve = lowerAreaHeight;
        }

        if (menuY + currentMenu.textHeight >= GameCanvas.screenHeight - listBottomReserve) {
          menuY = GameCanvas.screenHeight - listBottomReserve - currentMenu.textHeight;
        }
      }

      currentMenu.paintItems(g, bodyFont, menuX, menuY, MenuEntry.anchorFlags, paintMenuVerticalScroll);
    }

    paintOverlay(g);
    return true;
  }

  private static void loadLanguage(int index) {
    if (index != languageIndex) {
      languageIndex = (byte) index;
      String name;
      name = pakFiles[languageIndex][0];
      text = TextBuffer.load(GameCanvas.midlet, name, 0, 500);
      GameState.handTexts = TextBuffer.load(GameCanvas.midlet, name, 1, 369);
      GameState.messages = TextBuffer.load(GameCanvas.midlet, pakFiles[languageIndex][1], 0, 600);
      System.gc();
    }
  }

  public static void showDialog(char[] title, char[] message, int layoutType, byte continueState, byte backState,
      int top, int x, int anchor) {
    if (message == null) return;
    promptText = title;
    listLines[0] = message;
    currentFont.wrapText(listLines[0], GameCanvas.screenWidth >> 1);

    for (int i = 1; i < listLines.length; i++) {
      listLines[i] = null;
    }

    layoutMode = layoutType;
    returnState = continueState;
    returnStateAlt = backState;
    savedCursor = cursorIndex;
    scrollOffset = top;
    scrollMargin = top;
    lineX[0] = x;
    lineFlags[0] = anchor;
    MenuEntry.setSlot((byte) -1);
    nextState = 11;

    if (layoutMode == 1) {
      setCursor(5);
    } else {
      setCursor(4);
    }
  }

  public static void showMultiDialog(char[] title, char[][] messages, int layoutType, byte continueState,
      byte backState, int top, int[] xs, int[] anchors) {
    if (messages == null) return;

    if (messages.length > listLines.length || xs.length > listLines.length || anchors.length > listLines.length) {
      return;
    } else {
      promptText = title;

      for (int i = 0; i < messages.length; i++) {
        listLines[i] = messages[i];
        lineX[i] = xs[i];
        lineFlags[i] = anchors[i];
        currentFont.wrapText(listLines[i], GameCanvas.screenWidth - 20);
      }

      for (int i = messages.length; i < listLines.length; i++) {
        listLines[i] = null;
      }

      layoutMode = layoutType;
      returnState = continueState;
      returnStateAlt = -1;
      savedCursor = cursorIndex;
      scrollOffset = top;
      scrollMargin = top;
      MenuEntry.setSlot((byte) -1);
      nextState = 11;

      if (layoutMode == 1) {
        setCursor(5);
      } else {
        setCursor(4);
      }

      return;
    }
  }

  private static char[] formatMessage(int id) {
    TextBuffer.clear();
    TextBuffer.buffer.insert(0, text.getFormatted(310, new char[][]{text.getChars(id)}));
    return TextBuffer.toChars(TextBuffer.buffer);
  }

  private static char[] formatTemplate(int credits, char[] team, char[] proposition, char[] event, char[] odds,
      char[] bet) {
    TextBuffer.clear();
    TextBuffer.buffer.insert(0, text.getChars(311));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(credits);
    TextBuffer.buffer.append("\n \n");
    TextBuffer.buffer.append(text.getChars(312));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(team);
    TextBuffer.buffer.append("\n \n");
    TextBuffer.buffer.append(text.getChars(313));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(proposition);
    TextBuffer.buffer.append("\n \n");
    TextBuffer.buffer.append(text.getChars(314));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(event);
    TextBuffer.buffer.append("\n \n");
    TextBuffer.buffer.append(text.getChars(315));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(odds);
    TextBuffer.buffer.append("\n \n");
    TextBuffer.buffer.append(text.getChars(316));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(bet);
    return TextBuffer.toChars(TextBuffer.buffer);
  }

  public static char[][] buildStatsText() {
    char[][] rows = new char[2][];

    TextBuffer.clear();

    if (GameState.profile == null) {
      TextBuffer.buffer.insert(0, text.getChars(12));
      rows[0] = TextBuffer.toChars(TextBuffer.buffer);

      TextBuffer.clear();
      rows[1] = TextBuffer.toChars(TextBuffer.buffer);
      return rows;
    }

    TextBuffer.buffer.insert(0, text.getChars(422));
    TextBuffer.buffer.append(" \n \n");

    for (int i = 423; i < 447; ++i) {
      if (GameCanvas.screenHeight <= 220) {
        if (i != 427 && i != 428) {
          TextBuffer.buffer.append(text.getChars(i));
          TextBuffer.buffer.append(" \n");
        }
      } else {
        TextBuffer.buffer.append(text.getChars(i));
        TextBuffer.buffer.append(" \n \n");
      }
    }

    rows[0] = TextBuffer.toChars(TextBuffer.buffer);
    TextBuffer.clear();

    Player profile = GameState.profile;

    int handsPlayed = GameState.totalHands;
    int showdowns = profile.showdowns;
    int madeHands = profile.handTypeTotal;
    int handsDivisor = handsPlayed > 0 ? handsPlayed : 1;
    // divisors are kept at least 1 to avoid division by zero
    int showdownDivisor = showdowns == 0 ? 1 : showdowns;
    int madeHandsDivisor = madeHands == 0 ? 1 : madeHands;

    if (playerName == null) {
      TextBuffer.buffer.insert(0, " ");
      TextBuffer.buffer.append(" \n \n");
    } else {
      TextBuffer.buffer.insert(0, playerName);
      TextBuffer.buffer.append(" \n \n");
    }

    TextBuffer.buffer.append(handsPlayed);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append((profile.dealtCount * 100) / handsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.discardCount * 100) / handsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.shuffleCount * 100) / handsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((showdowns * 100) / handsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.handsWon * 100) / showdownDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(GameState.formatMoney(profile.totalWon));
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(GameState.formatMoney(profile.bestWin));
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(profile.longestWinStreak);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(profile.longestLoseStreak);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append((profile.pairCount * 100) / madeHandsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.twoPairCount * 100) / madeHandsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.threeCount * 100) / madeHandsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.straightCount * 100) / madeHandsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.flushCount * 100) / madeHandsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.fullHouseCount * 100) / madeHandsDivisor);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append((profile.fourCount * 100) / madeHandsDivisor);
    TextBuffer.buffer.append("% \n \n");

    int dinPairs = (profile.dealtPairCount * 100) / handsDivisor;
    int dinTwoPair = (profile.dealtTwoPairCount * 100) / handsDivisor;
    int dinThree = (profile.dealtThreeCount * 100) / handsDivisor;
    int dinFour = (profile.dealtFourCount * 100) / handsDivisor;
    int dinFull = (profile.dealtFullHouseCount * 100) / handsDivisor;

    TextBuffer.buffer.append(" \n \n");
    TextBuffer.buffer.append(dinPairs);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(dinTwoPair);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(dinThree);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(dinFour);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(dinFull);
    TextBuffer.buffer.append("% \n \n");

    rows[1] = TextBuffer.toChars(TextBuffer.buffer);
    return rows;
  }

  private static int platformRequest(String uri) {
    platformResult = -1;

    try {
      platformResult = ((MIDlet) GameCanvas.midlet).platformRequest(uri) ? 1 : 0;
    } catch (Exception ex) {
      platformResult = -1;
    }

    return platformResult;
  }

  private static void showTextBlock(byte type, byte backState) {
    switch (type) {
      case 0:
        activeIds = dealerIds;
        activeCards = dealerLayout;
        promptText = text.getChars(418);
        break;

      case 1:
        activeIds = playerIds;
        activeCards = playerLayout;
        promptText = text.getChars(419);
        break;
    }

    activeTexts = new char[activeIds.length][];

    for (int i = 0; i < activeTexts.length; i++) {
      if (activeIds[i] == -1) {
        activeTexts[i] = null;
      } else {
        activeTexts[i] = text.getChars(activeIds[i]);
      }
    }

    returnState = backState;
    nextState = 12;
    savedCursor = cursorIndex;
    scrollOffset = (scrollMargin = FixedPoint.multiply(fixedTopFactor, FixedPoint.fromLong(GameCanvas.screenHeight)).integerPart());
    MenuEntry.setSlot((byte) -1);
    setCursor(4);
    totalHeight = 0;

    for (int i = 0; i < activeCards.length; i++) {
      totalHeight += Card.getCardHeight();

      if (activeIds[i] != -1) {
        totalHeight += currentFont.measureHeight(activeTexts[i], 0, activeTexts[i].length)
            + currentFont.getLineHeight();
      }
    }
  }

  private static void showStartScreen() {
    if (GameState.mode == 0 && !tutorialSeen) {
      nextState = 15;
      return;
    } else {
      if (GameState.mode == 1) {
        if (fullMode) {
          showDialog(text.getChars(447), text.getChars(449), 0, (byte) 5, (byte) -1, dialogWidth, footerY, 4);
          return;
        }

        if (!Hud.hasSave(1, false)) {
          showDialog(text.getChars(447), text.getChars(448), 0, (byte) 19, (byte) -1, dialogWidth, footerY, 4);
          return;
        }
      }

      nextState = 5;
    }
  }

  private static void handleNameEntry() {
    int value;

    tickDown();

    if (nameEntered) {
      nextState = 20;
      return;
    }

    switch (nameStep) {
      case 0:
        if ((value = handleMenuInput()) == 223) {
          nameStep = 1;
          GameCanvas.resetCursor();

          for (value = 0; value < nameChars.length; value++) {
            if (nameChars[value] == ' ') {
              break;
            }
          }

          GameCanvas.cursorPos = (byte) (value - 1);
        } else if (value == 224) {
          closeMenu();
          nameEntered = true;
          saveSettings();
          currentMenu = MenuEntry.load(text, 33, MenuEntry.itemTable[33], null);
          showStartScreen();
        }
        break;

      case 1:
        tickDown();
        MenuEntry.updateAnimation();

        if (GameCanvas.isKeyHeld(1023)) {
          GameCanvas.typeChar(nameChars);
        } else if (GameCanvas.consumeKey(327712)) {
          if ((playerName = String.valueOf(nameChars).trim()).length() > 0) {
            GameState.profile.name = playerName;
            GameState.profile.nameChars = playerName.toCharArray();
            nameStep = 0;
          }
          break;
        } else if (GameCanvas.consumeKey(16384) && GameCanvas.cursorPos >= 0) {
          nameChars[GameCanvas.cursorPos] = ' ';
          GameCanvas.cursorPos--;

          if (GameCanvas.cursorPos < -1) {
            GameCanvas.cursorPos = -1;
          }
        } else {
          break;
        }

        GameCanvas.clearKeys();
        break;
    }
  }

  static {
    bottomY = GameCanvas.screenHeight - 40;
    padX = GameCanvas.screenWidth - 52 - 52;
    padY = (GameCanvas.screenHeight >> 1) - 96;
    touchRegions = new int[][]{{padX, padY, 48, 48}, {padX - 48, padY, 48, 48},
        {padX + 48, padY, 48, 48}, {padX, padY - 48, 48, 48},
        {padX, padY + 48, 48, 48}, {0, bottomY, 52, 32},
        {GameCanvas.screenWidth - 52, bottomY, 52, 32}};
    cursorMap = new byte[][]{{-1, -1, 0}, {50, -1, 0}, {50, 0, 1},
        {50, 48, 1}, {-1, 0, 0}, {1, 0, 0}, {1, -1, 0}};
    lineHeight = 32;
    leftRegionX = padX - 48;
    leftRegionY = padY + 48;
    rightRegionX = padX + 48;
    rightRegionY = padY + 48;
    scoreText = "";
    messageIds = new short[]{258, -1, -1, 260, 261, -1, -1, 262, 263, -1, -1, 265, -1, -1,
        266, 267, -1, -1, 268, 269, -1, -1, 270, 271, -1, -1, 272, 273, -1, -1, 274, 275, -1,
        -1, 276, 277, 278, 279, 280};
    listLines = new char[3][];
    lineX = new int[3];
    lineFlags = new int[3];
    genreIds = new int[]{158, 173, 205};
    pakFiles = new String[][]{{"/R2.PAK", "/R8.PAK", "/RCS0.PAK"},
        {"/R2ES.PAK", "/R8ES.PAK", "/RCS0ES.PAK"}, {"/R2FR.PAK", "/R8FR.PAK", "/RCS0FR.PAK"},
        {"/R2IT.PAK", "/R8IT.PAK", "/RCS0IT.PAK"}, {"/R2DE.PAK", "/R8DE.PAK", "/RCS0DE.PAK"}};
    operatorMenuKeys = new String[]{"Operator-Menu", "Operator-Menu-es",
        "Operator-Menu-fr", "Operator-Menu-it", "Operator-Menu-de"};
  }
}
