/*
 * Defines six Slayer assignment tiers in display order, each with a label, combat range text,
 * minimum Slayer level and description. The ordinal doubles as the tier id, so reordering
 * constants changes ids. fromId maps out-of-range ids to BEGINNER, and previous and next wrap
 * around the ends.
 */
package org.lorrelia.client;

/** Slayer assignment tiers based on combat level. */
public enum SlayerTaskTier {
	BEGINNER("Beginner", "1-19", 1, "Beginner monsters."),
	EASY("Easy", "20-49", 20, "Early-game monsters."),
	INTERMEDIATE("Intermediate", "50-99", 50, "Mid-level monsters."),
	ADVANCED("Advanced", "100-149", 80, "High-level monsters."),
	ELITE("Elite", "150-249", 110, "End-game monsters."),
	BOSS("Boss", "250+", 130, "Boss assignments only.");

	private final String displayName;
	private final String combatRangeLabel;
	private final int requiredSlayer;
	private final String description;

	SlayerTaskTier(String displayName, String combatRangeLabel, int requiredSlayer, String description) {
		this.displayName = displayName;
		this.combatRangeLabel = combatRangeLabel;
		this.requiredSlayer = requiredSlayer;
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCombatRangeLabel() {
		return combatRangeLabel;
	}

	public int getRequiredSlayer() {
		return requiredSlayer;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Inclusive: level 80 unlocks ADVANCED.
	 */
	public boolean isUnlocked(int slayerLevel) {
		return slayerLevel >= requiredSlayer;
	}

	public int getId() {
		return ordinal();
	}

	public static SlayerTaskTier fromId(int id) {
		SlayerTaskTier[] all = values();
		if (id >= 0 && id < all.length) {
			return all[id];
		}
		return BEGINNER;
	}

	public SlayerTaskTier previous() {
		SlayerTaskTier[] all = values();
		// Adding the length before subtracting keeps the index non-negative. BEGINNER gives (0 + 6
		// - 1) % 6 = 5, which is BOSS.
		return all[(ordinal() + all.length - 1) % all.length];
	}

	public SlayerTaskTier next() {
		SlayerTaskTier[] all = values();
		return all[(ordinal() + 1) % all.length];
	}
}
