/*
 * Tracks where ten numbered UI panels sit: each is left at the caller's default place, floats as a
 * free window, or is docked into one of 32 wells spread over left and right columns and top and
 * bottom bands. layoutRails turns rail sizes and boundary percentages into well rectangles, then
 * writes every docked panel's box into the public x, y, w and h arrays that the hit tests and draw
 * methods read. handle is meant to be called for each pointer update with the window and play-area
 * bounds. It relays out first, then carries on or starts at most one gesture (panel drag or
 * resize, rail or boundary resize, tab bar move or resize, scroll) and ends it on release. Changes
 * set layoutDirty, which consumeLayoutDirty reads and clears, and serialize and deserialize keep
 * the whole state as key=value lines.
 */
package orsc.ui;

import orsc.graphics.two.GraphicsController;

public final class UiDock {

   /**
    * Panel ids 0..9 index every per-panel array (mode, slot, x, y, w, h, open, collapsed,
    * scrollY). TOOLS and BANK share index 8, so every test of id 8 applies to both.
    */
   public static final int INV = 0;
   public static final int STATS = 1;
   public static final int MINIMAP = 2;
   public static final int MAGIC = 3;
   public static final int FRIENDS = 4;
   public static final int OPTIONS = 5;
   public static final int PRAYER = 6;
   public static final int MAP = 7;
   public static final int TOOLS = 8;
   public static final int BANK = 8;
   public static final int QUESTS = 9;

   /**
    * WELL_COUNT is four rails of eight wells each: 0-7 left, 8-15 right, 16-23 top, 24-31 bottom.
    * These are the ranges that wellSide and baseOf map between.
    */
   public static final int COUNT = 10;
   public static final int WELL_COUNT = 32;
   public static final int SLOT_NONE = -1;
   /**
    * Values held in mode[]. DEFAULT leaves the panel to the caller's own placement, and FLOAT
    * (written as the literal 4 elsewhere) is a free window. The others name the rail that holds a
    * docked panel, as returned by wellSide.
    */
   public static final int DEFAULT = 0;
   public static final int LEFT = 1;
   public static final int RIGHT = 2;
   public static final int BOTTOM = 3;
   public static final int FLOAT = 4;
   public static final int TOP = 5;
   /**
    * Side codes used by the rail methods and the rail picker. They are not the mode values:
    * SIDE_TOP is 3 where the mode BOTTOM is 3, and SIDE_BOTTOM is 4. SIDE_LEFT_2 and SIDE_RIGHT_2
    * ask for the two-column form of a side rail.
    */
   public static final int SIDE_LEFT = 1;
   public static final int SIDE_RIGHT = 2;
   public static final int SIDE_TOP = 3;
   public static final int SIDE_BOTTOM = 4;
   public static final int SIDE_LEFT_2 = 5;
   public static final int SIDE_RIGHT_2 = 6;
   public static final int BAR = 14;
   public static final int GRIP = 10;
   private static final int END_BTN = 11;
   /**
    * Pixel limits. A side column stays within 196..560 wide (160 minimum in two-column form) and a
    * band within 72..420 tall. setWell never makes a well smaller than 72 by 52.
    */
   private static final int RAIL_MIN_W = 196;
   private static final int RAIL_MAX_W = 560;
   private static final int TOP_MIN_H = 72;
   private static final int TOP_MAX_H = 420;
   private static final int WELL_MIN_W = 72;
   private static final int WELL_MIN_H = 52;
   /**
    * The left 14 pixels of a title bar act as the pin that sends the panel back to its default
    * place.
    */
   private static final int PIN_W = 14;

   /**
    * enabled gates rails, wells and most panel visibility. prayerSplit and questSplit keep the
    * prayer and quests panels live even while the dock is off.
    */
   public boolean enabled;
   public boolean freeform;
   public boolean prayerSplit;
   public boolean questSplit;

   /**
    * leftW and rightW are the width of one column, so a rail's inset is width times column count.
    * The N fields count the wells in use on each rail, at most 8.
    */
   public int leftW = 220;
   public int rightW = 260;
   public int topH = 110;
   public int leftN = 3;
   public int rightN = 2;
   public int topN = 3;
   public int bottomN = 2;
   public int bottomH = 110;
   public boolean useLeft = false;
   public boolean useRight = true;
   public boolean useTop = false;
   public boolean useBottom = false;
   public int leftCols = 1;
   public int rightCols = 1;

   /**
    * Corner ownership. When a flag is true, the side column runs the full window height and the
    * band stops at the column. When it is false, the band spans the corner and the column starts
    * below it or ends above it.
    */
   public boolean cornerTLSide;
   public boolean cornerTRSide;
   public boolean cornerBLSide;
   public boolean cornerBRSide;

   /**
    * While toolsMin is set, the tools panel is a 26-pixel icon at iconX, iconY. iconX stays -1
    * until the first minimize records a place.
    */
   public boolean toolsMin = true;
   public boolean hideEmptyWells = true;
   public String lastPreset = "Docked";
   public int iconX = -1, iconY = -1;
   public boolean layoutDirty;
   public int menuSide;

   /**
    * tabX of -1 means the tab bar is not placed, and every tab bar hit test then fails. tabMoved
    * stops syncTabBarDefault from overwriting a position the user dragged to. A tabW or tabH of
    * zero or less falls back to TAB_W or TAB_H through tabW() and tabH().
    */
   public int tabX = -1;
   public int tabY = -1;
   public int tabW = TAB_W;
   public int tabH = TAB_H;
   public int textSize = 0;
   public boolean tabMoved;
   private boolean tabDrag;
   private boolean tabResize;
   private int tabDragOffX;
   private int tabDragOffY;
   public static final int TAB_W = 199;
   public static final int TAB_H = 36;

   /**
    * A collapsed panel gets height 0. restoreH keeps the height an unslotted panel had before
    * collapsing.
    */
   public final boolean[] collapsed = new boolean[COUNT];
   private final int[] restoreH = new int[COUNT];

   /**
    * x, y is the top-left of a panel's body; its title bar is drawn barH pixels above y. For
    * docked panels, layoutRails overwrites these on every pass.
    */
   public final int[] mode = new int[COUNT];
   public final int[] x = new int[COUNT];
   public final int[] y = new int[COUNT];
   public final int[] w = new int[COUNT];
   public final int[] h = new int[COUNT];

   /**
    * slot is a well index, or -1 when the panel is not docked. scrollY is a per-panel scroll
    * offset that handleScrollBar keeps within the content's range.
    */
   public final int[] slot = new int[COUNT];
   public final boolean[] open = new boolean[COUNT];
   public final int[] scrollY = new int[COUNT];

   /**
    * Cumulative boundary percentages, one array per rail. Entry k is where row k (or band well k)
    * ends, as a percent of the rail's length. Only the first count-1 entries are read, and seven
    * entries cover eight wells.
    */
   private final int[] splitL = {33, 66, 80, 88, 92, 95, 97};
   private final int[] splitR = {62, 80, 88, 92, 95, 97, 98};
   private final int[] splitT = {33, 66, 80, 88, 92, 95, 97};
   private final int[] splitB = {50, 75, 88, 92, 95, 97, 98};

   /**
    * Well rectangles are rebuilt by layoutRails, and a width of 0 marks an unused well that the
    * hit tests skip. wellSplit is the percent given to the first of two panels sharing a well, and
    * wellHorz puts them side by side instead of stacked.
    */
   private final int[] wellX = new int[WELL_COUNT];
   private final int[] wellY = new int[WELL_COUNT];
   private final int[] wellW = new int[WELL_COUNT];
   private final int[] wellH = new int[WELL_COUNT];
   private final int[] wellSplit = new int[WELL_COUNT];
   private final boolean[] wellHorz = new boolean[WELL_COUNT];

   /**
    * Gesture state, idle at -1 or 0; isBusy tests all of it. The press point in dragStartX and
    * dragStartY tells a click on the tools icon from a drag.
    */
   private int dragId = -1, dragOffX, dragOffY, dragStartX, dragStartY, hoverWell = -1;
   private int resizeRail = 0, resizeSplit = -1, resizeInner = -1, resizeId = -1, scrollDrag = -1;
   private boolean innerMoved;
   /**
    * innerDownX and innerDownY hold the press point of an inner-split gesture. winW and winH are
    * the last window size seen, at least 400 by 300.
    */
   private int innerDownX, innerDownY;
   private int winW, winH;

   public UiDock() {
      // Every panel starts undocked. Every well starts with a 55 percent stacked split, the value
      // that serialize treats as default and skips.
      for (int i = 0; i < COUNT; i++) slot[i] = -1;
      for (int i = 0; i < WELL_COUNT; i++) wellSplit[i] = 55;
   }

   public void reset() {
      // The tools panel survives a reset if it was detached. Its box is copied here because the
      // loop below zeroes sizes.
      final boolean keepTools = mode[8] != 0 || slot[8] >= 0;
      final int savedToolsX = x[8], savedToolsY = y[8], savedToolsW = w[8], savedToolsH = h[8];

      this.enabled = false;
      prayerSplit = false;
      questSplit = false;
      dragId = -1;
      resizeRail = 0;
      resizeSplit = -1;
      resizeId = -1;
      hoverWell = -1;
      // Set so the caller lays out again after the reset.
      layoutDirty = true;

      leftW = 220;
      rightW = 260;
      topH = 110;
      // After a reset only the right rail is on, with one well, and the dock itself is off.
      leftN = 0;
      rightN = 1;
      topN = 0;
      bottomN = 0;
      useLeft = false;
      useRight = true;
      useTop = false;
      useBottom = false;
      cornerTLSide = false;
      cornerTRSide = false;
      cornerBLSide = false;
      cornerBRSide = false;
      leftCols = 1;
      rightCols = 1;
      tabDrag = false;
      tabResize = false;
      tabMoved = false;
      tabX = -1;
      tabY = -1;
      tabW = TAB_W;
      tabH = TAB_H;
      resizeInner = -1;
      scrollDrag = -1;

      // equalize sets the first n-1 boundaries. For splitR with 2 wells that gives 50, which is
      // then replaced with 62 so the first right well takes 62 percent.
      equalize(splitL, 3);
      equalize(splitR, 2);
      splitR[0] = 62;
      equalize(splitT, 3);
      equalize(splitB, 2);

      for (int i = 0; i < COUNT; i++) {
         mode[i] = DEFAULT;
         slot[i] = -1;
         open[i] = false;
         // Only sizes are cleared; positions stay.
         if (!(keepTools && i == 8)) {
            w[i] = 0;
            h[i] = 0;
         }
      }

      // Tools is restored as a floating, open panel, and only when its saved width was positive.
      if (keepTools && savedToolsW > 0) {
         mode[8] = 4;
         x[8] = savedToolsX;
         y[8] = savedToolsY;
         w[8] = savedToolsW;
         h[8] = savedToolsH;
         open[8] = true;
      }
   }

   public void enable() {
      // Only the first call applies the default view, so later calls leave the user's layout
      // alone.
      if (enabled) return;
      enabled = true;
      applyDefaultView();
   }

   public boolean consumeLayoutDirty() {
      // Read-and-clear, so each change is reported to one caller once.
      final boolean d = this.layoutDirty;
      this.layoutDirty = false;
      return d;
   }

   public void syncDefault(int id, int dx, int dy, int dw, int dh) {
      // The first sync of a panel at default copies the caller's box. Later syncs of undocked
      // panels only fill a missing width or height, so a floated panel keeps its place and a
      // collapsed one keeps height 0. Docked boxes are left to layoutRails.
      boolean first = (slot[id] < 0 && mode[id] == DEFAULT);
      if (first) {
         w[id] = dw;
         h[id] = dh;
         x[id] = dx;
         y[id] = dy;
      } else if (slot[id] < 0) {
         if (w[id] <= 0) w[id] = dw;
         if (h[id] <= 0 && !collapsed[id]) h[id] = dh;
      }
      open[id] = true;
   }

   public int contentX(int id, int fallback) {
      // The dock's position applies only to a live panel that floats or is docked; default panels
      // use the caller's fallback.
      if (isLive(id) && (mode[id] != DEFAULT || slot[id] >= 0)) return x[id];
      return fallback;
   }

   public int contentY(int id, int fallback) {
      if (isLive(id) && (mode[id] != DEFAULT || slot[id] >= 0)) return y[id];
      return fallback;
   }

   public int leftInset() {
      // The column count counts as at least 1. Example: leftW 220 with two columns gives an inset
      // of 440.
      return enabled && useLeft ? leftW * Math.max(1, leftCols) : 0;
   }

   public int rightInset() {
      return enabled && useRight ? rightW * Math.max(1, rightCols) : 0;
   }

   public int colsOf(int side) {
      // Only side rails have columns; bands and other codes report 1.
      if (side == SIDE_LEFT || side == SIDE_LEFT_2) return Math.max(1, leftCols);
      if (side == SIDE_RIGHT || side == SIDE_RIGHT_2) return Math.max(1, rightCols);
      return 1;
   }

