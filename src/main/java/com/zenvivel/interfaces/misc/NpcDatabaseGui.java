/*
 * Draws a draggable, resizable window that lists NPC definitions filtered by a search string and
 * shows a detail pane for the chosen NPC. The search matches either the NPC's name or the name of
 * any item in its drop table. onRender runs each frame while visible and returns true on every
 * path after the visibility check. It rebuilds the match list lazily, consumes clicks that land
 * inside the window by zeroing mc.mouseButtonClick, and reads scroll and search state that
 * onMouseWheel and typeKey change between frames. show() loads the drop tables and resets all view
 * state, so it should come before the first render.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.NpcDropTables;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.entityhandling.defs.NPCDef;
import com.zenvivel.client.entityhandling.defs.extras.AnimationDef;
import com.zenvivel.client.entityhandling.defs.extras.ItemDropDef;
import com.zenvivel.interfaces.FloatingFrame;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Draggable NPC database: searchable reference for all cached NPC defs with
 * stats and full drop tables.
 */
public final class NpcDatabaseGui {

  /**
   * Fixed width of the left NPC list. The detail pane takes the rest of the window: detailW = W -
   * LIST_W - 10.
   */
  private static final int LIST_W  = 170;
  private static final int DEF_W = 480;
  private static final int DEF_H = 300;

  /**
   * Order in which sprite layers are drawn in drawNpcPreview, so each later layer paints over the
   * earlier ones. Indices past the end of an NPC's sprites array are skipped.
   */
  private static final int[] SOUTH_LAYERS = {11, 2, 9, 7, 1, 6, 10, 0, 5, 8, 3, 4};

  private final mudclient mc;
  private boolean visible;
  /**
   * Current window size, copied from the frame on each render. onMouseWheel reads H from the
   * previous frame.
   */
  private int W = DEF_W, H = DEF_H;
  private final FloatingFrame frame = new FloatingFrame(DEF_W, DEF_H);

  private String search = "";
  /**
   * A value of -1 means nothing is selected, and the detail pane shows help text instead.
   */
  private int selectedNpc = -1;
  private int listScroll, dropScroll;
  private boolean searchFocus;
  /**
   * Matching NPC ids in ascending id order. The two counts below split the hits by whether the
   * name or a drop item matched.
   */
  private int[] matchIds = new int[0];
  private int matchNpcCount;
  private int matchItemCount;

  /**
   * A sentinel that no typed search can equal, because typeKey only appends codes 32..122.
   * Resetting it to this value forces the next render to rebuild.
   */
  private String lastQuery = "\0";

  public NpcDatabaseGui(mudclient mc) {
    this.mc = mc;
  }

  public boolean isVisible() {
    return visible;
  }

  public void show() {
    // Drop tables must be loaded before rebuildMatches, because item-name matching reads them.
    NpcDropTables.ensureLoaded();
    frame.resetPlace();
    visible = true;
    search = "";
    searchFocus = false;
    selectedNpc = -1;
    listScroll = 0;
    dropScroll = 0;
    lastQuery = "\0";
    rebuildMatches();
    System.out.println("NpcDatabaseGui: npcs=" + EntityHandler.npcCount() + " matches=" + matchIds.length);
  }

  public void hide() {
    visible = false;
    searchFocus = false;
  }

