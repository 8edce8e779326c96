// Stand-in for the icepick library (frankiesardo:icepick), which is not served: the interface of
// a custom saver for one field type.
package icepick;

public interface Bundler<T> {
}
