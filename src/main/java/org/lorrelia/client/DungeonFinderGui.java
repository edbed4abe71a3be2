/*
 * A dungeon-finder window that is redrawn every frame into a GameImage; draw both paints it and
 * handles the mouse, returning true when a click was used. It has two screens: a Solo/Party choice
 * while groupMode is -1, and the finder screen with a dungeon list, details, NPC rows, difficulty
 * buttons and queue buttons. Outside code fills the public catalog arrays, sets catalogLoaded and
 * calls setQueueStatus, then polls the consume methods, which each report a click once, and reads
 * the selection getters. Clicks are handled during drawing, so each frame acts on at most one
 * click, and whatever would be drawn after it is skipped for that frame.
 */
package org.lorrelia.client;

import com.zenvivel.interfaces.misc.DungeonDifficultyColors;

public final class DungeonFinderGui {
   /**
    * When false, draw returns false at once and nothing is painted; open and close set it.
    */
   public boolean visible;
   private static final int W = 460;
   private static final int H = 300;
   private static final int TITLE_H = 14;
   private static final int COL_PANEL = 0x2A2620;
   private static final int COL_BODY = 0x1E1C18;
   private static final int COL_EDGE = 0x8A7340;
   private static final int COL_TITLE = 0x2C2416;
   private static final int COL_GOLD = 0xE0C060;
   private static final int COL_MUTED = 0xA8A090;
   /**
    * Set to -1 for the Solo/Party choice screen, 0 for solo and 1 for party; drawInner uses it to
    * pick which screen to draw.
    */
   private int groupMode = -1;
   /**
    * A slot index into the catalog arrays, not a dungeon id; getSelectedDungeonId maps it to an
    * id.
    */
   private int selectedDungeon = 0;
   /**
    * An index into DIFFS (0 to 3), also passed to difficultyBreakdown and
    * DungeonDifficultyColors.colorForId.
    */
   private int selectedDifficulty = 0;
   private static final String[] DIFFS = new String[]{"Normal", "Hard", "Elite", "Legendary"};
   /**
    * Number of filled slots in the parallel dungeon arrays below; the loops in drawFinder index
    * the 8-slot arrays up to this count, so it needs to stay within 8.
    */
   public int dungeonCount;
   public int[] dungeonIds = new int[8];
   public String[] dungeonNames = new String[8];
   public int[] npcCounts = new int[8];
   /**
    * The NPC tables are indexed [dungeon slot][NPC slot], with up to 16 NPCs per dungeon and
    * npcCounts giving how many are filled.
    */
   public int[][] npcIds = new int[8][16];
   public String[][] npcNames = new String[8][16];
   public int[][] npcLevels = new int[8][16];
   public boolean[][] npcBoss = new boolean[8][16];
   public String[][] npcDrops = new String[8][16];
   public int[] dungeonCompletions = new int[8];
   public boolean catalogLoaded;
   /**
    * Set to 0 for idle, 1 for queued (queuePosOrSecs is the position) and 2 for starting
    * (queuePosOrSecs is seconds left); it drives the banner and the Queue/Leave Q button, and it
    * locks the difficulty buttons.
    */
   public int queueMode;
   public int queuePosOrSecs;
   public String queueLabel = "";
   /**
    * One-shot flags set by clicks and cleared by the matching consume method.
    */
   private boolean requestCatalog;
   private boolean requestQueue;
   private boolean requestCancel;
   private boolean requestOpenParty;
   /**
    * Index of the first NPC row shown; it is reset on open and when the dungeon changes, and
    * clamped on every draw.
    */
   private int scroll;

   /**
    * Clears requestCatalog so a stale request cannot fire; the catalog is requested again only
    * after a mode is picked.
    */
   public void open() {
      this.visible = true;
      this.groupMode = -1;
      this.requestCatalog = false;
      this.scroll = 0;
   }

   /**
    * Drops pending queue, cancel and party requests so they cannot act after the window is hidden.
    */
   public void close() {
      this.visible = false;
      this.requestQueue = false;
      this.requestCancel = false;
      this.requestOpenParty = false;
   }

   /**
    * A null label becomes "", and mode 0 always blanks the label whatever was passed.
    */
   public void setQueueStatus(int mode, int posOrSecs, String label) {
      this.queueMode = mode;
      this.queuePosOrSecs = posOrSecs;
      this.queueLabel = label == null ? "" : label;
      if (mode == 0) {
         this.queueLabel = "";
      }
   }

   public int getGroupMode() {
      return this.groupMode;
   }

