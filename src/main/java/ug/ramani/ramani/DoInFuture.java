/*
 * Callback type whose onComplete receives the result of deferred work.
 */
package ug.ramani.ramani;

public abstract class DoInFuture {
    abstract void onComplete(Object obj);
}
