package com.zenvivel.client.entityhandling.defs.extras;

/**
 * One sprite layer's animation: its name, which of the wearer's colours tints it (1 hair, 2 top,
 * 3 bottom, each with the skin), and the index of its first sprite.
 */
public class AnimationDef {
    public final String name;
    private final int charColour;
    private final int number;

    public AnimationDef(String name, int charColour, int number) {
        this.name = name;
        this.charColour = charColour;
        this.number = number;
    }

    public int getCharColour() {
        return charColour;
    }

    public int getNumber() {
        return number;
    }
}
