package com.zenvivel.client.entityhandling.defs;

/** An NPC's definition: stats, colours, size and the animation of each sprite layer. */
public class NPCDef {
    public String name;
    public String description;
    /** The animation id of each layer, -1 for none. */
    public int[] sprites;
    private final boolean attackable;
    private final int[] stats;
    private final int[] colours;
    private final int camera1;
    private final int camera2;

    /** stats: attack, defense, strength, hits; colours: hair, top, bottom, skin. */
    public NPCDef(String name, String description, boolean attackable, int[] stats, int[] colours, int camera1,
                  int camera2, int[] sprites) {
        this.name = name;
        this.description = description;
        this.attackable = attackable;
        this.stats = stats;
        this.colours = colours;
        this.camera1 = camera1;
        this.camera2 = camera2;
        this.sprites = sprites;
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

    /** Width of the figure in world units. */
    public int getCamera1() {
        return camera1;
    }

    /** Height of the figure in world units. */
    public int getCamera2() {
        return camera2;
    }
}
