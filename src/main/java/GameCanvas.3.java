import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

public class GameCanvas extends FullCanvas implements Runnable {

	private static final byte DEFAULT_STATE = 3;

	// user state
	private byte state = 1;

	private boolean dirty;
	private boolean busy = false;

	private int countdown2;

	private boolean loaded;

	/** activeIndex of currently selected item */
	private int currentIndex;

	private int fileVersion;

	private int activeIndex;

	private Player2 player;

	private Player2[] lanes;

	private Sprite[] nodes;
	private Sprite lastNode;

	private Sprite[] inputs = new Sprite[2];

	/** how many extra slots to reserve */
	private int extraSlots;

	private int[] animFrames;

	private int[] animPeriods;

	private static final int LIMIT = 35;

	private boolean key2Pressed;

	private static final int HEIGHT = 88;

	private int flashTimer = -1;

	private byte mode;

	/**
	 * a progress bar
	 */
	private byte loadPercent;
	private Sprite fallback;

	private byte frame = 1;

	private byte infoLabelSource = 1;

	private String subtitleText;

	private String errorText;

	private short[] paletteTable;

	private byte[] data;

	private static final byte DIRECTION_BITS = 3;

	public static GameMidlet midlet;

	private void initNode(int nodeId) {
		nodes[nodeId - 1] =
			new Sprite(64 + nodeId - 1, 1);
	}

	private void readHeader(DataInputStream inputstream) throws IOException {
		extraSlots = inputstream.readByte();

		byte side = inputstream.readByte();

		int nextId = 65;

		// skipped byte
		inputstream.readByte();

		animPeriods = new int[side];
		for (int i = 0; i < animPeriods.length; i++) {
			animPeriods[i] = inputstream.readByte();
		}

		int totalAnimTime = 0;
		for (int i = 0; i < animPeriods.length; i++) {
			totalAnimTime += animPeriods[i];
		}

		// Sized for 9 fixed slots, the extra slots, and one slot per unit of total animation
		// period.
		nodes = new Sprite[extraSlots + 9 + totalAnimTime];
		// This local shadows the frame field.
		int frame = 1;

		// Ids run 65 to 72: inputs take 65 and 66, slot 2 takes 67, the last node 68, slots 5 to 8
		// take 69 to 72; slot 4 takes no id, and slots 0, 1 and 3 stay null here.
		for (int i = 0; i < 9; i++) {

			// slots 0 and 1 are kept as inputs, slot 3 as the last node,
			// slot 4 shares the last node
			if (i == 0 || i == 1) {
				inputs[i] = new Sprite(nextId++, frame);
				continue;
			} else if (i == 3) {
				lastNode =
					new Sprite(nextId++, frame);
				continue;
			} else if (i == 4) {
				nodes[i] = lastNode;
				continue;
			}

			nodes[i] = new Sprite(nextId++, frame);
		}

		animFrames = new int[side];

		loadPercent += 10;
		// Repainting right away shows the progress step before loading goes on.
		repaint();
		serviceRepaints();
	}

	/**
	 * combines the last node with the node of the current mode, and with the
	 * fallback when the current index matches the file version
	 */
	private void initPlayer() {
		// Mode must be at least 1; mode 1 reads slot 9.
		Sprite s = nodes[mode - 1 + 9];

		// Built from lastNode each time, so repeated calls do not stack combinations.
		nodes[4] = Sprite.combine(lastNode, s);

		if (currentIndex == fileVersion) {
			nodes[4] = Sprite.combine(fallback, nodes[4]);
		}

	}

	private void copyLastToSlot3() {
		nodes[3] = nodes[mode - 1 + 9];
	}

	/**
	 * combines both inputs with the node of the current mode
	 */
	private void combineInputs() {
		Sprite lastSprite =
			nodes[mode - 1 + 9];

		for (int i = 0; i < 2; i++) {
			nodes[0 + i] = Sprite.combine(inputs[i], lastSprite);
		}
	}

