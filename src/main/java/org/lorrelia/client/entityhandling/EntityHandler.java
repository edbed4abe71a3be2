package org.lorrelia.client.entityhandling;

import org.lorrelia.client.entityhandling.defs.ItemDef;
import org.lorrelia.client.entityhandling.defs.NPCDef;
import org.lorrelia.client.entityhandling.defs.extras.AnimationDef;
import org.lorrelia.client.entityhandling.defs.extras.ItemDropDef;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Old World client's definitions, read from the cache's tables: one record a line, fields
 * split by tabs, the id first; blank lines and lines starting with # are skipped.
 * <pre>
 * Items.rscd       id name sprite pictureMask stackable wieldable     (flags 0 or 1)
 * NPCs.rscd        id name description attackable att def str hits aggressive respawnSeconds
 *                  hairColour topColour bottomColour skinColour sprites drops
 *                  sprites: 12 animation ids by layer, comma-separated, -1 for none
 *                  drops: itemId:amount:weight, comma-separated (weight 0 = always), or -
 * Animations.rscd  id name charColour number     (number: the first sprite's id)
 * Objects.rscd     id name sprite
 * </pre>
 * Colours are hexadecimal RGB. Unknown ids give null.
 */
public final class EntityHandler {
    private static ItemDef[] items = new ItemDef[0];
    private static NPCDef[] npcs = new NPCDef[0];
    private static AnimationDef[] animations = new AnimationDef[0];
    private static int[] objectSprites = new int[0];

    private EntityHandler() {
    }

    public static void load(File dir) throws IOException {
        List<String[]> rows = read(new File(dir, "Items.rscd"));
        items = new ItemDef[maxId(rows) + 1];
        for (String[] r : rows) {
            items[num(r[0])] = new ItemDef(r[1], num(r[2]), hex(r[3]), r[4].equals("1"), r[5].equals("1"));
        }
        rows = read(new File(dir, "NPCs.rscd"));
        npcs = new NPCDef[maxId(rows) + 1];
        for (String[] r : rows) {
            String[] layers = r[14].split(",");
            int[] sprites = new int[layers.length];
            for (int i = 0; i < layers.length; i++) {
                sprites[i] = num(layers[i]);
            }
            List<ItemDropDef> drops = new ArrayList<>();
            for (String d : r[15].split(",")) {
                String[] f = d.split(":");
                if (f.length == 3) {
                    drops.add(new ItemDropDef(num(f[0]), num(f[1]), num(f[2])));
                }
            }
            npcs[num(r[0])] = new NPCDef(r[1], r[2], r[3].equals("1"),
                    new int[] {num(r[4]), num(r[5]), num(r[6]), num(r[7])}, r[8].equals("1"), num(r[9]),
                    new int[] {hex(r[10]), hex(r[11]), hex(r[12]), hex(r[13])}, sprites,
                    drops.toArray(new ItemDropDef[0]));
        }
        rows = read(new File(dir, "Animations.rscd"));
        animations = new AnimationDef[maxId(rows) + 1];
        for (String[] r : rows) {
            animations[num(r[0])] = new AnimationDef(num(r[2]), num(r[3]));
        }
        rows = read(new File(dir, "Objects.rscd"));
        objectSprites = new int[maxId(rows) + 1];
        java.util.Arrays.fill(objectSprites, -1);
        for (String[] r : rows) {
            objectSprites[num(r[0])] = num(r[2]);
        }
    }

    /** The records of a table, each split into its fields. */
    public static List<String[]> read(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static int maxId(List<String[]> rows) {
        int max = -1;
        for (String[] r : rows) {
            max = Math.max(max, num(r[0]));
        }
        return max;
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    private static int hex(String s) {
        return Integer.parseInt(s.trim(), 16);
    }

    private static <T> T at(T[] table, int id) {
        return id >= 0 && id < table.length ? table[id] : null;
    }

    public static ItemDef getItemDef(int id) {
        return at(items, id);
    }

    public static NPCDef getNpcDef(int id) {
        return at(npcs, id);
    }

    public static int npcCount() {
        return npcs.length;
    }

    public static AnimationDef getAnimationDef(int id) {
        return at(animations, id);
    }

    /** The sprite of an object, or -1 for an unknown id. */
    public static int getObjectSprite(int id) {
        return id >= 0 && id < objectSprites.length ? objectSprites[id] : -1;
    }
}