  public boolean onRender(GraphicsController g) {
    if (!visible) return false;

    // Rebuilds only when the search text has changed since the last rebuild. typeKey edits search
    // between frames.
    if (!search.equals(lastQuery)) rebuildMatches();

    frame.tick(mc, 12, 92);
    W = frame.w;
    H = frame.h;
    int x = frame.x, y = frame.y;
    int mx = mc.mouseX, my = mc.mouseY;
    // click is a press event for this frame and drives buttons and selection. btnDown is the held
    // button and drives scrollbar dragging.
    boolean click   = mc.mouseButtonClick == 1;
    int     btnDown = mc.getMouseButtonDown();

    g.drawBox(x, y, W, 12, 192);
    g.drawBoxAlpha(x, y + 12, W, H - 12, 0x3A4A2A, 210);
    g.drawBoxBorder(x, W, y, H, 0x000000);
    g.drawString("NPC Data", x + 4, y + 10, 0xFFFFFF, 1);

    String hideLbl = "Click to close";
    boolean hideHov = hit(mx, my, x + W - 92, y, 90, 12);
    g.drawBox(x + W - 92, y, 90, 12, 0xA01010);
    g.drawString(hideLbl, x + W - g.stringWidth(1, hideLbl) - 4, y + 10,
        hideHov ? 0xFF2020 : 0xFFFFFF, 1);
    // The close button is checked before anything else so the same click cannot also select a row.
    // The click is zeroed to consume it.
    if (click && hideHov) {
      hide();
      mc.mouseButtonClick = 0;
      return true;
    }

    int headerY = y + 12;
    g.drawBoxAlpha(x, headerY, W, 14, 0x1E2E1E, 220);
    String q = search.trim();
    String resultLine;
    // With an empty query every named NPC matches, so the name/item split is only shown for a real
    // query.
    if (q.length() == 0) {
      resultLine = "Total search results: (@gre@" + matchIds.length + "@whi@)";
    } else {
      resultLine = "Total search results: (@gre@" + matchIds.length + "@whi@), by npc name: (@red@"
          + matchNpcCount + "@whi@), by item: (@cya@" + matchItemCount + "@whi@)";
    }
    g.drawString(resultLine, x + 6, headerY + 11, 0xFFFFFF, 1);

    int bodyY = headerY + 14;
    // The body runs from below the 12px title bar and the 14px header down to 2px above the bottom
    // edge.
    int bodyH = H - (bodyY - y) - 2;
    int listX   = x + 2;
    int listW   = LIST_W;
    int detailX = listX + listW + 4;
    int detailW = W - listW - 10;

    g.drawBoxAlpha(listX, bodyY, listW, bodyH, 0x4A5A30, 200);
    g.drawBoxBorder(listX, listW, bodyY, bodyH, 0x000000);

    int rowH = 42;
    // Example: H=300 gives bodyY - y = 26, bodyH = 272 and visibleRows = 272/42 = 6. With 20
    // matches, maxScroll = 14.
    int visibleRows = bodyH / rowH;
    int maxScroll = matchIds.length - visibleRows;
    if (maxScroll < 0) maxScroll = 0;
    if (listScroll < 0) listScroll = 0;
    // Clamping is needed because onMouseWheel only enforces the lower bound, and a rebuild can
    // shrink the match list.
    if (listScroll > maxScroll) listScroll = maxScroll;

    for (int i = 0; i < visibleRows; i++) {
      int idx = listScroll + i;
      if (idx >= matchIds.length) break;
      int npcId = matchIds[idx];
      NPCDef nd = EntityHandler.getNpcDef(npcId);
      // An id with no def still uses up a row slot, so that slot stays blank.
      if (nd == null) continue;

      int ry = bodyY + i * rowH;
      boolean sel = npcId == selectedNpc;
      // The hover area leaves out the rightmost 10px, where the list scrollbar is drawn.
      boolean hov = hit(mx, my, listX, ry, listW - 10, rowH);

      g.drawBoxAlpha(listX + 1, ry + 1, listW - 11, rowH - 2,
          sel ? 0x6A2020 : (hov ? 0x5A6A38 : 0x4A5A30), 220);

      drawNpcPreview(g, npcId, listX + 4, ry + 4, 34, 34);

      String nm = nd.name != null ? nd.name : ("NPC " + npcId);
      String desc = nd.description != null ? nd.description : "";
      // Descriptions of 23 or more characters are cut to their first 20 characters plus "...".
      if (desc.length() > 22) desc = desc.substring(0, 20) + "...";

      g.drawString(nm, listX + 42, ry + 14, 0xFFFF00, 1);
      g.drawString(desc, listX + 42, ry + 26, 0xFFFFFF, 0);
      int lvl = combatLevel(nd);
      String lvlLbl = nd.isAttackable() ? ("Level: " + lvl) : "Level: -";
      g.drawString(lvlLbl, listX + 42, ry + 38, 0xFFFFFF, 0);

      // Selecting a row resets the drop scroll, consumes the click and ends this frame early. The
      // detail pane updates on the next render.
      if (click && hov) {
        selectedNpc = npcId;
        dropScroll = 0;
        mc.mouseButtonClick = 0;
        return true;
      }
    }

    if (maxScroll > 0) {
      drawScrollbar(g, listX + listW - 9, bodyY + 2, bodyH - 4,
          listScroll, maxScroll, visibleRows, matchIds.length, mx, my, btnDown, true);
    }

    g.drawBoxAlpha(detailX, bodyY, detailW, bodyH, 0x3A4A28, 200);
    g.drawBoxBorder(detailX, detailW, bodyY, bodyH, 0x000000);

    // Search bar: "Search:" label followed by the input field.
    g.drawString("Search:", detailX + 6, bodyY + 14, 0xFFFFFF, 1);
    int inX = detailX + 55, inW = detailW - 62, inY = bodyY + 2;
    g.drawBoxAlpha(inX, inY, inW, 16, 0x101010, 220);
    g.drawBoxBorder(inX, inW, inY, 16, searchFocus ? 0xFFFF00 : 0x606060);
    g.drawString(search, inX + 3, inY + 12, 0xFFFFFF, 1);
    // A click on the field focuses it. Any other click removes focus but is not consumed here, so
    // it can still reach later checks.
    if (click && hit(mx, my, inX, inY, inW, 16)) {
      searchFocus = true;
      mc.mouseButtonClick = 0;
      return true;
    }
    if (click && !hit(mx, my, inX, inY, inW, 16)) {
      searchFocus = false;
    }

    if (selectedNpc < 0) {
      int cx = detailX + detailW / 2;
      drawCentered(g, "ClassicKBD NPC Database", cx, bodyY + 70, 0xFFFF00, 3);
      drawCentered(g, "Click on a monster in the left side menu to see", cx, bodyY + 95, 0xFFFFFF, 1);
      drawCentered(g, "more information such as stat attributes and full drop table.", cx, bodyY + 110, 0xFFFFFF, 1);
      drawCentered(g, "The Search Feature accepts both Monster names and Item names.", cx, bodyY + 140, 0xFFFFFF, 1);
      // Swallows clicks anywhere in the window so they do not fall through to the game underneath.
      if (click && hit(mx, my, x, y, W, H)) mc.mouseButtonClick = 0;
      return true;
    }

    NPCDef sel = EntityHandler.getNpcDef(selectedNpc);
    // The selected id can lack a def, in which case only the frame, list and search bar are drawn.
    if (sel == null) {
      if (click && hit(mx, my, x, y, W, H)) mc.mouseButtonClick = 0;
      return true;
    }

    int dy = bodyY + 24;
    drawNpcPreview(g, selectedNpc, detailX + 8, dy, 56, 56);
    String title = sel.name + (sel.isAttackable() ? " (Level-" + combatLevel(sel) + ")" : "");
    g.drawString(title, detailX + 72, dy + 16, 0xFFFF00, 3);
    String desc = sel.description != null ? sel.description : "";
    g.drawString(desc, detailX + 72, dy + 32, 0xFFFFFF, 1);

    int sy = dy + 62;
    g.drawString("Attack: @yel@" + sel.getAtt(), detailX + 10, sy, 0xFFFFFF, 1);
    g.drawString("Defense: @yel@" + sel.getDef(), detailX + 140, sy, 0xFFFFFF, 1);
    sy += 13;
    g.drawString("Strength: @yel@" + sel.getStr(), detailX + 10, sy, 0xFFFFFF, 1);
    g.drawString("Hits: @yel@" + sel.getHits(), detailX + 140, sy, 0xFFFFFF, 1);
    sy += 13;
    int resp = NpcDropTables.getRespawnTime(selectedNpc);
    boolean agro = NpcDropTables.isAggressive(selectedNpc);
    // A respawn time of 0 or less is shown as a dash.
    g.drawString("Respawn: @yel@" + (resp > 0 ? (resp + "s") : "-"), detailX + 10, sy, 0xFFFFFF, 1);
    g.drawString("Aggro: @yel@" + (agro ? "Yes" : "No"), detailX + 140, sy, 0xFFFFFF, 1);
    sy += 16;

    int dropHdrY = sy;
    int dropListY = dropHdrY + 14;
    // The drop list gets whatever height is left below the stats block, down to 2px above the
    // body's bottom edge.
    int dropListH = bodyY + bodyH - dropListY - 2;
    g.drawBox(detailX + 4, dropHdrY, detailW - 8, 14, 0x4A5A30);
    g.drawString("Drop Table", detailX + 8, dropHdrY + 11, 0x000000, 1);

    g.drawBoxAlpha(detailX + 4, dropListY, detailW - 8, dropListH, 0x3A4A28, 180);

    ItemDropDef[] dropTable = NpcDropTables.getDrops(selectedNpc);
    int dropRowH = 28;
    // At least one row is shown even when the area is shorter than dropRowH.
    int dropVisible = Math.max(1, dropListH / dropRowH);
    int dropMax = dropTable.length - dropVisible;
    if (dropMax < 0) dropMax = 0;
    if (dropScroll < 0) dropScroll = 0;
    if (dropScroll > dropMax) dropScroll = dropMax;

    for (int i = 0; i < dropVisible; i++) {
      int di = dropScroll + i;
      if (di >= dropTable.length) break;
      ItemDropDef drop = dropTable[di];
      int ry = dropListY + i * dropRowH;
      g.drawBoxAlpha(detailX + 6, ry + 1, detailW - 22, dropRowH - 2, 0x5A6A38, 200);

      // Each item lookup is wrapped so a bad drop id only loses its icon or name instead of
      // aborting the whole render.
      try {
        ItemDef itemDef = EntityHandler.getItemDef(drop.getID());
        if (itemDef != null) {
          g.drawSpriteClipping(mc.spriteSelect(itemDef), detailX + 10, ry + 2, 32, 24,
              itemDef.getPictureMask(), 0, itemDef.getBlueMask(), false, 0, 1);
        }
      } catch (Exception ignored) { }

      String itemName = "Unknown";
      try {
        ItemDef itemDef = EntityHandler.getItemDef(drop.getID());
        if (itemDef != null && itemDef.getName() != null) itemName = itemDef.getName();
      } catch (Exception ignored) { }
      g.drawString(itemName, detailX + 46, ry + 12, 0xFFFFFF, 1);
      String amtLbl;
      if (drop.getAmount() <= 0) {
        amtLbl = "Amount: ?";
      } else {
        amtLbl = "Amount: " + drop.getAmount();
      }
      // A drop weight of 0 is labelled as a guaranteed drop.
      if (drop.getWeight() == 0) {
        amtLbl += " (always)";
      }
      g.drawString(amtLbl, detailX + 46, ry + 24, 0xFFFF00, 0);
    }

    // The scrollbar appears only when the table overflows, and the empty message only when there
    // are no drops at all.
    if (dropMax > 0) {
      drawScrollbar(g, detailX + detailW - 14, dropListY + 2, dropListH - 4,
          dropScroll, dropMax, dropVisible, dropTable.length, mx, my, btnDown, false);
    } else if (dropTable.length == 0) {
      drawCentered(g, "No drops listed", detailX + detailW / 2, dropListY + dropListH / 2,
          0xC0C0C0, 1);
    }

    if (click && hit(mx, my, x, y, W, H)) {
      mc.mouseButtonClick = 0;
    }

    // The grip is drawn last so it sits on top of the body.
    frame.drawResizeGrip(g);
    return true;
  }

