package util.pool;

import android.util.Log;

import java.util.List;

/**
 * Wraps a pool so that objects are made on demand, reset when they are handed back, and have their
 * Poolable release flag kept in step.
 */
public final class FactoryPools {
   /**
    * Used when pooled objects need no clearing before reuse.
    */
   public static final FactoryPools.Resetter<Object> NO_OP_RESETTER = new FactoryPools.Resetter<Object>() {
      @Override
      public void reset(Object object) {
      }
   };

   /**
    * The size goes to the wrapped pool unchanged, and returned objects are not reset.
    */
   public static <T extends FactoryPools.Poolable> g.h.j.c_2<T> createPool(int size, FactoryPools.Factory<T> factory) {
      g.h.j.e pool = new g.h.j.e(size);
      return wrapPool(pool, factory, (FactoryPools.Resetter<T>) NO_OP_RESETTER);
   }

   public static <T> g.h.j.c_2<List<T>> createListPool() {
      g.h.j.e pool = new g.h.j.e(20);
      // Lists handed back are cleared before they are stored.
      return wrapPool(pool, new ListFactory(), new ListClearer());
   }

   public static <T> g.h.j.c_2<T> wrapPool(g.h.j.c_2<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
      return new FactoryPools.FactoryPool<>(pool, factory, resetter);
   }

   public static final class FactoryPool<T> implements g.h.j.c_2<T> {
      public final FactoryPools.Factory<T> factory;
      public final g.h.j.c_2<T> pool;
      public final FactoryPools.Resetter<T> resetter;

      public FactoryPool(g.h.j.c_2<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter) {
         this.pool = pool;
         this.factory = factory;
         this.resetter = resetter;
      }

      @Override
      public T a() {
         T obj = this.pool.a();
         // On null, the factory makes a fresh object.
         if (obj == null) {
            obj = this.factory.create();
            // Priority 2 is Log.VERBOSE, so this logs only when verbose logging is enabled for the
            // tag.
            if (Log.isLoggable("FactoryPools", 2)) {
               Log.v("FactoryPools", h.a.a.a.a.b("Created new ").append(obj.getClass()).toString());
            }
         }
         // The release flag is cleared on every hand-out. The cast throws ClassCastException if
         // getReleasable() returns any other Releasable subclass.
         if (obj instanceof FactoryPools.Poolable) {
            Poolable poolable = (Poolable)(Object)obj;
            Releasable.ReleasableImpl release = (Releasable.ReleasableImpl)poolable.getReleasable();
            release.released = false;
         }
         return obj;
      }

      @Override
      public boolean a(T obj){
         if(obj instanceof FactoryPools.Poolable){
            Poolable poolable = (Poolable)(Object)obj;
            Releasable.ReleasableImpl release = (Releasable.ReleasableImpl)poolable.getReleasable();
            release.released = true;
         }
         // The flag is set first and the reset runs before storing, so a stored object is already
         // cleared.
         this.resetter.reset(obj);
         return this.pool.a(obj);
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
