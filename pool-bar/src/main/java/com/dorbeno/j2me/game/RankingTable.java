/*
 * Keeps three high-score tables of five entries each and stores them as one flat stream. reset
 * fills in default scores and names. insertScore puts a new score into the last slot and re-sorts
 * that table by descending score. isQualified and findRank test a candidate score against a table.
 * Each change sets the static dirty flag, and only a load that reads all fifteen entries clears
 * it. save and load walk the tables in the same table-major order, so that order must stay the
 * same in both.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import unnamed.BaseCanvas;

final class RankingTable
{
	/**
	 * One Vector per table index 0 to 2, each holding five HiscoreEntry objects; insertScore keeps
	 * them in descending score order.
	 */
	private Vector[] rows = new Vector[3];
	private static final String[] levelNames = { "冠军", "高手", "专业水平", "业余水平", "初学者" };
	public static boolean dirty = false;

	public RankingTable()
	{
		this.reset();
	}

	public final void reset()
	{
		for (int i = 0; i < 3; i++)
		{
			rows[i] = new Vector();

			for (int j = 0; j < 5; j++)
			{
				int _score = 0;
				if (i == 2)
				{
					_score = 0;
				}
				else if (i == 0)
				{ 
					// Table 0 defaults run from 6000 at j=0 ((5-0)*(5-0)*240) down to 240 at j=4;
					// table 1 runs from 4000 down to 160; table 2 stays at zero.
					_score = (5 - j) * (5 - j) * 240;
				}
				else if (i == 1)
				{ 
					_score = (5 - j) * (5 - j) * 160;
				}

				HiscoreEntry entry = new HiscoreEntry(this, _score);

				// levelNames has five names for five slots, so every default entry gets one.
				if (j < levelNames.length)
				{
					entry.name = levelNames[j];
				}

				rows[i].addElement(entry);
			}
		}

		dirty = true;
	}

	public final int getScore(int level, int pos)
	{
		HiscoreEntry entry = (HiscoreEntry) this.rows[level].elementAt(pos);

		return entry.score;
	}

	public final void setScore(int level, int pos, int score)
	{
		HiscoreEntry  entryInfo = (HiscoreEntry) rows[2].elementAt(pos);
		entryInfo.score = score;

		dirty = true;
	}

	public final String getName(int level, int place)
	{
		HiscoreEntry entry = (HiscoreEntry) this.rows[level].elementAt(place);

		return entry.name;
	}

	public final void setName(int level, int place, String name)
	{
		HiscoreEntry entry = (HiscoreEntry) this.rows[2].elementAt(place);
		entry.name = name;

		dirty = true;
	}

	public final boolean isQualified(int level, int checkScore)
	{
		int lastPlaceScore = 0;
		
		lastPlaceScore = this.getScore(level, 4);

		// With the cheat flag on, any score qualifies, even zero.
		if (BaseCanvas.cheatActive)
		{
			return true;
		}

		// The comparison is strict: with table 0 defaults the fifth place is 240, so 240 fails and
		// 241 qualifies.
		if (checkScore > lastPlaceScore)
		{
			return true;
		}
		
		return false;
	}

	public final int findRank(int level, int scoreTocheck)
	{
		// The first slot whose score is beaten is returned, so a tie ranks below the existing
		// entry; -1 means no slot was beaten.
		for (int i = 0; i < 5; i++)
		{
			if (scoreTocheck > this.getScore(level, i))
			{
				return i;
			}
		}

		return -1;
	}

	public final int getLowestScore(int level)
	{
		// The start value is above any reachable score, so the first slot always replaces it.
		int  lowestScore = 999999999;

		for (int i = 0; i < 5; i++)
		{
			if (lowestScore > this.getScore(2, i))
			{
				lowestScore = this.getScore(2, i);
			}
		}

		return lowestScore;
	}

	public final int getLowestIndex(int table)
	{ 
		int index = -1;
		// Because the test is strict, ties keep the earliest index.
		int lowestScore = 999999999;

		for (int i = 0; i < 5; i++)
		{
			if (lowestScore > this.getScore(2, i))
			{
				index = i;
				lowestScore = this.getScore(2, i);
			}
		}

		return index;
	}

	/////////////////////////////////////////////////////////////////
	// Puts the new entry in the last slot and re-sorts the table by
	// descending score (shell sort).
	/////////////////////////////////////////////////////////////////
	public final void insertScore(int table, int score, String name)
	{
		Vector vector = null;
		
		// Slot 4 holds the lowest score, so overwriting it drops the previous fifth-place entry.
		HiscoreEntry entry = (HiscoreEntry)this.rows[table].elementAt(4);
		entry.score = score;
		entry.name = name;

		vector = rows[table];
		// With five entries the gaps are 2 then 1; the final gap-1 pass is a plain insertion sort,
		// so the table ends fully sorted.
		int h = vector.size() / 2;
			
		while (h > 0)
		{
			for (int i = 0; i < h; i++)
			{
				// gapped insertion sort over this stride
				for (int j = i + h; j < vector.size(); j += h)
				{
					for (int k = j; k >= h; k -= h) 
					{
						HiscoreEntry secondEntry = (HiscoreEntry)vector.elementAt(k);
						HiscoreEntry firstEntry = (HiscoreEntry)vector.elementAt(k - h);
						
						// Only a strictly higher upper entry stops the pass; equal scores are
						// still swapped, so a new score rises above existing equal scores.
						if (firstEntry.score - secondEntry.score > 0)
						{
							break;
						}
						else 		 
						{
							Object cambia = vector.elementAt(k); 
							vector.setElementAt(vector.elementAt(k - h), k); 					
							vector.setElementAt(cambia, k - h); 
						}
					}
				}
			}

			h /= 2;
		}
		
		dirty = true;
	}

	public final void save(DataOutputStream dataoutputstream)
	{
		try
		{
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 5; j++)
				{
					HiscoreEntry hiscoreentry = (HiscoreEntry) this.rows[i].elementAt(j);
					// Each entry is written as an int followed by a UTF string, the same pairs
					// load reads back.
					dataoutputstream.writeInt(hiscoreentry.score);
					dataoutputstream.writeUTF(hiscoreentry.name);
				}
			}
		}
		catch (Exception exception)
		{
			// Errors are printed and swallowed, so the stream may be left partly written.
			exception.printStackTrace();
		}
	}

	protected final void load(DataInputStream datainputstream)
	{
		try
		{
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 5; j++)
				{
					HiscoreEntry hiscoreentry = (HiscoreEntry) this.rows[i].elementAt(j);
					hiscoreentry.score = datainputstream.readInt();
					hiscoreentry.name = datainputstream.readUTF();
				}
			}

			dirty = false;
		}
		catch (Exception exception)
		{
			// Any read failure restores the defaults, and reset sets dirty again.
			this.reset();
			exception.printStackTrace();
		}
	}
}