   /**
    * A well index out of range yields 0 instead of throwing.
    */
   public int getWellX(int s) { return s >= 0 && s < WELL_COUNT ? wellX[s] : 0; }
   public int getWellY(int s) { return s >= 0 && s < WELL_COUNT ? wellY[s] : 0; }
   public int getWellW(int s) { return s >= 0 && s < WELL_COUNT ? wellW[s] : 0; }
   public int getWellH(int s) { return s >= 0 && s < WELL_COUNT ? wellH[s] : 0; }

   public int bottomInset() {
      return enabled && useBottom ? bottomH : 0;
   }

   public int topInset() {
      return enabled && useTop ? topH : 0;
   }

   public boolean isDetached(int id) {
      // Tools counts as detached even with the dock off. Prayer and quests also count once split
      // out.
      if (id == TOOLS) return mode[id] != DEFAULT || slot[id] >= 0;
      if (id == QUESTS) return questSplit || (enabled && (mode[id] != DEFAULT || slot[id] >= 0));
      if (id == PRAYER) return prayerSplit || (enabled && (mode[id] != DEFAULT || slot[id] >= 0));
      return enabled && (mode[id] != DEFAULT || slot[id] >= 0);
   }

   public boolean isBusy() {
      // True while any gesture is in progress.
      return dragId >= 0 || resizeRail != 0 || resizeSplit >= 0 || resizeId >= 0 || resizeInner >= 0 || tabDrag || tabResize || scrollDrag >= 0;
   }

   public boolean isDragging(int id) {
      return dragId == id;
   }

   public void markClosedDefaults() {
      for (int i = 0; i < COUNT; i++) {
         // The map is skipped; only default, undocked panels are closed.
         if (i == MAP || mode[i] != DEFAULT || slot[i] >= 0) continue;
         open[i] = false;
      }
   }

   /** Mode a panel takes when docked in the given well. */
   public int wellSide(int s) {
      // A negative well means floating. Each block of eight wells maps to its rail.
      if (s < 0) return FLOAT;
      if (s < 8) return LEFT;
      if (s < 16) return RIGHT;
      if (s < 24) return TOP;
      return BOTTOM;
   }

   public void prepareTools(int dx, int dy, int dw, int dh) {
      // A tools panel that is already placed (docked, or non-default with a nonzero position)
      // keeps its position and only gets a size if it has none. Otherwise it floats at the
      // caller's spot, with y at least 22.
      if (slot[TOOLS] >= 0 || (mode[TOOLS] != DEFAULT && (x[TOOLS] != 0 || y[TOOLS] != 0))) {
         if (w[TOOLS] <= 0) {
            w[TOOLS] = dw;
            h[TOOLS] = dh;
         }
      } else {
         x[TOOLS] = dx;
         y[TOOLS] = Math.max(22, dy);
         w[TOOLS] = dw;
         h[TOOLS] = dh;
         mode[TOOLS] = 4;
      }
      open[TOOLS] = true;
   }

   public void applyDefaultView() {
      applyBestFit();
   }

   public void applyBestFit() {
      // The best-fit view uses single left and right columns plus a bottom band. The left rail has
      // 3 wells split at 24 and 68 percent, the right has 2 wells split at 64, and the bottom has
      // 2 split at 50.
      useLeft = true;
      useRight = true;
      useTop = false;
      useBottom = true;
      leftCols = 1;
      rightCols = 1;
      leftN = 3;
      rightN = 2;
      topN = 0;
      bottomN = 2;
      leftW = 220;
      rightW = 268;
      bottomH = 210;
      equalize(splitL, 3);
      splitL[0] = 24;
      splitL[1] = 68;
      equalize(splitR, 2);
      splitR[0] = 64;
      equalize(splitB, 2);

      freeform = false;
      prayerSplit = true;
      questSplit = false;

      // Every panel except tools is sent to default and closed. Tools stays floating only if it
      // has a width, pushed down to y 8 at least.
      for (int i = 0; i < COUNT; i++) {
         if (i == 8) continue;
         slot[i] = -1;
         mode[i] = DEFAULT;
         open[i] = false;
         collapsed[i] = false;
      }
      slot[8] = -1;
      toolsMin = true;
      if (w[8] > 0) {
         mode[8] = 4;
         open[8] = true;
         if (y[8] < 8) y[8] = 8;
      }

      // The target wells 0-2, 8-9 and 24-25 all lie within the counts set above.
      dock(OPTIONS, 0);
      dock(STATS, 1);
      dock(FRIENDS, 2);
      dock(MAP, 8);
      dock(INV, 9);
      dock(PRAYER, 24);
      dock(MAGIC, 25);

      layoutDirty = true;
   }

   public void applyFreeform() {
      // Laying out first gives docked panels their current on-screen boxes, so they float where
      // they were shown before the rails switch off.
      if (winW > 0) layoutRails(winW, winH);
      freeform = true;
      useLeft = useRight = useTop = useBottom = false;
      leftN = rightN = topN = bottomN = 0;
      for (int i = 0; i < COUNT; i++) {
         if (i == TOOLS) continue;
         // Closed default panels stay hidden.
         if (!open[i] && mode[i] == 0 && slot[i] < 0) continue;
         slot[i] = -1;
         mode[i] = 4;
         open[i] = true;
         // Undersized boxes get default sizes, and positions too far left or up are staggered by
         // id. Example: id 5 goes to x 8+2*210=428, y 28+1*40=68.
         if (w[i] < 80) w[i] = 196;
         if (h[i] < 60) h[i] = 160;
         if (x[i] < 4) x[i] = 8 + (i % 3) * 210;
         if (y[i] < 22) y[i] = 28 + (i % 4) * 40;
      }
      clampFloating();
      layoutDirty = true;
   }

   public void clampFloating() {
      // Does nothing until a window size is known.
      if (winW <= 0 || winH <= 0) return;
      // Example: winW 800 lets x go up to 760, so at least 40 pixels stay on screen.
      final int maxX = Math.max(8, winW - 40);
      final int maxY = Math.max(28, winH - 40);
      for (int i = 0; i < COUNT; i++) {
         // Skips only docked, non-floating panels. Default-mode panels are clamped too.
         if (mode[i] != 4 && slot[i] >= 0) continue;
         if (x[i] > maxX) x[i] = maxX;
         if (y[i] > maxY) y[i] = maxY;
         if (x[i] < 4) x[i] = 4;
         if (y[i] < 22) y[i] = 22;
      }
   }

   public boolean toggleRail(int side) {
      // The two-column picks map to the base side with two columns.
      int base = side;
      int cols = 1;
      if (side == SIDE_LEFT_2) {
         base = SIDE_LEFT;
         cols = 2;
      } else if (side == SIDE_RIGHT_2) {
         base = SIDE_RIGHT;
         cols = 2;
      }
      boolean on = railOn(base);
      // A match means the rail is already on in the requested form, so the click turns it off.
      // That is refused with false when it is the only rail on.
      boolean match = on && colsOf(base) == cols;
      int railsOn = (useLeft ? 1 : 0) + (useRight ? 1 : 0) + (useTop ? 1 : 0) + (useBottom ? 1 : 0);
      if (match && railsOn <= 1) return false;
      if (match) {
         // Occupants are sent home before the count drops to 0, so no slot is left pointing at a
         // dropped well.
         homeRailOccupants(base);
         setRail(base, false);
         setCols(base, 1);
         setCount(base, 0);
      } else {
         // The rail is on in the other column form: switch, give two-column form at least 2 wells,
         // and re-equalize by row count. Example: 3 wells in 2 columns make 2 rows with a boundary
         // at 50.
         if (on) {
            setCols(base, cols);
            int n = countOf(base);
            if (cols == 2) n = Math.max(2, n);
            setCount(base, Math.max(1, n));
            equalize(splitsOf(base), rowCount(countOf(base), cols));
         } else {
            // Turning a rail on leaves freeform mode.
            freeform = false;
            setRail(base, true);
            setCols(base, cols);
            int n = cols <= 1 ? 1 : 2;
            setCount(base, n);
            equalize(splitsOf(base), rowCount(n, cols));
         }
      }
      layoutDirty = true;
      return true;
   }

   public boolean railOn(int side) {
      // Any value other than these three reads useTop.
      if (side == SIDE_LEFT) return useLeft;
      if (side == SIDE_RIGHT) return useRight;
      if (side == SIDE_BOTTOM) return useBottom;
      return useTop;
   }

   public void setRail(int side, boolean on) {
      if (side == SIDE_LEFT || side == SIDE_LEFT_2) useLeft = on;
      else if (side == SIDE_RIGHT || side == SIDE_RIGHT_2) useRight = on;
      else if (side == SIDE_BOTTOM) useBottom = on;
      else useTop = on;
   }

   private void setCols(int side, int cols) {
      // Column count is clamped to 1..2; bands are not changed.
      int n = cols < 1 ? 1 : cols > 2 ? 2 : cols;
      if (side == SIDE_LEFT || side == SIDE_LEFT_2) leftCols = n;
      else if (side == SIDE_RIGHT || side == SIDE_RIGHT_2) rightCols = n;
   }

   public void minimizeTools() {
      toolsMin = true;
      // The first minimize records the icon place from the tools position. Later minimizes go back
      // to that place.
      if (iconX < 0) {
         iconX = x[TOOLS];
         iconY = y[TOOLS];
      }
      slot[TOOLS] = -1;
      mode[TOOLS] = 4;
      x[TOOLS] = iconX;
      y[TOOLS] = iconY;
      w[TOOLS] = 26;
      h[TOOLS] = 26;
      layoutDirty = true;
   }

   public void restoreTools() {
      toolsMin = false;
      // Restoring gives a fixed 78 by 60 size.
      w[TOOLS] = 78;
      h[TOOLS] = 60;
      layoutDirty = true;
   }

   public boolean addWell(int side) {
      return addWell(side, false);
   }

   public boolean addWell(int side, boolean atStart) {
      int n = countOf(side);
      // A rail holds at most 8 wells, the size of its block in the well arrays.
      if (n >= 8) return false;
      int base = baseOf(side);
      // Inserting at the start moves every panel in this rail one well up and shifts the inner
      // split settings with them, so each panel keeps its settings. Copying runs from the top down
      // so nothing is overwritten before it is moved. The new first well gets the defaults.
      if (atStart) {
         for (int i = 0; i < COUNT; i++) {
            if (slot[i] >= base && slot[i] < base + n) slot[i]++;
         }
         for (int s = base + n; s > base; s--) {
            if (s < WELL_COUNT) {
               wellHorz[s] = wellHorz[s - 1];
               wellSplit[s] = wellSplit[s - 1];
            }
         }
         wellHorz[base] = false;
         wellSplit[base] = 55;
      }
      setCount(side, n + 1);
      int cols = colsOf(side);
      int rows = rowCount(n + 1, cols);
      equalize(splitsOf(side), rows);
      // A right rail with two rows goes back to the 62 percent first boundary.
      if (side == SIDE_RIGHT && rows == 2) splitR[0] = 62;
      layoutDirty = true;
      return true;
   }

   public boolean removeWell(int side) {
      return removeWell(side, false);
   }

   public boolean removeWell(int side, boolean atStart) {
      int n = countOf(side);
      // At least one well stays on a rail.
      if (n <= 1) return false;
      int base = baseOf(side);
      int well = atStart ? base : base + n - 1;
      // Panels in the removed well become floating panels at their last box.
      for (int i = 0; i < COUNT; i++) {
         if (slot[i] == well) {
            mode[i] = 4;
            slot[i] = -1;
         }
      }
      // Removing at the start moves the remaining panels and inner settings one well down.
      if (atStart) {
         for (int i = 0; i < COUNT; i++) {
            if (slot[i] > well && slot[i] < base + n) slot[i]--;
         }
         for (int s = well; s < base + n - 1 && s + 1 < WELL_COUNT; s++) {
            wellHorz[s] = wellHorz[s + 1];
            wellSplit[s] = wellSplit[s + 1];
         }
      }
      setCount(side, n - 1);
      equalize(splitsOf(side), rowCount(n - 1, colsOf(side)));
      layoutDirty = true;
      return true;
   }

   public void popOutToFloat(int id, int nx, int ny) {
      if (id < 0 || id >= COUNT) return;
      slot[id] = -1;
      mode[id] = 4;
      open[id] = true;
      // Default floating size is 248 by 228 for panel 0 and 196 by 160 for the others.
      if (w[id] < 80) w[id] = (id == 0) ? 248 : 196;
      if (h[id] < 60) h[id] = (id == 0) ? 228 : 160;
      int pw = Math.max(40, w[id]), ph = Math.max(40, h[id]);
      // The panel is kept 8 pixels from the left and right edges and at least 22 from the top.
      x[id] = clamp(nx, 8, Math.max(8, winW - pw - 8));
      y[id] = clamp(ny, 22, Math.max(22, winH - 40));
      layoutDirty = true;
   }

