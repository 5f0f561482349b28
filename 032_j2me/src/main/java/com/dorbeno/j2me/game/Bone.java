/*
 * Node of a bone tree: updatePosition adds each bone's offset to the position passed in and
 * recurses through the first childCount children, which must all be filled. isVisible checks only
 * the bone and its direct parent.
 */
package com.dorbeno.j2me.game;

final class Bone {
  public String name;
  public Bone parent;
  public int childCount;
  public Bone[] children;
  public int offsetX;
  public int offsetY;
  public int absX;
  public int absY;
  public boolean visible = true;

  public final boolean isVisible() {
    if (visible && (parent == null || parent.visible))
      return true;
    return false;
  }

  public Bone(String s, int i) {
    name = s;
    childCount = i;
    if (i > 0)
      children = new Bone[i];
  }

  public final void updatePosition(int i, int j) {
    absX = i + offsetX;
    absY = j + offsetY;
    for (int k = 0; k < childCount; k++)
      children[k].updatePosition(absX, absY);
  }
}
