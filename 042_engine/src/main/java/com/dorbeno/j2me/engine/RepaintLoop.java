package com.dorbeno.j2me.engine;

/**
 * Repaints the canvas every 200 ms while the engine state is below 4.
 */
final class RepaintLoop implements Runnable
{
    /** The canvas. */
    private final GameCanvas canvas;

    /**
     * Instantiates a new repaint loop.
     *
     * @param canvas the canvas
     */
    RepaintLoop(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Run thread.
     */
    public final void run()
    {
        try
        {
            while (Engine.getState() < 4)
            {
                ++GameCanvas.repaintCount;
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                Thread.sleep(200L);
            }

            System.gc();
        }
        catch (Exception ex)
        {
            System.out.println("---> Exception Caught:" + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
