import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameStartTest
{
	@Test
	public void showsTheFullScreenGameCanvas() throws Exception
	{
		GameHost.start();
		GameCanvas canvas = GameHost.canvas(10000);
		assertNotNull("game canvas shown", canvas);
		assertEquals(176, canvas.getWidth());
		assertEquals(208, canvas.getHeight());
	}
}