  /**
   * Uses the frame position and the H from the last render. The wheel over the list scrolls it by
   * 2 rows; anywhere else it scrolls the drop table, even outside the window. Upper bounds are
   * clamped on the next render.
   */
  public void onMouseWheel(int rot) {
    if (!visible) return;
    int x = frame.x, y = frame.y;
    int bodyY = y + 12 + 14;
    int bodyH = H - (bodyY - y) - 2;
    int listX = x + 2;
    int listW = LIST_W;
    if (hit(mc.mouseX, mc.mouseY, listX, bodyY, listW, bodyH)) {
      listScroll += rot > 0 ? 2 : -2;
      if (listScroll < 0) listScroll = 0;
    } else {
      dropScroll += rot > 0 ? 2 : -2;
      if (dropScroll < 0) dropScroll = 0;
    }
  }

  public boolean isSearchFocused() {
    return visible && searchFocus;
  }

  public void keyDown(int key) {
    typeKey(key);
  }

  /**
   * Returns true when the key is consumed. 27 drops focus and 8 deletes the last character. Codes
   * 32..122 that are letters, digits, space, '*', '-' or an apostrophe are appended while the text
   * is shorter than 24 characters. Anything else returns false.
   */
  public boolean typeKey(int key) {
    if (!visible || !searchFocus) return false;
    if (key == 27) {
      searchFocus = false;
      return true;
    }
    if (key == 8) {
      if (search.length() > 0) search = search.substring(0, search.length() - 1);
      return true;
    }
    if (key >= 32 && key <= 122 && search.length() < 24) {
      char ch = (char) key;
      if (Character.isLetterOrDigit(ch) || ch == ' ' || ch == '*' || ch == '-' || ch == '\'') {
        search += ch;
        return true;
      }
    }
    return false;
  }

