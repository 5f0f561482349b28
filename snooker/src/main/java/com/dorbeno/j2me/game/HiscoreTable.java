package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Responsible for holding the scores and names for the
 * various levels and difficulties that the game has.
 */
class HiscoreTable
{

	/** Score entry class. */
	private class Score
	{
		/**
		 * Score record; name stays null until it is set.
		 */
		public int points;
		public String name;

		/**
		 * Constructor. 
		 * 
		 * @param _points
		 */
		public Score(int _points)
		{
			points = _points;
		}
		
		/** Positive when this score is lower than the other. */
		public int compareTo(Object comparator)
		{
			Score other = (Score) comparator;
			// The difference gives a descending order. It can overflow when points are far apart,
			// which would flip the order.
			return other.points - points;
		}
	}

	// Vector of level scores stored internally using shell sort to sort
	public static boolean modified = false;
	public static int numTables = 0;

	private static final int cMaxScores = 5;
	
	/** Shell sort. */
	public static void SORT_shellSort(Vector v)
	{
	    // Gap 1 only, a plain insertion sort, so equal scores are never jumped over.
	    for (int distance = 1; distance > 0; distance /= 2)
	    {
	        for (int segment = 0; segment < distance; segment++)
	        {
	        	SORT_segmentedInsertionSort(v, distance, segment);
	        }
	    }
	}

    /** Insersion sort. */
    private static void SORT_segmentedInsertionSort(Vector v, int distance, int segment)
    {
        for (int i=segment+distance; i<v.size(); i+=distance)
        {
            for (int j=i; j>=distance; j-=distance)
            {
                Score a = (Score)v.elementAt(j);
                Score b = (Score)v.elementAt(j-distance);

                // Swaps only when higher, so equal scores keep their order: a newly added tie
                // stays below older ones, where getHiscorePlace puts it.
                if (a.compareTo(b) < 0)
                {
                    SORT_swap(v, j, j-distance);
                }
                else
                    break;
            }
        }
    }

    /** Swaps two elements of the vector. */
    private static void SORT_swap(Vector v, int i, int j)
    {
        Object temp = v.elementAt(i);
        v.setElementAt( v.elementAt(j), i);
        v.setElementAt( temp, j);
    }

    /** Vector of level scores */
    private Vector[] levelScores = null;

	/**
	 * Constructor. 
	 * 
	 * @param _numTables
	 */
    public HiscoreTable(int _numTables)
    {
    	numTables = _numTables;
    	
        // numTables is static, so creating another table or loading one changes the count seen by
        // every instance.
        levelScores = new Vector[numTables];

        for (int t=0; t<numTables; t++)
        {
            levelScores[t] = new Vector<Score>();

            for (int i=0; i<cMaxScores; i++)
            {
            	int points = 0;
            	
                // add a new score blank.
                Score score = new Score(points);
                levelScores[t].addElement(score);
            }
        }

        // A fresh table is marked as needing to be saved.
        modified = true;
    }

	/** Make a default hiscore table. */
    public void makeDefaultTable(int tables, String[] defaultNames, int[][] defaultScores)
    {
        if (defaultNames.length != defaultScores.length)
        {
            // Attempting to create table from arrays with different sizes
        }

        for (int t=0; t<tables; t++)
        {
        	levelScores[t].removeAllElements();

            // defaultScores[t] must have at least as many entries as defaultNames, otherwise an
            // array index exception is thrown.
            for (int i=0; i<defaultNames.length; i++)
            {
            	int points = defaultScores[t][i];
            	
                Score score = new Score(points);
                score.name = defaultNames[i];
                levelScores[t].addElement(score);
            }
        }

        modified = true;
    }

	/** Gets the number of hiscores at position table. */
    public int getNumScores(int table)
    {
    	// Both branches do the same thing; an index out of range throws from the array access.
    	if (table < 0 || table < numTables)
    	{
    		return levelScores[table].size();
    	}
    	else
    	{
    		// table out of bounds
            return levelScores[table].size();
    	}
    }

