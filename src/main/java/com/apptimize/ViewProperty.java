/*
 * Derives the setter and getter names from the property name and resolves them by reflection on
 * every call. get invokes the getter, and set passes the setter to MethodHookRegistry. Both turn
 * reflection failures into a BindingException carrying the original exception's text.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// One property of view class V, read and written through its public getter and setter.
public class ViewProperty<T, V> {
    private final Class<V> viewClass;
    private final Class<T> valueType;
    private final String name;

    ViewProperty(Class<V> viewClass, Class<T> valueType, String name) {
        this.viewClass = viewClass;
        this.valueType = valueType;
        this.name = name;
    }

    public Class<V> getViewClass() {
        return viewClass;
    }

    // The class the registry files this property under.
    public Class<?> getTargetClass() {
        return viewClass;
    }

    private String suffix() {
        // Capitalises only the first letter: "alpha" gives setAlpha and getAlpha, and an empty
        // name gives plain set and get.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    // The setter, the method to hook.
    public Method findMethod() throws NoSuchMethodException {
        // getMethod finds public methods, inherited ones included, and needs the exact parameter
        // type; for example, float.class matches a float setter but Float.class does not.
        return viewClass.getMethod("set" + suffix(), valueType);
    }

    private Method findGetter() throws NoSuchMethodException {
        try {
            return viewClass.getMethod("get" + suffix());
        } catch (NoSuchMethodException e) {
            // Falls back to the is-prefix, as for a boolean getter such as isEnabled.
            return viewClass.getMethod("is" + suffix());
        }
    }

    @SuppressWarnings("unchecked")
    public T get(V view) {
        try {
            // The cast is unchecked, so a getter that returns another type fails only where the
            // caller uses T.
            return (T) findGetter().invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new BindingException(e.toString());
        }
    }

    // Calls the setter through MethodHookRegistry, so bound listeners see the call.
    public void set(V view, T value) {
        try {
            MethodHookRegistry.invoke(findMethod(), view, value);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // IllegalArgumentException, for example from a value the setter cannot take, is
            // wrapped the same way.
            throw new BindingException(e.toString());
        }
    }
}
