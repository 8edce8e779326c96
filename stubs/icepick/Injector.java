// Stand-in for the icepick library (frankiesardo:icepick), which is not served: the base of the
// generated "$$Icepick" savers (Object) and the Helper they use to read and write Bundle entries
// under keys prefixed with the saver's class name.
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class Injector {

    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class Helper {
        private final String mBaseKey;

        /**
         * The bundlers map holds custom savers; the savers in this app declare none.
         */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            mBaseKey = baseKey;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(mBaseKey + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(mBaseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(mBaseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(mBaseKey + key, value);
        }

        public Serializable getSerializable(Bundle state, String key) {
            return state.getSerializable(mBaseKey + key);
        }

        public void putSerializable(Bundle state, String key, Serializable value) {
            state.putSerializable(mBaseKey + key, value);
        }
    }
}