   /**
    * Returns true once per Solo or Party click, then false until the flag is set again; the other
    * consume methods follow the same pattern.
    */
   public boolean consumeCatalogRequest() {
      if (!this.requestCatalog) {
         return false;
      } else {
         this.requestCatalog = false;
         return true;
      }
   }

   public boolean consumeQueueRequest() {
      if (!this.requestQueue) {
         return false;
      } else {
         this.requestQueue = false;
         return true;
      }
   }

   public boolean consumeCancelRequest() {
      if (!this.requestCancel) {
         return false;
      } else {
         this.requestCancel = false;
         return true;
      }
   }

   public boolean consumeOpenParty() {
      if (!this.requestOpenParty) {
         return false;
      } else {
         this.requestOpenParty = false;
         return true;
      }
   }

   /**
    * Returns 0 when the slot is out of range, for example with dungeonCount 0.
    */
   public int getSelectedDungeonId() {
      return this.selectedDungeon >= 0 && this.selectedDungeon < this.dungeonCount ? this.dungeonIds[this.selectedDungeon] : 0;
   }

   public int getSelectedDifficulty() {
      return this.selectedDifficulty;
   }

   /**
    * Any error while drawing is printed and swallowed, and the frame reports no click used.
    */
   public boolean draw(GameImage g, int mouseX, int mouseY, int mouseButtonClick) {
      if (!this.visible) {
         return false;
      } else {
         try {
            return this.drawInner(g, mouseX, mouseY, mouseButtonClick);
         } catch (Throwable t) {
            System.out.println("DungeonFinderGui.draw: " + t);
            t.printStackTrace();
            return false;
         }
      }
   }

   /**
    * The window sits at a fixed screen position, and only button value 1 counts as a click.
    */
   private boolean drawInner(GameImage g, int mouseX, int mouseY, int mouseButtonClick) {
      int x = 26;
      int y = 20;
      boolean clicked = mouseButtonClick == 1;
      g.drawBox(x, y, W, TITLE_H, COL_TITLE);
      g.drawBoxAlpha(x, y + TITLE_H, W, H - TITLE_H, COL_BODY, 210);
      g.drawBoxEdge(x, y, W, H, COL_EDGE);
      g.drawString("Dungeon Finder", x + 6, y + 11, 1, COL_GOLD);
      int closeCol = 0xFFFFFF;
      // The close hot zone is the rightmost 28 px of the title bar.
      if (mouseX > x + W - 28 && mouseY >= y && mouseX < x + W && mouseY < y + TITLE_H) {
         closeCol = 0xFF4040;
      }

      g.drawBoxTextRight("X", x + W - 4, y + 11, 1, closeCol);
      // Close is tested before either screen, so a click there wins over anything beneath it.
      if (clicked && mouseX > x + W - 28 && mouseY >= y && mouseX < x + W && mouseY < y + TITLE_H) {
         this.close();
         return true;
      } else if (this.groupMode < 0) {
         return this.drawModeSelect(g, x, y, mouseX, mouseY, clicked);
      } else {
         return this.drawFinder(g, x, y, mouseX, mouseY, clicked);
      }
   }

   private boolean drawModeSelect(GameImage g, int x, int y, int mouseX, int mouseY, boolean clicked) {
      g.drawString("How do you want to enter?", x + 20, y + 50, 1, COL_GOLD);
      g.drawString("Solo queues alone. Party uses your party roster.", x + 20, y + 68, 0, COL_MUTED);
      int bx = x + 40;
      int by = y + 110;
      int bw = 160;
      int bh = 50;
      // The two buttons sit side by side with a 30 px gap: Solo spans x+40 to x+200 and Party
      // spans x+230 to x+390.
      boolean soloH = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
      boolean partyH = mouseX >= bx + bw + 30 && mouseX < bx + bw * 2 + 30 && mouseY >= by && mouseY < by + bh;
      g.drawBoxAlpha(bx, by, bw, bh, soloH ? 0x505040 : 0x404040, 220);
      g.drawBoxEdge(bx, by, bw, bh, soloH ? 0xFFFF00 : COL_EDGE);
      g.drawText("Solo", bx + bw / 2, by + 30, 1, 0xFFFFFF);
      g.drawBoxAlpha(bx + bw + 30, by, bw, bh, partyH ? 0x505040 : 0x404040, 220);
      g.drawBoxEdge(bx + bw + 30, by, bw, bh, partyH ? 0xFFFF00 : COL_EDGE);
      g.drawText("Party", bx + bw + 30 + bw / 2, by + 30, 1, 0xFFFFFF);
      // Picking a mode both switches to the finder screen and raises the catalog request.
      if (clicked && soloH) {
         this.groupMode = 0;
         this.requestCatalog = true;
         return true;
      } else if (clicked && partyH) {
         this.groupMode = 1;
         this.requestCatalog = true;
         return true;
      } else {
         return false;
      }
   }

