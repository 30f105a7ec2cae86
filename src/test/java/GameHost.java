import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the game on MicroEmulator's headless phone inside the test JVM: GameMidlet is loaded by the
// system class loader (no bytecode rewriting), so tests see the same GameCanvas class and
// statics as the game. The phone is MicroEmulator's resizable device with a 176x208 screen.
// MicroEmulator keeps one running MIDlet in static state, so surefire gives each test class its
// own JVM.
public class GameHost
{
	// Starts the game. The MIDlet attributes (MIDlet-Version...) come from target/maze.jad, which
	// the build writes before the tests run. The records live in memory unless options holds
	// "--rms", "file": then in ${user.home}/.microemulator/suite-null/game.rs, kept across starts.
	public static void start(String... options)
	{
		String[] tail = {"--resizableDevice", "176", "208", "--appclassloader", "system", "GameMidlet", "--propertiesjad", "target/maze.jad"};
		String[] args = new String[options.length + tail.length];
		System.arraycopy(options, 0, args, 0, options.length);
		System.arraycopy(tail, 0, args, options.length, tail.length);
		Headless.main(args);
	}

	// The screen shown now, or null. After the game called notifyDestroyed it is the emulator's
	// launcher list.
	public static Displayable current()
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	// Waits up to millis for the game's canvas to be shown; null if it is not.
	public static GameCanvas canvas(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!(current() instanceof GameCanvas) && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return current() instanceof GameCanvas ? (GameCanvas) current() : null;
	}

	// A key as the phone sends it: -1 up, -2 down, -3 left, -4 right, -5 select, -6/-7 left/right
	// soft key, '0'..'9', '*', '#'. The events go through the display's event queue.
	public static void press(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	public static void release(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	// The last painted screen as 0xRRGGBB, row by row, 176 pixels a row. Read from the display's
	// image each time (its getData() grabs the pixels only once).
	public static int[] screen()
	{
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	// Ends the game the way the phone does: destroyApp(true), then the emulator shows its launcher.
	public static void stop()
	{
		MIDletBridge.notifyDestroyed();
	}

	// A field of the game's canvas (private ones too), by name.
	public static Object get(Object owner, String name) throws Exception
	{
		return field(owner, name).get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// Calls a method of the canvas (private ones too) by name; int and boolean arguments.
	public static Object call(Object owner, String name, Object... args) throws Exception
	{
		for (Method m : owner.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// Waits up to millis until the canvas's screen state is wanted; returns the state then.
	public static int waitState(GameCanvas canvas, int wanted, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		int state = ((Byte) get(canvas, "state")).intValue();
		while (state != wanted && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
			state = ((Byte) get(canvas, "state")).intValue();
		}
		return state;
	}

	// Presses and releases a key, then gives the game time for a few frames.
	public static void tap(int keyCode) throws Exception
	{
		press(keyCode);
		Thread.sleep(60);
		release(keyCode);
		Thread.sleep(60);
	}

	// Starts the game and waits for the main menu (state 3): start, "press a key", any key.
	public static GameCanvas toMenu(String... options) throws Exception
	{
		start(options);
		GameCanvas canvas = canvas(10000);
		waitState(canvas, 2, 20000);
		tap('5');
		waitState(canvas, 3, 5000);
		return canvas;
	}

	// From the main menu, a new game by keys: entry 1 (13), its row 3 "start", the level 1 story
	// (14), the intro (9), then play (0).
	public static void startNewGame(GameCanvas canvas) throws Exception
	{
		tap(-5);
		assertEquals(13, waitState(canvas, 13, 5000));
		tap(-2);
		tap(-2);
		tap(-5);
		assertEquals(14, waitState(canvas, 14, 20000));
		tap(-5);
		assertEquals(0, waitState(canvas, 0, 10000));
	}

	// Starts the game and plays a new game on level 1 (state 0).
	public static GameCanvas newGame() throws Exception
	{
		GameCanvas canvas = toMenu();
		startNewGame(canvas);
		return canvas;
	}
}
