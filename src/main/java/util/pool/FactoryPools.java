/*
 * Builds object pools on the AndroidX Pools API. Each pool creates an object whenever the backing
 * pool is empty and runs a resetter on each object before storing it again. FactoryPool wraps a
 * backing pool: acquire takes a pooled object or asks the factory for a new one, and release
 * resets the object and hands it back. For Poolable objects, both steps also update the released
 * flag of the object's ReleasableImpl. createPool uses a no-op resetter, while createListPool
 * keeps up to 20 lists and clears each one on release.
 */
package util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.List;

public final class FactoryPools {
   public static final FactoryPools.Resetter<Object> NO_OP_RESETTER = new FactoryPools.Resetter<Object>() {
      @Override
      public void reset(Object object) {
      }
   };

   /**
    * size is the most idle objects the synchronized pool keeps; once it is full, the backing
    * pool's release returns false and the object is not stored.
    */
   public static <T extends FactoryPools.Poolable> Pools.Pool<T> createPool(int size, FactoryPools.Factory<T> factory) {
      Pools.SynchronizedPool<T> pool = new Pools.SynchronizedPool<>(size);
      return wrapPool(pool, factory, (FactoryPools.Resetter) NO_OP_RESETTER);
   }

   public static <T> Pools.Pool<List<T>> createListPool() {
      Pools.SynchronizedPool<List<T>> pool = new Pools.SynchronizedPool<>(20);
      // Lists come from ListFactory as ArrayLists, and ListClearer empties each one before it is
      // stored again.
      return wrapPool(pool, new ListFactory(), new ListClearer());
   }

   public static <T> Pools.Pool<T> wrapPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
      return new FactoryPools.FactoryPool<>(pool, factory, resetter);
   }

   public static final class FactoryPool<T> implements Pools.Pool<T> {
      public final FactoryPools.Factory<T> factory;
      public final Pools.Pool<T> pool;
      public final FactoryPools.Resetter<T> resetter;

      public FactoryPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
         this.pool = pool;
         this.factory = factory;
         this.resetter = resetter;
      }

      @Override
      public T acquire() {
         T obj = this.pool.acquire();
         if (obj == null) {
            obj = this.factory.create();
            // Level 2 is Log.VERBOSE, so the creation message appears only when verbose logging is
            // enabled for this tag.
            if (Log.isLoggable("FactoryPools", 2)) {
               Log.v("FactoryPools", new StringBuilder("Created new ").append(obj.getClass()).toString());
            }
         }
         if (obj instanceof FactoryPools.Poolable) {
            Poolable poolable = (Poolable)(Object)obj;
            // Casts to ReleasableImpl, so every Poolable must return a ReleasableImpl or this
            // throws ClassCastException.
            Releasable.ReleasableImpl release = (Releasable.ReleasableImpl)poolable.getReleasable();
            // Cleared on every acquire, fresh objects included, so the handle's release() does not
            // throw while the object is in use.
            release.released = false;
         }
         return obj;
      }

      @Override
      public boolean release(T obj){
         if(obj instanceof FactoryPools.Poolable){
            Poolable poolable = (Poolable)(Object)obj;
            Releasable.ReleasableImpl release = (Releasable.ReleasableImpl)poolable.getReleasable();
            // Set before reset and return, so later release() calls on the handle throw
            // IllegalStateException.
            release.released = true;
         }
         this.resetter.reset(obj);
         // Returns the backing pool's result; AndroidX pools throw IllegalStateException if this
         // object is already pooled, after the flag and reset above have already been applied.
         return this.pool.release(obj);
      }
   }

   public interface Factory<T> {
      T create();
   }

   public interface Poolable {
      Releasable getReleasable();
   }

   public interface Resetter<T> {
      void reset(T object);
   }
}
