// Stand-in for the icepick library (frankiesardo:icepick), which is not served: the interface of
// a custom saver for one field type.
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