   public int tabW() {
      return tabW <= 0 ? TAB_W : tabW;
   }

   public int tabH() {
      return tabH <= 0 ? TAB_H : tabH;
   }

   public int textFont(int id, int base, int nativeW, int nativeH) {
      int f = base;
      // Each text-size step bumps the font: 0 becomes 1, 1 or 3 becomes 4, and others stay.
      // Example: base 0 at text size 2 gives 1, then 4.
      for (int steps = textSize; steps > 0; steps--) f = bumpFont(f);
      return f;
   }

   public int lineH(int base) {
      // Example: base 12 at text size 2 gives 20.
      return base + Math.max(0, textSize) * 4;
   }

   public String textSizeLabel() {
      return textSize >= 2 ? "Huge" : textSize == 1 ? "Large" : "Normal";
   }

   public void cycleTextSize() {
      // Cycles through 0, 1, 2.
      textSize = (textSize + 1) % 3;
   }

   private int bumpFont(int base) {
      if (base == 0) return 1;
      if (base == 1 || base == 3) return 4;
      return base;
   }

   public boolean isCollapsed(int id) {
      return id >= 0 && id < COUNT && collapsed[id];
   }

   public void toggleCollapse(int id) {
      // Tools cannot collapse.
      if (id < 0 || id >= COUNT || id == TOOLS) return;
      collapsed[id] = !collapsed[id];
      if (collapsed[id]) {
         // Only undocked panels change height here; docked ones get height 0 from layoutRails.
         // Heights of 8 or less are not saved.
         if (slot[id] < 0 && h[id] > 8) restoreH[id] = h[id];
         if (slot[id] < 0) h[id] = 0;
      } else {
         // The saved height is used only if it exceeds 40; otherwise the default for the panel is
         // used.
         if (slot[id] < 0) h[id] = (restoreH[id] > 40) ? restoreH[id] : (id == 0 ? 228 : 160);
      }
      layoutDirty = true;
   }

   public boolean overPanel(int id, int mx, int my) {
      return hitsBar(id, mx, my) || hitsBody(id, mx, my);
   }

   public int hitRailMenu(int mx, int my) {
      if (!enabled) return 0;
      // Bands are tested before columns. The top band's hit reaches 6 pixels below it and the
      // bottom's 8 above it, covering their edges, and corner ownership narrows them.
      if (useTop && my >= 0 && my < topH + 6) {
         int l = useLeft && cornerTLSide ? leftInset() : 0;
         int r = useRight && cornerTRSide ? rightInset() : 0;
         if (mx >= l && mx < winW - r) return SIDE_TOP;
      }
      if (useBottom && my >= winH - bottomH - 8 && my < winH) {
         int l = useLeft && cornerBLSide ? leftInset() : 0;
         int r = useRight && cornerBRSide ? rightInset() : 0;
         if (mx >= l && mx < winW - r) return SIDE_BOTTOM;
      }
      // The column hit ranges use the same corner rules as layoutRails.
      int leftTop = useTop && !cornerTLSide ? topH : 0;
      int leftBot = useBottom && !cornerBLSide ? winH - bottomH : winH;
      if (useLeft && mx >= 0 && mx < leftInset() && my >= leftTop && my < leftBot) return SIDE_LEFT;
      int rightTop = useTop && !cornerTRSide ? topH : 0;
      int rightBot = useBottom && !cornerBRSide ? winH - bottomH : winH;
      if (useRight && mx >= winW - rightInset() && mx < winW && my >= rightTop && my < rightBot) return SIDE_RIGHT;
      return 0;
   }

   public int countOf(int side) {
      if (side == SIDE_LEFT) return leftN;
      if (side == SIDE_RIGHT) return rightN;
      if (side == SIDE_BOTTOM) return bottomN;
      return topN;
   }

   public void layoutRails(int clientW, int clientH) {
      // A window size floor of 400 by 300 holds for all geometry below.
      winW = Math.max(400, clientW);
      winH = Math.max(300, clientH);
      int lc = Math.max(1, leftCols);
      int rc = Math.max(1, rightCols);
      int minL = lc > 1 ? 160 : RAIL_MIN_W;
      int minR = rc > 1 ? 160 : RAIL_MIN_W;
      int maxCol = railMaxW(winW);
      leftW = clamp(leftW, minL, maxCol);
      rightW = clamp(rightW, minR, maxCol);
      // Both side rails together get at most 70 percent of the window (at least 360). If they
      // exceed that, both widths shrink by the same ratio. Example: winW 1000, leftW 300 in two
      // columns plus rightW 268 is 868, over 700, giving 241 and 216.
      int budget = Math.max(360, winW * 70 / 100);
      int leftTotal = useLeft ? leftW * lc : 0;
      int rightTotal = useRight ? rightW * rc : 0;
      if (leftTotal + rightTotal > budget) {
         int total = Math.max(1, leftTotal + rightTotal);
         if (useLeft) leftW = clamp(leftW * budget / total, minL, maxCol);
         if (useRight) rightW = clamp(rightW * budget / total, minR, maxCol);
      }
      int maxBand = railMaxH(winH);
      topH = clamp(topH, TOP_MIN_H, maxBand);
      bottomH = clamp(bottomH, TOP_MIN_H, maxBand);
      // Wells are cleared first, so rails that are off leave no stale rectangles.
      clearWells();
      if (useTop) layoutTopWells();
      if (useBottom) layoutBottomWells();

      // Columns start 4 pixels below an owning top band (or at 2) and end 16 pixels above the
      // window bottom, or above the bottom band.
      int leftTop = useTop && !cornerTLSide ? topH + 4 : 2;
      int leftBot = useBottom && !cornerBLSide ? winH - 16 - bottomH - 2 : winH - 16;
      int rightTop = useTop && !cornerTRSide ? topH + 4 : 2;
      int rightBot = useBottom && !cornerBRSide ? winH - 16 - bottomH - 2 : winH - 16;
      if (useLeft) layoutSideWells(0, 0, leftW, splitL, leftN, lc, leftTop, leftBot);
      if (useRight) layoutSideWells(8, winW - rightW * rc, rightW, splitR, rightN, rc, rightTop, rightBot);
      // Shrinking of collapsed wells runs after every rail is placed, since it reads their
      // rectangles.
      shrinkCollapsedWells();

      for (int i = 0; i < COUNT; i++) {
         // Minimized tools ignores wells and keeps its icon box.
         if (i == TOOLS && toolsMin) {
            x[i] = iconX >= 0 ? iconX : x[i];
            y[i] = iconY >= 0 ? iconY : y[i];
            w[i] = 26;
            h[i] = 26;
            continue;
         }
         int s = slot[i];
         // A docked panel takes the box for its slot and its mode follows the rail; collapsed
         // panels get height 0. Slots past the last well are reset.
         if (s >= 0 && s < WELL_COUNT) {
            int[] box = panelBoxInWell(s, i);
            x[i] = box[0];
            y[i] = box[1];
            w[i] = box[2];
            h[i] = collapsed[i] ? 0 : box[3];
            mode[i] = wellSide(s);
         } else if (s >= WELL_COUNT) slot[i] = -1;
      }
   }

   public boolean hitsInteractive(int mx, int my) {
      // Panels are checked first, then dock chrome, which only exists while the dock is on.
      for (int i = 0; i < COUNT; i++) {
         if (!isLive(i)) continue;
         if (hitsBar(i, mx, my) || hitsBody(i, mx, my) || hitsGrip(i, mx, my)) return true;
      }
      if (!enabled) return false;
      return overRailEdge(mx, my, true) || overRailEdge(mx, my, false) || overTopEdge(mx, my) || overBottomEdge(mx, my)
          || hitSplitter(mx, my) >= 0 || hitInnerSplit(mx, my) >= 0 || hitRailEnd(mx, my) != 0 || hitsTabSize(mx, my);
   }

   public boolean hitsBar(int id, int mx, int my) {
      // The hit area of minimized tools is the icon.
      if (id == TOOLS && toolsMin) {
         int ix = iconX >= 0 ? iconX : x[TOOLS], iy = iconY >= 0 ? iconY : y[TOOLS];
         return mx >= ix && mx < ix + 26 && my >= iy && my < iy + 26;
      }
      if (!isLive(id) || w[id] <= 0) return false;
      int bh = barH(id);
      int by = y[id] - bh;
      int bbot = y[id];
      // For an open map, the bar hit reaches 16 pixels into the body.
      if (id == MAP && !collapsed[id]) bbot = y[id] + 16;
      return mx >= x[id] && mx < x[id] + w[id] && my >= by && my < bbot;
   }

   public boolean hitsPanel(int mx, int my) {
      for (int i = 0; i < COUNT; i++) {
         if (hitsBar(i, mx, my) || hitsBody(i, mx, my)) return true;
      }
      return false;
   }

   public boolean hitsBody(int id, int mx, int my) {
      // Default undocked panels other than tools are drawn by the caller, so their body never hits
      // here.
      if (!isLive(id) || w[id] <= 0 || collapsed[id]) return false;
      if (id != TOOLS && mode[id] == 0 && slot[id] < 0) return false;
      return mx >= x[id] && mx < x[id] + w[id] && my >= y[id] && my < y[id] + h[id];
   }

   public boolean hitsGrip(int id, int mx, int my) {
      if (!isLive(id) || w[id] <= 0 || h[id] <= 0) return false;
      // The grip is a 10-pixel square at the bottom-right corner that reaches 2 pixels past the
      // box. Example: box (100,50) 200x150 gives x 290..301 and y 190..201.
      int gx = x[id] + w[id] - 10, gy = y[id] + h[id] - 10;
      return mx >= gx && mx < x[id] + w[id] + 2 && my >= gy && my < y[id] + h[id] + 2;
   }

