package oracle.spatial.network.nfe.vis.maps.core;

import javax.swing.Timer;

/**
 * The loop that drives a <code>MapCanvas</code>: on every tick, on the Swing event thread, it
 * calls <code>MapCanvas.update</code> with the milliseconds since the previous tick and repaints
 * the canvas.
 */
public class CoreLoop {

  /** Milliseconds between ticks. */
  private static final int PERIOD = 50;

  private final MapCanvas canvas;

  private final Timer timer;

  private long lastTick;

  public CoreLoop(MapCanvas canvas) {
    this.canvas = canvas;
    // A Swing timer, so tick runs on the event thread with the canvas.
    timer = new Timer(PERIOD, e -> tick());
  }

  /** Starts the loop; does nothing while it is already running. */
  public void start() {
    if (!timer.isRunning()) {
      // Reset on each start, so the first tick after a stop does not count the stopped time.
      lastTick = System.currentTimeMillis();
      timer.start();
    }
  }

  /** Stops the loop until the next start. */
  public void stop() {
    timer.stop();
  }

  private void tick() {
    long now = System.currentTimeMillis();
    // Wall-clock time, which exceeds PERIOD when the event thread is busy.
    canvas.update(now - lastTick);
    lastTick = now;
    canvas.repaint();
  }
}
