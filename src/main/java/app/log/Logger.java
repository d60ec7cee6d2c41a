/*
 * Empty marker interface with no methods; DebugLogger implements it.
 */
package app.log;

public interface Logger {
}
