/*
 * Runs the game MIDlet's lifecycle and keeps its persistent data in MIDP record stores. The
 * constructor applies stored locale data and shows a logo screen. a() then builds the score table,
 * sound list, menu screen and GameScreen, and loads stored scores last. setState moves between no
 * state, menu and gameplay by tearing down the old state before starting the new one. The static
 * fields frontEnd, screen, hiScores and savedSound are shared by all the static helpers. Most
 * blobs are written by deleting a store and adding one record, so they land in record 1, which is
 * where the loaders read them; replays use two stores with fixed record counts instead.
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
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application
{
	/**
	 * Indexed by slot id. deleteSlot and loadSlot treat -1 as no slot, and saveAll picks its index
	 * from h.c_3.
	 */
	public static final String[] saveNames = new String[] {		// record store names of the save slots
		"6", "7", "8", "9", "10" };

	public static GameScreen screen = null;		// single screen used during gameplay
	public static h frontEnd = null;	// single screen used for menus
	public static j hiScores = null;

	/**
	 * setState reads the old value to choose what to tear down before it overwrites it.
	 */
	public static int
	 gameState = 0;

	/**
	 * -1 means nothing is saved. pauseSound saves a value only while this is -1, so repeated
	 * pauses keep the first id, and restoreSound puts it back to -1 when it is done.
	 */
	public static int
	 savedSound = -1;		// stores last sound id in use

	/**
	 * Consumed by restoreSound, which turns it into savedSound = 0 when h.a_15 is set and then
	 * clears it.
	 */
	public static boolean
	 soundReset = false;	// set true to reset sound

	public static final String[] soundFiles = new String[] {		// filenames of all sound files
		"/menu.mid", "/comp.mid", "/win.mid", "/lose.mid", "/alleffects.amr"
	};

	private static final String[] playerNames = new String[] { "ACE", "BOB", "CAT", "DOT", "EVE" };		// default score list names
	/**
	 * One row of five zeros matching the five names. Passed with 1 to hiScores.a both at startup
	 * and as the fallback in loadHiScores.
	 */
	private static final int[][] playerScores = new int[][] {
		{0, 0, 0, 0, 0}
	};

	/**
	 * Passing true creates the store if it is missing. Any RecordStoreException becomes null, so
	 * every caller tests for null before using the result.
	 */
	public static final synchronized RecordStore openStore(String name)
	{
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException E) {
			return null;
		}
	}

	/**
	 * Missing stores are ignored, so this can run before every rewrite, even on a first run.
	 */
	public static final synchronized void deleteStore(String name)
	{
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException E) {
		} catch (RecordStoreException E) {
		}
	}

	/**
	 * Opening with create set to false makes a missing store throw, which is caught and returns
	 * false. The close balances the open.
	 */
	public static final synchronized boolean storeExists(String name)
	{
		try {
			RecordStore rs;

			if ((rs = RecordStore.openRecordStore(name, false)) == null) return false;

			rs.closeRecordStore();
			return true;
		} catch (Exception E) { return false; }
	}

	/**
	 * On a first run openStore creates "locale" empty, getRecord(1) throws, and the catch only
	 * closes the store; the resource load below still runs.
	 */
	public GameApp()
	{
		try {
			RecordStore rs;

			if ((rs = openStore("locale")) != null) {
				DataInputStream dis = null; ByteArrayInputStream bais = null;
				try {
					byte b[] = rs.getRecord(1);
					bais = new ByteArrayInputStream(b);
					dis = new DataInputStream(bais);
					com.dorbeno.j2me.lib.util.a.a(dis);
				} catch (Exception E) {
					rs.closeRecordStore();
				} finally {
					// bais and dis are still null if getRecord threw; the empty catch absorbs the
					// resulting NullPointerException.
					try { bais.close(); dis.close(); } catch (Exception E) {}
				}
				rs.closeRecordStore();
			}
		} catch (Exception E) {}

		com.dorbeno.j2me.lib.util.a.a("/ml.bin");

		com.dorbeno.j2me.lib.sys.b.a();

		com.dorbeno.j2me.lib.gfx.f.b(240, 320);

		frontEnd = new h();

		frontEnd.h = 0xffffff;
		com.dorbeno.j2me.lib.gfx.f.a(frontEnd);
		frontEnd.a("/plr1logo.png");
		Application.b_3 = System.currentTimeMillis();
		m();
	}

	/**
	 * Each step has its own try, so a failure reports through Application.d with its own code and
	 * the later steps still run. The default score table is built first so that loadHiScores at
	 * the end can overwrite it.
	 */
	public final void a()
	{
		try {
			hiScores = new j(1);
			hiScores.a(1, playerNames, playerScores);
		} catch (Exception E) {
			E.printStackTrace();
			Application.d(2);
		}

		try {
			com.dorbeno.j2me.lib.snd.a.a(0, soundFiles);
			Application.k();
		} catch (Exception E) {
			E.printStackTrace();
			Application.d(2);
		}

		try {
			frontEnd.b_6();
		} catch (Exception E) {
			E.printStackTrace();
			Application.d(1);														// exit if required gfx fail to load
		}

		try {
			RecordStore rs;

			// Saved menu state is applied only after b_6 has run and before GameScreen exists; a
			// missing record leaves the front end unchanged.
			if ((rs = openStore("frontEnd")) != null) {
				DataInputStream dis = null; ByteArrayInputStream bais = null;
				try {
					byte b[] = rs.getRecord(1);
					bais = new ByteArrayInputStream(b);
					dis = new DataInputStream(bais);
					frontEnd.a(dis);
				} catch (Exception E) {
					rs.closeRecordStore();
				} finally {
					try { bais.close(); dis.close(); } catch (Exception E) {}
				}
				rs.closeRecordStore();
			}
		} catch (Exception E) {}

		Application.k();

		frontEnd.m();
		try {
			screen = new GameScreen();
		} catch (Exception E) {
			E.printStackTrace();
			Application.d(3);
		}
		loadHiScores();
	}

	/**
	 * setState(1) runs first, so the previous state is torn down and the menu entry steps run
	 * before q() shows the menu.
	 */
	public static final void showMenu()
	{
		setState(1);
		frontEnd.q();
	}

	public static final void showLayout(com.dorbeno.j2me.lib.gui.layout.e lay)
	{
		setState(1);
		frontEnd.b(lay);
	}

	// states: 0 none, 1 menu, 2 game
	public static final void setState(int newState)
	{
		Application.n();
		// Teardown is bracketed by Application.n() and Application.q(); case 0 has nothing to tear
		// down.
		switch (gameState) {				// clean up old state
			case 1:
				frontEnd.n();
			break;

			case 2:
				screen.l();
			break;
		}
		Application.q();
		gameState = newState;
		switch (gameState) {
			case 0:
				// State 0 stops after teardown and shows nothing new.
				return;

			case 1:
				com.dorbeno.j2me.lib.snd.a.a(h.a_15);
				frontEnd.o();
			break;

			case 2:
				// Two GameScreen statics are reset and screen.d() then e() run before frontEnd.b
				// receives the screen; t() is called only after the screen is handed over.
				GameScreen.b_11.a_3 = 1;
				GameScreen.s = 0;
				a.d();
				screen.d();
				screen.e();
				frontEnd.b(screen);
				screen.t();
			break;
		}
	}

	public final void refreshMenu()		// reset menu
	{
		frontEnd.y();
	}

	/**
	 * The current id is read from snd.a.c before stopping, so restoreSound can restart it later.
	 */
	public final void pauseSound()
	{
		if (!Application.c && savedSound == -1) {		// if not paused and no sound info saved yet, save and stop current sound
			savedSound = com.dorbeno.j2me.lib.snd.a.c;

			com.dorbeno.j2me.lib.snd.a.a();
		}

		Application.c = true;		// app is now paused
	}

	/**
	 * Only clears the paused flag and calls f.L(); restarting music is left to restoreSound.
	 */
	public final void resumeSound()
	{
		if (!Application.c) return;

		Application.c = false;

		com.dorbeno.j2me.lib.gfx.f.L();
	}

	public final void startApp() throws MIDletStateChangeException
	{
		// Application.b_2 also gates the save in destroyApp.
		if (Application.b_2) loadHiScores();		// reload scores

		if (Application.c) resumeSound();

	}

	public final void pauseApp()
	{
		pauseSound();
	}

	/**
	 * Example: with soundReset and h.a_15 both true, savedSound becomes 0. If the gameplay screen
	 * is not current, the play call then receives 0.
	 */
	public final void restoreSound()		// restore saved sound
	{
		com.dorbeno.j2me.lib.snd.a.a(0, soundFiles);		// specify name list for system
		if (soundReset && h.a_15)
		{
			savedSound = 0;
			soundReset = false;
		}

		// During gameplay screen.t() runs in place of replaying the saved id.
		if (com.dorbeno.j2me.lib.gui.layout.d.a_7 == screen) screen.t();		// if gameplay
			else if (savedSound != -1) {												// if saved sound to load on resume
				com.dorbeno.j2me.lib.snd.a.a(false);
				com.dorbeno.j2me.lib.snd.a.a(true);
				com.dorbeno.j2me.lib.snd.a.a(0, savedSound, true, 0);
			}

		// Cleared so that the next pauseSound records a fresh id.
		savedSound = -1;
	}

	public final void destroyApp(boolean unconditional)
	{
		try {
			// Sound is stopped before saving. saveOnExit leaves the game slots untouched.
			if (Application.b_2) {
				com.dorbeno.j2me.lib.snd.a.a();
				saveOnExit();
			}
			super.destroyApp(unconditional);
		} catch (Exception E) { E.printStackTrace(); }
	}


	/**
	 * Record layout: an int mode, then GameScreen data. For modes 1 and 4 only the int is read and
	 * any bytes after it are ignored, even though saveScreen writes them.
	 */
	public static final void loadScreen(DataInputStream dis)
	{
		try {
			h.b_9 = dis.readInt();		// read current mode
			if (h.b_9 != 1 && h.b_9 != 4) screen.b(dis);		// load GameScreen state
		} catch (Exception E) { E.printStackTrace(); }
	}

	public static final void saveScreen(DataOutputStream ds)
	{
		try {
			ds.writeInt(h.b_9);		// store current mode
			screen.a(ds);		// save GameScreen state
		} catch (Exception E) { E.printStackTrace(); }
	}

	/**
	 * An id outside saveNames throws inside the try and yields false.
	 */
	public static final boolean slotExists(int id)
	{
		try {
			RecordStore rs;

			if ((rs = RecordStore.openRecordStore(saveNames[id], false)) == null) return false;

			rs.closeRecordStore();		// if we can open it, it exists, though may be invalid

		} catch (Exception E) { return false; }
		return true;
	}

	/**
	 * Only -1 is ignored; other out-of-range ids throw before deleteStore is called.
	 */
	public static final void deleteSlot(int id)
	{
		if (id == -1) return;

		deleteStore(saveNames[id]);
	}

	/**
	 * openStore also creates the store, so a slot that did not exist loads nothing here and does
	 * exist afterward.
	 */
	public static final void loadSlot(int id)		// load given state
	{
		if (id == -1) return;

		try {
			RecordStore rs;
			if ((rs = openStore(saveNames[id])) != null) {
				DataInputStream dis = null; ByteArrayInputStream bais = null;
				try {
					byte b[] = rs.getRecord(1);
					bais = new ByteArrayInputStream(b);
					dis = new DataInputStream(bais);
					loadScreen(dis);
				} catch (Exception E) {
					rs.closeRecordStore();
				} finally {
					try { bais.close(); dis.close(); } catch (Exception E) {}
				}
				rs.closeRecordStore();
			}
		} catch (Exception E) { }

	}



	/**
	 * A missing or unreadable record is absorbed by the inner catch and leaves the table
	 * unchanged. The defaults are restored only when an exception escapes that handler.
	 */
	public static final void loadHiScores()
	{
		try {
			RecordStore rs;
			if ((rs = openStore("hiscore")) != null) {
				DataInputStream dis = null; ByteArrayInputStream bais = null;
				try {
					byte b[] = rs.getRecord(1);
					bais = new ByteArrayInputStream(b);
					dis = new DataInputStream(bais);
					hiScores.a(dis);
				} catch (Exception E) {
					rs.closeRecordStore();
				} finally {
					try { bais.close(); dis.close(); } catch (Exception E) {}
				}
				rs.closeRecordStore();
			}
		} catch (Exception E) {
			E.printStackTrace();
			hiScores.a(1, playerNames, playerScores);		// fall back to default scores
		}

		// Both replay stores are rebuilt if either one is missing.
		if (!storeExists("replay") || !storeExists("replay_names")) {
			resetReplays();
		}
	}