   /**
    * click 1 is a press and down is nonzero while held; playL, playR and playB bound the tab bar.
    * Gestures in progress are served first. After them come new presses in order: rail end
    * buttons, tab resize, rail edges, splitters, inner splits, tab grip, then panel grips and
    * bars. Returns true when the dock took the event.
    */
   public boolean handle(int mx, int my, int click, int down, int clientW, int clientH, int playL, int playR, int playB) {
      winW = Math.max(400, clientW);
      winH = Math.max(300, clientH);
      // Well geometry and the hovered well are rebuilt before any gesture, so hit tests see the
      // current layout.
      if (enabled) {
         layoutRails(clientW, clientH);
         hoverWell = hitWell(mx, my);
         keepTabInPlay(playL, playR, playB);
      } else if (tabDrag || tabMoved || tabX >= 0) {
         cancelTabDrag();
      }

      // A release with no button down ends any gesture. A dragged panel is dropped through
      // finishDrag and the tab bar may snap home. Returns false so the caller still sees the
      // release.
      if (down == 0 && click == 0 && isBusy()) {
         if (dragId >= 0) {
            finishDrag(dragId, mx, my);
            dragId = -1;
         }
         resizeRail = 0;
         resizeSplit = -1;
         resizeId = -1;
         resizeInner = -1;
         if (tabDrag) {
            snapTabHomeIfNear(playR);
            tabDrag = false;
         }
         tabResize = false;
         scrollDrag = -1;
         layoutDirty = true;
         return false;
      }

      // A panel resize follows the pointer on every update while held.
      if (resizeId >= 0) {
         if (down == 0 && click == 0) {
            resizeId = -1;
            layoutDirty = true;
            return true;
         }
         applyPanelResize(resizeId, mx, my, clientW, clientH);
         layoutDirty = true;
         return true;
      }

      // resizeRail: -1 left edge, 1 right edge, 2 top band, 3 bottom band
      if (enabled && resizeRail != 0) {
         if (down != 0) {
            // The left width is pointer x divided by the column count. The right is measured from
            // the window's right edge, and the bottom band from 16 pixels above the bottom.
            // Example: clientW 1000, mx 700, one column gives rightW 300.
            if (resizeRail < 0) {
               int lc = Math.max(1, leftCols);
               int minW = lc > 1 ? 160 : RAIL_MIN_W;
               leftW = clamp(mx / lc, minW, railMaxW(clientW));
            } else if (resizeRail == 2) {
               topH = clamp(my, TOP_MIN_H, railMaxH(clientH));
            } else if (resizeRail == 3) {
               bottomH = clamp(clientH - 16 - my, TOP_MIN_H, railMaxH(clientH));
            } else {
               int rc = Math.max(1, rightCols);
               int minW = rc > 1 ? 160 : RAIL_MIN_W;
               rightW = clamp((clientW - mx) / rc, minW, railMaxW(clientW));
            }
            layoutDirty = true;
            return true;
         }
         resizeRail = 0;
         layoutDirty = true;
         return true;
      }

      if (enabled && resizeSplit >= 0) {
         if (down != 0) {
            dragSplit(resizeSplit, mx, my, clientW, clientH);
            layoutDirty = true;
            return true;
         }
         resizeSplit = -1;
         layoutDirty = true;
         return true;
      }

      if (resizeInner >= 0) {
         if (down != 0) {
            // Moving more than 4 pixels on either axis turns the press into a drag.
            if (Math.abs(mx - innerDownX) > 4 || Math.abs(my - innerDownY) > 4) innerMoved = true;
            if (innerMoved) dragInnerSplit(resizeInner, mx, my);
            layoutDirty = true;
            return true;
         }
         // a click without dragging flips the split orientation
         if (!innerMoved) wellHorz[resizeInner] = !wellHorz[resizeInner];
         resizeInner = -1;
         layoutDirty = true;
         return true;
      }

      if (tabResize) {
         if (down == 0 && click == 0) {
            tabResize = false;
            return true;
         }
         // Tab size is clamped to 140..360 by 28..64, the same ranges deserialize uses.
         tabW = clamp(mx - tabX, 140, 360);
         tabH = clamp(my - tabY, 28, 64);
         layoutDirty = true;
         return true;
      }

      if (tabDrag) {
         // If the dock turns off mid-drag, the drag is cancelled.
         if (!enabled) {
            cancelTabDrag();
            return true;
         }
         if (down == 0 && click == 0) {
            snapTabHomeIfNear(playR);
            tabDrag = false;
            return true;
         }
         // The bar stays in the play area: 16 pixels from its left, 4 from the right and bottom,
         // and below any top band.
         final int nx = clamp(mx - tabDragOffX, playL + 16, Math.max(playL + 16, playR - tabW() - 4));
         final int ny = clamp(my - tabDragOffY, topInset() + 4, Math.max(topInset() + 4, playB - tabH() - 4));
         // tabMoved is set only after a move of more than 3 pixels, so a bare click on the grip
         // keeps the default place.
         if (Math.abs(nx - tabX) > 3 || Math.abs(ny - tabY) > 3) tabMoved = true;
         tabX = nx;
         tabY = ny;
         layoutDirty = true;
         return true;
      }

      // A release ends a scroll drag. A new press (click 1 or 2) drops it and falls through. While
      // held, the event is taken with nothing else done here.
      if (scrollDrag >= 0) {
         if (down == 0 && click == 0) {
            scrollDrag = -1;
            return false;
         }
         if (click == 1 || click == 2) {
            scrollDrag = -1;
         } else if (down != 0) {
            return true;
         }
      }

      if (dragId >= 0) {
         if (down == 0 && click == 0) {
            // Minimized tools always finishes, to tell click from drag. Other panels finish only
            // with the dock on; otherwise they stay floating where released.
            if (dragId == TOOLS && toolsMin) finishDrag(dragId, mx, my);
            else if (enabled) finishDrag(dragId, mx, my);
            else {
               slot[dragId] = -1;
               mode[dragId] = 4;
            }
            dragId = -1;
            layoutDirty = true;
            return true;
         }
         // The icon stays 4 pixels inside the window and 30 from the right and bottom.
         if (dragId == TOOLS && toolsMin) {
            iconX = clamp(mx - dragOffX, 4, Math.max(4, clientW - 30));
            iconY = clamp(my - dragOffY, 4, Math.max(4, clientH - 30));
            x[TOOLS] = iconX;
            y[TOOLS] = iconY;
            w[TOOLS] = 26;
            h[TOOLS] = 26;
            mode[TOOLS] = 4;
            slot[TOOLS] = -1;
            return true;
         }
         // A dragged panel is undocked at once and floats at the pointer minus the grab offset, at
         // least 40 by 40.
         slot[dragId] = -1;
         mode[dragId] = 4;
         int pw = Math.max(40, w[dragId]), ph = Math.max(40, h[dragId]);
         x[dragId] = clamp(mx - dragOffX, 4, Math.max(4, clientW - pw - 4));
         y[dragId] = clamp(my - dragOffY, 16, Math.max(16, clientH - 20));
         w[dragId] = pw;
         h[dragId] = ph;
         return true;
      }

      if (enabled && click == 1) {
         if (handleRailEnds(mx, my)) return true;
         if (hitsTabSize(mx, my)) {
            tabResize = true;
            return true;
         }
         if (overRailEdge(mx, my, true)) {
            resizeRail = -1;
            return true;
         }
         if (overRailEdge(mx, my, false)) {
            resizeRail = 1;
            return true;
         }
         if (overTopEdge(mx, my)) {
            resizeRail = 2;
            return true;
         }
         if (overBottomEdge(mx, my)) {
            resizeRail = 3;
            return true;
         }
         int sp = hitSplitter(mx, my);
         if (sp >= 0) {
            resizeSplit = sp;
            return true;
         }
         int inner = hitInnerSplit(mx, my);
         if (inner >= 0) {
            resizeInner = inner;
            innerDownX = mx;
            innerDownY = my;
            innerMoved = false;
            return true;
         }
      }

      if (pressOnTabGrip(mx, my, down, click)) return true;

      boolean press = click == 1;
      // Panels are tested in id order, and the first grip or bar hit wins.
      for (int i = 0; i < COUNT; i++) {
         if (!isLive(i)) continue;
         if (press && hitsGrip(i, mx, my)) {
            resizeId = i;
            applyPanelResize(i, mx, my, clientW, clientH);
            layoutDirty = true;
            return true;
         }
         if (i == TOOLS && toolsMin) {
            if (hitsBar(i, mx, my)) {
               if (press) {
                  dragId = i;
                  dragOffX = mx - (iconX >= 0 ? iconX : x[i]);
                  dragOffY = my - (iconY >= 0 ? iconY : y[i]);
                  dragStartX = mx;
                  dragStartY = my;
                  return true;
               }
            }
            continue;
         }
         if (hitsBar(i, mx, my)) {
            // The right 16 pixels of the tools bar minimize it.
            if (i == TOOLS && click == 1 && mx >= x[i] + w[i] - 16) {
               minimizeTools();
               return true;
            }
            if (click == 1 && i != TOOLS && hitsMinBtn(i, mx, my)) {
               toggleCollapse(i);
               return true;
            }
            // A click on the pin area sends the panel home.
            if (click == 1 && mx < x[i] + PIN_W) {
               undockToDefault(i);
               return true;
            }
            if (press) {
               dragId = i;
               dragOffX = mx - x[i];
               dragOffY = my - y[i];
               dragStartX = mx;
               dragStartY = my;
               // Pressing a default panel's bar turns it floating where it is, clamped into the
               // window, so the drag starts from its shown place.
               if (mode[i] == 0 && slot[i] < 0) {
                  mode[i] = 4;
                  x[i] = clamp(x[i], 8, Math.max(8, clientW - w[i] - 8));
                  y[i] = clamp(y[i], 28, Math.max(28, clientH - 40));
               }
               slot[i] = -1;
               layoutDirty = true;
               return true;
            }
            // Hovering a bar without a press is not taken.
            return false;
         }
      }
      return false;
   }

   public void drawRails(GraphicsController g, int mx, int my) {
      if (!enabled) return;
      // Falls back to the graphics size before handle has recorded a window.
      int w = winW > 0 ? winW : g.width;
      int h = winH > 0 ? winH : g.height;
      layoutRails(w, h);
      if (useTop) drawWellRange(g, 16, 16 + topN, mx, my);
      if (useLeft) drawWellRange(g, 0, leftN, mx, my);
      if (useRight) drawWellRange(g, 8, 8 + rightN, mx, my);
      if (useBottom) drawWellRange(g, 24, 24 + bottomN, mx, my);
      drawRailEnds(g, mx, my);
   }

   public void drawBar(GraphicsController g, int id, String title, int mx, int my) {
      if (id == TOOLS && toolsMin) {
         drawToolsIcon(g, mx, my);
         return;
      }
      if (w[id] <= 0 || !isLive(id)) return;
      int bh = barH(id);
      int bx = x[id], by = y[id] - bh, bw = w[id];
      boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
      g.drawBox(bx, by, bw, bh, hover ? 0x3A4A28 : 0x1C2414);
      g.drawBoxBorder(bx, bw, by, bh, hover ? 0xC8B060 : 0x6A5A30);
      // The pin is lit while the panel sits at default.
      drawPin(g, bx + 3, by + 3, slot[id] < 0 && mode[id] == 0);
      g.drawString(title, bx + PIN_W + 3, by + 11, 0xF8E6A0, 0);
      // Tools shows only the minimize mark; others show "+" when collapsed and "-" otherwise.
      if (id == TOOLS) {
         g.drawString("-", bx + bw - 12, by + 11, hover ? 0xFFF0C0 : 0xA09060, 0);
      } else {
         boolean minHover = hitsMinBtn(id, mx, my);
         g.drawString(collapsed[id] ? "+" : "-", bx + bw - 12, by + 11, minHover ? 0xFFF0C0 : 0xA09060, 0);
      }
      drawGrip(g, id, mx, my);
   }

   public void popOutPrayer(int nearX, int nearY) {
      // Prayer pops out 24 right and 20 below the given point at a fixed 196 by 182, kept inside
      // the window.
      prayerSplit = true;
      mode[PRAYER] = 4;
      slot[PRAYER] = -1;
      w[PRAYER] = 196;
      h[PRAYER] = 182;
      x[PRAYER] = clamp(nearX + 24, 8, Math.max(8, winW - 204));
      y[PRAYER] = clamp(nearY + 20, 22, Math.max(22, winH - 200));
      open[PRAYER] = true;
      layoutDirty = true;
   }

   public void mergePrayer() {
      // Merging returns prayer to default and closed.
      prayerSplit = false;
      mode[PRAYER] = 0;
      slot[PRAYER] = -1;
      open[PRAYER] = false;
      layoutDirty = true;
   }

   public void popOutQuests(int nearX, int nearY) {
      questSplit = true;
      mode[QUESTS] = 4;
      slot[QUESTS] = -1;
      w[QUESTS] = 196;
      h[QUESTS] = 240;
      x[QUESTS] = clamp(nearX + 24, 8, Math.max(8, winW - 204));
      y[QUESTS] = clamp(nearY + 20, 22, Math.max(22, winH - 220));
      open[QUESTS] = true;
      layoutDirty = true;
   }

   public void mergeQuests() {
      questSplit = false;
      mode[QUESTS] = 0;
      slot[QUESTS] = -1;
      open[QUESTS] = false;
      layoutDirty = true;
   }

   private boolean isLive(int id) {
      // Tools is always live. Prayer and quests are live when split out, or with the dock on and
      // open or not at default. The map also needs a positive width, and the others need the dock
      // on.
      if (id == TOOLS) return true;
      if (id == PRAYER) return prayerSplit || (enabled && (open[id] || mode[id] != 0));
      if (id == QUESTS) return questSplit || (enabled && (open[id] || mode[id] != 0));
      if (id == MAP) return enabled && (open[id] || mode[id] == 4 || slot[id] >= 0) && w[id] > 0;
      return enabled && (open[id] || mode[id] != 0 || slot[id] >= 0);
   }

   private void applyPanelResize(int id, int mx, int my, int clientW, int clientH) {
      int s = slot[id];
      // A docked resize changes the rail, not the panel. The rail's width or height grows by the
      // pointer's distance past the panel's corner, and the pointer moves the boundary after this
      // well. The rails are then laid out again.
      if (enabled && s >= 0 && s < WELL_COUNT) {
         int side = wellSide(s);
         int local = s % 8;
         // Maps the mode BOTTOM (3) to SIDE_BOTTOM (4). LEFT, RIGHT and TOP already read the right
         // counts.
         int n = countOf(side == BOTTOM ? SIDE_BOTTOM : side);
         int dw = mx - (x[id] + w[id]);
         int dh = my - (y[id] + h[id]);
         if (side == LEFT) {
            int minW = leftCols > 1 ? 160 : RAIL_MIN_W;
            leftW = clamp(leftW + dw, minW, railMaxW(clientW));
         } else if (side == RIGHT) {
            int minW = rightCols > 1 ? 160 : RAIL_MIN_W;
            rightW = clamp(rightW + dw, minW, railMaxW(clientW));
         } else if (side == BOTTOM) {
            bottomH = clamp(bottomH + dh, TOP_MIN_H, railMaxH(clientH));
         } else {
            topH = clamp(topH + dh, TOP_MIN_H, railMaxH(clientH));
         }
         if (side == TOP || side == BOTTOM) {
            int[] sp = side == TOP ? splitT : splitB;
            int pw = Math.max(1, clientW - 4);
            // A band boundary is the pointer's percent of the window width less 4. A side boundary
            // is its percent of the height below topH+4. Both are held to 12..88.
            int pct = clamp(mx * 100 / pw, 12, 88);
            // The last well has no boundary after it.
            if (local < n - 1) applySplit(sp, local, n, pct);
         } else {
            int cols = Math.max(1, (side == LEFT) ? leftCols : rightCols);
            int[] sp = side == LEFT ? splitL : splitR;
            int rows = rowCount(n, cols);
            int row = local / cols;
            int top = topH + 4;
            int h = Math.max(1, clientH - 18 - top);
            int pct = clamp((my - top) * 100 / h, 12, 88);
            if (row < rows - 1) applySplit(sp, row, rows, pct);
         }
         layoutRails(clientW, clientH);
      } else {
         // The size is pointer minus top-left, at least 80 by 60 and 4 pixels inside the window;
         // the panel becomes floating.
         int nw = clamp(mx - x[id], 80, Math.max(80, clientW - x[id] - 4));
         int nh = clamp(my - y[id], 60, Math.max(60, clientH - y[id] - 4));
         w[id] = nw;
         h[id] = nh;
         mode[id] = 4;
         slot[id] = -1;
      }
   }

