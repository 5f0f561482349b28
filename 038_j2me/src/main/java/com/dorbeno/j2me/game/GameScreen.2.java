/*
 * Loads the item-effect and arcade-mode tables from two packed CSV resources into static short
 * arrays, one entry per table row, and uses the arcade rows to set up each arcade level. The level
 * index picks the location passed to initGame and the four equipment ids copied into
 * selectedItems. Arcade progress lives in static counters shared by every instance, while
 * bFirstTime and biggestFishWeight belong to the instance. initGameData must fill the tables
 * before any arcade method indexes them. updateFishCaughtText turns the catch list in
 * GameLogic.competitorFish[0] into a laid-out text block.
 */
package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.MultiLingual;
import java.util.Vector;

public class GameScreen extends ScreenLayout implements ControlHandler
{

	/**
	 * Shared game logic that newGame and the arcade methods call through, so it must be set before
	 * any of them run.
	 */
	public static GameLogic game;
	public static BitmapFont fontGame,
			speechFont=null;
	/**
	 * Rebuilt from scratch on every updateFishCaughtText call, using fontGame for the heading and
	 * speechFont for each catch line, so both fonts must be loaded first.
	 */
	public static TextLayout textFishCaught = new TextLayout();
	
	    //Arcade Mode
	    public static short[] cArcadeLocations = null;
	    /**
	     * Equipment ids per arcade level, indexed [slot][level]; initGameData fills slot 0 from
	     * RodEquiped, 1 from ReelEquiped, 2 from LineEquiped and 3 from LureEquiped, and the level
	     * setup copies them into selectedItems in that slot order.
	     */
	    public static short[][] cArcadeEquipment = new short[4][];
		/**
		 * Filled from the BonusPerPound column, not from a column named after the field.
		 */
		public static short[] 	cArcadeTimePerPound = null;
		public static short[] 	cArcadePointsPerPound = null;
		public static short[] 	cArcadeTimeLimit = null;
		public static short[] 	cArcadeTargetPounds = null;
		/**
		 * One population column per fish size, stored at the index given by the matching
		 * GameLogic.cFish constant; the six slots match the six fish columns read in initGameData.
		 */
		public static short[][] cArcadeFishPopulation = new short[6][];
		
		/**
		 * Reset to zero when a level starts and when an arcade game is continued.
		 */
		public int biggestFishWeight=0;
		
		/**
		 * Row index into every arcade column; it must stay below the row count, which the load
		 * asserts is five.
		 */
		public static int arcadeLevel = 0;
		/**
		 * Reset only by initArcadeGame, so the score carries across levels started with
		 * initArcadeLevel or continueArcadeGame.
		 */
		public static int arcadeScore = 0;
		/**
		 * Zeroed with arcadeFishCaught by initArcadeLevel; continueArcadeGame leaves both as they
		 * are.
		 */
		public static int arcadeCatch = 0;
		public static int arcadeFishCaught = 0;
		
		/**
		 * Chooses the state continueArcadeGame enters: 0 on this instance's first arcade start, 1
		 * afterwards; initArcadeGame clears it as well.
		 */
		private boolean bFirstTime = true;
		
		/**
		 * Five slots, but the arcade setup writes only the first four because cArcadeEquipment has
		 * four rows; the fifth keeps whatever was stored there.
		 */
		public static int[] selectedItems = new int[5];
	
	//Item data
	private static short[] cRodTensionBonus = null;
	/**
	 * Filled from the LineWeightLbs column of the item-effects table.
	 */
	private static short[] cLineWeightLimit = null;
	/**
	 * Filled from the ReelSpeed column, not a column named after the field.
	 */
	private static short[] cRodMaxPull = null;
	
