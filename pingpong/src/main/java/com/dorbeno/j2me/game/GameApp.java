/*
 * Boots the game and switches among a title screen, a menu screen and a match, driven by the
 * static screenState field that setScreen changes and updateScreen reads each frame. The
 * constructor shows the logo screen and starts the loop, and initGame then loads resources,
 * restores the menu options from the "options" record store and builds the match. Options and the
 * quick save are kept through openStore and deleteStore, and saveOptions writes both. hasQuickSave
 * needs mainScene built first, because it loads the saved match into it.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application {
		public static MatchScreen mainScene=null;
		public static GameMenuScreen logoScreen=null;
		static {
			boolean[] musicFlags = new boolean[] {
				true,
				false,
				true,
				false,
				false,
				true,
				true,
				true,
			};
			String[] musicFiles = new String[] {
				"/menu.mid",
				"/win.mid",
				"/charselect.mid",
				"/lose.mid",
				"/soundconfirm.mid",
				"/europe.mid",
				"/america.mid",
				"/china.mid",
			};
			String[] sfxFiles = new String[] {
				"/ball_bounce_01.amr",
				"/ball_bounce_02.amr",
				"/ball_bounce_03.amr",
				"/paddle_02.amr",
				"/paddle_07.amr",
			};
		}
		/**
		 * Opens with create set to true, so a missing store is created; on failure it returns
		 * null, which every caller here checks.
		 */
		public static synchronized RecordStore openStore(String storeName) {
	        try {
	            return RecordStore.openRecordStore(storeName, true);
	        } catch(RecordStoreException e) {
	        	e.printStackTrace();
	        	return null;
	        }
	    }
		/**
		 * Failures, including a store that does not exist, are only printed, so callers go on as
		 * if the store were gone.
		 */
		public static synchronized void deleteStore(String storeName) {
	        try {
	        	RecordStore.deleteRecordStore(storeName);
	        } catch (RecordStoreNotFoundException e) {
	        	e.printStackTrace();
	        } catch (RecordStoreException e) {
	        	e.printStackTrace();
	        }
	    }
		public GameApp() {
			super();
			
			FixedMath.init();
			
			GameCore.computeScale(240, 320);
			
			logoScreen = new GameMenuScreen();
			logoScreen.setClearColor(0xFFFFFF);
			// The logo screen is made current before startLoop so the loop has a screen to draw
			// from its first frame.
			GameCore.setScreen(logoScreen);
			logoScreen.loadBackground("/plr1logo.png");
			startLoop();
		}
		public final void initGame() {
			try {
				loadResources();
			} catch (Exception e) {
				e.printStackTrace();
				error(2);
			}
			// Any failure while reading the options is swallowed, so startup still goes on to the
			// title screen.
			try {
				RecordStore rstore = openStore("options");
				if (rstore != null) {
					ByteArrayInputStream rbais = null;
					DataInputStream rdis = null;
					byte[] data = null;
					try {
						// Record 1 is the one saveOptions writes into a freshly recreated store.
						data = rstore.getRecord(1);
						rdis = new DataInputStream(rbais = new ByteArrayInputStream(data));
						GameMenuScreen.loadState(rdis);
					} catch (Exception e) {
						rstore.closeRecordStore();
					} finally {
						try { rbais.close(); rdis.close(); } catch(Exception e2) {}
					}
					rstore.closeRecordStore();
				}
			} catch (Exception e) {
			}
			
			try {
				logoScreen.loadResources();
			} catch (Exception e) {
				e.printStackTrace();
				error(1);
			}
			
			//init resources...
			loadResources();
			logoScreen.enterTitle();
			
			
			//init the game
			try {
				// If construction fails, error(3) is reported and mainScene stays null.
				mainScene = new MatchScreen();
			} catch (Exception e) {
				e.printStackTrace();
				error(3);
			}
		}

		
		// 0: title menu, 1: game menu, 2: in game
		public static int screenState = 0;
		
		public static void showMenu() {
			setScreen(1);
			logoScreen.enterMenu();
		}
		public static void setScreen(int screen) {
			// The outgoing screen is torn down using the old screenState, which is why the new
			// value is stored only after this switch; for example, going from 2 to 1 unloads the
			// match, then sets the logo screen and calls onShow.
			beginScreenChange();
			switch (screenState) {
			case 1:
				logoScreen.onHide();
				break;
			case 2:
				mainScene.unload();
				break;
			default:
			}
			endScreenChange();
			screenState = screen;
			// States 0 and 1 both show logoScreen, and only state 1 calls onShow.
			switch (screenState) {
			case 0:
				GameCore.setScreen(logoScreen);
				break;
			case 1:
				GameCore.setScreen(logoScreen);
				logoScreen.onShow();
				break;
			case 2:
				// The match loads its images, restarts its effects and starts the music of its state.
				mainScene.load();
				MatchScreen.clearTimers();
				MatchScreen.updateCameraForState();
				GameCore.setScreen(mainScene);
				break;
			}
		}
		/**
		 * Runs once per frame: the title state only ticks the menu timer, the menu and the match
		 * run their own updates, and GameCore.flush follows in every state.
		 */
		public final void updateScreen() {
			switch(screenState) {
			case 0:
				GameMenuScreen.tickTimer();
				break;
			case 1:
				logoScreen.update();
				break;
			case 2:
				mainScene.updateGame();
				break;
			}
			GameCore.flush();
		}

		
		public void startApp() {
			if (appPaused) {
				resumeGame();
			}
		}
		public void pauseApp() {
			pauseGame();
		}
		public final void pauseGame() {
			appPaused = true;
		}
		/**
		 * Clears appPaused only when it was set, so repeated calls do nothing.
		 */
		public final void resumeGame() {
			if (appPaused) {
				appPaused = false;
				if (!GameCore.paused) GameCore.pause();
			}
		}
		public void destroyApp(boolean unconditional) {
			try {
				// Saving happens before super.destroyApp, and any exception is printed so it does
				// not escape destroyApp.
				if (saveOnExit) {
					saveOptions();
				}
				super.destroyApp(unconditional);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public static boolean hasQuickSave() {
			final String QUICK_SAVE_NAME = "quickgame";
			try {
				RecordStore rstore = openStore(QUICK_SAVE_NAME);
				if (rstore == null) return false;
				ByteArrayInputStream rbais = null;
				DataInputStream rdis = null;
				byte[] data = null;
				try {
					data = rstore.getRecord(1);
					rdis = new DataInputStream(rbais = new ByteArrayInputStream(data));
					// Loading fills mainScene with the saved match as a side effect, even when
					// this method then returns false.
					mainScene.loadState(rdis);
				} catch(Exception e) {
					e.printStackTrace();
					rstore.closeRecordStore();
				} finally {
					try { rbais.close(); rdis.close(); } catch(Exception e2) { e2.printStackTrace(); }
				}
				rstore.closeRecordStore();
				// A quick save counts when the loaded match is still playing or its round is not
				// over.
				if (MatchScreen.isPlaying() || !MatchScreen.isRoundOver()) return true;
				else return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		public static void saveOptions() {
			// Saves the match in play (quick save) before rewriting the options.
			MatchScreen.saveState();
			
			// Deleting first leaves the new store with a single record, and the first record added
			// to a new store gets ID 1, which initGame reads back.
			deleteStore("options");
			
			try {
				RecordStore rstore = openStore("options");
				if (rstore != null) {
					ByteArrayOutputStream rbaos = null;
					DataOutputStream rdos = null;
					byte[] data = null;
					try {
						rdos = new DataOutputStream(rbaos = new ByteArrayOutputStream());
						GameMenuScreen.saveState(rdos);
						data = rbaos.toByteArray();
						rstore.addRecord(data, 0, data.length);
					} catch (Exception e) {
						e.printStackTrace();
						rstore.closeRecordStore();
					} finally {
						try { rbaos.close(); rdos.close(); } catch(Exception e) { e.printStackTrace(); }
					}
					rstore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