   private void drawGrip(GraphicsController g, int id, int mx, int my) {
      if (w[id] <= 0 || h[id] <= 0) return;
      int gx = x[id] + w[id] - 10, gy = y[id] + h[id] - 10;
      boolean hover = hitsGrip(id, mx, my);
      int col = hover ? 0xE0C868 : 0x8A7340;
      g.drawLineHoriz(gx + 1, gy + 10 - 2, 8, col);
      g.drawLineHoriz(gx + 3, gy + 10 - 5, 6, col);
      g.drawLineVert(gx + 10 - 2, gy + 1, col, 8);
      g.drawLineVert(gx + 10 - 5, gy + 3, col, 6);
   }

   private void finishDrag(int id, int mx, int my) {
      if (id == TOOLS && toolsMin) {
         // A release within 6 pixels of the press counts as a click and restores tools; otherwise
         // the icon stays where dragged.
         if (Math.abs(mx - dragStartX) < 6 && Math.abs(my - dragStartY) < 6) restoreTools();
         else {
            iconX = x[TOOLS];
            iconY = y[TOOLS];
            slot[TOOLS] = -1;
            mode[TOOLS] = 4;
         }
         return;
      }
      // Dropping on the tab bar sends the panel home.
      if (hitsTabBar(mx, my)) {
         undockToDefault(id);
         return;
      }
      int well = enabled ? hitWell(mx, my) : -1;
      if (well >= 0 && well < WELL_COUNT) {
         int a = occupantAt(well, 0);
         int b = occupantAt(well, 1);
         int n = occupantCount(well);
         // With one other panel in the well, the pointer's offset from the well's center picks
         // side-by-side or stacked.
         if (n == 1 && a != id) wellHorz[well] = dropPrefersHorz(well, mx, my);
         // A full well sends home the panel under the pointer's half and takes its place. No
         // replacement happens if the dropped panel is already there.
         if (n >= 2 && a != id && b != id) {
            int replace = dropHalf(well, mx, my) == 0 ? a : b;
            if (replace >= 0) undockToDefault(replace);
         }
         slot[id] = well;
         mode[id] = wellSide(well);
         // Laying out at once gives the panel its new box.
         layoutRails(winW, winH);
      } else {
         slot[id] = -1;
         mode[id] = 4;
      }
   }

   private void undockToDefault(int id) {
      slot[id] = -1;
      // For prayer and quests, going home also merges and closes them.
      mode[id] = DEFAULT;
      if (id == PRAYER) mergePrayer();
      if (id == QUESTS) mergeQuests();
      layoutDirty = true;
   }

   private int railMaxW(int clientW) {
      // 48 percent of the width, kept within 196..560. Example: 800 gives 384; 400 gives 192,
      // raised to 196.
      return Math.min(RAIL_MAX_W, Math.max(RAIL_MIN_W, clientW * 48 / 100));
   }

   private int railMaxH(int clientH) {
      // Example: 600 gives 288.
      return Math.min(TOP_MAX_H, Math.max(TOP_MIN_H, clientH * 48 / 100));
   }

   private int bandWellX(boolean leftSideOwns) {
      // A band starts 2 pixels in, after the left inset when the left column owns the corner.
      return 2 + (useLeft && leftSideOwns ? leftInset() : 0);
   }

   private int bandWellW(boolean leftSideOwns, boolean rightSideOwns) {
      int r = (useRight && rightSideOwns) ? rightInset() : 0;
      int l = (useLeft && leftSideOwns) ? leftInset() : 0;
      // At least 72 pixels.
      return Math.max(WELL_MIN_W, winW - 4 - l - r);
   }

   private void layoutTopWells() {
      int n = topN;
      if (n <= 0) return;
      int px = bandWellX(cornerTLSide);
      // Width is at least 72 per well. Example: pw 600, splits 33 and 66 put boundaries at px+198
      // and px+396.
      int pw = Math.max(n * WELL_MIN_W, bandWellW(cornerTLSide, cornerTRSide));
      int[] xs = new int[n + 1];
      xs[0] = px;
      xs[n] = px + pw;
      for (int s = 1; s < n; s++) xs[s] = px + splitT[s - 1] * pw / 100;
      // Wells past the count get width 0.
      for (int i = 0; i < 8; i++) {
         if (i < n) setWell(16 + i, xs[i], 2, xs[i + 1] - xs[i], topH);
         else wellW[16 + i] = 0;
      }
   }

   private void layoutSideWells(int base, int px, int colW, int[] split, int total, int cols, int top, int bot) {
      if (total <= 0 || cols <= 0) return;
      int rows = rowCount(total, cols);
      // The column is at least 52 pixels per row even in a short window, reaching below bot if
      // needed.
      int bot2 = Math.max(top + Math.max(1, rows) * WELL_MIN_H, bot);
      int h = bot2 - top;
      int[] ys = new int[rows + 1];
      ys[0] = top;
      ys[rows] = bot2;
      for (int r = 1; r < rows; r++) ys[r] = top + split[r - 1] * h / 100;
      for (int i = 0; i < 8; i++) {
         if (i < total) {
            // Wells fill rows left to right. Example: 3 wells in 2 columns put well 2 in row 1,
            // column 0.
            int row = i / cols, col = i % cols;
            setWell(base + i, px + col * colW, ys[row], colW, ys[row + 1] - ys[row]);
         } else wellW[base + i] = 0;
      }
   }

   private void layoutBottomWells() {
      int n = bottomN;
      if (n <= 0) return;
      int px = bandWellX(cornerBLSide);
      int pw = Math.max(Math.max(1, n) * WELL_MIN_W, bandWellW(cornerBLSide, cornerBRSide));
      // The bottom band sits 16 pixels above the window bottom.
      int by = winH - 16 - bottomH;
      int[] xs = new int[n + 1];
      xs[0] = px;
      xs[n] = px + pw;
      for (int s = 1; s < n; s++) xs[s] = px + splitB[s - 1] * pw / 100;
      for (int i = 0; i < 8; i++) {
         if (i < n) setWell(24 + i, xs[i], by, xs[i + 1] - xs[i], bottomH);
         else wellW[24 + i] = 0;
      }
   }

   private void clearWells() {
      for (int i = 0; i < WELL_COUNT; i++) wellW[i] = 0;
   }

   private int[] collectWells() {
      int n = 0;
      int[] tmp = new int[WELL_COUNT];
      if (useTop) for (int i = 0; i < topN; i++) tmp[n++] = 16 + i;
      if (useLeft) for (int i = 0; i < leftN; i++) tmp[n++] = i;
      if (useRight) for (int i = 0; i < rightN; i++) tmp[n++] = 8 + i;
      if (useBottom) for (int i = 0; i < bottomN; i++) tmp[n++] = 24 + i;
      int[] out = new int[n];
      System.arraycopy(tmp, 0, out, 0, n);
      return out;
   }

   private void setWell(int i, int wx, int wy, int ww, int wh) {
      wellX[i] = wx;
      wellY[i] = wy;
      wellW[i] = Math.max(WELL_MIN_W, ww);
      wellH[i] = Math.max(WELL_MIN_H, wh);
   }

   private boolean wellCollapsed(int well) {
      // True if any panel in the well is collapsed.
      for (int i = 0; i < COUNT; i++) {
         if (!(slot[i] == well && collapsed[i])) continue;
         return true;
      }
      return false;
   }

   private void shrinkCollapsedWells() {
      // Both bands and single-column rails are handled.
      if (useLeft) shrinkCollapsedSide(0, leftN, Math.max(1, leftCols));
      if (useRight) shrinkCollapsedSide(8, rightN, Math.max(1, rightCols));
      if (useBottom) shrinkCollapsedBand(24, bottomN, true);
      if (useTop) shrinkCollapsedBand(16, topN, true);
   }

   private void shrinkCollapsedSide(int base, int total, int cols) {
      // Two-column rails are not reflowed.
      if (total <= 0 || cols != 1) return;
      int top = wellY[base];
      int bot = wellY[base + total - 1] + wellH[base + total - 1];
      int avail = bot - top;
      int minHollow = 18;
      int[] want = new int[total];
      int used = 0;
      int expandable = 0;
      // Collapsed wells shrink to 18 pixels and the rest is shared among the others. Example:
      // heights 200,200,182 with the middle collapsed become 291,18,273.
      for (int i = 0; i < total; i++) {
         if (wellCollapsed(base + i)) want[i] = minHollow;
         else {
            want[i] = wellH[base + i];
            expandable++;
         }
         used += want[i];
      }
      // There is nothing to share when every well is collapsed or the sizes already add up.
      if (expandable <= 0 || used == avail) {
         applyWellColumn(base, total, top, want);
         return;
      }
      int extra = avail - used;
      int bonus = extra / expandable;
      // Leftover pixels go one each to the first open wells.
      int rem = extra % expandable;
      for (int i = 0; i < total; i++) {
         if (!wellCollapsed(base + i)) {
            want[i] += bonus + (rem > 0 ? 1 : 0);
            if (rem > 0) rem--;
         }
      }
      applyWellColumn(base, total, top, want);
   }

   private void applyWellColumn(int base, int total, int top, int[] want) {
      int y = top;
      int px = wellX[base];
      int pw = wellW[base];
      for (int i = 0; i < total; i++) {
         wellX[base + i] = px;
         wellY[base + i] = y;
         wellW[base + i] = pw;
         // Height has a floor of 16, while y advances by the wanted height.
         wellH[base + i] = Math.max(16, want[i]);
         y += want[i];
      }
   }

   private void shrinkCollapsedBand(int base, int total, boolean horizontal) {
      if (total <= 0 || !horizontal) return;
      int left = wellX[base];
      int right = wellX[base + total - 1] + wellW[base + total - 1];
      int avail = right - left;
      // A collapsed band well keeps 72 pixels of width.
      int minHollow = 72;
      int[] want = new int[total];
      int used = 0;
      int expandable = 0;
      for (int i = 0; i < total; i++) {
         if (wellCollapsed(base + i)) want[i] = minHollow;
         else {
            want[i] = wellW[base + i];
            expandable++;
         }
         used += want[i];
      }
      if (expandable > 0 && used != avail) {
         int extra = avail - used;
         int bonus = extra / expandable;
         int rem = extra % expandable;
         for (int i = 0; i < total; i++) {
            if (!wellCollapsed(base + i)) {
               want[i] += bonus + (rem > 0 ? 1 : 0);
               if (rem > 0) rem--;
            }
         }
      }
      int x = left;
      int py = wellY[base], ph = wellH[base];
      for (int i = 0; i < total; i++) {
         wellX[base + i] = x;
         wellY[base + i] = py;
         // Width has a floor of 40.
         wellW[base + i] = Math.max(40, want[i]);
         wellH[base + i] = ph;
         x += want[i];
      }
   }

   private int occupant(int well) {
      return occupantAt(well, 0);
   }

   private int occupantCount(int well) {
      int n = 0;
      for (int i = 0; i < COUNT; i++) if (slot[i] == well) n++;
      return n;
   }

   /** The map, when present in a well, always takes the first position. */
   private int occupantAt(int well, int index) {
      if (index == 0 && slot[MAP] == well) return MAP;
      int n = 0;
      for (int i = 0; i < COUNT; i++) {
         if (slot[i] != well || i == MAP) continue;
         // Indices shift by one when the map takes position 0.
         int prior = slot[MAP] == well ? 1 : 0;
         if (n + prior == index) return i;
         n++;
      }
      if (index == 0) for (int i = 0; i < COUNT; i++) if (slot[i] == well) return i;
      return -1;
   }

