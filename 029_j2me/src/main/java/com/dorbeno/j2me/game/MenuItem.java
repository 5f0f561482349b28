package com.dorbeno.j2me.game;

/**
 * Holds a menu position; the table argument is not stored and label is left unset.
 */
final class MenuItem {
   public MenuItem(SlotTable sl, int index) {
      this.index = index;
   }
   public int index;
   public String label;
}
