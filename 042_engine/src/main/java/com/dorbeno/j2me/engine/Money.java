package com.dorbeno.j2me.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The Class Money.
 */
public final class Money
{
	/** The denominations. */
	private static short[] denominations = new short[]
	{
	    10, 50, 250, 1250
	};

	/** The max amount. */
	public static int maxAmount = 1000;

	/** Base amount for the size levels. */
	private static int levelUnit;

	/** The amount. */
	public int amount;

	/** The denomination counts. */
	private byte[] denominationCounts = new byte[denominations.length];

	/** The non zero denoms. */
	private int nonZeroDenoms;

	/** The amount text. */
	public char[] amountText;

	/** The layout style. */
	private byte layoutStyle;

	/** The size level. */
	private byte sizeLevel;

	/**
	 * levelUnits is built here but never stored, so only setLevelUnit sets levelUnit.
	 */
	static
	{
		int[][] levelUnits = new int[][]
		{
		    {
		        1, 5, 25, 125
		    },
		    {
		        5, 25, 125, 625
		    },
		    {
		        10, 50, 250, 1250
		    },
		    {
		        25, 125, 625, 3125
		    },
		    {
		        50, 250, 1250, 6250
		    },
		    {
		        100, 500, 2500, 12500
		    }
		};
	}

	/**
	 * Instantiates a new money.
	 *
	 * @param layoutStyle the layout style
	 */
	public Money(int layoutStyle)
	{
		this.reset();
		this.layoutStyle = (byte)layoutStyle;
	}

	public static void setLevelUnit(int unit)
	{
		Money.levelUnit = unit;
	}

	/**
	 * Sets the amount.
	 *
	 * @param amount the new amount
	 */
	public final void setAmount(int amount)
	{
		this.amount = amount;
		this.updateDisplay();
	}

	/**
	 * Spend.
	 *
	 * @param cost the amount to spend
	 * @return the amount actually spent
	 */
	public final int spend(int cost)
	{
		// Spending more than the balance takes what is left and returns only that, e.g. amount 30,
		// cost 50 gives 0 and returns 30.
		this.amount -= cost;

		if (this.amount < 0)
		{
			cost += this.amount;
			this.amount = 0;
		}

		this.updateDisplay();
		return cost;
	}

	/**
	 * Reset.
	 */
	private void reset()
	{
		this.amount = 0;
		int i = 0;

		while (true)
		{
			if (i == this.denominationCounts.length)
			{
				this.updateDisplay();
				break;
			}

			this.denominationCounts[i] = 0;
			++i;
		}
	}

	/**
	 * Update display.
	 */
	public final void updateDisplay()
	{
		// Greedy split from the largest denomination, at most 5 of each, e.g. 1380 gives one 1250,
		// two 50 and three 10.
		int remaining = this.amount;
		this.nonZeroDenoms = 0;

		for (int i = denominations.length - 1; i >= 0; --i)
		{
			short denomination = denominations[i];

			if (remaining == 0)
			{
				this.denominationCounts[i] = 0;
			}
			else
			{
				int count;

				if ((count = remaining / denomination) > 5)
				{
					count = 5;
				}

				if (count > 0)
				{
					++this.nonZeroDenoms;
				}

				remaining -= count * denomination;
				this.denominationCounts[i] = (byte)count;
			}
		}

		this.amountText = TextUtil.toText((long)this.amount);
		this.sizeLevel = 0;

		// Size thresholds are levelUnit times 256, 64, 8 and 2; with a unit of 10 these are 2560,
		// 640, 80 and 20. sizeLevel is added to the icon frame.
		if (this.amount > levelUnit << 8)
		{
			this.sizeLevel = 5;
		}
		else if (this.amount > levelUnit << 6)
		{
			this.sizeLevel = 4;
		}
		else if (this.amount > levelUnit << 3)
		{
			this.sizeLevel = 3;
		}
		else if (this.amount > levelUnit << 1)
		{
			this.sizeLevel = 2;
		}
		else if (this.amount >= levelUnit)
		{
			this.sizeLevel = 1;
		}
	}

	/**
	 * Draw.
	 *
	 * @param g graphics
	 * @param x x
	 * @param y y
	 */
	public final void draw(Graphics g, int x, int y)
	{
		if (this.amount == 0)
		{
			;
		}
		else
		{
			// Styles 0 and 1 start at icon frames 30 and 42; any other style uses 36 with anchor
			// 33.
			int anchor = 36;
			int frame;
			if (this.layoutStyle == 0)
			{
			    frame = 30;
			}
			else if (this.layoutStyle == 1)
			{
			    frame = 42;
			} 
			else
			{
			    frame = 36;
			    anchor = 33;
			}

			frame += this.sizeLevel;
			Controller.panel.icons.drawIcon(g, frame, x, y, anchor);
		}
	}

	/**
	 * Save.
	 *
	 * @param out data output stream
	 */
	public final void save(DataOutputStream out)
	{
		try
		{
			out.writeInt(this.amount);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Load.
	 *
	 * @param in data input stream
	 */
	public final void load(DataInputStream in)
	{
		try
		{
			// Only the amount is stored; the counts and text are rebuilt from it.
			this.amount = in.readInt();
			this.updateDisplay();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
