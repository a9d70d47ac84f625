/*
 * Abstract queue that accepts Runnable tasks at the back or the front and reports whether it is
 * busy.
 */
package unnamed;

public abstract class TaskQueue {
   public abstract void enqueue(Runnable task);

   public abstract void enqueueFront(Runnable task);

   public abstract boolean isBusy();
}
