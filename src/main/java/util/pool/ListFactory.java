/*
 * Factory that returns a new empty ArrayList on each call.
 */
package util.pool;

import java.util.ArrayList;

public class ListFactory implements FactoryPools.Factory {
   public ListFactory() {
   }

   @Override
   public Object create() {
      return new ArrayList();
   }
}
