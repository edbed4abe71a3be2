package org.lorrelia.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * World map raster coordinates: floors stacked vertically in one image.
 * <ul>
 *   <li>Each floor: {@link #FLOOR_WIDTH} x {@link #FLOOR_HEIGHT} px ({@link #FLOOR_TILES_X} x {@link #FLOOR_TILES_Y} tiles at {@link #SCALE}).</li>
 *   <li>Stack order (top to bottom): plane 0, plane 3, plane 1, plane 2.</li>
 * </ul>
 * The raster is the {@code /res/worldmap.png} resource, which may be smaller than the full image:
 * map pixels are scaled to it when sampled.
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

	private static int[] pixels;
	private static int width;
	private static int height;
	private static boolean tried;

	private WorldMapImage() {
	}

	public static boolean ensureLoaded() {
		synchronized (WorldMapImage.class) {
			if (!tried) {
				tried = true;
				try (InputStream in = WorldMapImage.class.getResourceAsStream("/res/worldmap.png")) {
					Bitmap img = in == null ? null : BitmapFactory.decodeStream(in);
					if (img != null) {
						width = img.getWidth();
						height = img.getHeight();
						int[] px = new int[width * height];
						img.getPixels(px, 0, width, 0, 0, width, height);
						img.recycle();
						pixels = px;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return pixels != null;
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

	/** The colour at a map pixel; 0 outside the map. */
	public static int sampleRgb(int mx, int my) {
		if (pixels == null || mx < 0 || my < 0 || mx >= getWidth() || my >= getHeight()) {
			return 0;
		}
		return pixels[(int) ((long) my * height / getHeight()) * width + (int) ((long) mx * width / getWidth())] & 0xFFFFFF;
	}

	public static int getWidth() {
		return pixels == null ? 0 : FLOOR_WIDTH;
	}

	public static int getHeight() {
		return pixels == null ? 0 : FLOOR_HEIGHT * 4;
	}
}
