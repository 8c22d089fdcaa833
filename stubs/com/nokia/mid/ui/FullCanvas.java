/*
 * Stand-in for the Nokia UI FullCanvas, which no package registry serves: a Canvas that takes
 * the whole screen. Written from its callers in this project only.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
