/*
 * Keeps one ViewBinding per live view in a weak map and one Root per attached tree. attach builds
 * a tree through dispatcher.run and records its root. setSnapshot pushes a new snapshot to every
 * root and updates each tree on the main thread. onMethodInvoked finds the node of the view a
 * bound setter was called on and forwards the call. The constructor registers this object as the
 * inspector's callback, so setter reports arrive here from then on.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the ViewBinding nodes of an activity's view tree and relays bound setter calls to them.
class NodeFactory implements ViewInspector.Controller {
    private final ViewInspector viewInspector;
    private final EventDispatcher dispatcher;
    private final CounterForwarder counterForwarder;
    /**
     * Weak keys let views leave the map once the app no longer references them; the synchronized
     * wrapper allows calls from more than one thread.
     */
    private final Map<View, NodeProcessor> nodes = Collections.synchronizedMap(new WeakHashMap<View, NodeProcessor>());
    /**
     * Guarded by synchronized(roots).
     */
    private final List<Root> roots = new ArrayList<>();
    // The latest snapshot; a tree attached later starts from it.
    private volatile TreeSnapshot snapshot = TreeSnapshot.empty();

    NodeFactory(ViewInspector viewInspector, EventDispatcher dispatcher, CounterForwarder counterForwarder) {
        this.viewInspector = viewInspector;
        this.dispatcher = dispatcher;
        this.counterForwarder = counterForwarder;
        viewInspector.setCallback(this);
    }

    ViewInspector getViewInspector() {
        return viewInspector;
    }

    EventDispatcher getEventDispatcher() {
        return dispatcher;
    }

    @Override
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    CounterForwarder getCounterForwarder() {
        return counterForwarder;
    }

    boolean accepts(View view) {
        // Null and GONE views are refused; INVISIBLE ones are accepted.
        return view != null && view.getVisibility() != View.GONE;
    }

    NodeProcessor createNode(View view, NodeState parent, int index) {
        ViewBinding node = new ViewBinding(view, parent, index, this);
        // The node is registered before its children are refreshed.
        nodes.put(view, node);
        node.refreshChildren();
        return node;
    }

    // Builds the tree for an activity's root view under the given snapshot, on the main thread.
    NodeProcessor attach(final View rootView, TreeSnapshot snapshot) {
        final Root root = new Root(snapshot);
        dispatcher.run(new Runnable() {
            public void run() {
                // Runs through the dispatcher; the returned node is whatever this runnable has set
                // by the time dispatcher.run returns.
                root.node = createNode(rootView, root, 0);
            }
        });
        synchronized (roots) {
            roots.add(root);
        }
        return root.node;
    }

    TreeSnapshot getSnapshot() {
        return snapshot;
    }

    // Applies a new snapshot to every attached tree, on the main thread (queued there from another thread).
    void setSnapshot(final TreeSnapshot snapshot) {
        this.snapshot = snapshot;
        final Runnable apply = new Runnable() {
            public void run() {
                final List<Root> current;
                synchronized (roots) {
                    // Copied under the lock so updates run without holding it; a root added
                    // meanwhile is not touched by this pass.
                    current = new ArrayList<>(roots);
                }
                for (Root root : current) {
                    // Each root takes the new snapshot before its tree updates, so nodes that read
                    // it from the root see the new one.
                    root.snapshot = snapshot;
                    root.node.update();
                }
            }
        };
        if (AppUtils.isOnMainThread()) {
            apply.run();
        } else {
            dispatcher.post(null, apply);
        }
    }

    @Override
    public void onMethodInvoked(Object target, ViewPropertyBinding<?, ?, ?> binding, Method method) {
        NodeProcessor node = nodes.get(target);
        // Calls on views that have no node are ignored.
        if (node != null) {
            node.onMethodInvoked(binding, method);
        }
    }

    // The parent of a root view: its snapshot is the whole screen's.
    static class Root implements NodeState {
        TreeSnapshot snapshot;
        NodeProcessor node;

        Root(TreeSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public TreeSnapshot getSnapshot() {
            return snapshot;
        }

        @Override
        public List<ValueMap> getPropertyList() {
            // A root has no properties of its own; each call returns a fresh empty list.
            return new ArrayList<>();
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // Before its tree is built, the root serializes as an empty object.
            return node == null ? new JSONObject() : node.toJson();
        }

        @Override
        public void refreshWith(boolean force, Set<NodeState> nodes) {
            if (node != null) node.refreshWith(force, nodes);
        }
    }
}