// 12 records in replay, 5 in replay_names
	public static final void resetReplays()
	{
	    try {
				deleteStore("replay");
				deleteStore("replay_names");
			} catch (Exception E) {}
			try {
				RecordStore rs1 = openStore("replay"),
				rs2 = openStore("replay_names");
				
				String initVec = new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.a.a_4(72)).toString();		// default record contents
		// add default entries
				for (int i = 0; i < 5; i++) {
					rs2.addRecord(initVec.getBytes(), 0, initVec.length());
				}
				for (int i = 0; i < 12; i++) {
					rs1.addRecord(initVec.getBytes(), 0, initVec.length());
				}
				rs1.closeRecordStore();
				rs2.closeRecordStore();
			} catch (Exception E) {}
	}

	/**
	 * Returns 3 when there is no replay data, 2 when a store is missing or any other error occurs,
	 * 1 when storage is full, and 0 on success. Example: id 3 writes record 4 in both stores,
	 * while id 7 writes only record 8 of "replay".
	 */
	public static final int saveReplay(String name, int id)
	{
		if (GameScreen.b_17 == null) return 3;

		RecordStore rs1 = openStore("replay"),
		rs2 = openStore("replay_names");
		if (rs1 == null || rs2 == null) return 2;

		try {
  			byte data[] = GameScreen.a_10();				// get replay data

			rs1.setRecord(id+1, data, 0, data.length);
			if (id < 5)
			{
				rs2.setRecord(id+1, name.getBytes(), 0, name.length());
			}
			rs1.closeRecordStore();
			rs2.closeRecordStore();
		} catch (RecordStoreFullException E) {
			return 1;
		} catch (Exception E) {
			return 2;
		}
		return 0;
	}

	/**
	 * If openStore returned null, the close in the inner catch throws and the method returns
	 * false. A failed read on an open store is absorbed, and true is returned.
	 */
	public static final boolean loadReplay(int id)
	{
		RecordStore rs = openStore("replay");

		try {		// load replay @id
			DataInputStream dis = null; ByteArrayInputStream bais = null;
			try {
				byte b[] = rs.getRecord(id+1);
				bais = new ByteArrayInputStream(b);
				dis = new DataInputStream(bais);
				GameScreen.a(dis);
			} catch (Exception E) {
				rs.closeRecordStore();
			} finally {
				try { bais.close(); dis.close(); } catch (Exception E) {}
			}

			rs.closeRecordStore();

		} catch (Exception E) { return false; }

		return true;
	}

	/**
	 * Returns one String per record, in record-id order, which relies on ids running contiguously
	 * from 1 as resetReplays creates them. Returns null when the store cannot open, is empty, or a
	 * read fails.
	 */
	public static final String[] readReplayNames()
	{
		RecordStore rs = null;

		if ((rs = openStore("replay_names")) != null) {
			try {
				if (rs.getNumRecords() <= 0)		// if no replays, return
				{
					rs.closeRecordStore();
					return null;
				}
				String strings[] = new String[rs.getNumRecords()];
				for (int i = 1; i <= rs.getNumRecords(); i++) {
					byte record[] = rs.getRecord(i);
					strings[i-1] = new String(record);
				}
				return strings;
			} catch (Exception E) { return null; }
		}
		return null;
	}

	/**
	 * Writes the slot h.c_3, locale, hiscore (only when j.a is set) and frontEnd. Each store is
	 * deleted first so that addRecord yields record 1. Because the slot is deleted before writing,
	 * a failed write leaves that slot empty.
	 */
	public final static void saveAll()
	{
		deleteStore(saveNames[h.c_3]);			// clear saved state before storing data
		try {		// save game state
			RecordStore rs;
			if ((rs = openStore(saveNames[h.c_3])) != null) {
				DataOutputStream ds = null; ByteArrayOutputStream baos = null;
				try {
					baos = new ByteArrayOutputStream();
					ds = new DataOutputStream(baos);
					saveScreen(ds);
					rs.addRecord(baos.toByteArray(), 0, baos.size());
				} finally {
					try { baos.close(); ds.close(); } catch(Exception E) {}
				}
				rs.closeRecordStore();
			}
		} catch(Exception E) {}


		deleteStore("locale");
	  try {		// save locale settings
		  RecordStore rs;
		  if ((rs = openStore("locale")) != null) {
			 DataOutputStream ds = null;
			 ByteArrayOutputStream baos = null;
			 try {
				baos = new ByteArrayOutputStream();
				    ds = new DataOutputStream(baos);
				  com.dorbeno.j2me.lib.util.a.a(ds);
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			 } finally {
				try { baos.close(); ds.close(); } catch(Exception E) {}
			 }
			 rs.closeRecordStore();
		  }
	  } catch (Exception E) {}
		

		if (j.a) {
			deleteStore("hiscore");
			try {		// save hi scores
				RecordStore rs;
				if ((rs = openStore("hiscore")) != null) {
					DataOutputStream ds = null; ByteArrayOutputStream baos = null;
					try {
						baos = new ByteArrayOutputStream();
						ds = new DataOutputStream(baos);
						hiScores.a(ds);
						rs.addRecord(baos.toByteArray(), 0, baos.size());
					} finally {
						try { baos.close(); ds.close(); } catch(Exception E) {}
					}
					rs.closeRecordStore();
				}
			} catch (Exception E) {}
		}

		deleteStore("frontEnd");
	  try {		// save gui state
		  RecordStore rs;
		  if ((rs = openStore("frontEnd")) != null) {
			 DataOutputStream ds = null;
			 ByteArrayOutputStream baos = null;
			 try {
				baos = new ByteArrayOutputStream();
				    ds = new DataOutputStream(baos);
				  frontEnd.a(ds);
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			 } finally {
				try { baos.close(); ds.close(); } catch(Exception E) {}
			 }
			 rs.closeRecordStore();
		  }
	  } catch (Exception E) {}
	}

