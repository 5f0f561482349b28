/*
 * Plain holder for a record's flags, count, byte and short values, raw data and name.
 */
package com.dorbeno.j2me.engine;

public final class ResourceRecord
{
public byte flags;
public short count;
public byte[] byteValues;
public short[] shortValues;
public byte[] data;
public String name;

public ResourceRecord( StreamSource mi )
{
}
}										// end of ResourceRecord Class.