	/**
	 * Reads both tables by scanning each heading row and copying the matching column into its
	 * array. Headings match exactly and case-sensitively through compareTo, unknown headings are
	 * skipped, and a missing heading leaves its array untouched, which is null on a first load.
	 * Each debug assertion only prints a message and a stack trace, so loading carries on after a
	 * failure.
	 */
	private void initGameData() {
		// GET DATATABLE FROM FILE
		Vector _lStatData = new Vector();
		// The column names come back as the heading array and the rows go into _lStatData;
		// getCSVShortArray then pulls column i out of those rows.
		String[] _headings = CSVLoader.loadCSV("/itemeffects.bin", _lStatData);
		
		for (int i = 0; i < _headings.length; i++) {
			if (_headings[i].compareTo("RodTensionBonusPercent") == 0) {
				cRodTensionBonus = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					// A null column means no short array could be built for it; the block reports
					// that and falls through, leaving the field null.
					boolean _assertion_result = (cRodTensionBonus != null);
					String error_message = "Error loading RodTensionBonusPercent into cRodTensionBonus";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cRodTensionBonus != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[496]");
						try {
							// The exception is thrown and caught at once only to print the current
							// stack trace; nothing reaches the caller.
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("LineWeightLbs") == 0) {
				cLineWeightLimit = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cLineWeightLimit != null);
					String error_message = "Error loading LineWeightLbs into cLineWeightLimit";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cLineWeightLimit != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[497]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("ReelSpeed") == 0) {
				// The ReelSpeed column is stored as cRodMaxPull.
				cRodMaxPull = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cRodMaxPull != null);
					String error_message = "Error loading ReelSpeed into cRodMaxPull";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cRodMaxPull != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[498]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Rows of the item table are dropped before the arcade table is read into a new Vector, so
		// column indexes from the second heading row only ever address arcade rows.
		_lStatData.removeAllElements();
				
		_lStatData = new Vector();
		// Each arcade column holds one entry per level row, so every array filled below is indexed
		// by arcadeLevel.
		_headings = CSVLoader.loadCSV("/arcademode.bin", _lStatData);
		
		for (int i = 0; i < _headings.length; i++) {
			if (_headings[i].compareTo("Location") == 0) {
				cArcadeLocations = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeLocations != null);
					String error_message = "Error loading Location into cArcadeLocations";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeLocations != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[503]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("TimeSecs") == 0) {
				cArcadeTimeLimit = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeTimeLimit != null);
					String error_message = "Error loading TimeSecs into cArcadeTimeLimit";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeTimeLimit != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[504]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("BonusPerPound") == 0) {
				cArcadeTimePerPound = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeTimePerPound != null);
					String error_message = "Error loading BonusPerPound into cArcadeTimePerPound";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeTimePerPound != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[505]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("PointsPerPound") == 0) {
				cArcadePointsPerPound = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadePointsPerPound != null);
					String error_message = "Error loading PointsPerPound into cArcadePointsPerPound";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadePointsPerPound != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[506]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("TargetPounds") == 0) {
				cArcadeTargetPounds = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeTargetPounds != null);
					String error_message = "Error loading TargetPounds into cArcadeTargetPounds";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeTargetPounds != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[507]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("ReelEquiped") == 0) {
				cArcadeEquipment[1] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeEquipment[1] != null);
					String error_message = "Error loading ReelEquiped into cArcadeEquipment[cItemReel]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeEquipment[cItemReel] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[508]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("RodEquiped") == 0) {
				cArcadeEquipment[0] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeEquipment[0] != null);
					String error_message = "Error loading RodEquiped into cArcadeEquipment[cItemRod]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeEquipment[cItemRod] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[509]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("LureEquiped") == 0) {
				cArcadeEquipment[3] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeEquipment[3] != null);
					String error_message = "Error loading LureEquiped into cArcadeEquipment[cItemLure]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeEquipment[cItemLure] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[510]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("LineEquiped") == 0) {
				cArcadeEquipment[2] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeEquipment[2] != null);
					String error_message = "Error loading LineEquiped into cArcadeEquipment[cItemLine]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeEquipment[cItemLine] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[511]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("TinyFish") == 0) {
				// Fish columns are written at the GameLogic.cFish index for their size, so the
				// array order follows those constants rather than the file's column order.
				cArcadeFishPopulation[GameLogic.cFishTiny] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeFishPopulation[GameLogic.cFishTiny] != null);
					String error_message = "Error loading TinyFish into cArcadeFishPopulation[GameLogic.cFishTiny]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeFishPopulation[GameLogic.cFishTiny] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[512]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("SmallFish") == 0) {
				cArcadeFishPopulation[GameLogic.cFishSmall] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeFishPopulation[GameLogic.cFishSmall] != null);
					String error_message = "Error loading SmallFish into cArcadeFishPopulation[GameLogic.cFishSmall]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeFishPopulation[GameLogic.cFishSmall] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[513]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("MediumFish") == 0) {
				cArcadeFishPopulation[GameLogic.cFishMedium] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeFishPopulation[GameLogic.cFishMedium] != null);
					String error_message = "Error loading MediumFish into cArcadeFishPopulation[GameLogic.cFishMedium]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeFishPopulation[GameLogic.cFishMedium] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[514]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("LargeFish") == 0) {
				cArcadeFishPopulation[GameLogic.cFishLarge] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeFishPopulation[GameLogic.cFishLarge] != null);
					String error_message = "Error loading LargeFish into cArcadeFishPopulation[GameLogic.cFishLarge]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeFishPopulation[GameLogic.cFishLarge] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[515]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("HugeFish") == 0) {
				cArcadeFishPopulation[GameLogic.cFishHuge] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeFishPopulation[GameLogic.cFishHuge] != null);
					String error_message = "Error loading HugeFish into cArcadeFishPopulation[GameLogic.cFishHuge]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeFishPopulation[GameLogic.cFishHuge] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[516]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (_headings[i].compareTo("KempyFish") == 0) {
				cArcadeFishPopulation[GameLogic.cFishKempy] = CSVLoader.getCSVShortArray(_lStatData, i);
				// DEBUG ASSERTION
				{
					boolean _assertion_result = (cArcadeFishPopulation[GameLogic.cFishKempy] != null);
					String error_message = "Error loading KempyFish into cArcadeFishPopulation[GameLogic.cFishKempy]";
					if (!( _assertion_result )) 
					{
						System.out.println("Assertion Failure: cArcadeFishPopulation[GameLogic.cFishKempy] != null with msg: " + error_message + "\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[517]");
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		_lStatData.removeAllElements();
		
		// DEBUG ASSERTION: one location per arcade level
		{
			// Only logs on a mismatch; a table with another row count still loads, and levels are
			// then limited to the rows that exist.
			boolean _assertion_result = (cArcadeLocations.length == 5);
			if (!( _assertion_result )) 
			{
				System.out.println("Assertion Failure: cArcadeLocations.length == cArcadeMaxLevels\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[520]");
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	
		/**
		 * Delegates straight to GameLogic.newGame; no arcade counters are touched here.
		 */
		public void newGame()
		{
			game.newGame();
		}
		
		/**
		 * Sets up the level in arcadeLevel: loads its location through initGame, zeroes the
		 * per-level catch counters and biggest fish, copies the level's four equipment ids into
		 * selectedItems, clears the ticker, then moves the game to state 0. arcadeScore is left
		 * alone so it accumulates across levels.
		 */
		public void initArcadeLevel()
		{
			System.out.println("INIT ARCADE LEVEL");

			initGame(cArcadeLocations[arcadeLevel]);
			arcadeCatch=0;
			arcadeFishCaught=0;
			biggestFishWeight=0;
			for (int i=0; i<cArcadeEquipment.length; i++)
			{
				// Example: with arcadeLevel 2 this copies cArcadeEquipment[0][2] into
				// selectedItems[0], cArcadeEquipment[1][2] into selectedItems[1], and so on
				// through slot 3.
				selectedItems[i] = cArcadeEquipment[i][arcadeLevel];
			}
			setTickerMessage("");
			game.nextState(0);
		}
		
		/**
		 * Starts a fresh arcade run at the given level: score and biggest fish go to zero and the
		 * catch list is replaced before the level setup runs.
		 */
		public void initArcadeGame(int level)
		{
			System.out.println("INIT ARCADE GAME");
			arcadeLevel=level;
			arcadeScore=0;
			biggestFishWeight=0;
			// One competitor row of 50 weights, all zero, so updateFishCaughtText reads it as an
			// empty catch list until weights are stored.
			GameLogic.competitorFish = new int[1][50];
			initArcadeLevel();
			// Cleared after the setup so that a later continueArcadeGame on this instance takes
			// the state 1 branch.
			bFirstTime = false;
		}
		
		/**
		 * Resumes at the given level with the same location and equipment setup as
		 * initArcadeLevel, but keeps arcadeScore, arcadeCatch, arcadeFishCaught and the competitor
		 * catch list.
		 */
		public void continueArcadeGame(int level)
		{
			System.out.println("CONTINUE ARCADE GAME");
			biggestFishWeight=0;
			arcadeLevel=level;
				initGame(cArcadeLocations[arcadeLevel]);
				for (int i=0; i<cArcadeEquipment.length; i++)
				{
					selectedItems[i] = cArcadeEquipment[i][arcadeLevel];
				}
				
				setTickerMessage("");
				// The first arcade entry for this instance starts in state 0, as a fresh level
				// does; every later one goes to state 1.
				if (bFirstTime)
				{
					System.out.println("FIRST TIME");
					bFirstTime = false;
					game.nextState(0);
				
				}
				else
				{
					System.out.println("NOT FIRST TIME");
					game.nextState(1);
				}
			
		}
		
		/**
		 * Rebuilds textFishCaught from GameLogic.competitorFish[0]: a heading line from string
		 * 118, then one line per caught fish with its size name, pounds and ounces, strings 188
		 * and 189 following the two numbers; string 119 alone is shown when nothing was caught.
		 */
		public void updateFishCaughtText()
		{
			// The text is cleared first because the formatText calls below build it up one line at
			// a time.
			textFishCaught.clearText();
			textFishCaught.formatText(fontGame, "" + MultiLingual.get(118) + ":\n");
			int numFish=0;
			for(int i=0; i<GameLogic.competitorFish[0].length; i++)
			{
				int weight = GameLogic.competitorFish[0][i]; 
				// A zero weight ends the list, so entries after the first zero are never shown.
				if (weight == 0)  
					break;
	
				numFish++;
				
				// weight is stored in ounces: high bits pounds, low 4 bits ounces
				int lbs = weight >> 4;
				// Example: weight 83 (0x53) gives 5 lbs and 3 oz.
				int oz = weight & 0x0F;
	
				// The size category comes from the full packed weight, not from the pound part
				// alone.
				int type = GameLogic.getFishTypeFromWeight(weight);
				
				textFishCaught.formatText(speechFont, "" + GameLogic.cFishSizeNames(type) + ", " + lbs + " " + MultiLingual.get(188) + " " + oz + " " + MultiLingual.get(189) + "\n");
			}
			
			// numFish counts only the non-zero entries before the first zero; when it is zero the
			// placeholder string stands in for the fish lines.
			if (numFish==0)
				textFishCaught.formatText(speechFont, "" + MultiLingual.get(119) + "");
			
			// Runs once after every line is added, so the block is laid out only after the full
			// rebuild.
			textFishCaught.layout();
		}
		

}