  /**
   * Scans ids 0..npcCount-1 and skips unnamed or missing defs. Drops are searched only when the
   * name fails, so each NPC is counted once, with a name match taking priority. Example: for the
   * query "bones", an NPC named "Skeleton" that drops an item named "Bones" counts as an item hit.
   */
  private void rebuildMatches() {
    String q = normalizeQuery(search);
    lastQuery = search;
    int n = EntityHandler.npcCount();
    int[] tmp = new int[n];
    int count = 0;
    int npcHits = 0;
    int itemHits = 0;
    for (int id = 0; id < n; id++) {
      NPCDef d = EntityHandler.getNpcDef(id);
      if (d == null || d.name == null) continue;
      boolean npcMatch = q.length() == 0 || nameMatches(d.name, q);
      boolean itemMatch = false;
      if (q.length() > 0 && !npcMatch) {
        ItemDropDef[] drops = NpcDropTables.getDrops(id);
        for (int i = 0; i < drops.length; i++) {
          try {
            ItemDef item = EntityHandler.getItemDef(drops[i].getID());
            if (item != null && nameMatches(item.getName(), q)) {
              itemMatch = true;
              break;
            }
          } catch (Exception ignored) { }
        }
      }
      if (npcMatch || itemMatch || q.length() == 0) {
        tmp[count++] = id;
        if (q.length() > 0) {
          if (npcMatch) npcHits++;
          else if (itemMatch) itemHits++;
        }
      }
    }
    matchIds = new int[count];
    System.arraycopy(tmp, 0, matchIds, 0, count);
    // An empty query counts every listed NPC as a name match.
    matchNpcCount = q.length() == 0 ? count : npcHits;
    matchItemCount = itemHits;
    // The list jumps to the top, and a selection that is no longer in the results is cleared.
    listScroll = 0;
    if (selectedNpc >= 0) {
      boolean still = false;
      for (int i = 0; i < count; i++) {
        if (matchIds[i] == selectedNpc) { still = true; break; }
      }
      if (!still) selectedNpc = -1;
    }
  }

