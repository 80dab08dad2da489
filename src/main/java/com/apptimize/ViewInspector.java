/*
 * Keeps a registry of property bindings keyed by target class name and then by property name, and
 * hooks each binding's method so that calls reach a Controller. register only stores a binding,
 * while registerAndBind also resolves the binding's method and hooks it through applyBinding,
 * which happens only after setCallback has supplied a controller. find and collectViewData both
 * walk from a view's class up through its superclasses, so a binding registered on a base class
 * also covers its subclasses. find returns the nearest match; collectViewData turns every binding
 * at every level into JSON and logs failures instead of throwing them.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewInspector {
    public final static String logTag = ViewInspector.class.getSimpleName();

    /**
     * The outer key is the class's fully qualified name from getName(); a later binding with the
     * same class and name replaces the earlier one.
     */
    private final Map<String, // name of target class
        Map<String, // name of property on target
            ViewPropertyBinding<?,?,?> // binding
            >> registry = new HashMap<>();

    /**
     * Null until setCallback is called; while it is null, applyBinding logs an error and hooks
     * nothing.
     */
    private Controller callback;

    /**
     * Log message and format-string table, filled by the static block when the class is
     * initialised.
     */
    private final static String[] strings = new String[8];
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking of the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by position, i % 5, and the XOR below undoes
            // itself.
            switch (i % 5) {
                case 0: key = 0x0051; break;
                case 1: key = 0x0003; break;
                case 2: key = 0x006e; break;
                case 3: key = 0x005d; break;
                default: key = 0x006f; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Logs an error when the binding converts to Drawable, Renderable or a subtype of either and
     * TypeUtil.isValid rejects its name; registration continues either way.
     */
    private static void warnUnsupported(ViewPropertyBinding<?,?,?> binding) {
        Class c = binding.getConverter().getTargetType();
        if ((Drawable.class.isAssignableFrom(c) || Renderable.class.isAssignableFrom(c))
                && !TypeUtil.isValid(binding.getName())) {
            ApptimizeLogger.error(logTag, strings[6] + binding.getName() + strings[7]);
        }
    }

    /**
     * Stores the binding without hooking any method and returns it for chaining.
     */
    public ViewPropertyBinding register(ViewPropertyBinding<?,?,?> binding) {
        String targetName = binding.getProperty().getTargetClass().getName();

        warnUnsupported(binding);

        // The inner map is created when the first binding for a class arrives.
        if (!registry.containsKey(targetName)) {
            registry .put(targetName, new HashMap<String, ViewPropertyBinding<?,?,?>>());
        }

        registry.get(targetName).put(binding.getName(), binding);

        return binding;
    }

    /**
     * Three outcomes: a null method gets only a debug log; with a controller set, the method is
     * hooked and recorded on the binding; otherwise an error is logged and the binding stays
     * unattached.
     */
    private void applyBinding(ViewPropertyBinding<?,?,?> binding, Method methodToPatch) {
        if (methodToPatch == null) {
            ApptimizeLogger.debugLocal(logTag, strings[1] + binding);
        }
        else if (callback != null) {
            // Each hook gets its own listener carrying the controller, the binding and the method.
            MethodHookRegistry.hook(methodToPatch,
                    new MethodListener(callback, binding, methodToPatch));

            binding.addMethod(methodToPatch);
        }
        else {
            ApptimizeLogger.error(logTag, strings[2]);
        }
    }

    public <S, T, V> ViewPropertyBinding<S, T, V> registerAndBind(ViewPropertyBinding<S, T, V> binding) {
        // register runs first, so the binding can still be found by find even when findMethod
        // throws NoSuchMethodException, which is only logged as a warning.
        register(binding);
        try {
            applyBinding(binding, binding.getProperty().findMethod());
        }
        catch (NoSuchMethodException e) {
            ApptimizeLogger.warningThrowable(logTag, strings[0] + binding.getName(), e);
        }

        return binding;
    }

    /**
     * For callers that already have the method; the registry is not touched, so the binding must
     * be registered separately to be found.
     */
    public void bindMethod(ViewPropertyBinding<?,?,?> binding, Method method) {
        applyBinding(binding, method);
    }

    public ViewPropertyBinding<?,?,?> find(Object target, String name) {
        return findInHierarchy(target.getClass(), name);
    }

    /**
     * Climbs from clazz through its superclasses and returns the first binding registered under
     * name, or null once the climb passes the top class. Example: a subclass with no entry of its
     * own gets its base class's binding. Interfaces are not searched.
     */
    private ViewPropertyBinding<?,?,?> findInHierarchy(Class<?> clazz, String name) {
        if (clazz == null) {
            return null;
        }
        Map<String, ?> viewMappings = registry.get(clazz.getName());
        if (viewMappings != null && viewMappings.containsKey(name)) {
            @SuppressWarnings("unchecked")
            Map<String, ViewPropertyBinding<?,?,?>> viewMappingsTyped
                    = (Map<String, ViewPropertyBinding<?,?,?>>)viewMappings;
            return viewMappingsTyped.get(name);
        }
        return findInHierarchy(clazz.getSuperclass(), name);
    }

    /**
     * Collects JSON from the bindings registered for the view's class and then from each
     * superclass, most specific level first; within one level the order follows HashMap iteration,
     * which is unspecified.
     */
    public JSONArray collectViewData(View view) {
        Class<?> clazz = view.getClass();

        JSONArray array = new JSONArray();

        while(clazz != null) {
            Map<String, ?> viewMappings = registry.get(clazz.getName());

            if(viewMappings != null) {

                @SuppressWarnings("unchecked")
                Map<String, ViewPropertyBinding<?,?,?>> typesViewMappings =
                        (Map<String, ViewPropertyBinding<?,?,?>>) viewMappings;

                for(ViewPropertyBinding<?, ?, ?> binding : typesViewMappings.values()) {
                    try {
                        JSONObject o = binding.toJson(view);
                        // A null result is logged at info level and left out of the array.
                        if (o != null) {
                            array.put(o);
                        }
                        else {
                            ApptimizeLogger.info(logTag,
                                    String.format(strings[4], binding.getName(), view));
                        }
                    }
                    catch(JSONException e) {
                        ApptimizeLogger.infoThrowable(logTag,
                                String.format(strings[3], binding.getName(), view), e);
                    }
                    catch(BindingException e) {
                        // A DrawableBindingException is logged only when SdkConstants.throttled is
                        // true; all other binding failures are always logged at debug level.
                        if (!(e instanceof DrawableBindingException) || SdkConstants.throttled) {
                            ApptimizeLogger.debugThrowable(logTag,
                                    String.format(strings[5], binding.getName(), view), e);
                        }
                    }
                }
            }

            // Moves up one level; the loop ends after the top class, whose superclass is null.
            clazz = clazz.getSuperclass();
        }

        return array;
    }

    /**
     * Must be called before registerAndBind or bindMethod for hooks to be installed; bindings
     * applied earlier are not applied again here.
     */
    public void setCallback(Controller cb) {
        callback = cb;
    }

    // The view controller: the main-thread queue and where a bound setter call is reported.
    public interface Controller {
        EventDispatcher getDispatcher();

        void onMethodInvoked(Object target, ViewPropertyBinding<?,?,?> binding, Method method);
    }
}
