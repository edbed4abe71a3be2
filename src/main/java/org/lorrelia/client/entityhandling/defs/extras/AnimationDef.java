package org.lorrelia.client.entityhandling.defs.extras;

/**
 * One sprite layer's animation: the id of its first sprite, and which of the wearer's colours
 * tints it (1 hair, 2 top, 3 bottom, each with the skin; else the value itself is the colour).
 */
public class AnimationDef {
    private final int charColour;
    private final int number;

    public AnimationDef(int charColour, int number) {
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
