import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Flexis: loads the strings, generates the block images while a loading
 * screen shows, then runs the menu and its music.
 */
public final class Game extends GameLoop {
	// == CONSTANTS ==========================================================

	// Menu item IDs.
	private static final int ID_MAIN = 0;
	private static final int ID_SOUND = 1;
	private static final int ID_HELP = 2;
	private static final int ID_LINE = 3;
	private static final int ID_BACK = 4;
	private static final int ID_EXIT = 5;

	// Switch bit of the Sound item.
	private static final int SOUND_BIT = 1;

	// String table indices.
	private static final int STR_TITLE = 0;
	private static final int STR_SOUND = 1;
	private static final int STR_ON = 2;
	private static final int STR_OFF = 3;
	private static final int STR_HELP = 4;
	private static final int STR_HELP_TITLE = 5;
	private static final int STR_HELP_FIRST = 6;
	private static final int STR_HELP_END = 13;
	private static final int STR_BACK = 13;
	private static final int STR_EXIT = 14;
	private static final int STR_LOADING = 15;
	private static final int STR_SELECT = 16;

	// The stages, one colour each, and the steps res/data.raw holds.
	private static final int STAGE_COUNT = 7;
	private static final int STEPS_PER_STAGE = 4;

	// Time each step of the blocks is shown, in milliseconds.
	private static final int STEP_TIME = 250;

	// The music track.
	private static final int MUSIC_TRACK = 1;

	// The one font for all text.
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	// == INTERNAL VARIABLES =================================================

	// The menu tree; its current item is the menu shown.
	private MenuItem menu;

	// The block image generator and its images.
	private ImageLoadTask loader;
	private Image[] images;

	// Set once the images are generated and the menu shows.
	private volatile boolean ready;

	// Whether the music plays, as the Sound switch says.
	private boolean soundOn = true;

	// Keys held at the last update.
	private int heldKeys;

	// == GAME LOOP FUNCTIONS ================================================

	public final void onStart() {
		try {
			StringTable.load("/res/strings.dat");
		} catch (IOException e) {
		}
		String[] str = StringTable.strings;

		// Build the menu tree.
		menu = new MenuItem(this, MenuItem.MFLAG_TITLE, ID_MAIN, 0, str[STR_TITLE]);
		menu.current = menu;
		menu.setLabels(str[STR_ON], str[STR_OFF]);
		menu.addChild(MenuItem.MFLAG_ON, ID_SOUND, SOUND_BIT, str[STR_SOUND]);
		MenuItem help = menu.addItem(MenuItem.MFLAG_TITLE, ID_HELP, 0, str[STR_HELP], str[STR_HELP_TITLE]);
		for (int i = STR_HELP_FIRST; i < STR_HELP_END; i++)
			help.addChild(0, ID_LINE, 0, str[i]);
		help.addChild(MenuItem.MFLAG_EXIT, ID_BACK, 0, str[STR_BACK]);
		menu.addChild(0, ID_EXIT, 0, str[STR_EXIT]);

		// Soft keys that reach the game only as commands get two.
		if (noGameKeys) {
			firstCommand = new Command(str[STR_SELECT], screenCommands ? Command.SCREEN : Command.OK, 1);
			secondCommand = new Command(str[STR_EXIT], screenCommands ? Command.SCREEN : Command.BACK, 1);
			canvas.addCommand(firstCommand);
			canvas.addCommand(secondCommand);
		}

		// A player that makes no sound gets no Sound switch.
		if (!audio.isRepeating()) {
			menu.setFlags(ID_SOUND, MenuItem.MFLAG_ON | MenuItem.MFLAG_ACTION);
			menu.select(ID_HELP);
		}

		// Generate the blocks, 8 across the screen, on their own thread.
		int size = canvas.getWidth() / 8;
		images = new Image[STAGE_COUNT * STEPS_PER_STAGE];
		loader = new ImageLoadTask(this);
		loader.configure(images.length, size, size, 16, size, STAGE_COUNT, STEPS_PER_STAGE, images);
		new Thread(loader).start();
	}

