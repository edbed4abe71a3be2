package com.zenvivel.client.entityhandling;

import com.zenvivel.client.entityhandling.defs.extras.ItemDropDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Respawn times, aggression and drop tables of NPCs, from the {@code /res/orsc/drops.txt}
 * resource: {@code npcId respawnSeconds aggressive drops}, the drops {@code itemId:amount:weight}
 * comma-separated (weight 0 = always), or - for none. NPCs not listed have none of these.
 */
public final class NpcDropTables {
    private static final Map<Integer, int[]> INFO = new HashMap<>();
    private static final Map<Integer, ItemDropDef[]> DROPS = new HashMap<>();
    private static boolean loaded;

    private NpcDropTables() {
    }

    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            for (String[] r : EntityHandler.table("drops.txt")) {
                int id = EntityHandler.num(r[0]);
                INFO.put(id, new int[] {EntityHandler.num(r[1]), EntityHandler.num(r[2])});
                List<ItemDropDef> drops = new ArrayList<>();
                for (String d : r[3].split(",")) {
                    String[] f = d.split(":");
                    if (f.length == 3) {
                        drops.add(new ItemDropDef(EntityHandler.num(f[0]), EntityHandler.num(f[1]), EntityHandler.num(f[2])));
                    }
                }
                DROPS.put(id, drops.toArray(new ItemDropDef[0]));
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /** Seconds until the NPC comes back; 0 when unknown. */
    public static int getRespawnTime(int npcId) {
        ensureLoaded();
        return INFO.getOrDefault(npcId, new int[2])[0];
    }

    public static boolean isAggressive(int npcId) {
        ensureLoaded();
        return INFO.getOrDefault(npcId, new int[2])[1] == 1;
    }

    /** The NPC's drops; empty when it has none. */
    public static ItemDropDef[] getDrops(int npcId) {
        ensureLoaded();
        return DROPS.getOrDefault(npcId, new ItemDropDef[0]);
    }
}
