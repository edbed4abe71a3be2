package org.lorrelia.client.entityhandling.defs;

import org.lorrelia.client.entityhandling.defs.extras.ItemDropDef;

/** An NPC's definition: stats, colours, the animation of each sprite layer and its drops. */
public class NPCDef {
    public String name;
    public String description;
    /** The animation id of each layer, -1 for none. */
    public int[] sprites;
    public ItemDropDef[] drops;
    private final boolean attackable;
    private final int[] stats;
    private final boolean aggressive;
    private final int respawnTime;
    private final int[] colours;

    /** stats: attack, defense, strength, hits; colours: hair, top, bottom, skin. */
    public NPCDef(String name, String description, boolean attackable, int[] stats, boolean aggressive,
                  int respawnTime, int[] colours, int[] sprites, ItemDropDef[] drops) {
        this.name = name;
        this.description = description;
        this.attackable = attackable;
        this.stats = stats;
        this.aggressive = aggressive;
        this.respawnTime = respawnTime;
        this.colours = colours;
        this.sprites = sprites;
        this.drops = drops;
    }

    public String getName() {
        return name;
    }

    public boolean isAttackable() {
        return attackable;
    }

    public int getAtt() {
        return stats[0];
    }

    public int getDef() {
        return stats[1];
    }

    public int getStr() {
        return stats[2];
    }

    public int getHits() {
        return stats[3];
    }

    public boolean isAggressive() {
        return aggressive;
    }

    /** Seconds until the NPC comes back. */
    public int respawnTime() {
        return respawnTime;
    }

    public int getSprite(int layer) {
        return sprites[layer];
    }

    public int getHairColour() {
        return colours[0];
    }

    public int getTopColour() {
        return colours[1];
    }

    public int getBottomColour() {
        return colours[2];
    }

    public int getSkinColour() {
        return colours[3];
    }
}
