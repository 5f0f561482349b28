package com.dorbeno.j2me.lib.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class HiScoreTable
{
	/** Set when the table changed since it was last saved or loaded. */
	public static boolean dirty = false;

	/** Number of score lists. */
	private int listCount = 0;

	/** Score lists. */
	private Vector[] lists = null;

	/** Class constructor. */
	public HiScoreTable(int listCount)
	{
		// create the lists, each holding five empty entries
		this.listCount = listCount;
		lists = new Vector[this.listCount];
		for (int i = 0; i < this.listCount; i++)
		{
			lists[i] = new Vector();
			for (int j = 0; j < 5; j++)
			{
				ScoreEntry e = new ScoreEntry(this, 0);
				lists[i].addElement(e);
			} // of for
		} // of for

		// initialized
		dirty = true;
	}

	/** Reset scores table. */
	public final void reset(int count, String[] name, int[][] records)
	{
		int i;
		int j;
		int value;
		ScoreEntry e;
		Vector p;

		for (i = 0; i < count; i++)
		{
			p = lists[i];
			p.removeAllElements();
			// records[i] must hold at least name.length values for each list filled (count: how many).
			for (j = 0; j < name.length; j++)
			{
				// prefill with given scores and names
				value = records[i][j];
				e = new ScoreEntry(this, value);
				e.name = name[j];
				p.addElement(e);
			} // of for
		} // of for

		dirty = true;
	}

	/** Retrieve number of ranks of given scores bank. */
	public final int getCount(int position)
	{
		Vector p = lists[position];
		return p.size();
	}

	/** Access specific rank of given scores bank. */
	public final int getScore(int position, int rank)
	{
		return ((ScoreEntry) lists[position].elementAt(rank)).score;
	}

	/** Read name from given rank from scores bank. */
	public final String getName(int position, int rank)
	{
		return ((ScoreEntry) lists[position].elementAt(rank)).name;
	}

	/** Find the first rank of given scores bank that the score beats. */
	public final int findRank(int position, int score)
	{
		int i;

		for (i = 0; i < getCount(position); i++)
		{
			// Ties do not beat an entry, so an equal score ranks below existing ones; -1 means no
			// rank is beaten.
			if (score > getScore(position, i))
				return i;
		} // of for

		return -1; // failed
	}

	/** Insert new record in specific scores bank. */
	public final void insert(int position, int score, String name)
	{
		Vector p;
		ScoreEntry e;
		if (score <= getScore(position, getCount(position) - 1))
		{
			return;
		}

		// replace the last rank
		e = (ScoreEntry) lists[position].elementAt(getCount(position) - 1);
		e.score = score;
		e.name = name;

		// insertion sort (gap 1 only, so equal scores are never jumped over), highest score first
		p = lists[position];
		int gap = 1;
		for (; gap > 0; gap /= 2)
		{
			for (int i = 0; i < gap; i++)
			{
				for (int j = i + gap; j < p.size(); j += gap)
				{
					// shift in turn
					for (int k = j; k >= gap; k -= gap)
					{
						// stop once the previous score is higher
						ScoreEntry ek = (ScoreEntry) p.elementAt(k);
						ScoreEntry ekg = (ScoreEntry) p.elementAt(k - gap);
						// A higher or equal previous score stops the shift, so equal scores
						// keep their order.
						if (ekg.score >= ek.score)
							break;

						// swap
						Object tmp = p.elementAt(k);
						p.setElementAt(p.elementAt(k - gap), k);
						p.setElementAt(tmp, k - gap);
					} // of for
				} // of for
			} // of for
		} // of for
		dirty = true;
	}

	/** Write the table to the given stream. */
	public final void save(DataOutputStream dos)
	{
		try
		{
			int tsize;
			ScoreEntry e;

			// write number of lists, then each list's size and entries
			dos.writeInt(listCount);
			// Uses this table's own count, which load keeps in step with the lists.
			for (int i = 0; i < listCount; i++)
			{
				tsize = getCount(i);
				dos.writeInt(tsize);

				for (int j = 0; j < tsize; j++)
				{
					// firstly the score itself
					e = (ScoreEntry) lists[i].elementAt(j);
					dos.writeInt(e.score);

					// then the corresponding name for that score
					if (e.name != null)
						dos.writeUTF(e.name);
					else
						dos.writeShort(0);
				} // of for
			} // of for

			// saved, nothing changed since
			dirty = false;
		} // of try
		catch (Exception e2)
		{
			// Write errors are only printed, and dirty stays true, so the table still counts as
			// changed.
			e2.printStackTrace();
		} // of catch
	}

	/** Read the table from the given stream. */
	public final void load(DataInputStream dis) throws IOException
	{
		ScoreEntry e;
		Vector p;

		// read number of lists and loop for each entry
		int stored = dis.readInt();
		if (stored > lists.length)
			lists = new Vector[stored];
		listCount = lists.length;
		for (int i = 0; i < stored; i++)
		{
			int tsize = dis.readInt();

			// load all entries one by one
			p = lists[i];
			if (p == null)
				lists[i] = p = new Vector();
			p.removeAllElements();
			for (int j = 0; j < tsize; j++)
			{
				// first goes score value
				int score = dis.readInt();
				e = new ScoreEntry(this, score);

				// Every entry must carry a UTF name after its score, matching the layout save
				// writes.
				e.name = dis.readUTF();

				// add item
				p.addElement(e);
			} // of for
		} // of for

		// loaded, nothing changed since
		dirty = false;
	}
}
