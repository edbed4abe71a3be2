/*
 * Holds one item's definition as EntityHandler.load builds it from an Items.rscd row; every value
 * is fixed at construction and read through getters.
 */
package org.lorrelia.client.entityhandling.defs;

/** An item's definition; its icon is sprite {@code getSprite() + 3998}. */
public class ItemDef {
    private final String name;
    private final int sprite;
    /**
     * Parsed from hexadecimal; drawGroundItem passes it to spriteClip as the colour mask of the
     * item's icon.
     */
    private final int pictureMask;
    private final boolean stackable;
    private final boolean wieldable;

    public ItemDef(String name, int sprite, int pictureMask, boolean stackable, boolean wieldable) {
        this.name = name;
        this.sprite = sprite;
        this.pictureMask = pictureMask;
        this.stackable = stackable;
        this.wieldable = wieldable;
    }

    public String getName() {
        return name;
    }

    public int getSprite() {
        return sprite;
    }

    public int getPictureMask() {
        return pictureMask;
    }

    public boolean isStackable() {
        return stackable;
    }

    public boolean isWieldable() {
        return wieldable;
    }
}