   private int[] panelBoxInWell(int well, int id) {
      // The panel area sits 3 pixels inside the well, below a 14-pixel title strip.
      int ax = wellX[well] + 3;
      int ay = wellY[well] + 14 + 3;
      int aw = Math.max(8, wellW[well] - 6);
      int ah = Math.max(8, wellH[well] - 14 - 6);
      int a = occupantAt(well, 0);
      int b = occupantAt(well, 1);
      // A single occupant fills the whole area.
      if (b < 0 || a < 0) return new int[]{ax, ay, aw, ah};
      // The split is held to 22..78 with a 6-pixel gap. Example: a 268x300 well stacked at 55
      // gives heights 150 and 124.
      int pct = clamp(wellSplit[well], 22, 78);
      int gap = 6;
      if (wellHorz[well]) {
         int w1 = Math.max(40, (aw - gap) * pct / 100);
         int w2 = Math.max(40, aw - gap - w1);
         if (id == a) return new int[]{ax, ay, w1, ah};
         return new int[]{ax + w1 + gap, ay, w2, ah};
      }
      int h1 = Math.max(24, (ah - gap) * pct / 100);
      int h2 = Math.max(24, ah - gap - h1);
      if (id == a) return new int[]{ax, ay, aw, h1};
      return new int[]{ax, ay + h1 + gap, aw, h2};
   }

   private boolean dropPrefersHorz(int well, int mx, int my) {
      int cx = wellX[well] + wellW[well] / 2;
      int cy = wellY[well] + wellH[well] / 2;
      // Ties go side by side.
      return Math.abs(mx - cx) >= Math.abs(my - cy);
   }

   private int dropHalf(int well, int mx, int my) {
      boolean horz = wellHorz[well];
      if (horz) return mx < wellX[well] + wellW[well] / 2 ? 0 : 1;
      return my < wellY[well] + wellH[well] / 2 ? 0 : 1;
   }

   private void homeRailOccupants(int side) {
      int base = baseOf(side);
      int n = countOf(side);
      // Every panel in the rail's wells is sent home.
      for (int i = 0; i < n; i++) {
         int well = base + i;
         for (int id = 0; id < COUNT; id++) {
            if (slot[id] == well) undockToDefault(id);
         }
      }
   }

   private int hitInnerSplit(int mx, int my) {
      for (int well = 0; well < WELL_COUNT; well++) {
         if (wellW[well] <= 0) continue;
         if (occupantCount(well) < 2) continue;
         int a = occupantAt(well, 0);
         if (a < 0) continue;
         // The splitter line lies 3 pixels past the first panel's edge, the middle of the 6-pixel
         // gap, and hits within 5 pixels.
         if (wellHorz[well]) {
            int x = this.x[a] + w[a];
            if (my >= wellY[well] && my < wellY[well] + wellH[well] && Math.abs(mx - (x + 3)) <= 5) return well;
         } else {
            int y = this.y[a] + h[a];
            if (mx >= wellX[well] && mx < wellX[well] + wellW[well] && Math.abs(my - (y + 3)) <= 5) return well;
         }
      }
      return -1;
   }

   private void dragInnerSplit(int well, int mx, int my) {
      if (wellHorz[well]) {
         // Uses the same inner area and 22..78 limits as panelBoxInWell, so the pointer maps to
         // the percent used there.
         int left = wellX[well] + 3;
         int w = Math.max(1, wellW[well] - 6);
         wellSplit[well] = clamp((mx - left) * 100 / w, 22, 78);
      } else {
         int top = wellY[well] + 14 + 3;
         int h = Math.max(1, wellH[well] - 14 - 6);
         wellSplit[well] = clamp((my - top) * 100 / h, 22, 78);
      }
   }

   private int hitWell(int mx, int my) {
      // The first well in index order that contains the point wins.
      for (int i = 0; i < WELL_COUNT; i++) {
         if (wellW[i] <= 0) continue;
         if (mx >= wellX[i] && mx < wellX[i] + wellW[i] && my >= wellY[i] && my < wellY[i] + wellH[i]) return i;
      }
      return -1;
   }

   private boolean overRailEdge(int mx, int my, boolean left) {
      // The edge hit spans the rows between the bands, unless a corner is owned by the column.
      int top = (useTop && (left ? !cornerTLSide : !cornerTRSide)) ? topH : 0;
      int bot = (useBottom && (left ? !cornerBLSide : !cornerBRSide)) ? winH - bottomH : winH;
      if (left) {
         // The hit is within 4 pixels of the rail's inner edge.
         int edge = leftInset();
         return useLeft && Math.abs(mx - edge) <= 4 && my >= top && my < bot;
      }
      int edge = winW - rightInset();
      return useRight && Math.abs(mx - edge) <= 4 && my >= top && my < bot;
   }

   private boolean overTopEdge(int mx, int my) {
      int l = (useLeft && cornerTLSide) ? leftInset() : 0;
      int r = (useRight && cornerTRSide) ? rightInset() : 0;
      // The top band's edge sits at topH+2.
      return useTop && my >= 2 && Math.abs(my - (topH + 2)) <= 4
          && mx >= l && mx < winW - r;
   }

   private boolean overBottomEdge(int mx, int my) {
      int l = (useLeft && cornerBLSide) ? leftInset() : 0;
      int r = (useRight && cornerBRSide) ? rightInset() : 0;
      // The bottom band's edge sits at winH-16-bottomH.
      return useBottom && Math.abs(my - (winH - 16 - bottomH)) <= 4
          && mx >= l && mx < winW - r;
   }

   private int railEndX(int side, boolean atStart) {
      // Side rails put their button pairs 3 pixels in from the window edge; a pair is 23 pixels
      // wide. Band pairs start after an owned left corner and end before an owned right corner.
      if (side == SIDE_LEFT) return 3;
      if (side == SIDE_RIGHT) return winW - 26;
      if (atStart) {
         int l = (useLeft && (side == SIDE_TOP ? cornerTLSide : cornerBLSide)) ? leftInset() : 0;
         return 3 + l;
      }
      int r = (useRight && (side == SIDE_TOP ? cornerTRSide : cornerBRSide)) ? rightInset() : 0;
      return winW - 26 - r;
   }

   private int railEndY(int side, boolean atStart) {
      // Band buttons sit on their band's outer edge; column buttons sit clear of a band unless the
      // column owns that corner.
      if (side == SIDE_TOP) return 3;
      if (side == SIDE_BOTTOM) return winH - 14;
      boolean tl = side == SIDE_LEFT ? cornerTLSide : cornerTRSide;
      boolean bl = side == SIDE_LEFT ? cornerBLSide : cornerBRSide;
      if (atStart) {
         int t = (useTop && !tl) ? topH : 0;
         return 3 + t;
      }
      int b = (useBottom && !bl) ? bottomH : 0;
      return winH - 14 - b;
   }

   private boolean railHasEnds(int side) {
      // Only rails that are on and hold wells show end buttons.
      return railOn(side) && countOf(side) > 0;
   }

   /** Returns the side in the low bits, 16 for the far end and 32 for the "+" button; 0 if nothing hit. */
   public int hitRailEnd(int mx, int my) {
      if (!enabled) return 0;
      // "-" covers x..x+10 and "+" covers x+12..x+22. Example: the far-end "+" of the right rail
      // returns 2|16|32 = 50.
      int[] sides = {SIDE_LEFT, SIDE_RIGHT, SIDE_TOP, SIDE_BOTTOM};
      for (int side : sides) {
         if (!railHasEnds(side)) continue;
         for (int end = 0; end < 2; end++) {
            boolean atStart = end == 0;
            int x = railEndX(side, atStart);
            int y = railEndY(side, atStart);
            if (mx >= x && mx < x + 11 && my >= y && my < y + 11) return side | (atStart ? 0 : 16);
            if (mx >= x + 12 && mx < x + 23 && my >= y && my < y + 11) return side | (atStart ? 0 : 16) | 32;
         }
      }
      return 0;
   }

   private boolean handleRailEnds(int mx, int my) {
      int hit = hitRailEnd(mx, my);
      if (hit == 0) return false;
      int side = hit & 15;
      boolean atStart = (hit & 16) == 0;
      boolean plus = (hit & 32) != 0;
      // "+" adds a well and "-" removes one, at that end.
      if (plus) addWell(side, atStart);
      else removeWell(side, atStart);
      return true;
   }

   private void drawRailEnds(GraphicsController g, int mx, int my) {
      int[] sides = {SIDE_LEFT, SIDE_RIGHT, SIDE_TOP, SIDE_BOTTOM};
      for (int side : sides) {
         if (!railHasEnds(side)) continue;
         for (int end = 0; end < 2; end++) {
            boolean atStart = end == 0;
            int x = railEndX(side, atStart), y = railEndY(side, atStart);
            drawEndPair(g, x, y, mx, my);
         }
      }
   }

   private void drawEndPair(GraphicsController g, int x, int y, int mx, int my) {
      drawEndBtn(g, x, y, "-", mx, my);
      drawEndBtn(g, x + 12, y, "+", mx, my);
   }

   private void drawEndBtn(GraphicsController g, int x, int y, String label, int mx, int my) {
      boolean hover = mx >= x && mx < x + 11 && my >= y && my < y + 11;
      g.drawBox(x, y, 11, 11, hover ? 0x3A4A28 : 0x1C2414);
      g.drawBoxBorder(x, 11, y, 11, hover ? 0xC8B060 : 0x6A5A30);
      g.drawString(label, x + 3, y + 9, hover ? 0xFFF0C0 : 0xE8D080, 0);
   }

   public void drawRailPicker(GraphicsController g, int px, int py, int mx, int my) {
      // A 92 by 80 miniature: segments show which rails are on, and corner buttons show whether
      // the column (arrow out) or band owns each corner.
      int bw = 92, bh = 80;
      g.drawBox(px, py, bw, bh, 0x101010);
      g.drawBoxBorder(px, bw, py, bh, 0x6A5A30);
      drawRailSeg(g, px + 28, py + 4, 36, 8, useTop, overSeg(px, py, mx, my, SIDE_TOP));
      drawRailSeg(g, px + 4, py + 22, 8, 36, useLeft && leftCols == 1, overSeg(px, py, mx, my, SIDE_LEFT));
      drawDoubleSeg(g, px + 16, py + 22, useLeft && leftCols == 2, overSeg(px, py, mx, my, SIDE_LEFT_2));
      drawDoubleSeg(g, px + 62, py + 22, useRight && rightCols == 2, overSeg(px, py, mx, my, SIDE_RIGHT_2));
      drawRailSeg(g, px + 80, py + 22, 8, 36, useRight && rightCols == 1, overSeg(px, py, mx, my, SIDE_RIGHT));
      drawRailSeg(g, px + 28, py + 68, 36, 8, useBottom, overSeg(px, py, mx, my, SIDE_BOTTOM));
      drawCornerBtn(g, px + 1, py + 1, cornerTLSide ? "<" : "^", overCorner(px, py, mx, my, 0));
      drawCornerBtn(g, px + 81, py + 1, cornerTRSide ? ">" : "^", overCorner(px, py, mx, my, 1));
      drawCornerBtn(g, px + 1, py + 69, cornerBLSide ? "<" : "v", overCorner(px, py, mx, my, 2));
      drawCornerBtn(g, px + 81, py + 69, cornerBRSide ? ">" : "v", overCorner(px, py, mx, my, 3));
   }

   public int hitCornerPicker(int px, int py, int mx, int my) {
      // Returns 1..4 so 0 can mean no hit, while toggleCorner takes 0..3.
      if (overCorner(px, py, mx, my, 0)) return 1;
      if (overCorner(px, py, mx, my, 1)) return 2;
      if (overCorner(px, py, mx, my, 2)) return 3;
      if (overCorner(px, py, mx, my, 3)) return 4;
      return 0;
   }

   public void toggleCorner(int corner) {
      if (corner == 0) cornerTLSide = !cornerTLSide;
      else if (corner == 1) cornerTRSide = !cornerTRSide;
      else if (corner == 2) cornerBLSide = !cornerBLSide;
      else if (corner == 3) cornerBRSide = !cornerBRSide;
      layoutDirty = true;
   }

   private boolean overCorner(int px, int py, int mx, int my, int corner) {
      // Corner buttons are 10-pixel squares at the picker's four corners.
      int x = px + ((corner == 1 || corner == 3) ? 81 : 1);
      int y = py + (corner >= 2 ? 69 : 1);
      return mx >= x && mx < x + 10 && my >= y && my < y + 10;
   }

   private void drawCornerBtn(GraphicsController g, int x, int y, String arrow, boolean hover) {
      g.drawBox(x, y, 10, 10, hover ? 0x3A4A28 : 0x202018);
      g.drawBoxBorder(x, 10, y, 10, hover ? 0xC8B060 : 0x6A5A30);
      g.drawString(arrow, x + 2, y + 8, hover ? 0xFFF0C0 : 0xE8D080, 0);
   }

   public int hitRailPicker(int px, int py, int mx, int my) {
      if (overSeg(px, py, mx, my, SIDE_TOP)) return SIDE_TOP;
      if (overSeg(px, py, mx, my, SIDE_LEFT)) return SIDE_LEFT;
      if (overSeg(px, py, mx, my, SIDE_LEFT_2)) return SIDE_LEFT_2;
      if (overSeg(px, py, mx, my, SIDE_RIGHT_2)) return SIDE_RIGHT_2;
      if (overSeg(px, py, mx, my, SIDE_RIGHT)) return SIDE_RIGHT;
      if (overSeg(px, py, mx, my, SIDE_BOTTOM)) return SIDE_BOTTOM;
      return 0;
   }

