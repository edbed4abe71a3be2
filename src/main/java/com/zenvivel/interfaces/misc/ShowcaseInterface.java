package com.zenvivel.interfaces.misc;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * In-game window for the island Showcase stand.
 *
 * Items on a track unlock one at a time by clicking them. Every four items
 * form a set. A set beyond the showcase level is greyed out until the
 * showcase is upgraded. Each set banner shows its bonus XP and the nails
 * it grants.
 */
public final class ShowcaseInterface {

  // Card capacity per track.
  private static final int MAX_ITEMS = 32;
  private static final int MAX_NPCS = 24;
  /**
   * Kinds of visual rows in the item grid. rowHeight gives each kind its own height.
   */
  private static final int ROW_ITEM = 0;
  private static final int ROW_SET = 1;
  private static final int ROW_DONE = 2;

  private static final int COLS = 4;
  private static final int SET_SIZE = 4;
  /**
   * XP per position: the item at position p, counted from 0, pays (p + 1) * STEP.
   */
  private static final int STEP = 10;
  /** Final-tile XP payout. */
  private static final int CAPSTONE = 200;
  /** Bonus shown on the collection row. */
  private static final int TRACK_COMPLETE = 1000;

  // Geometry shared by rendering and hit tests.
  private static final int TITLE_H = 14;
  private static final int TAB_H = 14;
  private static final int BANNER_H = 12;
  private static final int HINT_H = 12;
  private static final int ITEM_H = 24;

  private final mudclient mc;

  private boolean visible;
  public boolean bestiary;
  public int objectId;
  public String name = "";
  public int buildingLevel = 1;
  public int trackCount;
  private int selectedTrack;
  public final String[] trackNames = new String[8];
  /** Base skill name per track, for XP labels. */
  public final String[] trackSkills = new String[8];
  public final int[] progress = new int[8];
  public final int[] itemCounts = new int[8];
  public final int[][] itemIds = new int[8][MAX_ITEMS];

  /** Bestiary: how many animals, their ids, and kill counts. */
  public int npcCount;
  public final int[] npcIds = new int[MAX_NPCS];
  public final int[] npcKills = new int[MAX_NPCS];
  private int scroll;

  public ShowcaseInterface(mudclient mc) {
    this.mc = mc;
  }

  public boolean isVisible() {
    return visible;
  }

  public void show() {
    bestiary = false;
    visible = true;
    // Keeps the previous tab across openings, unless the track list shrank under it.
    if (selectedTrack < 0 || selectedTrack >= trackCount) selectedTrack = 0;
    scroll = 0;
  }

  /** Open the bestiary (hunter's trophy) view. */
  public void showBestiary() {
    bestiary = true;
    visible = true;
    selectedTrack = 0;
    scroll = 0;
  }

  public void hide() {
    visible = false;
  }

  public void onMouseWheel(int dir) {
    if (!visible) return;
    // A positive wheel step scrolls further down the list.
    if (dir > 0) scroll++;
    else if (dir < 0 && scroll > 0) scroll--;
  }

