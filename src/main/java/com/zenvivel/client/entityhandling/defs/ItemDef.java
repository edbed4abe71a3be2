package com.zenvivel.client.entityhandling.defs;

/** An item's definition. Its name, description and commands may be relabelled by the client. */
public class ItemDef {
    public String name;
    public String description;
    public String[] command;
    private final int sprite;
    private final int pictureMask;
    private final int blueMask;
    private final boolean stackable;

    public ItemDef(String name, String description, int sprite, int pictureMask, int blueMask, boolean stackable,
                   String[] command) {
        this.name = name;
        this.description = description;
        this.sprite = sprite;
        this.pictureMask = pictureMask;
        this.blueMask = blueMask;
        this.stackable = stackable;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    /** The index of the item's icon among the sprites. */
    public int getSprite() {
        return sprite;
    }

    public int getPictureMask() {
        return pictureMask;
    }

    public int getBlueMask() {
        return blueMask;
    }

    public boolean isStackable() {
        return stackable;
    }
}
