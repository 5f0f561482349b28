/*
 * Keeps a grid of rows, each a Vector of Entry pairs holding an int and optional text, with
 * lookups for a row's smallest value and a binary save and load. size and dirty are static, so all
 * instances share them. Every mutator sets dirty and load clears it. load refills the row Vectors
 * the constructor made, so an instance must exist first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecordTable 
{
	/*** CLASS VALICABLES ***/

	public static boolean dirty = false;
	public static int size = 0;
	
	private Vector[] rows = null;
	
	
	/*** NESTED CLASSES ***/
	
	private static final class Entry
	{
		public int value;
		public String text;
	}
	
	
	/*** INSTANCE INITIALIZATION **/
	
	public RecordTable(int size)
	{
		// Each row starts with five entries of value 0 and null text.
		RecordTable.size = size;
		this.rows = new Vector[RecordTable.size];
		
		for (int row = 0; row < RecordTable.size; row++)
		{
			this.rows[row] = new Vector();
			
			for (int col = 0; col < 5; col++)
			{
				Entry e = new Entry();
				e.value = 0;
				this.rows[row].addElement(e);
			}
		}

		dirty = true;
	}
	
	
	/*** PUBLIC FUNCTIONS ***/
	
	public final void fill(int level, String[] names, int[] values)
	{
		Entry e = null;

		// Each of the first level rows gets the same names and values, so values needs at least
		// names.length items.
		for (int row = 0; row < level; row++)
		{
			this.rows[row].removeAllElements();

			for (int col = 0; col < names.length; col++)
			{
				int value = values[col];

				e = new Entry();
				e.value = value;
				e.text = names[col];
				this.rows[row].addElement(e);
			}
		}

		dirty = true;
	}
	
	public final int getRowSize(int row)
	{
		return this.rows[row].size();
	}

	public final int getValue(int row, int col)
	{
		return ((Entry)this.rows[row].elementAt(col)).value;
	}

	public final void setValue(int row, int col, int value) 
	{
		((Entry)this.rows[row].elementAt(col)).value = value;
		dirty = true;
	}

	public final String getText(int row, int col)
	{
		return ((Entry)this.rows[row].elementAt(col)).text;
	}

	public final void setText(int row, int col, String text)
	{
		((Entry)this.rows[row].elementAt(col)).text = text;
		dirty = true;
	}
	
	public final int minValue(int row)
	{
		// An empty row returns 999999999.
		int min = 999999999;
		int x = 0;
		
		for (int col = 0; col < getRowSize(row); col++)
		{
			if (min > getValue(row, col))
				min = getValue(row, col);
		}
		
		return min;
	}
	
	public final int indexOfMin(int row) 
	{
		// The strict comparison keeps the first column on ties, and an empty row gives -1.
		int min = 999999999;
		int index = -1;
		
		for (int col = 0; col < getRowSize(row); col++)
		{
			if(min > getValue(row, col))
			{
				min = getValue(row, col);
				index = col;
			}
		}
		
		return index;
	}
	
	public final void save(DataOutputStream dos)
	{
		try
		{
			dos.writeInt(size);

			for (int row = 0; row < size; row++)
			{
				int rowSize = getRowSize(row);
				dos.writeInt(rowSize);

				for (int col = 0; col < rowSize; col++)
				{
					Entry e = (Entry)this.rows[row].elementAt(col);
					dos.writeInt(e.value);

					// A zero short matches the bytes writeUTF uses for an empty string, so null
					// text loads back through readUTF as "".
					if (e.text != null)
					{
						dos.writeUTF(e.text);
					}
					else
					{
						dos.writeShort(0);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Write errors are printed and not passed to the caller.
			ex.printStackTrace();
		}
	}
	
	public final void load(DataInputStream dis) throws IOException
	{
		size = dis.readInt();

		for (int row = 0; row < size; row++)
		{
			int levelCount = dis.readInt();

			this.rows[row].removeAllElements();

			for (int col = 0; col < levelCount; col++)
			{
				Entry e = new Entry();
				e.value = dis.readInt();
				e.text = dis.readUTF();

				this.rows[row].addElement(e);
			}
		}

		dirty = false;
	}
}