  /**
   * Track tabs across the top, a scrollable item grid down the middle,
   * and a status hint at the bottom. Clicking the gold item locks it in.
   */
  public boolean onRender(GraphicsController g) {
    if (bestiary) return onRenderBestiary(g);
    int gw = mc.getGameWidth();
    int gh = mc.getGameHeight();
    int w = Math.min(504, gw - 8);
    if (w < 360) w = Math.max(300, gw - 4);

    // An out-of-range selection, for example when there are no tracks, renders as an empty card.
    int activeTrack = (selectedTrack >= 0 && selectedTrack < trackCount)
        ? progress[selectedTrack] : 0;
    int activeCount = (selectedTrack >= 0 && selectedTrack < trackCount)
        ? itemCounts[selectedTrack] : 0;

    // Size the panel to fit the current card (items + set banners); the
    // vertical scroll only engages once it would exceed the game height.
    int fullRows = visualRowCount(activeCount);
    // Fixed height outside the grid: title bar, tab row, status row and bottom hint. The grid
    // starts 43 below the panel top, which leaves 18 for the hint.
    int chrome = 61;
    int fit = chrome + gridHeight(activeCount, 0, fullRows);
    // The panel never grows past the game height minus 4, but keeps at least 120 even on a tiny
    // screen.
    int contentH = Math.max(120, gh - 4);
    int h = Math.min(contentH, fit);
    int gridH = h - chrome;

    // Clamp scroll to the first row from which the rest fits.
    int maxScroll = 0;
    // Finds the smallest first row from which the remaining rows fit in gridH, or 0 when nothing
    // overflows. Rows differ in height, so each candidate is measured again.
    while (maxScroll < fullRows && gridHeight(activeCount, maxScroll, fullRows) > gridH) {
      maxScroll++;
    }
    // onMouseWheel raises scroll without any limit, so it is bounded here on every frame.
    if (scroll > maxScroll) scroll = maxScroll;
    if (scroll < 0) scroll = 0;

    int x = (gw - w) / 2;
    int y = (gh - h) / 2;
    if (x < 2) x = 2;
    if (y < 2) y = 2;

    // Frame + title bar.
    g.drawBoxAlpha(x, y, w, h, 0x2A2418, 220);
    g.drawBoxBorder(x, w, y, h, 0xC8B070);
    g.drawBox(x, y, w, TITLE_H, 0x3D3424);
    String title = (name != null && name.length() > 0) ? name : "Showcase";
    // A level of 0 or below is shown and treated as level 1.
    int level = buildingLevel > 0 ? buildingLevel : 1;
    g.drawString(title + "  \u00b7  Level " + level, x + 6, y + 11, 0xF0E0B0, 0);
    g.drawString("Close", x + w - 42, y + 11, 0xFF8080, 0);

    // Track tabs (one per owned track) in their own row.
    int ty = y + TITLE_H + 2;
    int tx = x + 4;
    for (int t = 0; t < trackCount; t++) {
      String tn = trackNames[t] != null ? trackNames[t] : "Track " + (t + 1);
      int tw = g.stringWidth(0, tn) + 8;
      // Tabs that do not fit inside the panel width are not drawn.
      if (tx + tw > x + w - 4) break;
      int bg = (t == selectedTrack) ? 0x5A4A28 : 0x3A3224;
      int fg = (t == selectedTrack) ? 0xFFF0C0 : 0xB0A080;
      g.drawBox(tx, ty, tw, TAB_H, bg);
      g.drawBoxBorder(tx, tw, ty, TAB_H, 0x806840);
      g.drawString(tn, tx + 4, ty + 11, fg, 0);
      tx += tw + 2;
    }

    // XP label: "Con" plus the track's own skill, if it has one.
    String skillName = skillLabel(selectedTrack);
    String skillTag = skillName != null ? "Con + " + skillName : "Con";
    String convHint = skillTag + " XP  \u00b7  set needs showcase level";

    // Status row under the tabs.
    g.drawString(convHint, x + 6, ty + TAB_H + 11, 0xA89870, 0);

    int gy = ty + TAB_H + 13;
    int cellW = (w - 12) / COLS;
    int cy = gy;
    for (int vr = scroll; vr < fullRows; vr++) {
      int kind = visualKind(activeCount, vr);
      int rh = rowHeight(kind);
      // Stops at the first row that would overflow the grid, so partial rows are never drawn.
      if (cy + rh > gy + gridH) break;
      if (kind == ROW_SET) {
        int cnt = visualConsumed(activeCount, vr);
        // The banner's consumed count includes its own set, so the first banner gives set 1.
        int setIndex = cnt / SET_SIZE;
        int bonus = setBonusForSet(setIndex);
        int nails = setNailsForSet(setIndex);
        // Set n needs showcase level n or higher.
        boolean locked = level < setIndex;
        int bg = locked ? 0x3A2018 : 0x3A3018;
        int fg = locked ? 0xC07050 : 0xE8C860;
        g.drawBox(x + 6, cy, w - 12, rh - 1, bg);
        String lbl = "Set " + setIndex + "  +" + bonus + " " + skillTag + "  \u00b7  "
            + nails + " Nails";
        if (locked) lbl += "  (needs level " + setIndex + ")";
        g.drawString(lbl, x + 8, cy + 10, fg, 0);
      } else if (kind == ROW_DONE) {
        g.drawBox(x + 6, cy, w - 12, rh - 1, 0x2A3820);
        g.drawString("Collection +" + TRACK_COMPLETE + " " + skillTag,
            x + 8, cy + 10, 0x80E090, 0);
      } else {
        int consumedBefore = visualConsumed(activeCount, vr);
        int rowEnd = Math.min(COLS, activeCount - consumedBefore);
        for (int i = 0; i < rowEnd; i++) {
          int cx = x + 6 + i * cellW;
          int itemId = itemIds[selectedTrack][consumedBefore + i];
          // Shows the XP this item pays when locked in, using its position + 1. Example: on an
          // 8-item track the 4th item shows 40; on a 6-item track the 6th shows CAPSTONE.
          int cellVal = lockInXp(consumedBefore + i + 1, activeCount);
          // This item belongs in set number (consumedBefore + i)/4 + 1;
          // beyond the showcase level its set is a progress stopper.
          int itemSet = (consumedBefore + i) / SET_SIZE + 1;
          boolean setLocked = level < itemSet;
          boolean unlocked = consumedBefore + i < activeTrack;
          boolean dim;
          int border;
          int fg;
          // Order matters here. Items already unlocked stay green even when their set is above the
          // level. Only the item at index activeTrack is gold.
          if (unlocked) {
            border = 0x2A8040;
            fg = 0x55CC66;
            dim = false;
          } else if (setLocked) {
            border = 0x603020;
            fg = 0xC07050;
            dim = true;
          } else if (consumedBefore + i == activeTrack) {
            border = 0xE8C860;
            fg = 0xFFE060;
            dim = false;
          } else {
            border = 0x504830;
            fg = 0xA0A090;
            dim = true;
          }
          g.drawBoxAlpha(cx, cy, cellW - 3, rh - 1, 0x1A1814, 200);
          g.drawBoxBorder(cx, cellW - 3, cy, rh - 1, border);
          drawItemIcon(g, itemId, cx + 1, cy + 1, dim);
          g.drawString(itemLabel(itemId), cx + 34, cy + 9, fg, 0);
          g.drawString("+" + cellVal, cx + 34, cy + 20, fg, 0);
        }
      }
      cy += rh;
    }

    // Status line.
    String hint;
    if (activeCount <= 0) {
      hint = "No items on this track.";
    } else if (activeTrack >= activeCount) {
      hint = "This track is complete.";
    } else {
      // activeTrack is also the index of the next item, so this is the set that item belongs to.
      int needSet = activeTrack / SET_SIZE + 1;
      if (level < needSet) {
        int nextLevel = (activeTrack / SET_SIZE) + 1;
        hint = "Right-click Upgrade on this showcase to reach level " + nextLevel + " for the next set.";
      } else {
        hint = "Click the gold item to lock it in.";
      }
    }
    if (maxScroll > 0) hint += "  (scroll)";
    g.drawString(hint, x + 6, y + h - 3, 0xC0B090, 0);

    // --- interaction -------------------------------------------------
    if (mc.mouseButtonClick != 0) {
      int relX = mc.mouseX - x;
      int relY = mc.mouseY - y;
      // Clearing the click keeps later readers of mouseButtonClick from handling it again.
      mc.mouseButtonClick = 0;

      // A click outside the panel, or in the right 46 pixels of the title bar around "Close",
      // closes the window and sends action 0.
      if (relX < 0 || relY < 0 || relX >= w || relY >= h
          || (relY <= TITLE_H && relX >= w - 46)) {
        mc.sendShowcaseAction(0, 0, 0);
        hide();
        return true;
      }

      // Tab bar.
      if (relY >= TITLE_H + 2 && relY <= TITLE_H + 2 + TAB_H) {
        // Tab widths repeat the sum used by the render loop, so clicks land on the drawn tabs.
        // Keep both in step.
        int cx = 4;
        for (int t = 0; t < trackCount; t++) {
          String tn = trackNames[t] != null ? trackNames[t] : "Track " + (t + 1);
          int tw = g.stringWidth(0, tn) + 8;
          if (cx + tw > w - 4) break;
          if (relX >= cx && relX < cx + tw) {
            selectedTrack = t;
            scroll = 0;
            return true;
          }
          cx += tw + 2;
        }
      }

      // Item grid: each visual row owns its own height, so map the click
      // Y by walking the roster from the scroll offset.
      if (relY >= gy - y && relY < gy - y + gridH) {
        int cyRel = relY - (gy - y);
        int acc = 0;
        for (int vr = scroll; vr < fullRows; vr++) {
          int rh = rowHeight(visualKind(activeCount, vr));
          if (cyRel < acc + rh) {
            if (visualKind(activeCount, vr) == ROW_ITEM) {
              // Cells start 6 pixels in from the panel edge, matching cx in the render loop.
              int col = Math.floorDiv(relX - 6, cellW);
              int itemPos = visualConsumed(activeCount, vr) + col;
              // Clicks on the empty cells of a short last row end here and are swallowed.
              if (col < 0 || col >= COLS || itemPos < 0 || itemPos >= activeCount) {
                return true;
              }
              // Action 1 carries the track and the item position. It is sent for any filled cell
              // and changes no local progress.
              mc.sendShowcaseAction(1, selectedTrack, itemPos);
            }
            return true;
          }
          acc += rh;
        }
      }
      // Every click inside the panel is consumed, even when it hits nothing.
      return true;
    }
    return true;
  }