   private boolean overSeg(int px, int py, int mx, int my, int side) {
      // Hit zones are slightly larger than the drawn segments.
      if (side == SIDE_TOP) return mx >= px + 26 && mx < px + 66 && my >= py + 2 && my < py + 14;
      if (side == SIDE_BOTTOM) return mx >= px + 26 && mx < px + 66 && my >= py + 66 && my < py + 78;
      if (side == SIDE_LEFT) return mx >= px + 2 && mx < px + 14 && my >= py + 20 && my < py + 60;
      if (side == SIDE_LEFT_2) return mx >= px + 15 && mx < px + 31 && my >= py + 20 && my < py + 60;
      if (side == SIDE_RIGHT_2) return mx >= px + 61 && mx < px + 77 && my >= py + 20 && my < py + 60;
      return mx >= px + 78 && mx < px + 90 && my >= py + 20 && my < py + 60;
   }

   private void drawRailSeg(GraphicsController g, int x, int y, int w, int h, boolean on, boolean hover) {
      int col = hover ? 0xFF5050 : (on ? 0xC02020 : 0x404040);
      g.drawBox(x, y, w, h, col);
   }

   private void drawDoubleSeg(GraphicsController g, int x, int y, boolean on, boolean hover) {
      int col = hover ? 0xFF5050 : (on ? 0xC02020 : 0x404040);
      g.drawBox(x, y, 6, 36, col);
      g.drawBox(x + 8, y, 6, 36, col);
   }

   private void drawToolsIcon(GraphicsController g, int mx, int my) {
      int ix = iconX >= 0 ? iconX : x[TOOLS], iy = iconY >= 0 ? iconY : y[TOOLS];
      boolean hover = mx >= ix && mx < ix + 26 && my >= iy && my < iy + 26;
      g.drawBox(ix, iy, 26, 26, hover ? 0x3A4A28 : 0x1C2414);
      g.drawBoxBorder(ix, 26, iy, 26, hover ? 0xC8B060 : 0x6A5A30);
      g.drawBox(ix + 6, iy + 7, 14, 2, 0xF8E6A0);
      g.drawBox(ix + 6, iy + 12, 14, 2, 0xF8E6A0);
      g.drawBox(ix + 6, iy + 17, 14, 2, 0xF8E6A0);
   }

   private int hitSplitter(int mx, int my) {
      for (int well = 0; well < WELL_COUNT; well++) {
         if (wellW[well] <= 0) continue;
         int local = well % 8;
         // Band boundaries are the right edge of each well but the last. Side boundaries are the
         // bottom edge of each row but the last. Both hit within 4 pixels.
         if (well >= 16) {
            int n = well < 24 ? topN : bottomN;
            if (local >= n - 1) continue;
            int x = wellX[well] + wellW[well];
            if (my >= wellY[well] && my < wellY[well] + wellH[well] && Math.abs(mx - x) <= 4) return well;
         } else {
            int cols = Math.max(1, (well < 8) ? leftCols : rightCols);
            int n = (well < 8) ? leftN : rightN;
            int row = local / cols;
            int rows = rowCount(n, cols);
            if (row >= rows - 1) continue;
            int y = wellY[well] + wellH[well];
            if (mx >= wellX[well] && mx < wellX[well] + wellW[well] && Math.abs(my - y) <= 4) return well;
         }
      }
      return -1;
   }

   /**
    * Band boundaries take pointer x as a percentage of the window width less 4. Side boundaries
    * take pointer y as a percentage of the rail's height as laid out. Both are held to 12..88.
    */
   private void dragSplit(int well, int mx, int my, int clientW, int clientH) {
      if (well >= 24) {
         int pw = Math.max(1, clientW - 4);
         int pct = clamp(mx * 100 / pw, 12, 88);
         applySplit(splitB, well % 8, bottomN, pct);
         return;
      }
      if (well >= 16) {
         int pw = Math.max(1, clientW - 4);
         int pct = clamp(mx * 100 / pw, 12, 88);
         applySplit(splitT, well % 8, topN, pct);
         return;
      }
      boolean left = well < 8;
      int[] split = left ? splitL : splitR;
      int cols = Math.max(1, left ? leftCols : rightCols);
      int n = left ? leftN : rightN;
      int rows = rowCount(n, cols);
      boolean tl = left ? cornerTLSide : cornerTRSide;
      boolean bl = left ? cornerBLSide : cornerBRSide;
      // The same top and bottom as layoutRails, so the boundary lands under the pointer.
      int top = useTop && !tl ? topH + 4 : 2;
      int h = Math.max(1, (useBottom && !bl ? winH - 16 - bottomH - 2 : winH - 16) - top);
      int pct = clamp((my - top) * 100 / h, 12, 88);
      // In two-column form, the row index selects the boundary.
      applySplit(split, (well % 8) / cols, rows, pct);
   }

   private void applySplit(int[] split, int idx, int n, int pct) {
      // Each boundary stays at least 12 points from its neighbours and the ends. Example: splits
      // 24,68 with 3 rows, dragging the first to 70 gives 68-12=56.
      int lo = idx == 0 ? 12 : split[idx - 1] + 12;
      int hi = idx >= n - 2 ? 88 : split[idx + 1] - 12;
      split[idx] = clamp(pct, lo, hi);
   }

   private void dock(int id, int well) {
      slot[id] = well;
      mode[id] = wellSide(well);
      open[id] = true;
   }

   private boolean hitsMinBtn(int id, int mx, int my) {
      // The collapse button is the right 16 pixels of the bar.
      if (id == TOOLS || !isLive(id) || w[id] <= 0) return false;
      int bh = barH(id);
      int bx = x[id], by = y[id] - bh, bw = w[id];
      return mx >= bx + bw - 16 && mx < bx + bw && my >= by && my < by + bh;
   }

   private int barH(int id) {
      // Floating panels and these three panels use an 18-pixel bar; the rest use 14.
      if (id == TOOLS || id == PRAYER || id == QUESTS || mode[id] == 4) return 18;
      return 14;
   }

   private int rowCount(int total, int cols) {
      // Rounds up and is at least 1. Example: 3 wells in 2 columns make 2 rows.
      return total <= 0 || cols <= 0 ? 1 : (total + cols - 1) / cols;
   }

   private void equalize(int[] split, int n) {
      // Example: n 3 gives 33,66. n 1 changes nothing, and later entries are left as they were.
      for (int i = 0; i < n - 1 && i < split.length; i++) split[i] = (i + 1) * 100 / n;
   }

   private void setCount(int side, int n) {
      // Any other code sets topN.
      if (side == SIDE_LEFT) leftN = n;
      else if (side == SIDE_RIGHT) rightN = n;
      else if (side == SIDE_BOTTOM) bottomN = n;
      else topN = n;
   }

   private int baseOf(int side) {
      if (side == SIDE_LEFT) return 0;
      if (side == SIDE_RIGHT) return 8;
      if (side == SIDE_BOTTOM) return 24;
      return 16;
   }

   private int[] splitsOf(int side) {
      if (side == SIDE_LEFT) return splitL;
      if (side == SIDE_RIGHT) return splitR;
      if (side == SIDE_BOTTOM) return splitB;
      return splitT;
   }

   private void drawWellRange(GraphicsController g, int from, int to, int mx, int my) {
      for (int i = from; i < to; i++) {
         // Wells are highlighted only while a panel is dragged over them.
         boolean hover = hoverWell == i && dragId >= 0;
         boolean empty = occupantCount(i) == 0;
         // Empty wells are hidden when hideEmptyWells is set, but shown as drop targets during a
         // drag.
         if (!(empty && hideEmptyWells && dragId < 0)) {
            if (empty) {
               int alpha = hover ? 140 : 45;
               int col = hover ? 0x3A4030 : 0x181810;
               g.drawBoxAlpha(wellX[i], wellY[i], wellW[i], wellH[i], col, alpha);
               if (dragId >= 0) g.drawColoredStringCentered(
                   wellX[i] + wellW[i] / 2, "Dock",
                   0x706040, 0, 0, wellY[i] + wellH[i] / 2 + 4);
            }
            int bc = hover ? 0xE0C868 : 0x4A3A20;
            g.drawBoxBorder(wellX[i], wellW[i], wellY[i], wellH[i], bc);
            // In a shared well, a separator is drawn 2 pixels past the first panel's edge.
            if (occupantCount(i) >= 2) {
               int a = occupantAt(i, 0);
               if (a >= 0) {
                  if (wellHorz[i]) {
                     int sx = x[a] + w[a] + 2;
                     g.drawLineVert(sx, wellY[i] + 4, 0xC8B060, wellH[i] - 8);
                  } else {
                     int sy = y[a] + h[a] + 2;
                     g.drawLineHoriz(wellX[i] + 4, sy, wellW[i] - 8, 0xC8B060);
                  }
               }
            }
         }
      }
   }

   private void drawPin(GraphicsController g, int x, int y, boolean pinned) {
      int col = pinned ? 0x80FF80 : 0xE8D080;
      g.drawBox(x + 3, y, 5, 4, col);
      g.drawLineVert(x + 5, y + 3, col, 7);
      g.drawLineHoriz(x + 2, y + 9, 8, col);
   }

   public void syncTabBarDefault(int dx, int dy) {
      // With the dock off, the bar forgets its position.
      if (!enabled) {
         tabX = -1;
         tabY = -1;
         tabMoved = false;
         return;
      }
      // An unmoved bar follows the caller's default spot on each call.
      if (!tabMoved) {
         tabX = dx;
         tabY = dy;
      }
   }

   public boolean hitsTabBar(int mx, int my) {
      if (!enabled || tabX < 0) return false;
      return mx >= tabX && mx < tabX + tabW() && my >= tabY && my < tabY + tabH();
   }

   public boolean hitsTabGrip(int mx, int my) {
      if (!enabled || tabX < 0) return false;
      // The grip is the 12-pixel strip just left of the bar.
      return mx >= tabX - 12 && mx < tabX && my >= tabY && my < tabY + tabH();
   }

   public boolean hitsTabSize(int mx, int my) {
      if (!enabled || tabX < 0) return false;
      int gx = tabX + tabW() - 10, gy = tabY + tabH() - 10;
      // A 10-pixel square at the bar's bottom-right, like hitsGrip.
      return mx >= gx && mx < tabX + tabW() + 2 && my >= gy && my < tabY + tabH() + 2;
   }

   private boolean pressOnTabGrip(int mx, int my, int down, int click) {
      // Only a press starts a drag.
      if (!enabled || click != 1 || !hitsTabGrip(mx, my)) return false;
      tabDrag = true;
      // The grab offset treats an unplaced bar as sitting at 0.
      tabDragOffX = mx - (tabX < 0 ? 0 : tabX);
      tabDragOffY = my - (tabY < 0 ? 0 : tabY);
      return true;
   }

   private void cancelTabDrag() {
      tabDrag = false;
      tabResize = false;
      tabMoved = false;
      tabX = -1;
      tabY = -1;
   }

   /**
    * Pulls a moved tab bar back inside the play area when that area changes, and marks the layout
    * dirty only if the bar moved. Not while the bar is resized, whose width follows the pointer
    * from tabX.
    */
   private void keepTabInPlay(int playL, int playR, int playB) {
      // Uses the same bounds as a tab drag in handle.
      if (tabX < 0 || tabResize) return;
      final int minX = playL + 16;
      final int maxX = Math.max(minX, playR - tabW() - 4);
      final int minY = topInset() + 4;
      final int maxY = Math.max(minY, playB - tabH() - 4);
      int nx = clamp(tabX, minX, maxX);
      int ny = clamp(tabY, minY, maxY);
      if (nx == tabX && ny == tabY) return;
      tabX = nx;
      tabY = ny;
      layoutDirty = true;
   }

   private void snapTabHomeIfNear(int playR) {
      final int homeX = playR - tabW();
      // Home is the right of the play area less the bar width, just below any top band (y 3 at
      // least). Ending within 28 pixels on both axes clears tabMoved, so syncTabBarDefault takes
      // over again.
      final int homeY = Math.max(3, topInset() + 2);
      if (!tabMoved) return;
      if (Math.abs(tabX - homeX) < 28 && Math.abs(tabY - homeY) < 28) tabMoved = false;
   }