   private boolean drawFinder(GameImage g, int x, int y, int mouseX, int mouseY, boolean clicked) {
      String modeLabel = this.groupMode == 1 ? "Party" : "Solo";
      g.drawString(modeLabel, x + W - 60, y + 11, 0, COL_MUTED);
      // The Back hot zone spans x+W-120 to x+W-70 in the title bar; going back leaves the catalog
      // and queue state untouched.
      boolean backH = mouseX >= x + W - 120 && mouseX < x + W - 70 && mouseY >= y && mouseY < y + TITLE_H;
      g.drawString(backH ? "@yel@Back" : "Back", x + W - 110, y + 11, 0, backH ? 0xFFFF00 : COL_MUTED);
      if (clicked && backH) {
         this.groupMode = -1;
         return true;
      } else {
         int listX = x + 8;
         int listY = y + TITLE_H + 6;
         int listW = 110;
         int listH = 238;
         g.drawBoxAlpha(listX, listY, listW, listH, COL_PANEL, 180);
         g.drawBoxEdge(listX, listY, listW, listH, COL_EDGE);
         g.drawString("Dungeons", listX + 6, listY + 12, 1, COL_GOLD);
         if (!this.catalogLoaded) {
            g.drawString("Loading...", listX + 6, listY + 30, 1, COL_MUTED);
         } else {
            for(int i = 0; i < this.dungeonCount; ++i) {
               // Rows are 18 px apart and 16 px tall, so the hover test leaves a 2 px gap between
               // rows.
               int rowY = listY + 20 + i * 18;
               boolean sel = i == this.selectedDungeon;
               boolean hover = mouseX >= listX && mouseX < listX + listW && mouseY >= rowY && mouseY < rowY + 16;
               if (sel) {
                  g.drawBoxAlpha(listX + 2, rowY, listW - 4, 16, 0x3A3428, 200);
               }

               String name = this.dungeonNames[i];
               g.drawString(name == null ? "?" : name, listX + 6, rowY + 12, 1, !hover && !sel ? 0xFFFFFF : 0xFFFF00);
               if (clicked && hover) {
                  // Changing the dungeon resets scroll so its NPC list starts at the top.
                  this.selectedDungeon = i;
                  this.scroll = 0;
                  return true;
               }
            }
         }

         int detailX = listX + listW + 8;
         // With W 460 and listW 110 this is 326 px, starting at x+126.
         int detailW = W - listW - 24;
         g.drawBoxAlpha(detailX, listY, detailW, listH, COL_PANEL, 180);
         g.drawBoxEdge(detailX, listY, detailW, listH, COL_EDGE);
         // Party mode puts the Open Party button at the top of the details panel, which pushes the
         // details down to listY+48 instead of listY+12.
         if (this.groupMode == 1) {
            g.drawString("Party mode: invite players first.", detailX + 6, listY + 12, 0, COL_GOLD);
            boolean partyBtn = mouseX >= detailX + 6 && mouseX < detailX + 120 && mouseY >= listY + 20 && mouseY < listY + 38;
            g.drawBoxAlpha(detailX + 6, listY + 20, 114, 18, partyBtn ? 0x406040 : 0x304030, 220);
            g.drawText("Open Party", detailX + 63, listY + 33, 1, 0xFFFFFF);
            if (clicked && partyBtn) {
               this.requestOpenParty = true;
               return true;
            }
         }

         if (this.catalogLoaded && this.dungeonCount > 0) {
            int di = this.selectedDungeon;
            // An out-of-range selection falls back to slot 0 for display only; selectedDungeon
            // itself is not changed.
            if (di < 0 || di >= this.dungeonCount) {
               di = 0;
            }

            int py = this.groupMode == 1 ? listY + 48 : listY + 12;
            String dName = this.dungeonNames[di];
            g.drawString(dName == null ? "Dungeon" : dName, detailX + 6, py, 1, COL_GOLD);
            g.drawString("Completed: " + this.dungeonCompletions[di], detailX + 6, py + 12, 0, COL_GOLD);
            py += 26;
            String[] breakdown = difficultyBreakdown(this.selectedDifficulty);
            int theme = DungeonDifficultyColors.colorForId(this.selectedDifficulty);

            for(int i = 0; i < breakdown.length; ++i) {
               g.drawString(breakdown[i], detailX + 6, py, 0, i == 0 ? theme : 0xFFFFFF);
               py += 11;
            }

            g.drawString("NPCs / drops (scroll)", detailX + 6, py + 2, 1, COL_MUTED);
            int npcTop = py + 8;
            int rowH = 22;
            // difficultyBreakdown always yields 5 lines. In solo mode npcTop is y+121 and the
            // panel bottom is y+258, so (258-121-2)/22 gives 6 rows; in party mode npcTop is
            // y+157, giving 4 rows. At least one row is always allowed.
            int maxRows = Math.max(1, (listY + listH - npcTop - 2) / rowH);
            int count = this.npcCounts[di];
            // A negative count is treated as no NPCs.
            if (count < 0) {
               count = 0;
            }

            // Keeps scroll within the last full page; for example, with 10 NPCs and 6 rows the
            // maximum is 4. This also corrects scroll after the count shrinks.
            if (this.scroll > Math.max(0, count - maxRows)) {
               this.scroll = Math.max(0, count - maxRows);
            }

            for(int i = 0; i < maxRows && this.scroll + i < count; ++i) {
               int idx = this.scroll + i;
               int rowY = npcTop + i * rowH;
               String prefix = this.npcBoss[di][idx] ? "Boss " : "";
               String nName = this.npcNames[di][idx];
               if (nName == null) {
                  nName = "NPC";
               }

               g.drawString(prefix + nName + " (lvl " + this.npcLevels[di][idx] + ")", detailX + 6, rowY + 9, 1, 0xFFFFFF);
               String drops = this.npcDrops[di][idx];
               // Drop text longer than 42 characters is cut to its first 41 characters plus "...".
               if (drops != null && drops.length() > 42) {
                  drops = drops.substring(0, 41) + "...";
               }

               g.drawString(drops == null ? "" : drops, detailX + 6, rowY + 18, 0, COL_MUTED);
            }

            // A click in the upper half of the NPC area scrolls up one row and a click in the
            // lower half scrolls down one; the click is used even when scroll is already at its
            // limit.
            if (clicked && mouseX >= detailX && mouseX < detailX + detailW && mouseY >= npcTop && mouseY < listY + listH) {
               if (mouseY < npcTop + (listY + listH - npcTop) / 2) {
                  if (this.scroll > 0) {
                     --this.scroll;
                  }
               } else if (this.scroll < Math.max(0, count - maxRows)) {
                  ++this.scroll;
               }

               return true;
            }
         }

         // The banner sits 50 px above the bottom edge and is drawn only in modes 1 and 2.
         int bannerY = y + H - 50;
         if (this.queueMode == 1) {
            g.drawBoxAlpha(x + 8, bannerY, W - 16, 14, 0x403010, 220);
            g.drawString("QUEUED #" + this.queuePosOrSecs + " - " + safe(this.queueLabel), x + 12, bannerY + 11, 1, 0xFFE080);
         } else if (this.queueMode == 2) {
            g.drawBoxAlpha(x + 8, bannerY, W - 16, 14, 0x104010, 220);
            g.drawString("STARTING in " + this.queuePosOrSecs + "s - " + safe(this.queueLabel), x + 12, bannerY + 11, 1, 0x80FF80);
         }

         int btnY = y + H - 32;
         int diffW = 72;

         for(int i = 0; i < DIFFS.length; ++i) {
            // The buttons are 72 px wide with 4 px gaps, so they start at x+8, x+84, x+160 and
            // x+236.
            int bx = x + 8 + i * (diffW + 4);
            boolean sel = this.selectedDifficulty == i;
            boolean hover = mouseX >= bx && mouseX < bx + diffW && mouseY >= btnY && mouseY < btnY + 18;
            int theme = DungeonDifficultyColors.colorForId(i);
            g.drawBoxAlpha(bx, btnY, diffW, 18, sel ? 0x505040 : (hover ? 0x606060 : 0x404040), 210);
            g.drawBoxEdge(bx, btnY, diffW, 18, !sel && !hover ? COL_EDGE : theme);
            g.drawText(DIFFS[i], bx + diffW / 2, btnY + 13, 0, theme);
            // The difficulty cannot be changed while queued or starting, though hover colours
            // still show.
            if (clicked && hover && this.queueMode == 0) {
               this.selectedDifficulty = i;
               return true;
            }
         }

         int qW = 70;
         // qX is x+382, and the Cancel button to its left starts at x+324.
         int qX = x + W - qW - 8;
         boolean queued = this.queueMode == 1 || this.queueMode == 2;
         boolean qHover = mouseX >= qX && mouseX < qX + qW && mouseY >= btnY && mouseY < btnY + 18;
         // While queued or starting, the same button shows Leave Q and raises the same cancel
         // request as the Cancel button.
         if (queued) {
            g.drawBoxAlpha(qX, btnY, qW, 18, qHover ? 0x604040 : 0x403030, 210);
            g.drawBoxEdge(qX, btnY, qW, 18, qHover ? 0xFFFF00 : 0xA06060);
            g.drawText("Leave Q", qX + qW / 2, btnY + 13, 1, 0xFFFFFF);
            if (clicked && qHover) {
               this.requestCancel = true;
               return true;
            }
         } else {
            g.drawBoxAlpha(qX, btnY, qW, 18, qHover ? 0x406040 : 0x304030, 210);
            g.drawBoxEdge(qX, btnY, qW, 18, qHover ? 0xFFFF00 : 0x60A060);
            g.drawText("Queue", qX + qW / 2, btnY + 13, 1, 0xFFFFFF);
            if (clicked && qHover) {
               this.requestQueue = true;
               return true;
            }
         }

         int cW = 54;
         int cX = qX - cW - 4;
         boolean cHover = mouseX >= cX && mouseX < cX + cW && mouseY >= btnY && mouseY < btnY + 18;
         g.drawBoxAlpha(cX, btnY, cW, 18, cHover ? 0x604040 : 0x403030, 210);
         g.drawBoxEdge(cX, btnY, cW, 18, cHover ? 0xFFFF00 : 0xA06060);
         g.drawText("Cancel", cX + cW / 2, btnY + 13, 0, 0xFFFFFF);
         // Cancel is drawn and works in every queue mode.
         if (clicked && cHover) {
            this.requestCancel = true;
            return true;
         } else {
            return false;
         }
      }
   }

