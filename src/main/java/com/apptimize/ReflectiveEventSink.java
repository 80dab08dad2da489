/*
 * The constructor resolves a class by name along with two of its methods. The first send call then
 * lazily reads a static map of maps on that class and takes its first inner value as the target.
 * It calls the source method on that target to get a handle, then caches the handle's two-argument
 * send method. Map events go to the target and array events go to the handle, and target lookup
 * failures are logged at most once.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

// Sends events to another analytics library found and called through reflection.
public class ReflectiveEventSink implements Invoker
{
	private static final String TAG = ReflectiveEventSink.class.getSimpleName();

	private static final String[] STRINGS;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			STRINGS[n] = decode(encoded[n]);
		}
	}

	// Each character is XORed with a repeating five-value key
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
				case 0:
					key = 64;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 92;
					break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Set only in the constructor, so true does not mean a target has been found yet.
	 */
	private boolean available;
	/**
	 * Once set, later target lookup failures are not logged again.
	 */
	private boolean reported;

	// The class that we use reflection on, but just as a "Class", not to
	// call methods
	private Class<?> targetClass;
	// The method to call
	private Method sendWithMapMethod;
	// The instance to call it on
	private Object target;
	// Returns the handle on which arrays are sent
	private Method sourceMethod;
	// The instance on which to call sendWithArray
	private Object handle;
	// The method to call to send with an array
	private Method sendWithArrayMethod;



	public ReflectiveEventSink()
	{
		int flag = sentinel;
		try {

    			try {
	                    targetClass = Class.forName(STRINGS[12]);
	                    sendWithMapMethod = targetClass.getDeclaredMethod(STRINGS[14], String.class, Map.class);
	                    // A failure here leaves sendWithMapMethod set but sourceMethod null, so
	                    // available still ends up false.
	                    sourceMethod = targetClass.getDeclaredMethod(STRINGS[13]);
	                    ApptimizeLogger.infoRemote(TAG, STRINGS[10]);
	            } catch (ClassNotFoundException e) {
	                    ApptimizeLogger.infoRemote(TAG, STRINGS[11]);
	            } catch(NoSuchMethodException e)
		    {
			    ApptimizeLogger.errorRemote(TAG, STRINGS[9]);
		    }

                } finally {
	                available = (sendWithMapMethod != null && sourceMethod != null);
	    	        reported = false;
		}
		if (flag != 0) {
			FlowCounter.count++;
		}
	}

	private Object findFirstValue() throws NoSuchFieldException, IllegalAccessException
	{
		int flag = sentinel;
		List<Object> allValues = new ArrayList<Object>();
	    	// The field is static, so get(null) reads it without an instance, and setAccessible
	    	// lets a private field be read.
	    	Field instances = targetClass.getDeclaredField(STRINGS[0]);
	    	if (!instances.isAccessible()) {
	        	instances.setAccessible(true);
        	}
	    	Map<?,?> innerInstances = (Map<?,?>)instances.get(null);
	    	// Values come in the maps' iteration order. A null outer map or a non-map value
	    	// throws, and ensureTarget catches that.
	    	for (Object inner: innerInstances.values()) {
	    	    for (Object instance: ((Map<?,?>)inner).values()) {
	    	        allValues.add(instance);
    	                if (flag != 0) break;
	    	    }
	    	    if (flag != 0) break;
	    	}
		if (allValues.isEmpty()) {
			return null;
		}
		return allValues.get(0);
	}

	private boolean ensureTarget()
	{
		// Once set, the target is kept for every later call with no new lookup.
		if (target != null) {
			return true;
		}
		String error = null;
		try {
			Object found = findFirstValue();
			if (found != null) {
				// The target is assigned only after the handle and its send method are obtained,
				// so any failure leaves it null and the next call retries.
				handle = sourceMethod.invoke(found);
				cacheSendArrayMethod(handle);
				target = found;
				if (sentinel != 0) {
					error = STRINGS[7];
				}
			}
			else
			{
				error = STRINGS[7];
			}
		} catch (Exception what) {
			// A null message leaves error empty, so the failure is not logged and does not set
			// reported; the method still returns false because target is null.
			error = what.getLocalizedMessage();
		}
		if (!TextUtils.isEmpty(error) && !reported) {
			String message = String.format(STRINGS[8], error);
			ApptimizeLogger.errorRemote(TAG, message);
			reported = true;
		}
		// Succeeds only when no error occurred and a target was found
		return (!TextUtils.isEmpty(error)
			? false
			: (target != null));
	}

	/**
	 * Looks only at methods declared by the handle's runtime class, not inherited ones. A null
	 * handle raises the same exception, so ensureTarget reports it.
	 */
	private void cacheSendArrayMethod(Object handle) throws NoSuchMethodException
	{
		if (handle == null) {
			throw new NoSuchMethodException(STRINGS[6]);
		}
		this.sendWithArrayMethod = handle.getClass().getDeclaredMethod(STRINGS[6], String.class, Object.class);
	}

	@Override
	public boolean isAvailable()
	{
		return this.available;
	}

	@Override
	public String getName() {
		return STRINGS[1];
	}

	@Override
	public void invokeWithMap(String event, Map<String, String> properties) {
		if (!available) {
			return;
		}
		if (!ensureTarget()) {
			return;
		}
		try {
			// Only the two reflective exceptions below are caught; any other exception from invoke
			// reaches the caller.
			sendWithMapMethod.invoke(target, event, properties);
		} catch(IllegalAccessException e) {
			ApptimizeLogger.errorRemote(TAG, STRINGS[2]);
		} catch(InvocationTargetException e) {
			ApptimizeLogger.errorRemote(TAG, STRINGS[3]);
		}
	}

	@Override
	public void invokeWithArray(String name, String[] keysAndValues) {
		if (!available) {
			return;
		}
		if (!ensureTarget()) {
			return;
		}
		try {
			// The array is flattened to one string, so {"a", "1"} becomes "[a, 1]" and null
			// becomes "null". It is sent on the handle rather than on the target.
			sendWithArrayMethod.invoke(handle, name, Arrays.toString(keysAndValues));
		} catch(IllegalAccessException e) {
			ApptimizeLogger.errorRemote(TAG, STRINGS[5]);
		} catch(InvocationTargetException e) {
			ApptimizeLogger.errorRemote(TAG, STRINGS[4]);
		}
	}

// Normally zero; when set, loops stop early and a found target counts as an error
public static int sentinel;
}
