/*
 * Binds a named value to a property of an Android view: a value source gives the source type, a
 * converter maps between source and property types, and a view property reads or writes the view.
 * Reading encodes the property value into source form and can turn it into JSON. Writing checks
 * both the value and view types, then decodes and sets, logging failures instead of throwing. A
 * binding can also record reflected methods of the view class, registered through a view
 * inspector.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPropertyBinding<S, T, V> {

    private String name;
    private ValueSource<S> source;
    private BidirectionalConverter<S, T> converter;
    private ViewProperty<T, V> property;
    /**
     * Filled by addMethod and exposed only as a read-only view through getMethods.
     */
    private List<Method> methods = new ArrayList<Method>();

    private static final String[] strings;

    // Decodes the masked string table
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 112;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 13;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Simple class name, used as the tag for every log call here.
     */
    private static final String tag = ViewPropertyBinding.class.getSimpleName();

    private ViewPropertyBinding(String name, ValueSource<S> source,
            BidirectionalConverter<S, T> converter,
            ViewProperty<T, V> property) {
        this.name = name;
        this.source = source;
        this.converter = converter;
        this.property = property;
    }

    public static <S, T, V> ViewPropertyBinding<S, T, V> create(String name, ValueSource<S> source,
            BidirectionalConverter<S, T> converter, ViewProperty<T, V> property) {
        return new ViewPropertyBinding<S,T,V>(name, source, converter, property);
    }

    /**
     * Number bindings convert through a NumberConverter built from the source's number type,
     * giving an Integer on the property side.
     */
    public static <V> ViewPropertyBinding<Number,Integer,V> createNumber(String name,
            NumberSource source,
            ViewProperty<Integer, V> property) {
        return ViewPropertyBinding.<Number,Integer,V>create(name, source, new NumberConverter(source.getNumberType()), property);
    }

    public static <V> ViewPropertyBinding<Number,Integer,V> createNumberForClass(String name,
            NumberSource source,
            Class<V> targetClass) {
        // Builds the property on targetClass under the binding's name, with int as the property
        // type.
        return createNumber(name, source, ViewPropertyFactory.create(targetClass, Integer.TYPE, name));
    }

    public String getName() {
        return name;
    }

    public BidirectionalConverter<S,T> getConverter() {
        return converter;
    }

    public ViewProperty<T,V> getProperty() {
        return property;
    }

    @SuppressWarnings("unchecked")
    public S read(View view) throws JSONException {

        // Checking first reports a wrong view type as a JSONException rather than a
        // ClassCastException from the cast below.
        if (!property.getViewClass().isInstance(view)) {
            throw new JSONException(String.format(
                    strings[0], name, property.getViewClass(), view));
        }

        return converter.encode(property.get(property.getViewClass().cast(view)));
    }

    @SuppressWarnings("unchecked")
    public void write(View view, Object value) {
        try {
            // Fetched once and reused for both the check and the cast below.
            Class<S> sourceType = source.getValueClass();
            try {
                // A null value fails isInstance, so null is reported as a type mismatch and never
                // written.
                if (!sourceType.isInstance(value)) {
                    throw new JSONException(String.format(
                            strings[7], name, source.getValueClass(), value, value == null ? null : value.getClass()));
                }
            } catch (JSONException e) {
                throw e;
            }

            try {
                if (!property.getViewClass().isInstance(view)) {
                    throw new JSONException(String.format(
                            strings[6], name, property.getViewClass(), view));
                }
            } catch (JSONException e) {
                throw e;
            }

            // Decoding happens only after both checks pass, so a mismatched value or view never
            // reaches the converter or the setter.
            property.set(property.getViewClass().cast(view), converter.decode(sourceType.cast(value)));
        } catch (JSONException e) {
            ApptimizeLogger.infoRemoteThrowable(tag, String.format(
                    strings[5], name), e);
        } catch (BindingException e) {
            ApptimizeLogger.infoRemoteThrowable(tag, String.format(
                    strings[4], name), e);
        }
    }

    public JSONObject toJson(View view) throws JSONException {
        S value = read(view);
        // A null read produces null instead of a JSON object, so callers must handle the missing
        // value.
        if (value == null) {
            return null;
        }
        return source.toJson(name, value);
    }

    public List<Method> getMethods() {
        // The wrapper is a live read-only view, so methods added later through addMethod still
        // appear in it.
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    public ViewPropertyBinding bindMethod(ViewInspector viewInspector, Method method) {
        // Registration is left to the inspector; returning this allows calls to be chained.
        viewInspector.bindMethod(this, method);
        return this;
    }

    public ViewPropertyBinding bindMethodByName(ViewInspector viewInspector, String methodName, Class<?>... parameterTypes) {
        // When the hook service is inactive, no method is looked up and no flush happens.
        if (!MethodHookRegistry.isServiceActive()) {
            return this;
        }
        try {
            // getDeclaredMethod finds only methods declared directly on the view class, not
            // inherited ones.
            Method method = property.getViewClass().getDeclaredMethod(methodName, parameterTypes);
            bindMethod(viewInspector, method);
        } catch (NoSuchMethodException e) {
            // A missing method only produces a warning; the binding is still returned unchanged.
            ApptimizeLogger.warning(tag, strings[1] + methodName + strings[2] + property.getViewClass());
        } finally {
            // Runs whether binding succeeded or the method was missing.
            MethodHookRegistry.flush();
        }
        return this;
    }

    @Override
    public String toString() {
        return name + strings[3] + source;
    }
}
