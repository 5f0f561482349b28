package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Canvas;

final class RepaintTask implements Runnable {

  private final GameCanvas canvas;

  RepaintTask(GameCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    try {
      // Keeps repainting every 200 ms during loading until GameController reaches phase 4, then the
      // thread ends.
      while (GameController.getCurrentState() < 4) {
        GameCanvas.tickCount++;
        canvas.repaint();
        canvas.serviceRepaints();
        Thread.sleep(200L);
      }
      System.gc();
      return;
    } catch (Exception ex) {
      System.out.println("---> Exception Caught:" + ex.getMessage());
      ex.printStackTrace();
      return;
    }
  }
}
