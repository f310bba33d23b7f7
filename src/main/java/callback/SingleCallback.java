/*
 * A one-value callback, used for permission counts and deleted picker items.
 */
package callback;

public interface SingleCallback<T> {
    void invoke(T value);
}
