package org.lorrelia.client;

/** Place names on the world map. A % in a name breaks the line. */
public final class MapLocationLabels {
    /** A place name: kind 0 a city, 1 a structure; worldY packs the plane as plane * 944 + y. */
    public static final class Label {
        public final int kind;
        public final String name;
        public final int worldX;
        public final int worldY;

        public Label(int kind, String name, int worldX, int worldY) {
            this.kind = kind;
            this.name = name;
            this.worldX = worldX;
            this.worldY = worldY;
        }

        public int plane() {
            return worldY / WorldMapImage.PLANE_SIZE;
        }

        public int localY() {
            return worldY % WorldMapImage.PLANE_SIZE;
        }
    }

    public static final Label[] LABELS = {
            new Label(0, "Lorrel", 220, 450),
            new Label(0, "Eastmarch", 140, 500),
            new Label(1, "Old%Mill", 236, 430),
            new Label(1, "Lorrel%Castle", 210, 472),
            new Label(2, "Sunken Lake", 300, 380),
            new Label(1, "Deep Mines", 220, 3286),
            new Label(1, "Castle%Upstairs", 210, 1416),
    };

    private MapLocationLabels() {
    }
}