   private static String safe(String s) {
      return s == null ? "" : s;
   }

   /**
    * Builds a fixed per-difficulty summary; any value other than 1, 2 or 3 falls through to the
    * Normal values. It always returns 5 lines, and the minimum-party note appears only when
    * minParty is above 1.
    */
   private static String[] difficultyBreakdown(int diff) {
      int hp = 1250;
      int att = 285;
      int str = 100;
      int def = 150;
      double castM = 1.0D;
      double xpM = 1.0D;
      int bonusPct = 50;
      int tokens = 5;
      int castAtt = 5;
      int castMs = 5000;
      int minParty = 1;
      int rolls = 2;
      String name = "Normal";
      if (diff == 1) {
         name = "Hard";
         hp = 2000;
         att = 300;
         str = 125;
         def = 160;
         castM = 1.25D;
         xpM = 2.0D;
         bonusPct = 100;
         tokens = 15;
         castAtt = 3;
         castMs = 3000;
         rolls = 4;
      } else if (diff == 2) {
         name = "Elite";
         hp = 2500;
         att = 350;
         str = 175;
         def = 175;
         castM = 2.0D;
         xpM = 3.0D;
         bonusPct = 300;
         tokens = 30;
         castAtt = 2;
         castMs = 2000;
         minParty = 2;
         rolls = 6;
      } else if (diff == 3) {
         name = "Legendary";
         hp = 3000;
         att = 450;
         str = 250;
         def = 190;
         castM = 3.0D;
         xpM = 5.0D;
         bonusPct = 500;
         tokens = 50;
         castAtt = 1;
         castMs = 1000;
         minParty = 3;
         rolls = 10;
      }

      // castMs/1000 is integer division into whole seconds, so 3000 becomes 3.
      return new String[]{"Bandos - " + name + (minParty > 1 ? " (min party " + minParty + ")" : ""), "HP " + hp + "  Att " + att + "  Str " + str + "  Def " + def, "Cast every " + castMs / 1000 + "s / " + castAtt + " hit(s)  Cast power x" + trimMult(castM), "Kill XP x" + trimMult(xpM) + "  End bonus +" + bonusPct + "%  Tokens " + tokens, "Loot: " + rolls + " Bandos rolls split by party size"};
   }

   private static String trimMult(double m) {
      // A value within 0.01 of a whole number prints as an integer, so 2.0 gives "2" while 1.25
      // stays "1.25".
      return Math.abs(m - Math.rint(m)) < 0.01D ? String.valueOf((int)Math.rint(m)) : String.valueOf(m);
   }
}
