/*
 * Keeps buckets of entries, each with a priority, weight and label, sorted by descending priority
 * so the lowest entry sits last. The constructor fills each bucket with seven zero-priority
 * entries. setEntry overwrites the last entry and re-sorts, so a bucket acts as a fixed-size top
 * list. save and load use one stream layout: the bucket count, then for each bucket its size and
 * for each entry its priority, weight and a UTF label.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecordBuckets
{
	private Vector[] buckets;
	
	/**
	 * Performs a shell sort on a vector
	 */
	private static void shellSort(Vector vector)
	{
		// Gaps halve from half the size down to 1; the final gap-1 pass is a plain insertion sort,
		// so the vector ends fully ordered.
		int i = vector.size() / 2;
		while (i > 0)
		{
			for (int j = 0; j < i; j++)
				insertionPass(vector, i, j);

			i /= 2;
		}
	}

	/**
	 * Performs a sort on every 'i' element in a vector starting at index 'offset'
	 */
	private static void insertionPass(Vector vector, int i, int offset)
	{
		for (int j = offset + i; j < vector.size(); j += i)
		{
			// compare gives the other entry's priority minus this one's, so the element at k moves
			// ahead while its priority is at least that of the one i before it; ties are swapped
			// as well.
			for (int k = j; k >= i && ((Entry)vector.elementAt(k)).compare((Entry)vector.elementAt(k-i)) <= 0; k -= i)
				swapElements(vector, k, k-i);
		}
	}

	private static void swapElements(Vector vector, int i, int j)
	{
		Object object = vector.elementAt(i);
		vector.setElementAt(vector.elementAt(j), i);
		vector.setElementAt(object, j);
	}

	/**
	 * Static, so constructing or loading any instance changes the count that all instances use.
	 */
	public static int bucketCount = 8;
	
	private static final class Entry
	{
		String label;
		int priority;
		int weight;
		
		Entry(int priority)
		{
			this.priority = priority;
		}

		public final int compare(Object object)
		{
			Entry entry;
			return (entry = (Entry)object).priority - this.priority;
		}
	}
	
	public RecordBuckets(int n)
	{
		buckets = null;
		bucketCount = n;
		buckets = new Vector[bucketCount];
		for (int i = 0; i < bucketCount; i++)
		{
			buckets[i] = new Vector();
			for (int j = 0; j < 7; j++)
			{
				Entry entry = new Entry(0);
				buckets[i].addElement(entry);
			}
		}
	}

	public final int getBucketSize(int bucket)
	{
		return buckets[bucket].size();
	}

	public final int getPriority(int bucket, int entry)
	{
		return ((Entry)buckets[bucket].elementAt(entry)).priority;
	}

	public final int getWeight(int bucket, int entry)
	{
		return ((Entry)buckets[bucket].elementAt(entry)).weight;
	}

	public final String getLabel(int bucket, int entry)
	{
		return ((Entry)buckets[bucket].elementAt(entry)).label;
	}

	/**
	 * Returns the minimum priority of a bucket
	 */
	public final int minPriority(int bucket)
	{
		// An empty bucket returns this start value unchanged.
		int min = 999999999;
		for (int i = 0; i < getBucketSize(bucket); i++)
		{
			if (min > getPriority(bucket, i))
				min = getPriority(bucket, i);
		}
		return min;
	}

	public final void setEntry(int bucket, int priority, int weight, String label)
	{
		// After sorting, the last element has the lowest priority. Overwriting it and re-sorting
		// inserts the new record and drops the old lowest one; e.g. priorities {9, 5, 0} with
		// priority 7 become {9, 7, 5}.
		Entry entry = (Entry)buckets[bucket].elementAt(getBucketSize(bucket) - 1);
		entry.priority = priority;
		entry.weight = weight;
		entry.label = label;
		if (entry.label == null)
			entry.label = "cock";
		shellSort(buckets[bucket]);
	}

	public final void save(DataOutputStream stream)
	{
		try
		{
			stream.writeInt(bucketCount);
			for (int i = 0; i < bucketCount; i++)
			{
				int size = getBucketSize(i);
				stream.writeInt(size);
				for (int j = 0; j < size; j++)
				{
					Entry entry = (Entry)buckets[i].elementAt(j);
					stream.writeInt(entry.priority);
					stream.writeInt(entry.weight);
					if (entry.label != null)
						stream.writeUTF(entry.label);
					else
						stream.writeShort(0);
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final void load(DataInputStream stream)
		throws IOException
	{
		// The stored count replaces the static bucketCount but not the array built by the
		// constructor, so the stream must not hold more buckets than that array has.
		bucketCount = stream.readInt();
		for (int i = 0; i < bucketCount; i++)
		{
			int size = stream.readInt();
			buckets[i].removeAllElements();
			for (int j = 0; j < size; j++)
			{
				int priority = stream.readInt();
				int weight = stream.readInt();
				Entry entry = new Entry(priority);
				entry.weight = weight;
				// A label saved as writeShort(0) reads back as an empty string.
				entry.label = stream.readUTF();
				buckets[i].addElement(entry);
			}
		}
	}
}
