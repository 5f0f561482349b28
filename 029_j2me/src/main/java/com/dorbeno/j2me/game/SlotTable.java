/*
 * Keeps two lists of MenuItem entries, each an integer with a label, and writes them to or reads
 * them from a data stream. reset rebuilds list 0, while setValue, setName, minValue and minIndex
 * act on list 1. The static dirty flag is raised on every change and cleared after load, so
 * callers can tell when the stored copy is out of date.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class SlotTable
{
    /**
     * Static, so one flag covers all instances.
     */
    public static boolean dirty = false;
    private Vector[] items=null;
    /**
     * Static list count, which load overwrites with the count read from the stream.
     */
    private static int setCount = 0;

    /**
     * Each list starts with five entries that hold 0 and no label.
     */
    public SlotTable(int total)
    {
        setCount = 2;
        this.items = new Vector[setCount];
        for (int j = 0; j < setCount; j++)
        {
            this.items[j] = new Vector();
            for (int k = 0; k < 5; k++) {
                MenuItem localk = new MenuItem(this, 0);
                this.items[j].addElement(localk);
            }
        }
        dirty = true;
    }

    /**
     * Only list 0 is rebuilt, from labels and values paired by index; paramArrayOfInt must be at
     * least as long as paramArrayOfString.
     */
    public final void reset(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
    {
        for (int i = 0; i < 1; i++)
        {
            this.items[i].removeAllElements();
            for (int j = 0; j < paramArrayOfString.length; j++)
            {
                int k = paramArrayOfInt[j];
                MenuItem localk;
                (localk = new MenuItem(this, k)).label = paramArrayOfString[j];
                this.items[i].addElement(localk);
            }
        }
        dirty = true;
    }

    public final int getSize(int paramInt)
    {
        return this.items[paramInt].size();
    }

    public final int getValue(int paramInt1, int paramInt2)
    {
        return ((MenuItem)this.items[paramInt1].elementAt(paramInt2)).index;
    }

    /**
     * Always writes to list 1, whatever paramInt1 is.
     */
    public final void setValue(int paramInt1, int paramInt2, int paramInt3)
    {
        ((MenuItem)this.items[1].elementAt(paramInt2)).index = paramInt3;
        dirty = true;
    }

    public final String getName(int paramInt1, int paramInt2)
    {
        return ((MenuItem)this.items[paramInt1].elementAt(paramInt2)).label;
    }

    public final void setName(int paramInt1, int paramInt2, String paramString)
    {
        ((MenuItem)this.items[1].elementAt(paramInt2)).label = paramString;
        dirty = true;
    }

    /**
     * Lowest value in list 1, or 999999999 when the list is empty.
     */
    public final int minValue(int paramInt)
    {
        int i = 999999999;
        for (int j = 0; j < getSize(1); j++) {
            if (i > getValue(1, j)) {
                i = getValue(1, j);
            }
        }
        return i;
    }

    /**
     * Index of the lowest value in list 1, or -1 when the list is empty. The strict comparison
     * keeps the earliest of equal values.
     */
    public final int minIndex(int paramInt)
    {
        int i = 999999999;
        int j = -1;
        for (int k = 0; k < getSize(1); k++) {
            if (i > getValue(1, k))
            {
                j = k;
                i = getValue(1, k);
            }
        }
        return j;
    }

    /**
     * Writes the list count, then each list's size, then each entry's value and UTF label. A null
     * label is written as a zero short, the same bytes writeUTF gives an empty string, so load
     * reads it back as "" instead of null. Any exception is printed and swallowed, which can leave
     * partial output.
     */
    public final void save(DataOutputStream paramByteArrayOutputStream)
    {
        try
        {
            paramByteArrayOutputStream.writeInt(setCount);
            for (int i = 0; i < setCount; i++)
            {
                int j = getSize(i);
                paramByteArrayOutputStream.writeInt(j);
                for (int k = 0; k < j; k++)
                {
                    MenuItem localk=(MenuItem)this.items[i].elementAt(k);
                    paramByteArrayOutputStream.writeInt(localk.index);
                    if (localk.label != null) {
                        paramByteArrayOutputStream.writeUTF(localk.label);
                    } else {
                        paramByteArrayOutputStream.writeShort(0);
                    }
                }
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * Reads the layout that save writes, and discards each list's old entries before adding the
     * new ones. The count read must not exceed the two lists the constructor creates, or items[i]
     * goes out of bounds.
     */
    protected final void load(DataInputStream paramInputStream)
            throws IOException
    {
        setCount = paramInputStream.readInt();
        for (int i = 0; i < setCount; i++)
        {
            int j = paramInputStream.readInt();
            this.items[i].removeAllElements();
            for (int k = 0; k < j; k++)
            {
                int m = paramInputStream.readInt();
                MenuItem localk;
                (localk = new MenuItem(this, m)).label = paramInputStream.readUTF();
                this.items[i].addElement(localk);
            }
        }
        // The contents now match the stored copy.
        dirty = false;
    }
}
