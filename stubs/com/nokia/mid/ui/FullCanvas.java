/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry here serves: a plain Canvas that
 * takes the whole screen (MIDP 2 full-screen mode), so the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
