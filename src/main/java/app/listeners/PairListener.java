/*
 * Callback contract reporting two integers: a present count and a total.
 */
package app.listeners;

public interface PairListener {
    void onValues(int present,int total);
}