// save gui essentials
	public final static void saveOnExit()
	{
		deleteStore("locale");
	  try {		// save locale settings
		  RecordStore rs;
		  if ((rs = openStore("locale")) != null) {
			 DataOutputStream ds = null;
			 ByteArrayOutputStream baos = null;
			 try {
				baos = new ByteArrayOutputStream();
				    ds = new DataOutputStream(baos);
				  com.dorbeno.j2me.lib.util.a.a(ds);
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			 } finally {
				try { baos.close(); ds.close(); } catch(Exception E) {}
			 }
			 rs.closeRecordStore();
		  }
	  } catch (Exception E) {}
		

		deleteStore("frontEnd");
	  try {		// save gui state
		  RecordStore rs;
		  if ((rs = openStore("frontEnd")) != null) {
			 DataOutputStream ds = null;
			 ByteArrayOutputStream baos = null;
			 try {
				baos = new ByteArrayOutputStream();
				    ds = new DataOutputStream(baos);
				  frontEnd.a(ds);
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			 } finally {
				try { baos.close(); ds.close(); } catch(Exception E) {}
			 }
			 rs.closeRecordStore();
		  }
	  } catch (Exception E) {}
		

		if (j.a) {
			deleteStore("hiscore");
			try {		// save hi scores
				RecordStore rs;
				if ((rs = openStore("hiscore")) != null) {
					DataOutputStream ds = null; ByteArrayOutputStream baos = null;
					try {
						baos = new ByteArrayOutputStream();
						ds = new DataOutputStream(baos);
						hiScores.a(ds);
						rs.addRecord(baos.toByteArray(), 0, baos.size());
					} finally {
						try { baos.close(); ds.close(); } catch(Exception E) {}
					}
					rs.closeRecordStore();
				}
			} catch (Exception E) {}
		}

	}

}
