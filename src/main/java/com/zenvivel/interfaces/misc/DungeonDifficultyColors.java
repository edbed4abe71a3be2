package com.zenvivel.interfaces.misc;

/** Centralized RGB colors for dungeon difficulty. */
public final class DungeonDifficultyColors {

    private DungeonDifficultyColors() {}

    public static final int NORMAL = 0x40C040;
    public static final int HARD = 0xE0D040;
    public static final int ELITE = 0xE08020;
    public static final int LEGENDARY = 0xE04040;

    /** Neutral / muted tier colour. */
    public static final int MUTED = 0xA8A090;

    /**
     * Ids 1 to 3 map to Hard, Elite and Legendary. Zero, negative or any other id falls back to
     * NORMAL.
     */
    public static int colorForId(int difficultyId) {
        switch (difficultyId) {
            case 1:
                return HARD;
            case 2:
                return ELITE;
            case 3:
                return LEGENDARY;
            default:
                return NORMAL;
        }
    }

    /** Infer color from a difficulty display name; unknown or null labels get a pale yellow. */
    public static int colorForLabel(String label) {
        if (label == null) {
            return 0xFFE080;
        }
        String l = label.toLowerCase();
        // Tiers are tested highest first, so a label holding several tier words takes the highest.
        // For example, "Hard Normal" gets HARD.
        if (l.indexOf("legendary") >= 0) {
            return LEGENDARY;
        }
        if (l.indexOf("elite") >= 0) {
            return ELITE;
        }
        if (l.indexOf("hard") >= 0) {
            return HARD;
        }
        if (l.indexOf("normal") >= 0) {
            return NORMAL;
        }
        return 0xFFE080;
    }
}