  /**
   * Leading and trailing '*' are stripped because matching is already a substring search, so
   * "*dragon*" folds to "dragon". An inner '*' stays literal.
   */
  private static String normalizeQuery(String raw) {
    if (raw == null) return "";
    String q = raw.trim().toLowerCase();
    while (q.startsWith("*")) q = q.substring(1);
    while (q.endsWith("*") && q.length() > 0) q = q.substring(0, q.length() - 1);
    return foldName(q);
  }

  private static String foldName(String raw) {
    if (raw == null) return "";
    // Lowercases, turns '-' and '_' into spaces and collapses runs of spaces, so both
    // "Black-Knight" and "black  knight" fold to "black knight".
    String s = raw.toLowerCase().replace('-', ' ').replace('_', ' ');
    while (s.indexOf("  ") >= 0) s = s.replace("  ", " ");
    return s.trim();
  }

  private static boolean nameMatches(String name, String q) {
    return name != null && foldName(name).indexOf(q) >= 0;
  }

  /**
   * The integer mean of the four stats. Example: 10, 12, 8 and 20 sum to 50, and 50/4 = 12.
   */
  private static int combatLevel(NPCDef nd) {
    if (!nd.isAttackable()) return 0;
    return (nd.getAtt() + nd.getDef() + nd.getStr() + nd.getHits()) / 4;
  }

