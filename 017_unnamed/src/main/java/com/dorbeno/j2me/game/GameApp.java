/*
 * Starts the game on a device that pairs MIDP record stores with the RIM UI listeners. The
 * constructor restores saved strings, sets up the display, attaches the game screen and calls
 * launch. setUp then loads high scores, music, resources and front-end settings, and creates the
 * menu last. Key presses set and clear bits of the shared Display.keyState mask and also feed a
 * cheat-sequence matcher. Each named record store holds a single record: loaders read record 1
 * through a DataInputStream, while savers delete the store, recreate it and add one record, so a
 * freshly created store gives the new record ID 1. suspendGame and resumeSound pass the
 * interrupted track between them through pendingSound.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

import unnamed.SoundManager;
import unnamed.HighScoreTable;
import unnamed.FixedMath;
import unnamed.MatchManager;
import unnamed.Strings;
import unnamed.Fonts;
import unnamed.Display;
import unnamed.GameSequence;
import unnamed.Game;

public class GameApp extends Application implements GlobalEventListener, KeyListener {
  public static UiApplication uiApp;
  
  /**
   * Indexed by save slot. loadCareer always reads index 0, while saveAll indexes this array with
   * Game.gameMode, so that mode value decides which store is written.
   */
  public static final String[] saveSlotNames = {
    "career",
    "quick"
  };
  
  public static MatchManager menuScreen = null;
  public static Game gameScreen = null;
  public static HighScoreTable highScores = null;
  
  /**
   * Set from SoundManager.currentTrack by suspendGame and consumed by resumeSound, which resets it
   * to -1. The value -1 means there is no track to restart.
   */
  public static int pendingSound = -1;
  
  public static boolean musicEnabled = true;
  public static boolean sfxEnabled = true;
  
  /**
   * Twelve values paired index by index with stageEndTimes and handed together to
   * SoundManager.setTimes. Each end sits 100000 below the next start: 1404000 closes the first
   * span and 1504000 opens the second.
   */
  private final long[] stageStartTimes = {
    0L,
    1504000L,
    3206000L,
    5415000L,
    6162000L,
    6765000L,
    8126000L,
    9504000L,
    11564000L,
    12131000L,
    12631000L,
    13625000L
  };

  private final long[] stageEndTimes = {
    1404000L,
    3106000L,
    5315000L,
    6062000L,
    6665000L,
    8026000L,
    9404000L,
    11464000L,
    12031000L,
    12531000L,
    13525000L,
    14423000L
  };
  
  /**
   * Parallel to musicLoop, so entry i there says whether track i repeats. Both arrays must keep
   * the same length and order.
   */
  public final static String musicFiles[]={
    "/menu.mid",
    "/win.mid",
    "/lose.mid",
    "/bite_edit.mid",
    "/catch.mid",
    "/sailing.mid",
    "/fishing2.mid",
    "/shop.mid"
  };
  
  public final static boolean musicLoop[]={
    true,
    false,
    false,
    true,
    false,
    true,
    true,
    true
  };
  
  private final static String highScoreNames[]={
    "MATT",
    "MARK",
    "PAUL",
    "STEVE",
    "CHRIS"
  };
  
  /**
   * One row per table, matching the count of 3 passed to setDefaults. Each row has five descending
   * scores, one for each default name.
   */
  private final static int highScoreValues[][]={
    {560,480,400,320,240},
    {224,192,160,128, 96},
    {5005,2004,1504,1003,753}
  };
  
  public static int defaultVolume=100;
  public static int defaultTime=625;
  
  /**
   * The stored "locale" data is loaded before the bundled "/ml.bin", so both Strings.load calls
   * run on every start, in this order.
   */
  public GameApp() {
    try {
      RecordStore store=null;
      // openStore creates the store when it is missing. On a first run getRecord(1) therefore
      // throws, the catch closes the store, and startup continues.
      if ((store=GameApp.openStore("locale"))!=null) {        
        ByteArrayInputStream in=null;
        DataInputStream data=null;
        try {
          byte[] iconBytes=store.getRecord(1);
          in=new ByteArrayInputStream(iconBytes);
          data=new DataInputStream(in);
          Strings.load(data);
        } catch (Exception err) {
          store.closeRecordStore();
        }
        finally {
          // in and data stay null when getRecord fails; the resulting exception is absorbed by the
          // empty catch.
          try {
            in.close();
            data.close();
          } catch (Exception err) {}
        }
        store.closeRecordStore();
      }
    } catch (Exception err2) {}
    
    Strings.load("/ml.bin");
    FixedMath.init();    
    
    Display.setSize(240, 320);
    
    gameScreen=new Game();    
    gameScreen.backgroundColour=0xFFFFFF;
    
    Display.attach(gameScreen);    
    gameScreen.loadImage("/plr1logo.png");

    startTime=System.currentTimeMillis();
    launch();
    
  }
  
  /**
   * Each stage has its own try, so a failure reports a code and the next stage still runs: 2 for
   * scores or music, 1 for resources and 3 for the menu. loadingDone precedes gameScreen.begin,
   * and the menu is built after begin.
   */
  public final void setUp() {
    try {
      highScores=new HighScoreTable(3);
      highScores.setDefaults(3, highScoreNames, highScoreValues);
    }
    catch (Exception err) { 
      err.printStackTrace();
      reportError(2);
    }

    try {
      SoundManager.loadMusic(0, musicFiles);
      SoundManager.setTimes(stageStartTimes, stageEndTimes);
    } catch (Exception err2) { 
      err2.printStackTrace();
      reportError(2); 
    }
    
    try {
      gameScreen.loadResources();
    } catch (Exception err3) {
      err3.printStackTrace();
      reportError(1); 
    }
        
    try {
      RecordStore store=null;
      // Reads back the bytes that gameScreen.save wrote in saveAll or saveAllOnExit. A missing
      // record leaves the game screen's settings as they were.
      if ((store=GameApp.openStore("frontEnd"))!=null) {
        ByteArrayInputStream in=null;
        DataInputStream data=null;
        try {
          byte[] iconBytes=store.getRecord(1);
          in=new ByteArrayInputStream(iconBytes);
          data=new DataInputStream(in);
          
          gameScreen.load(data);
        } 
        catch (Exception err) {
          store.closeRecordStore();
        }
        finally {
          try {
            in.close();
            data.close();
          } catch (Exception err) {}
        }
        
        store.closeRecordStore();
      }
    }
    catch (Exception err2) {
    }
    
    loadingDone();
    gameScreen.begin();
    
    try {
      menuScreen=new MatchManager();
    } catch (Exception err) { err.printStackTrace(); reportError(3); }
    
    // Replaces the defaults set at the top of setUp with stored scores when a "hiscore" record
    // exists.
    GameApp.loadHighScores();
    
  }
  
  public final void refreshScreen() {
    gameScreen.refresh();
  }
  
  /**
   * Removing both listeners before adding them keeps each one registered only once when the
   * platform calls startApp again after a pause. Scores are reloaded only after initialisation,
   * and a paused game is resumed.
   */
  public final void startApp() throws MIDletStateChangeException {    
    uiApp=UiApplication.getUiApplication();
    uiApp.removeGlobalEventListener(this);
    uiApp.removeKeyListener(this);
    uiApp.addGlobalEventListener(this);
    uiApp.addKeyListener(this);    
    if (initialised)
      GameApp.loadHighScores();
    if (paused) {
      resumeGame();
    }
  }
  
  public final void eventOccurred(long event, int data0, int data1, Object object0, Object object1) {
    // For this event with data0 equal to 1, suspending and then resuming stops the music, records
    // it in pendingSound and calls Display.resume. Other data0 values are ignored.
    if (event==5961289116197897667L) {
      switch(data0) {
        case(1): {
          suspendGame();
          resumeGame();
        } break;
      }
    }
  }
  
  /**
   * Returning false leaves character events unconsumed; all game input arrives through keyDown and
   * keyUp.
   */
  public final boolean keyChar(char key, int status, int time) {
    return false;
  }
      
  /**
   * Each mapped key sets one keyState bit. The letter keys and '0' also pick a digit for cheat
   * matching, and any other key leaves cheat_key at 0. The method always returns true, consuming
   * the event.
   */
  public final boolean keyDown(int keyCode, int time) {
    int key=Keypad.key(keyCode);
    int cheat_key=0;
    
    switch(key) {
      case 4098:
        Display.keyState|=0x8000;
      break;
      
      case 27:
        Display.keyState|=0x10000;
      break;
      
      case '0':      
        Display.keyState|=0x1000;
        cheat_key='0';
      break;
              
      case 'C':
        Display.keyState|=0x100;
        cheat_key='9';
      break;
      
      case 'Z':
        Display.keyState|=0x80;
        cheat_key='7';
      break;
      
      case 'X':
        Display.keyState|=0x8;
        cheat_key='8';
      break;
      
      case 'S':
        Display.keyState|=0x2;
        cheat_key='4';
      break;
      
      case 'D':
        Display.keyState|=0x10;
        cheat_key='5';
      break;
      
      case 'F':
        Display.keyState|=0x4;
        cheat_key='6';
      break;
      
      case 'E':
        Display.keyState|=0x00000001;
        cheat_key='2';
      break;
      
      case 'R':
        Display.keyState|=0x00000040;
        cheat_key='3';
      break;
      
      case 'W':
        Display.keyState|=0x00000020;
        cheat_key='1';
      break;
    }

    // cheat code entry, ignored on the menu and entry screens
  	if (Fonts.current!=Game.screens.entryScreen
    &&  Fonts.current!=Game.screens.inputScreen
    &&  Fonts.current!=Game.screens.editScreen
    &&  Fonts.current!=menuScreen
  	) {
	  	// Guards against an index left at or past the end of cheatCode before it is used.
	  	if (Display.cheatIndex>=Display.cheatCode.length)
	  		Display.cheatIndex=0;
	  	
	  	// A key matching the expected entry advances the index, and any other key resets it to 0,
	  	// so the code must be typed without interruption. With a code of length 3, the third match
	  	// raises the index to 3, which enables the cheat, starts cheatTimer at 90 and resets the
	  	// index to 0.
	  	if (cheat_key==Display.cheatCode[Display.cheatIndex]) {
	  		Display.cheatIndex++;  	  		
	  		if (Display.cheatIndex==Display.cheatCode.length) {
	  			Display.cheatIndex=0;
	  			Display.cheatEnabled=true;
          Game.cheatTimer=90;
        } 
	  	} else {
        Display.cheatIndex=0;
      }
    }
        
    // Every key press notifies the input handler, whether or not the key is mapped.
    notifyInput();
    
    return true;
  }
  
  public final boolean keyRepeat(int keyCode, int time) {
    notifyInput();
    return true;
  }
  
  public final boolean keyStatus(int keyCode, int time) { return true; }
    
  /**
   * Clears the same bits that keyDown set. Codes 4096 and 4097 return at once without touching any
   * state.
   */
  public final boolean keyUp(int keyCode, int time) {
    switch(Keypad.key(keyCode)) {
      case 4098: {
        Display.keyState&=(~0x8000);
      } break;
      
      case 27: {
        Display.keyState&=(~0x10000);
      } break;
      
      case 4096:
      case 4097:
      return true;
      
      case '0': {
        Display.keyState&=(~0x1000);      
      } break;
              
      case 'C': {
        Display.keyState&=(~0x100);
      } break;
      
      case 'Z': {
        Display.keyState&=(~0x80); 
      } break;
      
      case 'X': {
        Display.keyState&=(~0x8);
      } break;
      
      case 'S': {
        Display.keyState&=(~0x2);
      } break;
      
      case 'D': {
        Display.keyState&=(~0x10);
        
        // Releasing 'D' while Display.fireArmed is set triggers Display.fireReleased.
        if (Display.fireArmed) {
          Display.fireReleased();
        }
      } break;
      
      case 'F': {
        Display.keyState&=(~0x4); 
      } break;
      
      case 'E': {
        Display.keyState&=(~0x00000001);
      } break;
      
      case 'R': {
        Display.keyState&=(~0x00000040);
      } break;
      
      case 'W': {
        Display.keyState&=(~0x00000020);
      } break;
    }
    
    return true;
  }
  
  public final void pauseApp() {    
    suspendGame();
  }
  
	/**
	 * Opens the store, creating it if it is absent. A RecordStoreException yields null instead of
	 * an exception, so every caller tests the result. It shares the class lock with deleteStore.
	 */
	public static final synchronized RecordStore openStore(String s) {
		try {
      RecordStore store=RecordStore.openRecordStore(s, true);
      return store;
		} catch (RecordStoreException e) {
		}
		return null;
	}
  
	/**
	 * A missing store and any other RecordStoreException are both silently ignored, so saving can
	 * always delete before rewriting.
	 */
	public static final synchronized void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}
  
  /**
   * Only the first call while unpaused captures the current track, so repeated suspends keep the
   * original value in pendingSound.
   */
  public final void suspendGame() {
    if (!paused) {
      pendingSound=SoundManager.currentTrack();
      SoundManager.stop();
    }
    paused=true;
  }

  /**
   * Clears the pause flag and resumes the display only; music restarts separately through
   * resumeSound.
   */
  public final void resumeGame() {
    if (paused) {
      paused=false;
      Display.resume();
    }
  }

  /**
   * Reloads the music and stage times first. On the menu screen, the menu restarts its own music.
   * Otherwise the pending track is replayed: tracks 1, 2 and 4 play once, matching musicLoop, and
   * tracks 1 and 2 play only when sfxEnabled is set. Disabling and then re-enabling SoundManager
   * comes before each replay.
   */
  public final void resumeSound() {
    SoundManager.loadMusic(0, musicFiles);
    SoundManager.setTimes(stageStartTimes, stageEndTimes);
    
    boolean loop=true;
    
    if (pendingSound==1 || pendingSound==2 || pendingSound==4)
      loop=false;
    
    if (Fonts.current==menuScreen) {
      menuScreen.resumeMusic();
    }
    else if (pendingSound!=-1) {
      SoundManager.enable(false);
      SoundManager.enable(true);
      if (pendingSound==1 || pendingSound==2) {
        if (sfxEnabled) {
          SoundManager.play(0, pendingSound, loop, 0, 100);
        }
      }
      else {
        SoundManager.play(0, pendingSound, loop, 0, 100);
      }
    }
    
    pendingSound=-1;
  }

  /**
   * Saving runs only after initialisation, so exiting during loading writes nothing. Any exception
   * is printed, and super.destroyApp is skipped if it throws earlier.
   */
  public final void destroyApp(boolean unconditional) {    
    try {
      if (initialised) {
        SoundManager.stop();
        saveAllOnExit();
      }
      super.destroyApp(unconditional);
    } catch (Exception err) {
      err.printStackTrace();
    }
  }
  
  // check if a save slot exists
  public static final boolean slotExists(int slot) {
    // Opening with createIfNecessary false makes a missing store throw, which returns false, so
    // this check never creates a store. An out-of-range slot also returns false.
    try {
      RecordStore store=RecordStore.openRecordStore(saveSlotNames[slot], false);
      if (store==null)
        return false;
      
      store.closeRecordStore();
      
      return true;
    }
    catch (Exception err) {
      return false;
    }
  }
  
  public final static void deleteSlot(int slot) {
    // The value -1 means no slot, and nothing is deleted.
    if (slot!=-1)
      deleteStore(saveSlotNames[slot]);
  }
  
  /**
   * A missing or unreadable record is caught inside and keeps the current table. Only a failure
   * outside that block restores the defaults.
   */
  public final static void loadHighScores() {
    try {
      RecordStore store;
      if ((store=GameApp.openStore("hiscore"))!=null) {
        ByteArrayInputStream in=null;
        DataInputStream data=null;
        try {
          byte[] iconBytes=store.getRecord(1);
          in=new ByteArrayInputStream(iconBytes);
          data=new DataInputStream(in);
          highScores.load(data);
        } catch (Exception err) {
          store.closeRecordStore();
        }
        finally {
          try {
            in.close();
            data.close();
          } catch (Exception err) {}
        }
        store.closeRecordStore();
      }
    } catch (Exception err) { 
      err.printStackTrace();
      highScores.setDefaults(3, highScoreNames, highScoreValues); 
    }
  }
  
  /**
   * Restores GameSequence from slot 0. Any failure is silent and leaves the sequence unchanged.
   */
  public final static void loadCareer() {
    try {
      RecordStore store;
      if ((store=GameApp.openStore(saveSlotNames[0]))!=null) {
        ByteArrayInputStream in=null;
        DataInputStream data=null;
        try {
          byte[] iconBytes=store.getRecord(1);
          in=new ByteArrayInputStream(iconBytes);
          data=new DataInputStream(in);
          GameSequence.load(data);
        }
        catch (Exception err) {
          store.closeRecordStore();
        }
        finally {
          try {
            in.close();
            data.close();
          }
          catch (Exception err) {
          }
        }
        store.closeRecordStore();
      }        
    }
    catch (Exception err22) {  }    
  }
  
	/**
	 * Writes up to four stores in order: locale, the current mode's slot, hiscore and frontEnd.
	 * Each section is caught on its own, so one failure does not stop the rest. The slot is
	 * written only while GameSequence.isCompeting, and hiscore only when HighScoreTable.changed.
	 */
	public static final void saveAll() {
		deleteStore("locale");
      
		try {
			RecordStore store=null;
			if ((store=GameApp.openStore("locale"))!=null) {
				ByteArrayOutputStream out=null;
        DataOutputStream data=null;
        try {
        	out=new ByteArrayOutputStream();
          Strings.save(data=new DataOutputStream(out));
          store.addRecord(out.toByteArray(), 0, out.size());
        }
        finally {
          try {
            out.close();
            data.close();
          } catch (Exception err) {}
          store.closeRecordStore();
        }
      }
    } catch (Exception err2) {}    
		
		if (GameSequence.isCompeting()) {
			// Game.gameMode indexes saveSlotNames here, so it must be 0 or 1, or the section's
			// catch absorbs the out-of-range error.
			deleteStore(saveSlotNames[Game.gameMode]);
			try {
				RecordStore store=null;
				if ((store=GameApp.openStore(saveSlotNames[Game.gameMode]))!=null) {
					ByteArrayOutputStream out=null;
					DataOutputStream data=null;
					try {
						out=new ByteArrayOutputStream();
						GameSequence.save(data=new DataOutputStream(out));
						store.addRecord(out.toByteArray(), 0, out.size());
					} finally {
						try {
							out.close();
							data.close();
						} catch (Exception err) {
						}
						store.closeRecordStore();
					}
				}
			} catch (Exception err2) {
			}
		}
    
    if (HighScoreTable.changed) {
      deleteStore("hiscore");
      try {
        RecordStore store=null;
        if ((store=openStore("hiscore"))!=null) {
          ByteArrayOutputStream out=null;
          DataOutputStream data=null;
          try {
          	out=new ByteArrayOutputStream();
            data=new DataOutputStream(out);
            highScores.save(data);
            store.addRecord(out.toByteArray(), 0, out.size());
          } finally {
            try {
              out.close();
              data.close();
            } catch (Exception err) {
            }
            store.closeRecordStore();
          }
        }
      } catch (Exception err2) {
      } 
    }
    
		deleteStore("frontEnd");
    
		try {
			RecordStore store=null;
			if ((store=GameApp.openStore("frontEnd"))!=null) {
				ByteArrayOutputStream out=null;
        DataOutputStream args=null;
  			try {
					out=new ByteArrayOutputStream();
          args=new DataOutputStream(out);
          gameScreen.save(args);
          store.addRecord(out.toByteArray(), 0, out.size());
        }
        finally {
          try {
            out.close();
            args.close();
          }
          catch (Exception err) {
          }
          store.closeRecordStore();
        }
      }
    }
    catch (Exception err2) {  }
  }

	/**
	 * Writes the same stores as saveAll except the game-sequence slot, and writes frontEnd before
	 * hiscore.
	 */
	public static final void saveAllOnExit() {
    
		deleteStore("locale");
		try {
			RecordStore store=null;
			if ((store=GameApp.openStore("locale"))!=null) {
				ByteArrayOutputStream out=null;
        DataOutputStream data=null;
        try {
        	out=new ByteArrayOutputStream();
          Strings.save(data=new DataOutputStream(out));
          store.addRecord(out.toByteArray(), 0, out.size());
        }
        finally {
          try {
            out.close();
            data.close();
          } catch (Exception err) {}
        }
        store.closeRecordStore();
      }
    } catch (Exception err2) {}
    
		deleteStore("frontEnd");
    
		try {
			RecordStore store=null;
			if ((store=GameApp.openStore("frontEnd"))!=null) {
				ByteArrayOutputStream out=null;
        DataOutputStream args=null;
  			try {
					out=new ByteArrayOutputStream();
          args=new DataOutputStream(out);
          gameScreen.save(args);
          store.addRecord(out.toByteArray(), 0, out.size());
        }
        finally {
          try {
            out.close();
            args.close();
          }
          catch (Exception err) {
          }
        }
        store.closeRecordStore();
      }
    }
    catch (Exception err2) {  }
    
    if (HighScoreTable.changed) {
      deleteStore("hiscore");
      try {
        RecordStore store=null;
        if ((store=openStore("hiscore"))!=null) {
          ByteArrayOutputStream out=null;
          DataOutputStream data=null;
          try {
          	out=new ByteArrayOutputStream();
            data=new DataOutputStream(out);
            highScores.save(data);
            store.addRecord(out.toByteArray(), 0, out.size());
          } finally {
            try {
              out.close();
              data.close();
            } catch (Exception err) {}
          }
          store.closeRecordStore();
        }
      } catch (Exception err2) {}        
    }

  }
  
}
