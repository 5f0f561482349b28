/*
 * Reads a binary table resource into typed column arrays and returns the column headings. The
 * header holds a column count and row count as shorts, then a UTF heading and a type byte per
 * column. The data follows column by column. Only the string, byte and short type codes are
 * accepted; the other constants have no reader here. The getters cast the filled Vector's elements
 * back to their array types.
 */
package com.dorbeno.j2me.lib.util;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class CSVLoader
{

	public static final byte cTypeUnknown = 0;
	public static final byte cTypeString = 1;
	public static final byte cTypeByte = 2;
	public static final byte cTypeShort = 3;
	public static final byte cTypeInteger = 4;
	public static final byte cTypeLong = 5;
	public static final byte cTypeFloat = 6;
	public static final byte cTypeDouble = 7;

	public CSVLoader()
	{
	}

	/**
	 * Fills outColumns with one array per column, in file order. Returns the headings, or null if
	 * any read or format error occurs.
	 */
	public static String[] loadCSV(String filename, Vector outColumns)
	{
		String strHeadings[] = null;
		System.out.println((new StringBuffer()).append("loadCSV(").append(filename).append(")").toString());
		{
			java.io.InputStream inputstream = null;
			try
			{
				// The resource is looked up through the class of Application.instance, so that
				// object must exist before this call.
				inputstream = Application.instance.getClass().getResourceAsStream(filename);
				// A missing resource only prints a trace here. The first readShort on the null
				// stream then throws, the catch below handles it, and the method returns null.
				if(inputstream == null)
				{
					System.out.println((new StringBuffer()).append("Assertion Failure: inputstream != null").append("\n").append("D:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/lib").append("\\").append("util/CSVLoader.java").append("[").append(54).append("]").toString());
					try
					{
						throw new Exception();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				java.io.DataInputStream datain = new DataInputStream(inputstream);
				if(datain == null)
				{
					System.out.println((new StringBuffer()).append("Assertion Failure: datain != null").append("\n").append("D:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/lib").append("\\").append("util/CSVLoader.java").append("[").append(57).append("]").toString());
					try
					{
						throw new Exception();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// A negative count makes the array allocation throw, which also ends in a null
				// result.
				short columns = datain.readShort();
				short rows = datain.readShort();
				System.out.println((new StringBuffer()).append("columns = ").append(columns).append(" rows = ").append(rows).toString());
				strHeadings = new String[columns];
				byte dataType[] = new byte[columns];
				// The first pass reads only the header and allocates an empty array per column.
				// All headings come before any data in the file.
				for(int i = 0; i < columns; i++)
				{
					strHeadings[i] = datain.readUTF();
					dataType[i] = datain.readByte();
					System.out.println((new StringBuffer()).append("Heading=").append(strHeadings[i]).append(" type=").append(dataType[i]).toString());
					switch(dataType[i])
					{
					case cTypeString:
					{
						String str_array[] = new String[rows];
						outColumns.addElement(str_array);
						break;
					}

					case cTypeByte:
					{
						byte byte_array[] = new byte[rows];
						outColumns.addElement(byte_array);
						break;
					}

					case cTypeShort:
					{
						short short_array[] = new short[rows];
						outColumns.addElement(short_array);
						break;
					}

					// An unsupported type code aborts the whole load and leads to a null result.
					default:
						throw new Exception((new StringBuffer()).append("Error - unknown datatype in binary CSV file: ").append(dataType[i]).toString());
					}
				}

				// The second pass reads data column-major. For example, with 2 columns and 3 rows
				// typed string then byte, it reads 3 UTF strings, then 3 bytes.
				for(int i = 0; i < columns; i++)
				{
					switch(dataType[i])
					{
					case cTypeString:
					{
						// elementAt(i) matches column i only if outColumns was empty when the
						// method was called.
						String str_array[] = (String[])outColumns.elementAt(i);
						for(int j = 0; j < rows; j++)
							str_array[j] = datain.readUTF();

						break;
					}

					case cTypeByte:
					{
						byte byte_array[] = (byte[])outColumns.elementAt(i);
						for(int j = 0; j < rows; j++)
							byte_array[j] = datain.readByte();

						break;
					}

					case cTypeShort:
					{
						short short_array[] = (short[])outColumns.elementAt(i);
						for(int j = 0; j < rows; j++)
							short_array[j] = datain.readShort();

						break;
					}

					default:
						throw new Exception((new StringBuffer()).append("Error - unknown datatype in binary CSV file: ").append(dataType[i]).toString());
					}
				}

			}
			catch(Exception e)
			{
				// Arrays added before the failure stay in outColumns, partly filled.
				System.out.println((new StringBuffer()).append("\n\n*******************************************************\nError reading ").append(filename).append("!\nException: ").append(e).append("\n*******************************************************\n\n").toString());
				strHeadings = null;
			}
			finally
			{
				// The stream is closed on success and on failure, and any error from close is
				// ignored.
				if(inputstream != null)
				{
					try
					{
						inputstream.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		return strHeadings;
	}

	/**
	 * Throws ClassCastException if the column at that index was not loaded as bytes.
	 */
	public static byte[] getCSVByteArray(Vector columns, int column)
	{
		return (byte[])(byte[])columns.elementAt(column);
	}

	public static short[] getCSVShortArray(Vector columns, int column)
	{
		return (short[])(short[])columns.elementAt(column);
	}

	public static String[] getCSVStringArray(Vector columns, int column)
	{
		return (String[])(String[])columns.elementAt(column);
	}
}
