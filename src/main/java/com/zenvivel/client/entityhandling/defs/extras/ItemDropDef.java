package com.zenvivel.client.entityhandling.defs.extras;

/** One row of an NPC's drop table; weight 0 means the item always drops. */
public class ItemDropDef {
    private final int id;
    private final int amount;
    private final int weight;

    public ItemDropDef(int id, int amount, int weight) {
        this.id = id;
        this.amount = amount;
        this.weight = weight;
    }

    public int getID() {
        return id;
    }

    public int getAmount() {
        return amount;
    }

    public int getWeight() {
        return weight;
    }
}
