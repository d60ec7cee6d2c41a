/*
 * Empty marker interface; implementers provide no methods.
 */
package app.listeners;

public interface Tag {
}
