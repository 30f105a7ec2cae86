import static org.junit.Assert.assertEquals;

import org.junit.Test;

// When the timer bar reaches 0 in play the time-over screen shows; select after its
// countdown goes to the menu, and "continue" there restarts the saved level.
public class TimeOverTest
{
	@Test
	public void timeOverThenContinueRestartsTheSavedLevel() throws Exception
	{
		GameCanvas c = GameHost.newGame();
		GameMidlet midlet = (GameMidlet) GameHost.get(c, "midlet");
		// The saved progress, as the exit of level 1 leaves it: level 2 with 70 on the timer
		midlet.writeRecord(0, new byte[] {2}, false);
		midlet.writeRecord(1, new byte[] {70}, true);
		// A blow as a creature deals it, but one that takes all the time left
		GameHost.call(c, "adjustTimer", -100);
		assertEquals(5, GameHost.waitState(c, 5, 5000));
		GameHost.tap(-5);
		if ((Integer) GameHost.get(c, "countdown") > 0)
		{
			assertEquals("select waits for the countdown", 5, GameHost.waitState(c, 5, 0));
		}
		while ((Integer) GameHost.get(c, "countdown") > 0)
		{
			Thread.sleep(10);
		}
		GameHost.tap(-5);
		assertEquals(3, GameHost.waitState(c, 3, 5000));
		// "continue" is entry 0, above the cursor
		GameHost.tap(-1);
		assertEquals((byte) 0, GameHost.get(c, "mainCursor"));
		GameHost.tap(-5);
		assertEquals(9, GameHost.waitState(c, 9, 10000));
		assertEquals(2, GameHost.get(c, "currentIndex"));
		assertEquals(70, GameHost.get(c, "countdown2"));
		assertEquals(0, GameHost.waitState(c, 0, 10000));
	}
}
