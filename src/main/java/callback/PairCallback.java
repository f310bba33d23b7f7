/*
 * A two-value callback; DownloadHelper passes percent and whether size is known.
 */
package callback;

public interface PairCallback<A, B> {
    void invoke(A first, B second);
}
