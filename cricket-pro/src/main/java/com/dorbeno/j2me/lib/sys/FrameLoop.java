package com.dorbeno.j2me.lib.sys;

final class FrameLoop implements Runnable {
   private final Application app;

   FrameLoop(Application app) {
      this.app = app;
   }

   /**
    * Runs one tick per pass and queues itself again through callSerially, so the loop stops once
    * Application.destroyed is set.
    */
   public final void run() {
      if(!Application.destroyed) {
         try {
            Thread.yield();
            Thread.sleep(25L);
            Thread.yield();
         } catch (Exception e) {
            ;
         }

         this.app.tick();
         Application.display.callSerially(this);
      }
   }
}