	/** attempt to resume a saved game */
	private void loadGame(boolean game, boolean moment) {
		saveFlag(false);
		resetPages();
		activeIndex = 0;

		player = lanes[activeIndex];
		player.animator = true;
		flashTimer = -1;

		byte timer;
		if (game) {
			byte[] t = midlet.readRecord(1);
			if (t == null) {
				timer = 50;
			} else {
				// Once record 1 exists, records 2, 3 and 4 are read without null checks, and 2 and
				// 3 must hold one byte per lane.
				timer = t[0];
				// restore all lanes to last saved state
				byte[] lanesToActivate = midlet.readRecord(2);
				byte[] delayForLanes = midlet.readRecord(3);
				for (int i = 0; i < lanes.length; i++) {
					lanes[i].animator = lanesToActivate[i] != 0;
					lanes[i].animDelay = delayForLanes[i];
				}

				selectLevel(midlet.readRecord(4)[0]);
			}
		} else {
			timer = 50;
		}

		int activeItem;
		if (moment) {
			byte[] t = midlet.readRecord(0);
			if (t == null) {
				activeItem = 1;
			} else {
				activeItem = t[0];
			}
		} else {
			activeItem = 1;
		}

		if (moment && game) {
			byte[] t = midlet.readRecord(5);
			if (t == null) {
				infoLabelSource = 1;
			} else {
				infoLabelSource = t[0];
			}
		}

		busy = false;

		setTimerValue(timer);
		updateTimerDisplay(true);

		try {
			loadLevel(activeItem);
		} catch (Throwable e) {
			nodes = null;
			subtitleText = "virtual machine error";
			errorText = "please restart phone";
			state = 10;
			exitGame();
			return;
		}

		markAllDirty();
		drawHud();

		repaint();
		serviceRepaints();
	}

	private void resetPages() {
		for (int i = 0; i < lanes.length; i++) {
			lanes[i].reset();
		}
	}

	/**
	 * stores the current settings and lane states
	 */
	private void initTimer() {
		midlet.writeRecord(0, new byte[] { (byte)currentIndex }, false);
		// The cast keeps only the low byte, so 200 is stored as -56.
		midlet.writeRecord(1, new byte[] { (byte)countdown2 }, false);

		// 1 indicates animator running, 0 otherwise
		byte[] v = new byte[lanes.length];
		byte[] d = new byte[lanes.length];

		for (int i = 0; i < lanes.length; i++) {
			if (lanes[i].animator) {
				v[i] = 1;
			} else {
				v[i] = 0;
			}
			d[i] = (byte)lanes[i].animDelay;
		}

		midlet.writeRecord(2, v, false);
		midlet.writeRecord(3, d, false);
		midlet.writeRecord(4, new byte[] { (byte)activeIndex }, false);
		midlet.commit();
	}

	private void saveFlag(boolean on) {
		if (on) {
			midlet.writeRecord(8, new byte[] {1}, true);
		} else {
			midlet.writeRecord(8, new byte[] {0}, true);
		}
	}

	private void saveVolume() {
		midlet.writeRecord(5, new byte[] { infoLabelSource }, true);
	}

	private void saveBuffer() {
		midlet.writeRecord(7, getValues(), true);
	}

	private void saveFrame() {
		midlet.writeRecord(6, new byte[] { frame }, true);
	}
	/**
	 * copies the palette table into one column of a 176 pixel wide buffer
	 * @param cells
	 * @param kindex
	 */
	private void copyTileColumn(short[] cells, int kindex) {
		if ((kindex & 1) > 0) {
			// Odd columns copy palette entries 0 to 130 straight into rows 0 to 130; with a stride
			// of 176, column 5 fills cells 5, 181, 357 and so on, so cells needs at least 176 *
			// 131 entries.
			for (int i = 0, j = kindex; i < 131; i++, j += 176) {
				cells[j] = paletteTable[i];
			}
		} else {
			// Even columns take entries 3 to 130 for rows 0 to 127, then rows 128 to 130 repeat
			// entry 0.
			for (int i = 0, j = kindex; i < 128; i++, j += 176) {
				cells[j] = paletteTable[i + 3];
			}

			int limit = 176 * 131 + kindex;
			for (int i = 176 * 128 + kindex; i < limit; i += 176) {
				cells[i] = paletteTable[0];
			}
		}
	}
}
