package org.lorrelia.client;

public final class GameImageMiddleMan extends GameImage {
	public GameImageMiddleMan(int width, int height, int type, Object canvas) {
		super(width, height, type, canvas);
	}

	// Sprite ids of 5000 and above are routed to the client's own draw handlers by range.
	@Override
	public final void drawEntitySprite(int x, int y, int width, int height, int spriteID, int colour, int skew) {
		// 39999 is treated as 40000, so it draws index 0 of the drawNpc range.
		if (spriteID == 39999)
			spriteID = 40000;
		// Checks run from the highest base down, because each test is a lower bound only.
		if (spriteID >= 50000) {
			_mudclient.drawObject(x, y, width, height, spriteID - 50000, colour, skew);
			return;
		}
		if (spriteID >= 40000) {
			_mudclient.drawNpc(x, y, width, height, spriteID - 40000, colour, skew);
			return;
		}
		if (spriteID >= 20000) {
			_mudclient.drawGroundItem(x, y, width, height, spriteID - 20000, colour, skew);
			return;
		}
		if (spriteID >= 5000) {
			_mudclient.drawPlayer(x, y, width, height, spriteID - 5000, colour, skew);
			return;
		} else {
			// Colour and skew are not passed on below 5000.
			super.spriteClip(x, y, width, height, spriteID);
			return;
		}
	}

	public mudclient _mudclient;
}
