/*
 * Installs method hooks on Android adapter views so that adapter changes and scrolling reach
 * registered listeners. The constructor first hooks the adapter-taking method on five view
 * classes. Only when MethodHookRegistry.isServiceActive() is true does it then hook scroll methods
 * of ListView, GridView and Gallery. Listeners are filed per adapter: registerListener stores one
 * under the view's current adapter, and notifyListeners finds them through the same view's adapter
 * and posts each one through the dispatcher taken from the controller.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterViewAnimator;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterScrollHooks
{
    ViewInspector.Controller listener;
    EventDispatcher dispatcher;

    static final String TAG;
    /**
     * Keyed weakly by adapter, so a list can drop out once its adapter is unreachable elsewhere;
     * every access holds this object's monitor.
     */
    private final Map<Adapter, List<AdapterViewListener>> listenersByAdapter = new WeakHashMap<>();

    /**
     * Used here only for its error reporter when a scroll method lookup fails.
     */
    private AppConfig config;

    private static final String[] STRINGS;

    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            STRINGS[n] = decode(encoded[n]);
        }
        TAG = AdapterScrollHooks.class.getSimpleName();
    }

    // Each character is XORed with a repeating five-value key
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int key;
            // The key index is n % 5, so positions 0 and 5 share a key, and XOR with the same key
            // again restores the input.
            switch (n % 5)
            {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public AdapterScrollHooks(ViewInspector.Controller listener, AppConfig config)
    {
        this.listener = listener;
        this.dispatcher = listener.getDispatcher();
        this.config = config;

        // Each view class is paired with the exact adapter type its method takes, because
        // getMethod matches parameter types exactly.
        hookAdapterMethod(AbsListView.class, ListAdapter.class);
        hookAdapterMethod(ListView.class, ListAdapter.class);
        hookAdapterMethod(GridView.class, ListAdapter.class);

        hookAdapterMethod(AbsSpinner.class, SpinnerAdapter.class);
        hookAdapterMethod(AdapterViewAnimator.class, Adapter.class);

        hookScrollMethods();
    }

    private void hookScrollMethods()
    {
        // Without an active hook service the scroll hooks are skipped, although the adapter hooks
        // were still requested above.
        if (!MethodHookRegistry.isServiceActive())
            return;

        try
        {
	    // All lookups share one try, so a missing method skips every hook request after it.
	    MethodHookRegistry.hookUnlessPresent(ListView.class.getDeclaredMethod(STRINGS[6], Integer.TYPE, Integer.TYPE), new ScrollHook(this, null));
	    MethodHookRegistry.hookUnlessPresent(ListView.class.getDeclaredMethod(STRINGS[4], Integer.TYPE, Integer.TYPE), new ScrollHook(this, null));
	    MethodHookRegistry.hookUnlessPresent(ListView.class.getDeclaredMethod(STRINGS[11], Integer.TYPE, Integer.TYPE), new ScrollHook(this, null));
	    MethodHookRegistry.hookUnlessPresent(ListView.class.getDeclaredMethod(STRINGS[10], Integer.TYPE, Integer.TYPE), new ScrollHook(this, null));
	    MethodHookRegistry.hookUnlessPresent(GridView.class.getDeclaredMethod(STRINGS[9], Integer.TYPE, Integer.TYPE), new ScrollHook(this, null));
	    MethodHookRegistry.hookUnlessPresent(GridView.class.getDeclaredMethod(STRINGS[5], Integer.TYPE, Integer.TYPE), new ScrollHook(this, null));
	    MethodHookRegistry.hookUnlessPresent(GridView.class.getDeclaredMethod(STRINGS[2], Integer.TYPE, Integer.TYPE), new ScrollHook(this, null));
	    // The Gallery methods take no arguments, unlike the two-int ListView and GridView ones.
	    MethodHookRegistry.hookUnlessPresent(Gallery.class.getDeclaredMethod(STRINGS[3]), new ScrollHook(this, null));
	    MethodHookRegistry.hookUnlessPresent(Gallery.class.getDeclaredMethod(STRINGS[8]), new ScrollHook(this, null));
        }
        catch (NoSuchMethodException ex)
        {
            config.getErrorReporter().report(ErrorCodes.SCROLL_HOOK_FAILED, ex);
            ApptimizeLogger.errorThrowable(TAG, STRINGS[7], ex);
        }
        finally
        {
            // Runs on success and on failure alike, after whatever hooks were requested.
            MethodHookRegistry.flush();
        }
    }

    /**
     * Hooks the public method named STRINGS[1] that takes adapterClass, whether declared on
     * adapterViewClass or inherited. A missing method is only logged here, while scroll failures
     * also go to the error reporter.
     */
    public <T extends Adapter> void hookAdapterMethod(Class<? extends AdapterView<T>> adapterViewClass, Class<T> adapterClass)
    {
        try
        {
    	    MethodHookRegistry.hookUnlessPresent(adapterViewClass.getMethod(STRINGS[1], adapterClass), new AdapterHook(this));
        }
        catch (NoSuchMethodException e)
        {
            ApptimizeLogger.errorThrowable(TAG, STRINGS[0], e);
        }
    }


    /**
     * A view with no adapter registers nothing, and adding the same listener twice makes it run
     * twice per notification.
     */
    public synchronized void registerListener(AdapterView adapterView, AdapterViewListener listener)
    {
        Adapter adapter = adapterView.getAdapter();
        if (adapter == null)
            return;

        List<AdapterViewListener> listeners = listenersByAdapter.get(adapter);
        if (listeners == null)
        {
            listeners = new ArrayList<AdapterViewListener>();
            listenersByAdapter.put(adapter, listeners);
        }

        listeners.add(listener);
    }

    // Tells the listeners of the view's adapter, on the main thread.
    void notifyListeners(final AdapterView<?> adapterView)
    {
        final List<AdapterViewListener> listeners;
        synchronized (this)
        {
            List<AdapterViewListener> found = listenersByAdapter.get(adapterView.getAdapter());
            // Adapters with no registered listeners end here, and so does a null adapter, since
            // registerListener never stores one.
            if (found == null)
                return;
            // Copied under the lock so posting happens outside it, and registrations made
            // meanwhile do not change this round.
            listeners = new ArrayList<>(found);
        }
        for (final AdapterViewListener l : listeners)
        {
            dispatcher.post(adapterView, new Runnable() { public void run() { l.onAdapterViewChanged(adapterView); } });
        }
    }
}
