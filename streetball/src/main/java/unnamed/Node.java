/*
 * Tree of named nodes whose absolute positions come from parent offsets, with visibility checked
 * against a node and its direct parent only.
 */
package unnamed;

public final class Node
{
   public boolean active;
   
   // A node counts as visible only while it and its parent are active.
   public final boolean isVisible()
   {
      if (this.active && (this.parent == null || this.parent.active))
         return true;
      
      return false;
   }
   
   public Node(String aName, int kids)
   {
      this.active = true;
      this.name = aName;
      this.childCount = kids;
      if (kids > 0)
      {
         this.children = new Node[kids];
      }
   }
   
   /**
    * Absolute position is the given parent position plus this node's offset, pushed down
    * recursively; offset (5, 3) under (10, 10) gives (15, 13). All childCount slots must hold a
    * node.
    */
   public final void updatePosition(int x, int y)
   {
      this.absoluteX = x + this.offsetX;
      this.absoluteY = y + this.offsetY;
      for (int i = 0; i < this.childCount; i++)
      {
         this.children[i].updatePosition(this.absoluteX, this.absoluteY);
      }
   }
   
   public String name;
   public Node parent;
   public int childCount;
   public Node[] children;
   public int offsetX;
   public int offsetY;
   public int absoluteX;
   public int absoluteY;
}
