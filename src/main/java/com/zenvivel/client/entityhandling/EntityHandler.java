package com.zenvivel.client.entityhandling;

import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.entityhandling.defs.NPCDef;
import com.zenvivel.client.entityhandling.defs.extras.AnimationDef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The orsc client's definitions, read from the classpath resources under {@code /res/orsc/}: one
 * record a line, fields split by tabs, the id first; blank lines and # lines are skipped.
 * <pre>
 * items.txt       id name description sprite pictureMask blueMask stackable commands
 *                 (commands comma-separated, - for none)
 * npcs.txt        id name description attackable att def str hits hairColour topColour
 *                 bottomColour skinColour camera1 camera2 sprites (12 animation ids, -1 none)
 * animations.txt  id name charColour number     (number: the first sprite's index)
 * </pre>
 * Colours are hexadecimal RGB. Unknown ids give null.
 */
public final class EntityHandler {
    private static ItemDef[] items = new ItemDef[0];
    private static NPCDef[] npcs = new NPCDef[0];
    private static AnimationDef[] animations = new AnimationDef[0];

    private EntityHandler() {
    }

    /** The records of a resource under /res/orsc/, each split into its fields. */
    public static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        InputStream in = EntityHandler.class.getResourceAsStream("/res/orsc/" + name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split("\t"));
                }
            }
        }
        return rows;
    }

    static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    private static int hex(String s) {
        return Integer.parseInt(s.trim(), 16);
    }

    private static int size(List<String[]> rows) {
        int max = -1;
        for (String[] r : rows) {
            max = Math.max(max, num(r[0]));
        }
        return max + 1;
    }

    public static void load() throws IOException {
        List<String[]> rows = table("items.txt");
        items = new ItemDef[size(rows)];
        for (String[] r : rows) {
            items[num(r[0])] = new ItemDef(r[1], r[2], num(r[3]), hex(r[4]), hex(r[5]), r[6].equals("1"),
                    r[7].equals("-") ? new String[0] : r[7].split(","));
        }
        rows = table("npcs.txt");
        npcs = new NPCDef[size(rows)];
        for (String[] r : rows) {
            String[] layers = r[14].split(",");
            int[] sprites = new int[layers.length];
            for (int i = 0; i < layers.length; i++) {
                sprites[i] = num(layers[i]);
            }
            npcs[num(r[0])] = new NPCDef(r[1], r[2], r[3].equals("1"),
                    new int[] {num(r[4]), num(r[5]), num(r[6]), num(r[7])},
                    new int[] {hex(r[8]), hex(r[9]), hex(r[10]), hex(r[11])}, num(r[12]), num(r[13]), sprites);
        }
        rows = table("animations.txt");
        animations = new AnimationDef[size(rows)];
        for (String[] r : rows) {
            animations[num(r[0])] = new AnimationDef(r[1], num(r[2]), num(r[3]));
        }
    }

    private static <T> T at(T[] table, int id) {
        return id >= 0 && id < table.length ? table[id] : null;
    }

    public static ItemDef getItemDef(int id) {
        return at(items, id);
    }

    /** A noted item shares its definition with the item. */
    public static ItemDef getItemDef(int id, boolean noted) {
        return getItemDef(id);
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

    /** The id of the animation of that name, or -1. */
    public static int findNpcAnim(String name) {
        for (int i = 0; i < animations.length; i++) {
            if (animations[i] != null && animations[i].name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
