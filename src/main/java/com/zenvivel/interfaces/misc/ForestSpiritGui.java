package com.zenvivel.interfaces.misc;

import com.zenvivel.interfaces.FloatingFrame;

import java.util.ArrayList;
import java.util.List;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Forest Spirit message popup.
 *
 * Self-contained: call enqueue(title, body) to queue a message and onRender
 * draws the draggable popup while it is visible. Messages are shown one at a
 * time; the button steps to the next one or closes the popup.
 */
public final class ForestSpiritGui {

	// ---- Chrome palette.
	private static final int COL_BODY      = 0x142018;
	private static final int COL_EDGE      = 0x5A8A50;
	private static final int COL_GOLD      = 0xC8E090;
	private static final int COL_TITLE     = 0x1A2E1A;
	private static final int COL_PANEL     = 0x1E2C20;
	private static final int COL_TEXT      = 0xE8F0E0;

	private static final int DEF_W = 360;
	private static final int DEF_H = 160;
	private static final int TITLE_H = 14;
	private static final int MAX_LINE = 42;  // characters per body line

	private final mudclient mc;

	/** Visibility flag. */
	public boolean visible;

	// Frame size is owned by the shared FloatingFrame (it drives drag +
	// resize). Mirrored here for drawing.
	private int W = DEF_W, H = DEF_H;
	private final FloatingFrame frame =
			new FloatingFrame(DEF_W, DEF_H, 240, 120);

	private String   title = "Forest Spirit";
	private String[] lines = new String[0];

	// Messages waiting to be shown.
	private final List<String> queue = new ArrayList<String>();

	public ForestSpiritGui(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible() { return visible; }

	/** Enqueue a message; shows it immediately if nothing is up. */
	public void enqueue(String ttl, String body) {
		// A null or empty body is dropped before the title is touched, so it changes neither the
		// title nor the queue.
		if (body == null || body.length() == 0) return;
		// The title is shared by every queued message, so a later enqueue also retitles the
		// message already on screen.
		this.title = (ttl == null || ttl.length() == 0) ? "Forest Spirit" : ttl;
		queue.add(body);
		if (!visible) showNext();
	}

	public void close() {
		visible = false;
		queue.clear();
		lines = new String[0];
	}

	private void showNext() {
		if (queue.isEmpty()) {
			close();
			return;
		}
		String msg = queue.remove(0);
		this.lines   = wrap(msg, MAX_LINE);
		// The frame is re-placed only when the popup was hidden, so pressing Next keeps the
		// position the user dragged it to.
		if (!visible) frame.resetPlace();
		visible      = true;
	}

	/**
	 * Render and handle click routing. Returns true while the popup is
	 * visible, false otherwise.
	 */
	public boolean onRender(GraphicsController g) {
		// A hidden popup does not tick the frame and returns false, so the caller can fall through
		// to other UI.
		if (!visible || g == null) return false;

		// Shared drag + resize via the frame.
		frame.tick(mc, TITLE_H, 48);
		this.W = frame.w;
		this.H = frame.h;
		int x  = frame.x;
		int y  = frame.y;

		final boolean clicked = mc.mouseButtonClick == 1;
		final int mx = mc.mouseX;
		final int my = mc.mouseY;

		// Window chrome.
		g.drawBox           (x, y,              W, TITLE_H,     COL_TITLE);
		g.drawBoxAlpha      (x, y + TITLE_H, W, H - TITLE_H, COL_BODY, 220);
		g.drawBoxBorder   (x, W,           y, H,        COL_EDGE);
		g.drawString(title, x + 6, y + TITLE_H - 3, COL_GOLD, 1);

		// "Close" link in the title bar.
		String close = "Close";
		boolean closeHover = hit(mx, my, x + W - 48, y + 1, 44, TITLE_H - 2);
		g.drawString(close, x + W - 42, y + TITLE_H - 3,
			closeHover ? 0xFFFF66 : 0xCCCCCC, 0);

		// Body panel.
		int bodyX = x + 8;
		int bodyY = y + TITLE_H + 10;
		int bodyW = W - 16;
		int bodyH = H - TITLE_H - 44;
		g.drawBoxAlpha      (bodyX, bodyY, bodyW, bodyH, COL_PANEL, 180);
		g.drawBoxBorder   (bodyX, bodyW, bodyY, bodyH, COL_EDGE);

		int lineY = bodyY + 16;
		// At most 7 wrapped lines are drawn and the rest are cut off. At the default height the
		// body panel is 160-14-44 = 102 px and the 7th baseline sits at +100.
		for (int i = 0; i < lines.length && i < 7; i++) {
			g.drawString(lines[i], bodyX + 8, lineY, COL_TEXT, 0);
			lineY += 14;
		}

		// Next / Close button.
		int btnY = y + H - 26;
		// This is read before the click is handled, so the label drawn this frame matches what the
		// click does.
		boolean hasMore = !queue.isEmpty();
		String primaryLbl = hasMore ? "Next" : "Close";
		int primaryW = 80;
		int primaryX = x + (W - primaryW) / 2;
		boolean primaryHover = hit(mx, my, primaryX, btnY, primaryW, 18);
		g.drawBoxAlpha      (primaryX, btnY, primaryW, 18,
			primaryHover ? 0x305030 : 0x203820, 220);
		g.drawBoxBorder   (primaryX, primaryW, btnY, 18,
			primaryHover ? 0xFFFF00 : COL_EDGE);
		g.drawString(primaryLbl,
			primaryX + (primaryW - g.stringWidth(1, primaryLbl)) / 2,
			btnY + 13, 0xFFFFFF, 1);

		// Click on the title link or the button.
		if (clicked && (closeHover || primaryHover)) {
			// The click is cleared so widgets drawn after this popup do not react to it too.
			mc.mouseButtonClick = 0;
			if (!hasMore || closeHover) close(); else showNext();
			return true;
		}
		// Eat any click on the window body so underlying widgets do not fire.
		if (clicked && hit(mx, my, x, y, W, H)) {
			mc.mouseButtonClick = 0;
		}

		// Resize grip, drawn last so it stays on top.
		frame.drawResizeGrip(g);
		return true;
	}

	// ------------------------------------------------------------------
	//  Helpers
	// ------------------------------------------------------------------

	private static String[] wrap(String msg, int maxChars) {
		List<String> out = new ArrayList<String>();
		// Lines break only at single spaces. A word longer than maxChars stays whole on its own
		// line. For example, a 40-char line plus a 2-char word needs 40+1+2 = 43 > 42, so the word
		// starts a new line.
		String[] words = msg.split(" ");
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			String w = words[i];
			if (line.length() == 0) {
				line.append(w);
			} else if (line.length() + 1 + w.length() <= maxChars) {
				line.append(' ').append(w);
			} else {
				out.add(line.toString());
				line = new StringBuilder(w);
			}
		}
		if (line.length() > 0) out.add(line.toString());
		// A body of only spaces splits to no words, so one empty line is returned and the result
		// is never empty.
		if (out.isEmpty()) out.add("");
		return out.toArray(new String[out.size()]);
	}

	private static boolean hit(int mx, int my, int rx, int ry, int rw, int rh) {
		return mx >= rx && my >= ry && mx < rx + rw && my < ry + rh;
	}
}
