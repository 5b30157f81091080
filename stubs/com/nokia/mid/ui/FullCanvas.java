package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which is not served anywhere: a canvas
 * that covers the whole screen, so that the soft keys reach keyPressed as
 * key codes (-6 left, -7 right) instead of showing commands.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
