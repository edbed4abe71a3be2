package org.lorrelia.client;

/**
 * Minimal GameFrame stub. Reports a fixed, non-resizable 512x346 content
 * area and does no window or canvas setup of its own.
 */
public class GameFrame {

	/**
	 * All arguments are ignored. The size always comes from the fixed getters below.
	 */
	public GameFrame(GameWindow window, int width, int height, String title,
					 boolean resizable, boolean something) {
		// no-op
	}

	public boolean isResizable() {
		return false;
	}

	public int getContentWidth() {
		return 512;
	}

	public int getContentHeight() {
		return 346;
	}
}
