/*
 * Handle that checks release state: ReleasableImpl throws once its released flag has been set.
 */
package util.pool;

public abstract class Releasable {
   public abstract void release();

   public static class ReleasableImpl extends Releasable {
      /**
       * Volatile, so a value written by the pool on one thread is seen by release() on another.
       */
      public volatile boolean released;

      public ReleasableImpl(){
      }

      // Throws if the object has already been released.
      @Override
      public void release(){
         if (this.released) {
            throw new IllegalStateException("Already released");
         }
      }
   }
}
