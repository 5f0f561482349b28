/*
 * Moves a target widget in a straight line by (deltaX, deltaY) over duration milliseconds after a
 * delay, starting from the position the target had when the tween was built. update is called
 * repeatedly; once time runs out it runs the finish action, removes itself from the engine's
 * effects and snaps the target to the end position.
 */
package unnamed;

public final class Tween {
   public long startTime;
   public int duration;
   public int delay;
   public Widget target;
   /**
    * Action id passed to the engine on completion; zero or less means no action.
    */
   public int onFinish;
   public int startX;
   public int startY;
   public int deltaX;
   public int deltaY;

   public Tween(int delay, int duration, Widget target, int onFinish, int deltaX, int deltaY) {
      this.delay = delay;
      this.duration = duration;
      this.startTime = System.currentTimeMillis();
      this.target = target;
      this.onFinish = onFinish;
      this.startX = this.target.bounds.x;
      this.startY = this.target.bounds.y;
      this.deltaX = deltaX;
      this.deltaY = deltaY;
   }

   public final void update() {
      int elapsed;
      if((elapsed = (int)(System.currentTimeMillis() - this.startTime) - this.delay) > this.duration) {
         if(this.onFinish > 0) {
            GameEngine.instance.handleAction(this.onFinish);
         }

         GameEngine.removeEffect(this);
         this.target.bounds.x = (short)(this.startX + this.deltaX);
         this.target.bounds.y = (short)(this.startY + this.deltaY);
      } else {
         // During the delay elapsed is at most zero and the target stays put; at elapsed 100 of
         // duration 400 with deltaX 100 it sits 25 px along.
         if(elapsed > 0) {
            this.target.bounds.x = (short)(this.startX + elapsed * this.deltaX / this.duration);
            this.target.bounds.y = (short)(this.startY + elapsed * this.deltaY / this.duration);
         }

      }
   }

   // progress as 16.16 fixed point in [0, 65536]
   public final int getProgress() {
      int elapsed;
      if((elapsed = (int)(System.currentTimeMillis() - this.startTime) - this.delay) > this.duration) {
         return 65536;
      } else if(elapsed > 0) {
         // Elapsed 200 of 400 gives (200 << 16) / 400 = 32768, one half; a zero duration never
         // reaches this division, since any positive elapsed exceeds it.
         return (elapsed < 0?-(-elapsed << 16):elapsed << 16) / this.duration;
      } else {
         return 0;
      }
   }
}
