package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The phone-to-phone link of a two-player match, written from its callers (GameData.sendValue,
 * the host and join commands, CricketGame2's pause messages). On a phone this was the device's
 * link; here a local socket stands in for it, so both ends can run on one machine: open() first
 * tries to reach the other end at 127.0.0.1:PORT and otherwise waits there for it. Messages are a
 * code byte, then an int when GameData.isUnlocked(code); each one received goes to
 * GameData.applyRemoteCommand.
 */
public final class Storage implements Runnable
{
	public static int PORT = 5410;
	
	private static StreamConnection connection;
	private static ServerSocketConnection server;
	private static DataOutputStream out;
	private static ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private static Thread reader;
	
	/** Starts linking in the background; isConnected() turns true once the other end is there. */
	public static synchronized void open()
	{
		close();
		reader = new Thread(new Storage());
		reader.start();
	}
	
	public static boolean isConnected()
	{
		return out != null;
	}
	
	public static synchronized void writeByte(byte value)
	{
		pending.write(value);
	}
	
	public static synchronized void writeInt(int value)
	{
		pending.write(value >>> 24);
		pending.write(value >>> 16);
		pending.write(value >>> 8);
		pending.write(value);
	}
	
	/** Sends what was written since the last flush; kept until the link is up. */
	public static synchronized void flush()
	{
		if (out == null) return;
		try
		{
			out.write(pending.toByteArray());
			out.flush();
			pending.reset();
		}
		catch (IOException e)
		{
			close();
		}
	}
	
	public static synchronized void close()
	{
		Thread old = reader;
		reader = null;
		out = null;
		pending.reset();
		try
		{
			if (connection != null) connection.close();
			if (server != null) server.close();
		}
		catch (IOException e)
		{
		}
		connection = null;
		server = null;
		if (old != null) old.interrupt();
	}
	
	public final void run()
	{
		Thread self = Thread.currentThread();
		StreamConnection link = null;
		try
		{
			try
			{
				link = (StreamConnection) Connector.open("socket://127.0.0.1:" + PORT);
			}
			catch (IOException e)
			{
				ServerSocketConnection listen = (ServerSocketConnection) Connector.open("socket://:" + PORT);
				synchronized (Storage.class)
				{
					if (reader != self) { listen.close(); return; }
					server = listen;
				}
				link = listen.acceptAndOpen();
			}
			DataInputStream in = link.openDataInputStream();
			synchronized (Storage.class)
			{
				if (reader != self) { link.close(); return; }
				connection = link;
				out = link.openDataOutputStream();
			}
			flush();
			while (reader == self)
			{
				int code = in.readUnsignedByte();
				int value = GameData.isUnlocked(code) ? in.readInt() : 0;
				GameData.applyRemoteCommand(code, value);
			}
		}
		catch (Exception e)
		{
			// the other end left or the link could not be made
		}
		synchronized (Storage.class)
		{
			if (reader == self) out = null;
		}
	}
}
