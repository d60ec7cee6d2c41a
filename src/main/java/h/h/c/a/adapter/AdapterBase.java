/*
 * Generic abstract base typed by T, declaring an empty Listener interface.
 */
package h.h.c.a.adapter;

public abstract class AdapterBase<T> {
    
    public interface Listener<T> {
    }

}
