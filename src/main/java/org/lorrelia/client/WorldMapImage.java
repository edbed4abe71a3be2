package org.lorrelia.client;

/**
 * World map raster coordinates: floors stacked vertically in one image.
 * <ul>
 *   <li>Each floor: {@link #FLOOR_WIDTH} x {@link #FLOOR_HEIGHT} px ({@link #FLOOR_TILES_X} x {@link #FLOOR_TILES_Y} tiles at {@link #SCALE}).</li>
 *   <li>Stack order (top to bottom): plane 0, plane 3, plane 1, plane 2.</li>
 * </ul>
 */
public final class WorldMapImage {

	public static final boolean FLIP_X = true;
	public static final boolean FLIP_Y = false;

	public static final int FLOOR_TILES_X = 768;
	public static final int FLOOR_TILES_Y = 912;
	public static final int PLANE_SIZE = 944;
	public static final float SCALE = 3.0f;
	/**
	 * Equals FLOOR_TILES_X * SCALE, i.e. 768 * 3.
	 */
	public static final int FLOOR_WIDTH = 2304;
	/**
	 * Equals FLOOR_TILES_Y * SCALE, i.e. 912 * 3.
	 */
	public static final int FLOOR_HEIGHT = 2736;

	private WorldMapImage() {
	}

	public static boolean ensureLoaded() {
		synchronized (WorldMapImage.class) {
		}
		return false;
	}

	/**
	 * Integer division by 944, e.g. worldY 1000 is plane 1 with local Y 56.
	 */
	public static int planeOf(int worldY) {
		return worldY / PLANE_SIZE;
	}

	public static int localY(int worldY) {
		return worldY % PLANE_SIZE;
	}

	/**
	 * Follows the stack order 0, 3, 1, 2: plane 3 at 2736, plane 1 at 5472, plane 2 at 8208. Any
	 * other plane maps to 0.
	 */
	public static int floorOffsetY(int plane) {
		switch (plane) {
			case 1:
				return FLOOR_HEIGHT * 2;
			case 2:
				return FLOOR_HEIGHT * 3;
			case 3:
				return FLOOR_HEIGHT;
			case 0:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Mirrored horizontally: worldX 0 maps to 2304 and worldX 100 to 2004.
	 */
	public static int mapPixelX(float worldX) {
		float x = FLIP_X ? (FLOOR_TILES_X - worldX) : worldX;
		return Math.round(x * SCALE);
	}

	/**
	 * worldY 1000 gives 5472 + round(56 * 3) = 5640.
	 */
	public static int mapPixelY(int worldY) {
		int plane = planeOf(worldY);
		float ly = localY(worldY);
		if (FLIP_Y) {
			ly = PLANE_SIZE - ly;
		}
		return floorOffsetY(plane) + Math.round(ly * SCALE);
	}

	public static int mapPixelYLocal(int plane, float localWorldY) {
		float ly = FLIP_Y ? (PLANE_SIZE - localWorldY) : localWorldY;
		return floorOffsetY(plane) + Math.round(ly * SCALE);
	}

	public static int sampleRgb(int mx, int my) {
		return 0;
	}

	public static int getWidth() {
		return 0;
	}

	public static int getHeight() {
		return 0;
	}
}