	public final void update(long currentTime) {
		int keys = consumeKeys();
		if (swapSoftkeys)
			keys = (keys & ~(KEY_LSOFT | KEY_RSOFT)) | (keys & KEY_LSOFT) << 1 | (keys & KEY_RSOFT) >> 1;
		// The soft keys are reported once, so they are always new.
		int pressed = keys & ~heldKeys;
		heldKeys = keys & ~(KEY_LSOFT | KEY_RSOFT);

		if (!ready) {
			if (loader.done) {
				if (soundOn)
					audio.play(MUSIC_TRACK, 1);
				ready = true;
			}
			return;
		}

		if ((pressed & KEY_UP) != 0)
			menu.move(-1, 0);
		if ((pressed & KEY_DOWN) != 0)
			menu.move(1, 0);

		if ((pressed & (KEY_FIRE | KEY_LSOFT)) != 0) {
			if (menu.getSelectedId() == ID_EXIT) {
				stop();
				return;
			}
			menu.activate();
			setSound((menu.computeState(0) & SOUND_BIT) != 0);
		} else if ((pressed & KEY_RSOFT) != 0) {
			if (menu.current == menu) {
				stop();
				return;
			}
			menu.current = menu.current.parent;
		}

		// The right command says what the right soft key does here.
		if (updateCommands && secondCommand != null) {
			String label = StringTable.strings[menu.current == menu ? STR_EXIT : STR_BACK];
			if (!label.equals(secondCommand.getLabel())) {
				canvas.removeCommand(secondCommand);
				secondCommand = new Command(label, secondCommand.getCommandType(), 1);
				canvas.addCommand(secondCommand);
			}
		}
	}

	public final void render(Graphics g) {
		final int width = canvas.getWidth(), height = canvas.getHeight();
		final long now = System.currentTimeMillis();

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);

		if (!ready) {
			// Loading screen: the text and a progress bar.
			int progress = loader.getProgress();
			drawText(g, width / 2, height / 2 - 2 * lineHeight(), StringTable.strings[STR_LOADING] + " " + progress
					+ "%", 2);
			g.drawRect(width / 4, height / 2, width / 2, 6);
			g.fillRect(width / 4, height / 2, width / 2 * progress / 100, 6);
			return;
		}

		// A row of blocks, one per stage, stepping through its images.
		final int size = loader.size;
		final int step = (int) ((now / STEP_TIME) % STEPS_PER_STAGE);
		for (int i = 0; i < STAGE_COUNT; i++) {
			g.drawImage(images[i * STEPS_PER_STAGE + step], (width - STAGE_COUNT * size) / 2 + i * size,
					height / 4 - size / 2, Graphics.TOP | Graphics.LEFT);
		}

		// The menu in the lower half, its list a line below its title.
		final int menuHeight = height / 2 - lineHeight();
		menu.draw(g, 0, height / 2, width, menuHeight, now, true, false);
		menu.paint(g, 0, height / 2, width, menuHeight, now, true, true);
	}

	// Sound off stays off: the music restarts only with Sound on.
	public final void resume() {
		if (soundOn)
			super.resume();
		else
			paused = false;
	}

	// Starts or stops the music when the Sound switch changes.
	private void setSound(boolean on) {
		if (on == soundOn)
			return;
		soundOn = on;
		if (on)
			audio.play(MUSIC_TRACK, 1);
		else
			audio.stopAll();
	}

	// == TEXT AND COLOUR HELPERS ============================================

	// Draws text with its top at y: anchor 2 centres it on x, 0 starts it at x.
	public static void drawText(Graphics g, int x, int y, String text, int anchor) {
		g.setFont(FONT);
		g.drawString(text, x, y, Graphics.TOP | (anchor == 2 ? Graphics.HCENTER : Graphics.LEFT));
	}

	public static int textWidth(String text) {
		return FONT.stringWidth(text);
	}

	public static int lineHeight() {
		return FONT.getHeight();
	}

	// Fills palette entries first..end-1 (R, G, B each) with a linear
	// gradient from fromRgb toward toRgb.
	public static void fillGradient(byte[] palette, int first, int end, int fromRgb, int toRgb) {
		for (int i = first; i < end; i++) {
			for (int shift = 16, p = i * 3; shift >= 0; shift -= 8, p++) {
				int from = (fromRgb >> shift) & 0xFF, to = (toRgb >> shift) & 0xFF;
				palette[p] = (byte) (from + (to - from) * (i - first) / (end - first));
			}
		}
	}
}