  /**
   * Bestiary view: a grid of hunted animals with their kill counts.
   */
  private boolean onRenderBestiary(GraphicsController g) {
    int gw = mc.getGameWidth();
    int gh = mc.getGameHeight();
    int w = Math.min(420, gw - 8);
    if (w < 300) w = Math.max(260, gw - 4);
    final int cols = 2;
    // Two animals per row and 36 pixels per row. Example: 5 animals give 3 rows, or 108 pixels.
    int rows = (npcCount + cols - 1) / cols;
    int fit = rows * 36;
    int chrome = 58;
    int contentH = Math.max(140, gh - 4);
    int h = Math.min(contentH, chrome + fit);
    int gridH = h - chrome;
    int maxScroll = 0;
    while (maxScroll < rows && (rows - maxScroll) * 36 > gridH) maxScroll++;
    if (scroll > maxScroll) scroll = maxScroll;
    if (scroll < 0) scroll = 0;

    int x = (gw - w) / 2;
    int y = (gh - h) / 2;
    if (x < 2) x = 2;
    if (y < 2) y = 2;

    g.drawBoxAlpha(x, y, w, h, 0x2A2418, 220);
    g.drawBoxBorder(x, w, y, h, 0xC8B070);
    g.drawBox(x, y, w, TITLE_H, 0x3D3424);
    String title = (name != null && name.length() > 0) ? name : "Hunter's Trophy";
    g.drawString(title, x + 6, y + 11, 0xF0E0B0, 0);
    g.drawString("Close", x + w - 42, y + 11, 0xFF8080, 0);

    g.drawString("Animals hunted on your island", x + 6, y + TITLE_H + 11, 0xA89870, 0);
    g.drawString("Reward for 1, 10, and 25 kills of each animal",
        x + 6, y + TITLE_H + TAB_H - 2 + 11, 0xE8C860, 0);

    // The grid starts below the title, two 12-pixel text lines and a 4-pixel gap.
    int gy = y + TITLE_H + 12 + 12 + 4;
    int cellW = (w - 12) / cols;
    int shown = 0;
    for (int r = scroll; r < rows; r++) {
      int ry = gy + shown * 36;
      if (ry + 36 > gy + gridH) break;
      for (int c = 0; c < cols; c++) {
        int idx = r * cols + c;
        if (idx >= npcCount) break;
        int cx = x + 6 + c * cellW;
        int kills = npcKills[idx];
        boolean got = kills >= 1;
        int border = got ? 0x2A8040 : 0x504830;
        int fg = got ? 0x55CC66 : 0xA0A090;
        g.drawBoxAlpha(cx, ry, cellW - 3, 34, 0x1A1814, 200);
        g.drawBoxBorder(cx, cellW - 3, ry, 34, border);
        drawNpcIcon(g, npcIds[idx], cx + 2, ry + 2, 32, 32, !got);
        g.drawString(npcLabel(npcIds[idx]), cx + 38, ry + 13, fg, 0);
        g.drawString(String.valueOf(kills), cx + 38, ry + 26, fg, 0);
      }
      shown++;
    }

    String hint = "Kill counts never reset. Rewards at 1 / 10 / 25.";
    if (maxScroll > 0) hint += "  (scroll)";
    g.drawString(hint, x + 6, y + h - 3, 0xC0B090, 0);

    if (mc.mouseButtonClick != 0) {
      int relX = mc.mouseX - x;
      int relY = mc.mouseY - y;
      mc.mouseButtonClick = 0;
      if (relX < 0 || relY < 0 || relX >= w || relY >= h
          || (relY <= TITLE_H && relX >= w - 46)) {
        mc.sendShowcaseAction(0, 0, 0);
        hide();
      }
    }
    return true;
  }

