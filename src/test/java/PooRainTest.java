/*
 * Starts the MIDlet once in MicroEmulator's headless mode on a 96x65 device with an in-memory
 * record store, then calls the canvas's key handlers directly and reads its private fields by
 * reflection. NAME_ASCENDING makes the tests run in name order (t1 to t5, then t6, then t7), and
 * each one starts from where the one before left the title screen; t7 relies on t4 leaving Credits
 * selected. t6 runs main in a separate JVM, where --quit is passed and Exit is chosen, so the
 * shared emulator here is never shut down.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless start and drives its GameCanvas with key codes.
 * Each test begins and ends on the title screen with the menu closed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PooRainTest {
	/**
	 * One canvas shared by every test, set in start and also by main.
	 */
	static PooRainN30i.GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		// When main has already launched the emulator, this check skips a second launch and start
		// only waits for the MIDlet.
		if (MIDletBridge.getCurrentMIDlet() == null)
			Headless.main(new String[] { "--resizableDevice", "96", "65", "--rms", "memory",
					"--appclassloader", "system", "PooRainN30i" });
		waitFor("started", () -> MIDletBridge.getCurrentMIDlet() instanceof PooRainN30i);
		canvas = ((PooRainN30i) MIDletBridge.getCurrentMIDlet()).canvas;
	}

	/**
	 * Throws NoSuchFieldException if the canvas has no field of that name.
	 */
	static Object get(String name) throws Exception {
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	static boolean menuShowing() throws Exception {
		return ((OptionMenu) get("menu")).isShowing();
	}

	/**
	 * Each code goes straight to keyPressed on the test thread, with no keyReleased in between.
	 */
	static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++)
			canvas.keyPressed(codes[i]);
	}

	/**
	 * Polls up to 1200 times at 50 ms, about a minute, then asserts one last call so a timeout
	 * fails with the given message.
	 */
	static void waitFor(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 1200 && !c.call(); i++)
			Thread.sleep(50);
		assertTrue(what, c.call());
	}

	@Test
	public void t1_startReachesTitleAndMenuWraps() throws Exception {
		waitFor("title", () -> canvas.state == canvas.STATE_MENU);
		keys(53);
		assertTrue(menuShowing());
		// Six presses of -2 from row 0 land back on 0, and -1 from 0 goes to 5, so the menu wraps
		// over six rows.
		keys(-2, -2, -2, -2, -2, -2);
		assertEquals((byte) 0, get("selected"));
		keys(-1);
		assertEquals((byte) 5, get("selected"));
		keys(-2, -7);
		assertFalse(menuShowing());
	}

	@Test
	public void t2_newGamePlayHitGameOver() throws Exception {
		keys(53, 53);
		assertEquals(canvas.STATE_PREPARE, canvas.state);
		keys(54);
		assertEquals(canvas.STATE_PLAY, canvas.state);
		keys(54);
		// On the 96-pixel-wide device the player stops at 96 - 10 = 86.
		waitFor("clamped right", () -> canvas.playerX == canvas.getWidth() - 10);
		canvas.keyReleased(54);
		waitFor("hit", () -> canvas.state == canvas.STATE_OVER);
		waitFor("prompt", () -> canvas.stateTimer > 20);
		// Checked only for a positive score, which the test expects in the first high-score row.
		if (canvas.score > 0)
			assertEquals(Integer.toString(canvas.score), canvas.list.scores[0][1]);
		keys(53);
		assertEquals(canvas.STATE_PREPARE, canvas.state);
		// in-game menu: Pause, then Back to menu
		keys(-6, 53);
		assertTrue(canvas.paused);
		keys(-6, -2, -2, -2, -2, -2, 53);
		assertEquals(canvas.STATE_MENU, canvas.state);
		assertFalse(menuShowing());
	}

	@Test
	public void t3_settingsToggleAndBack() throws Exception {
		keys(53, -2, -2, -2, 53);
		assertEquals(2, get("screen"));
		keys(53, -2, 53);
		assertFalse(canvas.soundOn);
		assertFalse(canvas.vibrateOn);
		byte[] choices = (byte[]) get("choices");
		assertEquals(1, choices[0]);
		assertEquals(3, choices[1]);
		keys(-7);
		assertEquals(1, get("screen"));
		keys(-7);
	}

	@Test
	public void t4_instructionsScoresCreditsListsScrollInBoundsAndClose() throws Exception {
		keys(53, -2, 53);
		assertTrue(canvas.list.isActive());
		keys(-1);
		assertEquals(0, canvas.list.scroll);
		for (int i = 0; i < 20; i++)
			keys(56);
		// Twenty presses of 56 leave scroll at 11, so scrolling stops at that bound.
		assertEquals(11, canvas.list.scroll);
		keys(32, -2, 53);
		assertTrue(canvas.list.items[0].startsWith("1. "));
		assertEquals("5.  - - - ", canvas.list.items[4]);
		keys(-5, -2, -2, 53);
		assertSame(get("creditLines"), canvas.list.items);
		keys(-7, -7);
		assertFalse(menuShowing());
	}

	@Test
	public void t5_addScoreKeepsFiveSortedHighToLow() throws Exception {
		PooRainN30i.ListScreen list = canvas.list;
		int[] add = { 3000, 5000, 0, 4000, 1000, 2000, 500 };
		for (int i = 0; i < add.length; i++)
			list.addScore(add[i]);
		list.loadScores();
		String[] want = { "5000", "4000", "3000", "2000", "1000" };
		for (int i = 0; i < 5; i++)
			assertEquals(want[i], list.scores[i][1]);
	}

	@Test
	public void t7_nearMissScoresTwoAndMoreDropsFallAsScoreRises() throws Exception {
		keys(53, -2, -2, 53, 53); // t4 left Credits selected
		assertEquals(canvas.STATE_PLAY, canvas.state);
		int[] from = { 46, 47, 97, 197, 497, 697 };
		byte[] want = { 10, 8, 6, 4, 2, 0 };
		for (int i = 0; i < from.length; i++) {
			keys(-6); // paused: one drop lands 8 px beside the player, the rest cleared
			byte[] dropState = (byte[]) get("dropState");
			java.util.Arrays.fill(dropState, (byte) -1);
			canvas.dropX[0] = canvas.playerX + 8;
			canvas.dropY[0] = canvas.playerY;
			dropState[0] = 0;
			// landed and reduction are fresh locals on each pass, so the lambdas below can capture
			// them.
			int landed = canvas.score = from[i];
			byte reduction = want[i];
			keys(-7);
			waitFor("splash", () -> canvas.splashFrames > 0);
			// From 46 the score must reach 49, and slotReduction must then match want[i], so each
			// entry checks the value at one score level.
			waitFor("+2 and +1 from " + landed, () -> canvas.score == landed + 3);
			waitFor("slots at " + (landed + 3), () -> get("slotReduction").equals(reduction));
		}
		keys(-6, -2, -2, -2, -2, -2, 53);
		assertEquals(canvas.STATE_MENU, canvas.state);
	}

	/** Run in its own JVM by the exit test: starts with --quit and chooses Exit. */
	public static void main(String[] args) throws Exception {
		Headless.main(new String[] { "--resizableDevice", "96", "65", "--rms", "memory",
				"--appclassloader", "system", "--quit", "PooRainN30i" });
		start();
		waitFor("title", () -> canvas.state == canvas.STATE_MENU);
		keys(53, -1, 53);
	}

	@Test
	public void t6_exitEndsTheEmulator() throws Exception {
		// Same Java runtime and classpath, so the child JVM can find this class's main.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"PooRainTest").inheritIO().start();
		boolean exited = p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
		// After a timeout the child is killed, so it cannot outlive the test; the exited assertion
		// then fails before exitValue is read.
		p.destroyForcibly();
		assertTrue("exited", exited);
		assertEquals(0, p.exitValue());
	}
}
