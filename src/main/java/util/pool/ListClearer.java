/*
 * Resetter for list pools that empties each list before it goes back to the pool.
 */
package util.pool;

import java.util.List;

public class ListClearer implements FactoryPools.Resetter {
   public ListClearer() {
   }

   @Override
   public void reset(Object object) {
      ((List)object).clear();
   }
}