  /**
   * Draw an NPC's animation frame scaled into a small box.
   */
  private void drawNpcIcon(GraphicsController g, int id, int x, int y, int w, int h, boolean greyed) {
    try {
      com.zenvivel.client.entityhandling.defs.NPCDef npc =
          com.zenvivel.client.entityhandling.EntityHandler.getNpcDef(id);
      if (npc == null) {
        g.drawBoxAlpha(x, y, w, h, 0x303030, 180);
        return;
      }
      // Width follows the definition's camera ratio scaled to the box
      // height, falling back to the box width and capped at 48.
      int cam2 = npc.getCamera2();
      if (cam2 < 1) cam2 = 128;
      int displayW = npc.getCamera1() / Math.max(1, cam2 / h);
      if (displayW < 16) displayW = w;
      if (displayW > 48) displayW = 48;
      mc.drawNPCDef(npc, x, y, displayW, h);
      if (greyed) g.drawBoxAlpha(x, y, w, h, 0, 110);
    } catch (Throwable t) {
      g.drawBoxAlpha(x, y, w, h, 0x303030, 180);
    }
  }

  /** Short animal label: its definition name, or the id as a fallback. */
  private static String npcLabel(int id) {
    com.zenvivel.client.entityhandling.defs.NPCDef npc =
        com.zenvivel.client.entityhandling.EntityHandler.getNpcDef(id);
    if (npc != null && npc.getName() != null) {
      String nm = npc.getName();
      // Names longer than 14 characters become 13 characters plus a dot, so labels never exceed
      // 14.
      return nm.length() > 14 ? nm.substring(0, 13) + "." : nm;
    }
    return "#" + id;
  }

