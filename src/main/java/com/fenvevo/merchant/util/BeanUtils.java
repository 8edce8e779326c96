package com.fenvevo.merchant.util;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies values from a map into a bean through its public setters.
 */
public class BeanUtils {

    private static final Map<Class<?>, Class<?>> BOXED_TYPES = new HashMap<>();

    static {
        BOXED_TYPES.put(boolean.class, Boolean.class);
        BOXED_TYPES.put(int.class, Integer.class);
        BOXED_TYPES.put(long.class, Long.class);
        BOXED_TYPES.put(double.class, Double.class);
        BOXED_TYPES.put(float.class, Float.class);
    }

    /**
     * Each key names a property in snake case: "to_business" is set through setToBusiness. A key
     * is skipped when its value is null or the bean has no public one-argument setter taking the
     * value's type. A setter that throws is logged and the remaining keys are still copied.
     * A null map copies nothing.
     */
    public static void populate(Object bean, Map<String, Object> properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            if (value == null) {
                continue;
            }
            Method setter = findSetter(bean.getClass(), "set" + toCamelCase(property.getKey()), value);
            if (setter == null) {
                continue;
            }
            try {
                setter.invoke(bean, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e("Could not set " + property.getKey() + " on " + bean.getClass().getSimpleName(), e);
            }
        }
    }

    private static Method findSetter(Class<?> beanClass, String name, Object value) {
        for (Method method : beanClass.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                Class<?> type = method.getParameterTypes()[0];
                if (type.isPrimitive()) {
                    type = BOXED_TYPES.get(type);
                }
                if (type != null && type.isInstance(value)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * "card_holder_name" becomes "CardHolderName".
     */
    private static String toCamelCase(String key) {
        StringBuilder name = new StringBuilder();
        for (String part : key.split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return name.toString();
    }
}