  private void drawScrollbar(GraphicsController g, int bx, int by, int bh,
                               int scroll, int maxScroll, int visibleRows, int total,
                               int mx, int my, int mouseDown, boolean listBar) {
    g.drawBoxAlpha(bx, by, 6, bh, 0x204080, 220);
    // Thumb height is proportional with a minimum of 14. Example: bh=264, 6 visible and 20 total
    // gives 79, and the thumb then slides over the remaining 185px as scroll goes from 0 to
    // maxScroll.
    int thumbH = Math.max(14, bh * visibleRows / Math.max(1, total));
    int thumbY = by + (bh - thumbH) * scroll / Math.max(1, maxScroll);
    g.drawBox(bx, thumbY, 6, thumbH, 0x60A0FF);
    // While the button is held over the bar, including a 2px margin on each side, the mouse y maps
    // linearly to scroll: the top gives 0 and the bottom gives maxScroll.
    if (mouseDown == 1 && hit(mx, my, bx - 2, by, 10, bh)) {
      int rel = my - by;
      int ns = rel * maxScroll / Math.max(1, bh);
      if (ns < 0) ns = 0;
      if (ns > maxScroll) ns = maxScroll;
      if (listBar) listScroll = ns;
      else dropScroll = ns;
    }
  }

  private void drawNpcPreview(GraphicsController g, int npcId, int x, int y, int w, int h) {
    NPCDef def = EntityHandler.getNpcDef(npcId);
    if (def == null || def.sprites == null) {
      g.drawBoxAlpha(x, y, w, h, 0x202020, 180);
      return;
    }
    g.drawBoxAlpha(x, y, w, h, 0x202020, 120);
    // Every layer is drawn with frame index 0.
    int spriteIdx = 0;
    for (int li = 0; li < SOUTH_LAYERS.length; li++) {
      int layer = SOUTH_LAYERS[li];
      if (layer < 0 || layer >= def.sprites.length) continue;
      int animId = def.getSprite(layer);
      if (animId < 0) continue;
      try {
        AnimationDef anim = EntityHandler.getAnimationDef(animId);
        if (anim == null) continue;
        int col = anim.getCharColour();
        int skin = 0;
        // Colour codes 1, 2 and 3 swap the animation colour for the NPC's hair, top or bottom
        // colour and also pass its skin colour. Any other value is used as is, with skin 0.
        if (col == 1) {
          col = def.getHairColour();
          skin = def.getSkinColour();
        } else if (col == 2) {
          col = def.getTopColour();
          skin = def.getSkinColour();
        } else if (col == 3) {
          col = def.getBottomColour();
          skin = def.getSkinColour();
        }
        int si = mc.spriteSelect(anim, spriteIdx);
        g.drawSpriteClipping(si, x, y, w, h, col, 0, skin, false, 0, 1);
      } catch (Exception ignored) { }
    }
  }

  private static void drawCentered(GraphicsController g, String s, int cx, int y, int color, int size) {
    g.drawString(s, cx - g.stringWidth(size, s) / 2, y, color, size);
  }

  /**
   * A half-open rectangle test: the left and top edges hit, while x + w and y + h do not.
   */
  private static boolean hit(int mx, int my, int x, int y, int w, int h) {
    return mx >= x && my >= y && mx < x + w && my < y + h;
  }

}