  private static int rowHeight(int kind) {
    return kind == ROW_ITEM ? ITEM_H : BANNER_H;
  }

  /**
   * Total pixel height of the rows from scrollFrom up to rows.
   */
  private static int gridHeight(int itemCount, int scrollFrom, int rows) {
    int h = 0;
    for (int vr = scrollFrom; vr < rows; vr++) {
      h += rowHeight(visualKind(itemCount, vr));
    }
    return h;
  }

  /** Capitalised skill name for a track's base skill, or null. */
  private String skillLabel(int track) {
    if (track < 0 || track >= trackCount) return null;
    String s = trackSkills[track];
    if (s == null || s.length() == 0) return null;
    // "FISHING" and "fishing" both become "Fishing"; empty names were rejected above.
    return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
  }

  /**
   * Draw an item's inventory-style icon (no amount text) at (x,y).
   * {@code greyed} dims the icon.
   */
  private void drawItemIcon(GraphicsController g, int itemId, int x, int y, boolean greyed) {
    try {
      com.zenvivel.client.entityhandling.defs.ItemDef def =
          com.zenvivel.client.entityhandling.EntityHandler.getItemDef(itemId);
      if (def == null) {
        g.drawBoxAlpha(x, y, 32, 21, 0x303030, 180);
        return;
      }
      com.zenvivel.client.model.Sprite spr = g.spriteSelect(def);
      if (spr == null) {
        g.drawBoxAlpha(x, y, 32, 21, 0x303030, 180);
        return;
      }
      g.drawSpriteClipping(spr, x, y, 32, 21, def.getPictureMask(), 0,
          def.getBlueMask(), false, 0, 1);
      if (greyed) {
        g.drawBoxAlpha(x, y, 32, 21, 0, 110);
      }
    } catch (Throwable t) {
      g.drawBoxAlpha(x, y, 32, 21, 0x303030, 180);
    }
  }

