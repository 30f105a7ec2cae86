import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import org.junit.Test;

// The global data and every level load through the game's own readers. A layout the
// readers do not expect misaligns them: they throw or miss the closing check byte 42, which
// loadAll shows as the message screen (10) and loadLevel throws to its caller.
public class DataTest
{
	@Test
	public void globalDataAndEveryLevelLoad() throws Exception
	{
		GameHost.start();
		GameCanvas c = GameHost.canvas(10000);
		long end = System.currentTimeMillis() + 20000;
		while (((Byte) GameHost.get(c, "state")).intValue() == 1 && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		assertEquals("loadAll ends at press a key, not the message screen", 2, GameHost.waitState(c, 2, 500));
		assertEquals("levels", 4, GameHost.get(c, "lastLevel"));
		assertEquals("heroes", 3, length(c, "lanes"));
		assertEquals("pick-up kinds", 3, length(c, "gateKinds"));
		assertEquals("creature blocks", 6, length(c, "enemies"));
		assertEquals("keys", 2, length(c, "buttons"));
		// The game thread, started after loadAll, makes the view's frame buffer
		while (GameHost.get(c, "frameBuffer") == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		GameHost.set(c, "timerValue", 50);
		GameHost.set(c, "countdown2", 50);
		// As drawn in tools/MakeData.java: start cell and facing, creatures, pick-ups, doors,
		// passage links (two a passage), the row of the exit at (9, row), the key lying there
		int[][] expected = {
			{1, 1, 0, 2, 3, 1, 2, 1, 0},
			{1, 8, 2, 2, 0, 0, 0, 1, -1},
			{8, 8, 4, 2, 2, 0, 2, 1, 1},
			{1, 1, 6, 1, 3, 0, 0, 8, -1}};
		for (int level = 1; level <= 4; level++)
		{
			// The game thread idles in the message state (10) while a level loads
			GameHost.call(c, "setState", (byte) 10);
			Thread.sleep(50);
			GameHost.call(c, "loadLevel", level);
			int[] e = expected[level - 1];
			String at = "level " + level + ": ";
			assertNotEquals(at + "message screen", 10, ((Byte) GameHost.get(c, "state")).intValue());
			assertEquals(at + "level", level, GameHost.get(c, "currentIndex"));
			byte[][] cells = (byte[][]) GameHost.get(c, "cells");
			assertEquals(at + "rows", 10, cells.length);
			assertEquals(at + "columns", 10, cells[0].length);
			Point p = (Point) GameHost.get(c, "playerPos");
			assertEquals(at + "start", e[0] * 256 + 128, p.x);
			assertEquals(at + "start", e[1] * 256 + 128, p.y);
			assertEquals(at + "facing", e[2] * 128, GameHost.get(c, "heading"));
			assertEquals(at + "creatures", e[3], length(c, "bonuses"));
			assertEquals(at + "pick-ups", e[4], length(c, "gates"));
			assertEquals(at + "doors", e[5], length(c, "doors"));
			assertEquals(at + "passage links", e[6], length(c, "passageLinks"));
			// The last level's exit is walled up (9 + mode) until the giant is hit in order
			assertEquals(at + "exit", level < 4 ? 5 : 9 + (Byte) GameHost.get(c, "mode"), cells[e[7]][9]);
			Item[] keys = (Item[]) GameHost.get(c, "buttons");
			for (int k = 0; k < keys.length; k++)
			{
				assertEquals(at + "key " + k, k == e[8], keys[k].area.active);
			}
		}
		// Sections of other lengths than the shipped ones, through the same readers: a barrel kind
		// placed twice, seven creature blocks of which the seventh is placed, and no keys, with the
		// HUD's key bar redrawn.
		GameHost.call(c, "setState", (byte) 10);
		Thread.sleep(50);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// readBaseItems: one kind (kind, 1 list, -, type) whose list is one frame, sprite 192 + 2
		out.write(new byte[] {1, 0, 1, 0, 0, 1, 2});
		// placeBlocks: two placements (x, y, height)
		out.writeByte(2);
		for (int i = 1; i <= 2; i++)
		{
			out.writeShort(i * 256 + 128);
			out.writeShort(384);
			out.writeByte(0);
		}
		// readEnemyBlocks: one template (sprite base 194, kind 0, 1 action, 5 hit points, speed 0,
		// one view of one frame), then its 6 variants (hit points, speed, shot frame, speed, reach)
		out.write(new byte[] {1, 7});
		out.writeShort(194);
		out.write(new byte[] {0, 1, 5, 0, 1, 0, 1, 0, 6});
		for (int i = 0; i < 6; i++)
		{
			out.write(new byte[] {5, 0, 0, 0, 0, 0, 0, 0});
		}
		// placeBonuses: only the seventh block, at cell (2, 3) facing 0; readButtons: no keys
		out.write(new byte[] {0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 0});
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (String reader : new String[] {"readBaseItems", "placeBlocks", "readEnemyBlocks", "placeBonuses", "readButtons"})
		{
			GameHost.call(c, reader, in);
		}
		assertEquals("all read", 0, in.available());
		Item[] barrels = (Item[]) GameHost.get(c, "blocks");
		assertEquals("barrels", 2, barrels.length);
		assertEquals("second barrel", 2 * 256 + 128, barrels[1].area.x);
		Block[] placed = (Block[]) GameHost.get(c, "bonuses");
		assertEquals("creatures", 1, placed.length);
		assertEquals("the seventh", ((Block[]) GameHost.get(c, "enemies"))[6], placed[0]);
		GameHost.set(c, "weaponDirty", false);
		GameHost.set(c, "ammoDirty", false);
		GameHost.set(c, "dirty", true);
		GameHost.set(c, "itemsDirty", true);
		GameHost.call(c, "drawHud");
		assertFalse("key bar drawn", (Boolean) GameHost.get(c, "itemsDirty"));
	}

	private static int length(GameCanvas c, String name) throws Exception
	{
		return Array.getLength(GameHost.get(c, name));
	}
}