	/** Gets score at position position of table. */
    public int getScore(int table, int position)
    { 
    	return ((Score)levelScores[table].elementAt(position)).points; 
    }

	/** Set score at position position of table. */
    public void setScore(int table, int position, int score)
    { 
    	((Score)levelScores[table].elementAt(position)).points = score; 
    	modified = true;
    }

	/** Gets name at position position of table. */
    public String getName(int table, int position)
    { 
    	return ((Score)levelScores[table].elementAt(position)).name; 
    }

	/** Set name at position position of table. */
    public void setName(int table, int position, String name)
    { 
    	((Score)levelScores[table].elementAt(position)).name = name; 
    	modified = true;
    }

    /** Checks if score is a Hiscore. */
    public boolean isHiscore(int table, int score)
    {
        // Find if score is higher than the last score in the table
        int last_in_table = getScore(table, getNumScores(table)-1);
        return (score > last_in_table);
    }

    /** What hiscore place is it?*/
    public int getHiscorePlace(int table, int score)
    {
        // cycle through level hiscore table and
        // find which hiscore place the score is

        for (int i=0; i<getNumScores(table); i++)
        {
            if (score > getScore(table, i))
            {
                return i;
            }
        }

        // -1 means the score does not beat any entry.
        return -1;
    }

    /** Get the lowest score in the table. */
    public int getLowestScore(int table)
    {
        // Sentinel above any expected score. If every score is 999999999 or more, the sentinel is
        // returned and getLowestPlace returns -1.
        int score = 999999999;
        int place = -1;

        for (int i=0; i<getNumScores(table); i++)
        {
        	if (score > getScore(table, i))
            {
        		place = i;
        		score = getScore(table, i);
            }
        }

        return score;
    }

    /** Get the position of the lowest score in the table. */
    public int getLowestPlace(int table)
    {
        int score = 999999999;
        int place = -1;

        for (int i=0; i<getNumScores(table); i++)
        {
        	if (score > getScore(table, i))
            {
        		place = i;
        		score = getScore(table, i);
            }
        }

        return place;
    }

    /** Adds a new high score. */
    public void addHiscore(int table, int points, String name)
    {
        if (!isHiscore(table, points))
        {
            // this isn't a hiscore!
        }

        // Overwrites the last (lowest) entry and then re-sorts, so the table size never changes.
        // This happens even when the score is not a hiscore.
        Score score = (Score)levelScores[table].elementAt(getNumScores(table)-1);
        score.points = points;
        score.name = name;

        SORT_shellSort(levelScores[table]);

        modified = true;
    }

    /** Saves all the highscores to a data steam. */
    public void saveHiscores(DataOutputStream dataStream)
    {
        try
        {
            dataStream.writeInt(numTables);
            
            // For each level
            for (int t=0; t<numTables; t++)
            {
                int num = getNumScores(t);
                dataStream.writeInt(num);
    
                // For each score on each level
                for (int i=0; i<num; i++)
                {
                	Score score = (Score)levelScores[t].elementAt(i);
                	dataStream.writeInt(score.points);
                    // A null name is written as a zero-length UTF string, so loading reads it back
                    // as "" and not null.
                    if (score.name != null)
                    	dataStream.writeUTF(score.name);
                    else
                    	dataStream.writeShort(0);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Loads all the highscores from a data steam. */
    protected void loadHiscores(DataInputStream inputStream) throws IOException
    {
        // A stored count that differs from the number of tables allocated is rejected
        // before any table is changed.
        int storedTables = inputStream.readInt();
        
        if (storedTables != levelScores.length)
        {
            // too many or too few levels stored!
            throw new IOException("Stored table count does not match");
        }
        numTables = storedTables;

        // for each level stored
        for (int t=0; t<numTables; t++)
        {
            int num = inputStream.readInt();
            levelScores[t].removeAllElements();

            for (int i=0; i<num; i++)
            {
                int pts = inputStream.readInt();
                Score score = new Score(pts);
                score.name = inputStream.readUTF();
                levelScores[t].addElement(score);
            }
        }

        // The loaded data matches what is stored, so there is nothing to save.
        modified = false;
    }
}