  /**
   * Short item label resolved from the client's own item defs, or the id
   * as a fallback.
   */
  private static String itemLabel(int itemId) {
    com.zenvivel.client.entityhandling.defs.ItemDef def =
        com.zenvivel.client.entityhandling.EntityHandler.getItemDef(itemId);
    if (def != null && def.getName() != null) {
      String n = def.getName();
      // Same rule at 9 characters: longer names are cut to 8 plus a dot.
      return n.length() <= 9 ? n : n.substring(0, 8) + ".";
    }
    return "#" + itemId;
  }

  /**
   * XP granted when the item that brings progress to {@code unlocked} is
   * locked in: unlocked * STEP, except that the last item of a track whose
   * size is not a multiple of the set size pays CAPSTONE.
   */
  private static int lockInXp(int unlocked, int total) {
    if (unlocked <= 0 || total <= 0) return 0;
    if (unlocked == total && total % SET_SIZE != 0) return CAPSTONE;
    return unlocked * STEP;
  }

  /**
   * XP a completed set grants, escalating with the set index.
   */
  private static int setBonusForSet(int setIndex) {
    // Set indices start at 1. Set 6 and beyond all pay the top value.
    if (setIndex <= 0) return 0;
    switch (setIndex) {
    case 1: return 250;

    case 2: return 500;

    case 3: return 1000;

    case 4: return 1500;

    case 5: return 2500;

    default: return 4000;
    }
  }

  /**
   * Building nails sent once a set completes. Displayed on the set banner.
   */
  private static int setNailsForSet(int setIndex) {
    // Uses the same index range as setBonusForSet. Here it only feeds the banner text.
    if (setIndex <= 0) return 0;
    switch (setIndex) {
    case 1: return 25;

    case 2: return 50;

    case 3: return 100;

    case 4: return 150;

    case 5: return 250;

    default: return 400;
    }
  }

  /**
   * Rows in layout order: one item row per chunk of up to COLS items, a set banner after every
   * full chunk, then one collection row. Example: 6 items give items, set, items, done = 4 rows; 8
   * items give 5; 0 items give 0.
   */
  private static int visualRowCount(int total) {
    if (total <= 0) return 0;
    int rows = 0;
    int next = 0;
    while (next < total) {
      rows++;
      int cnt = Math.min(COLS, total - next);
      next += cnt;
      if (cnt == COLS) rows++;
    }
    return rows + 1; // final collection row
  }

  /**
   * Walks the same layout as visualRowCount and reports the kind of row number target. Any row
   * past the last item row is ROW_DONE.
   */
  private static int visualKind(int total, int target) {
    int row = 0;
    int next = 0;
    while (next < total) {
      if (row == target) return ROW_ITEM;
      row++;
      int cnt = Math.min(COLS, total - next);
      next += cnt;
      if (cnt == COLS) {
        if (row == target) return ROW_SET;
        row++;
      }
    }
    return ROW_DONE;
  }

  /**
   * Counts the items laid out before row target. For a set banner this already includes the set's
   * own items, so 4, 8, ... divided by SET_SIZE give set 1, 2, ... Past the end it returns total.
   */
  private static int visualConsumed(int total, int target) {
    int row = 0;
    int next = 0;
    while (next < total) {
      int cnt = Math.min(COLS, total - next);
      if (row == target) return next;
      row++;
      next += cnt;
      if (cnt == COLS) {
        if (row == target) return next;
        row++;
      }
    }
    return next;
  }
}
