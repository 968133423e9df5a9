/*
 * Callback that receives one event of type T.
 */
package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T event);
}