   public void drawTabGrip(GraphicsController g, int mx, int my) {
      if (!enabled || tabX < 0) return;
      boolean hover = hitsTabGrip(mx, my) || tabDrag;
      int gx = tabX - 10;
      int th = tabH(), tw = tabW();
      g.drawBox(gx, tabY, 10, th, hover ? 0x2A2418 : 0x1A1810);
      g.drawLineVert(tabX - 1, tabY, hover ? 0x8A7340 : 0x4A3A20, th);
      int col = hover ? 0xC8B060 : 0x6A5A30;
      g.drawBox(gx + 3, tabY + th / 2 - 7, 4, 2, col);
      g.drawBox(gx + 3, tabY + th / 2 - 1, 4, 2, col);
      g.drawBox(gx + 3, tabY + th / 2 + 5, 4, 2, col);

      int sgx = tabX + tw - 10, sgy = tabY + th - 10;
      boolean sizeHover = hitsTabSize(mx, my) || tabResize;
      int scol = sizeHover ? 0xE0C868 : 0x8A7340;
      g.drawLineHoriz(sgx + 1, sgy + 10 - 2, 8, scol);
      g.drawLineHoriz(sgx + 3, sgy + 10 - 5, 6, scol);
      g.drawLineVert(sgx + 10 - 2, sgy + 1, scol, 8);
      g.drawLineVert(sgx + 10 - 5, sgy + 3, scol, 6);
      // A panel dragged over the bar is marked to show that dropping there sends it home.
      if (dragId >= 0 && hitsTabBar(mx, my)) {
         g.drawBoxBorder(tabX, tw, tabY, th, 0x80FF80);
         g.drawColoredStringCentered(tabX + tw / 2, "Home", 0x80FF80, 0, 0, tabY + th / 2 + 4);
      }
   }

   public void drawScrollBar(GraphicsController g, int x, int y, int w, int h, int contentH, int id) {
      // No bar is drawn when the content fits or the area is narrower than 12.
      if (contentH <= h || w < 12) return;
      int barX = x + w - 8;
      g.drawBox(barX, y, 8, h, 0x181810);
      g.drawBoxBorder(barX, 8, y, h, 0x6A5A30);
      // Example: h 200, contentH 500 gives an 80-pixel thumb. With scrollY 150 of max 300, it sits
      // 60 pixels down.
      int thumbH = Math.max(16, h * h / contentH);
      int max = Math.max(1, contentH - h);
      int thumbY = y + (h - thumbH) * clamp(scrollY[id], 0, max) / max;
      g.drawBox(barX + 1, thumbY, 6, thumbH, 0xC8B060);
   }

   public boolean handleScrollBar(int id, int mx, int my, int click, int down, int x, int y, int w, int h, int contentH) {
      // When the content fits, the scroll resets and any drag on this panel ends.
      if (contentH <= h) {
         scrollY[id] = 0;
         if (scrollDrag == id) scrollDrag = -1;
         return false;
      }
      int max = Math.max(1, contentH - h);
      // Kept in range in case the content shrank.
      scrollY[id] = clamp(scrollY[id], 0, max);
      final int barX = x + w - 8;
      final int thumbH = Math.max(16, h * h / contentH);

      if (scrollDrag == id) {
         if (down == 0 && click == 0) {
            scrollDrag = -1;
            return true;
         }
         // The thumb is centered on the pointer. Example: h 200, thumb 80, pointer 100 below y
         // gives 60*300/120 = 150.
         int rel = my - y - thumbH / 2;
         scrollY[id] = clamp(rel * max / Math.max(1, h - thumbH), 0, max);
         return true;
      }

      // A press anywhere on the 8-pixel strip jumps there and starts a drag.
      if (click == 1 && mx >= barX && mx < x + w && my >= y && my < y + h) {
         scrollDrag = id;
         int rel = my - y - thumbH / 2;
         scrollY[id] = clamp(rel * max / Math.max(1, h - thumbH), 0, max);
         return true;
      }
      return false;
   }

   private static int clamp(int v, int lo, int hi) {
      // An inverted range returns lo. Example: clamp(5, 10, 8) is 10.
      if (hi < lo) return lo;
      if (v < lo) return lo;
      if (v > hi) return hi;
      return v;
   }

   public String serialize() {
      // One key=value per line, booleans as 0 or 1, arrays as comma lists; the tab size is written
      // through tabW() and tabH().
      final StringBuilder sb = new StringBuilder();
      sb.append("freeform=").append(freeform ? 1 : 0).append('\n');
      sb.append("hideEmpty=").append(hideEmptyWells ? 1 : 0).append('\n');
      sb.append("prayerSplit=").append(prayerSplit ? 1 : 0).append('\n');
      sb.append("questSplit=").append(questSplit ? 1 : 0).append('\n');
      sb.append("useLeft=").append(useLeft ? 1 : 0).append('\n');
      sb.append("useRight=").append(useRight ? 1 : 0).append('\n');
      sb.append("useTop=").append(useTop ? 1 : 0).append('\n');
      sb.append("useBottom=").append(useBottom ? 1 : 0).append('\n');
      sb.append("cornerTL=").append(cornerTLSide ? 1 : 0).append('\n');
      sb.append("cornerTR=").append(cornerTRSide ? 1 : 0).append('\n');
      sb.append("cornerBL=").append(cornerBLSide ? 1 : 0).append('\n');
      sb.append("cornerBR=").append(cornerBRSide ? 1 : 0).append('\n');
      sb.append("leftN=").append(leftN).append('\n');
      sb.append("rightN=").append(rightN).append('\n');
      sb.append("topN=").append(topN).append('\n');
      sb.append("bottomN=").append(bottomN).append('\n');
      sb.append("leftW=").append(leftW).append('\n');
      sb.append("rightW=").append(rightW).append('\n');
      sb.append("topH=").append(topH).append('\n');
      sb.append("bottomH=").append(bottomH).append('\n');
      sb.append("leftCols=").append(leftCols).append('\n');
      sb.append("rightCols=").append(rightCols).append('\n');
      sb.append("tabMoved=").append(tabMoved ? 1 : 0).append('\n');
      sb.append("tabX=").append(tabX).append('\n');
      sb.append("tabY=").append(tabY).append('\n');
      sb.append("tabW=").append(tabW()).append('\n');
      sb.append("tabH=").append(tabH()).append('\n');
      sb.append("textSize=").append(textSize).append('\n');
      sb.append("collapsed=").append(joinBools(collapsed)).append('\n');
      sb.append("splitL=").append(joinInts(splitL)).append('\n');
      sb.append("splitR=").append(joinInts(splitR)).append('\n');
      sb.append("splitT=").append(joinInts(splitT)).append('\n');
      sb.append("splitB=").append(joinInts(splitB)).append('\n');
      for (int i = 0; i < WELL_COUNT; i++) {
         // Wells at the default stacked 55 split are not written.
         if (!wellHorz[i] && wellSplit[i] == 55) continue;
         sb.append("well=").append(i).append(',').append(wellSplit[i]).append(',')
             .append(wellHorz[i] ? 1 : 0).append('\n');
      }
      // One p line per panel: id, mode, slot, x, y, w, h, open.
      for (int i = 0; i < COUNT; i++) {
         sb.append("p=").append(i).append(',')
             .append(mode[i]).append(',').append(slot[i]).append(',')
             .append(x[i]).append(',').append(y[i]).append(',')
             .append(w[i]).append(',').append(h[i]).append(',')
             .append(open[i] ? 1 : 0).append('\n');
      }
      return sb.toString();
   }

   public void deserialize(String text) {
      // Null or empty text leaves the state as it is.
      if (text == null || text.length() == 0) return;
      final String[] lines = text.split("\n");
      for (int i = 0; i < lines.length; i++) {
         final String line = lines[i].trim();
         final int eq = line.indexOf('=');
         // Lines with no key before "=" are skipped, unknown keys are ignored, and later lines
         // override earlier ones.
         if (eq <= 0) continue;
         final String k = line.substring(0, eq);
         final String v = line.substring(eq + 1);
         // A boolean is true only for exactly "1". A failed number keeps the current value, or
         // takes a fixed fallback for columns and tab position. Tab size and text size are clamped
         // to the ranges used elsewhere.
         if ("freeform".equals(k)) freeform = "1".equals(v);
         else if ("hideEmpty".equals(k)) hideEmptyWells = "1".equals(v);
         else if ("prayerSplit".equals(k)) prayerSplit = "1".equals(v);
         else if ("questSplit".equals(k)) questSplit = "1".equals(v);
         else if ("useLeft".equals(k)) useLeft = "1".equals(v);
         else if ("useRight".equals(k)) useRight = "1".equals(v);
         else if ("useTop".equals(k)) useTop = "1".equals(v);
         else if ("useBottom".equals(k)) useBottom = "1".equals(v);
         else if ("cornerTL".equals(k)) cornerTLSide = "1".equals(v);
         else if ("cornerTR".equals(k)) cornerTRSide = "1".equals(v);
         else if ("cornerBL".equals(k)) cornerBLSide = "1".equals(v);
         else if ("cornerBR".equals(k)) cornerBRSide = "1".equals(v);
         else if ("leftN".equals(k)) leftN = parseInt(v, leftN);
         else if ("rightN".equals(k)) rightN = parseInt(v, rightN);
         else if ("topN".equals(k)) topN = parseInt(v, topN);
         else if ("bottomN".equals(k)) bottomN = parseInt(v, bottomN);
         else if ("leftW".equals(k)) leftW = parseInt(v, leftW);
         else if ("rightW".equals(k)) rightW = parseInt(v, rightW);
         else if ("topH".equals(k)) topH = parseInt(v, topH);
         else if ("bottomH".equals(k)) bottomH = parseInt(v, bottomH);
         else if ("leftCols".equals(k)) leftCols = parseInt(v, 1);
         else if ("rightCols".equals(k)) rightCols = parseInt(v, 1);
         else if ("tabMoved".equals(k)) tabMoved = "1".equals(v);
         else if ("tabX".equals(k)) tabX = parseInt(v, -1);
         else if ("tabY".equals(k)) tabY = parseInt(v, -1);
         else if ("tabW".equals(k)) tabW = clamp(parseInt(v, TAB_W), 140, 360);
         else if ("tabH".equals(k)) tabH = clamp(parseInt(v, TAB_H), 28, 64);
         else if ("textSize".equals(k)) textSize = clamp(parseInt(v, 0), 0, 2);
         else if ("collapsed".equals(k)) fillBools(collapsed, v);
         else if ("splitL".equals(k)) fillInts(splitL, v);
         else if ("splitR".equals(k)) fillInts(splitR, v);
         else if ("splitT".equals(k)) fillInts(splitT, v);
         else if ("splitB".equals(k)) fillInts(splitB, v);
         else if ("well".equals(k)) {
            final int[] w = splitInts(v);
            // A well line needs an id, a percent and a flag, and ids out of range are dropped. The
            // percent is taken as written; panelBoxInWell clamps it when used.
            if (w.length >= 3 && w[0] >= 0 && w[0] < WELL_COUNT) {
               wellSplit[w[0]] = w[1];
               wellHorz[w[0]] = w[2] != 0;
            }
         } else if ("p".equals(k)) {
            final int[] p = splitInts(v);
            // A p line needs eight fields. Only the panel id is range-checked; clampFloating later
            // pulls floating positions into the window.
            if (p.length >= 8 && p[0] >= 0 && p[0] < COUNT) {
               final int idx = p[0];
               mode[idx] = p[1];
               slot[idx] = p[2];
               x[idx] = p[3];
               y[idx] = p[4];
               w[idx] = p[5];
               h[idx] = p[6];
               open[idx] = p[7] != 0;
            }
         }
      }
      // Positions are clamped only once a window size is known.
      clampFloating();
      layoutDirty = true;
   }

   private static String joinBools(final boolean[] a) {
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < a.length; i++) {
         if (i > 0) sb.append(',');
         sb.append(a[i] ? 1 : 0);
      }
      return sb.toString();
   }

   private static void fillBools(final boolean[] dest, final String csv) {
      final int[] src = splitInts(csv);
      // Copies the shorter of the two lengths, so short input leaves the rest unchanged.
      final int n = dest.length < src.length ? dest.length : src.length;
      for (int i = 0; i < n; i++) dest[i] = src[i] != 0;
   }

   private static String joinInts(final int[] a) {
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < a.length; i++) {
         if (i > 0) sb.append(',');
         sb.append(a[i]);
      }
      return sb.toString();
   }

   private static void fillInts(final int[] dest, final String csv) {
      final int[] src = splitInts(csv);
      final int n = dest.length < src.length ? dest.length : src.length;
      for (int i = 0; i < n; i++) dest[i] = src[i];
   }

   private static int[] splitInts(final String csv) {
      if (csv == null || csv.length() == 0) return new int[0];
      // Blank fields parse as 0.
      final String[] parts = csv.split(",");
      final int[] out = new int[parts.length];
      for (int i = 0; i < parts.length; i++) out[i] = parseInt(parts[i].trim(), 0);
      return out;
   }

   private static int parseInt(final String s, final int fallback) {
      try {
         // Null or non-numeric input returns the fallback, since the exception is caught.
         return Integer.parseInt(s.trim());
      } catch (Exception e) {
         return fallback;
      }
   }
}
