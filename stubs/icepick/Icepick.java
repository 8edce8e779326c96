// Stand-in for the icepick library (frankiesardo:icepick), which is not served: only the members
// the app calls. Like the real library, it finds the generated "<Class>$$Icepick" saver of the
// target's class (or of its nearest superclass that has one) and lets it write to / read from the
// Bundle.
package icepick;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class Icepick {

    private static final Map<Class<?>, Injector.Object<?>> INJECTORS = new LinkedHashMap<>();

    private static final Injector.Object<Object> NO_OP = new Injector.Object<>();

    private Icepick() {
    }

    @SuppressWarnings("unchecked")
    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = (Injector.Object<T>) getInjector(target.getClass());
        injector.save(target, state);
    }

    @SuppressWarnings("unchecked")
    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = (Injector.Object<T>) getInjector(target.getClass());
        injector.restore(target, state);
    }

    private static synchronized Injector.Object<?> getInjector(Class<?> cls) {
        Injector.Object<?> injector = INJECTORS.get(cls);
        if (injector != null) {
            return injector;
        }
        String clsName = cls.getName();
        if (clsName.startsWith("android.") || clsName.startsWith("androidx.") || clsName.startsWith("java.")) {
            return NO_OP;
        }
        try {
            Class<?> saver = Class.forName(clsName + "$$Icepick");
            injector = (Injector.Object<?>) saver.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            injector = getInjector(cls.getSuperclass());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create the state saver for " + clsName, e);
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
