import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable
{
	private static Random random = new Random();
	private GameCanvas canvas;
	// Strings by id, read from "/strings.txt" on first use.
	private Hashtable texts;
	// Records written with now=false, by record number, until commit().
	private Hashtable pending = new Hashtable();

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	// The loading thread: loadAll must finish before the game thread starts.
	public void run()
	{
		// loadAll paints the splash once: a canvas not yet on screen would not paint it.
		while (!canvas.isShown())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		canvas.loadAll();
		canvas.startThread();
	}

	protected void pauseApp()
	{
	}

	// The callers call notifyDestroyed themselves.
	public void destroyApp(boolean unconditional)
	{
		canvas.stopThread();
		commit();
	}

	// Resource id is the jar entry "/_" + its upper-case hex: 18 is "/_12". A missing one throws,
	// which reaches the callers' load-error handling.
	public static byte[] getResource(int id)
	{
		return read("/_" + Integer.toHexString(id).toUpperCase());
	}

	public static InputStream openResource(int id)
	{
		return new ByteArrayInputStream(getResource(id));
	}

	private static byte[] read(String name)
	{
		try
		{
			InputStream in = GameMidlet.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new RuntimeException("resource " + name);
		}
	}

	// A number in [0, n).
	public static int randomInt(int n)
	{
		return random.nextInt(n);
	}

	// "/strings.txt" is UTF-8 with one "id=text" line per string. A missing id gives "".
	public String getText(int id)
	{
		if (texts == null)
		{
			texts = new Hashtable();
			try
			{
				String all = new String(read("/strings.txt"), "UTF-8");
				int start = 0;
				while (start < all.length())
				{
					int end = all.indexOf('\n', start);
					if (end < 0)
					{
						end = all.length();
					}
					String line = all.substring(start, end);
					if (line.endsWith("\r"))
					{
						line = line.substring(0, line.length() - 1);
					}
					int eq = line.indexOf('=');
					if (eq > 0)
					{
						texts.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
					}
					start = end + 1;
				}
			}
			catch (Exception e)
			{
			}
		}
		String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	// Record n is record id n + 1 of the record store "game". Lower ids that were never written
	// are empty records, and an empty or missing record reads as null.
	public byte[] readRecord(int n)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("game", true);
			byte[] data = store.getRecord(n + 1);
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// now=false keeps the record until commit().
	public void writeRecord(int n, byte[] data, boolean now)
	{
		pending.put(new Integer(n), data);
		if (now)
		{
			commit();
		}
	}

	public void commit()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("game", true);
			for (Enumeration e = pending.keys(); e.hasMoreElements();)
			{
				Integer n = (Integer) e.nextElement();
				byte[] data = (byte[]) pending.get(n);
				while (store.getNextRecordID() <= n.intValue() + 1)
				{
					store.addRecord(null, 0, 0);
				}
				store.setRecord(n.intValue() + 1, data, 0, data.length);
			}
			pending.clear();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
