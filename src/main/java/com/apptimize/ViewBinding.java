/*
 * Ties one Android View, held only weakly, to a node in a tree of processors that mirrors the view
 * hierarchy. update builds a TreeSnapshot from the parent's snapshot plus this view's identity and
 * pending values. applyTree then installs it, updates the children against it, records each change
 * id and rule set, and queues a layout task. Pending property values in pendingValues are pushed
 * to the view through the EventDispatcher, and toJson serializes the view, its data and its
 * children. onMethodInvoked lets a watched property call trigger a re-apply and update, guarded by
 * inUpdate and runningBindings against re-entry.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding implements NodeProcessor {
    static final String logTag = ViewBinding.class.getSimpleName();
    private final EventDispatcher dispatcher;
    private final CounterForwarder tracker;
    /**
     * Held weakly so this node does not keep a detached view alive; every method that needs the
     * view handles a null result.
     */
    private final WeakReference<View> viewRef;
    /**
     * Replaced only through updateState while not frozen; buildTree and getPropertyList read it,
     * so it must be set before either runs.
     */
    private NodeState parent;
    private Integer position;
    final ViewInspector inspector;
    /**
     * Starts empty and is replaced only by applyTree; children read it through getSnapshot when
     * they build their own snapshots.
     */
    TreeSnapshot lastSnapshot;
    /**
     * Set by freeze and never cleared here. It stops updateState from moving the node and makes
     * refreshWith return early unless forced.
     */
    private boolean frozen = false;
    private Integer lastHash = null;
    private List<NodeProcessor> children;
    private List<Rule> rules = new ArrayList<Rule>();
    private final NodeFactory factory;

    /**
     * Values wanted for each binding. buildTree passes the map into the snapshot's data context,
     * applyValues prefers it over read values, and applyBindings writes it to the view.
     */
    Map<ViewPropertyBinding<?, ?, ?>, Object> pendingValues;
    /**
     * True while applyBindings runs, so property method calls seen during that time are ignored by
     * onMethodInvoked instead of starting another apply and update.
     */
    boolean inUpdate = false;
    /**
     * Bindings whose onMethodInvoked handling is in progress, so a nested call for the same
     * property returns at once.
     */
    private Set<ViewPropertyBinding<?, ?, ?>> runningBindings = new HashSet<>();

    /**
     * Collaborators all come from the factory. The child list stays empty until refreshChildren or
     * refresh collects it.
     */
    public ViewBinding(View view, NodeState parent, Integer position, NodeFactory factory) {
        viewRef = new WeakReference<View>(view);
        this.parent = parent;
        this.position = position;
        pendingValues = new HashMap<>();
        this.factory = factory;
        inspector = factory.getViewInspector();
        dispatcher = factory.getEventDispatcher();
        tracker = factory.getCounterForwarder();
        children = new ArrayList<>();
        lastSnapshot = TreeSnapshot.empty();
    }

    @Override
    public void refreshChildren() {
        // Runs update over the existing children before the list is rebuilt, so the newly
        // collected processors are not updated in this call.
        update();
        children = collectChildren();
    }

    @Override
    public void updateState(NodeState parent, Integer position) {
        // A frozen node keeps its old parent and position but still rebuilds and applies its
        // snapshot.
        if (!frozen) {
            this.parent = parent;
            this.position = position;
        }
        update();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    private TreeSnapshot buildTree() {
        View view = viewRef.get();
        if (view == null) {
            return TreeSnapshot.empty();
        }

        // Derives this node's snapshot as a child of the parent's current snapshot, keyed by class
        // and position and carrying the pending values.
        return parent.getSnapshot().forChild(createIdentity(view), new NodeDataContext(inspector, view, pendingValues));
    }

    @Override
    public void update() {
        TreeSnapshot newSnapshot = buildTree();
        applyTree(newSnapshot);
    }

    private void applyTree(TreeSnapshot newSnapshot) {
        // Nothing to do when there was no snapshot and still is none. A non-empty old snapshot
        // with an empty new one still goes through, which clears the rules.
        if (lastSnapshot.isEmpty() && newSnapshot.isEmpty())
            return;

        // Logged before the replace, so the count is the change count of the previous snapshot.
        EventLogger.logData(lookupStrings[0] + position + lookupStrings[2] + lastSnapshot.getChanges().size(), viewRef.get());
        lastSnapshot = newSnapshot;

        // Children are updated only after lastSnapshot is replaced, because each child builds its
        // snapshot from this node's getSnapshot.
        for (NodeProcessor child : children) {
            child.update();
        }

        for (ChangeEvent evt : lastSnapshot.getChanges()) {
            EventLogger.logEvent(lookupStrings[1], evt);
            tracker.recordLong(evt.getId());
        }

        // Kept for applyFirstTypeRules and applySecondTypeRules, which filter this list by
        // trigger.
        rules = lastSnapshot.getRules();
        postLayout();
        lastHash = newSnapshot.getHash();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<NodeProcessor> collectChildren() {
        List<NodeProcessor> childList = new ArrayList<>();
        View sourceView = viewRef.get();

        if (sourceView == null) {
            return childList;
        }

        if (sourceView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) sourceView;
            int childCount = viewGroup.getChildCount();

            // The position passed on is the index within the ViewGroup, skipped children included.
            // If child 0 is rejected, the accepted child 1 still gets position 1.
            for (int i = 0; i < childCount; i++) {
                if (!factory.accepts(viewGroup.getChildAt(i))) {
                    continue;
                }

                NodeProcessor processor = factory.createNode(viewGroup.getChildAt(i), this, i);
                childList.add(processor);
            }
        }

        return childList;
    }

    /**
     * Rebuilds the child list and refreshes the previous children against the new set of descendants.
     */
    @Override
    public void refresh() {
        // The old list is kept so those processors can be checked against the descendants of the
        // new list.
        List<NodeProcessor> lastChildren = children;
        children = collectChildren();

        Set<NodeState> descendants = new HashSet<>();
        collectDescendants(descendants);

        for (NodeProcessor child : lastChildren) {
            // An old child not found in the new descendant set, by its equals and hashCode,
            // re-applies all its pending values, then passes the same set down to its own
            // children.
            child.refreshWith(false, descendants);
        }
    }

    @Override
    public void collectDescendants(Set<NodeState> descendants) {
        // Depth first: each child is added before its own subtree.
        for (NodeProcessor child : children) {
            descendants.add(child);
            child.collectDescendants(descendants);
        }
    }

    private JSONObject buildJson() throws JSONException {
        // Called even when the view is gone and an empty object is returned.
        dispatcher.beforeSerialize();
        View view = viewRef.get();

        if (view == null) {
            return new JSONObject();
        }

        JSONObject out = describeView(view);

        JSONArray childArray = new JSONArray();
        JSONArray valueList = inspector.collectViewData(view);

        // Must run before the list is stored in the output, because it writes each item's
        // effective value in place.
        applyValues(view, valueList);

        if (valueList.length() == 0) {
            ApptimizeLogger.debug(logTag, lookupStrings[8] + view.getClass().getName());
        }

        for (NodeState child : children) {
            childArray.put(child.toJson());
        }

        out.put(lookupStrings[7], childArray);
        out.put(lookupStrings[6], valueList);

        return out;
    }

    /**
     * For each data item, looks up the binding by the item's key. If pendingValues holds binding B
     * with value X, the item for B gets X written under the output key, even though the item
     * itself carries the view's current value.
     */
    private void applyValues(View view, JSONArray valueList) throws JSONException {
        for (int i = 0; i < valueList.length(); i++) {
            JSONObject item = valueList.getJSONObject(i);

            String key = item.getString(lookupStrings[25]);

            ViewPropertyBinding<?,?,?> property = inspector.find(view, key);
            Object value;

            if (pendingValues.containsKey(property)) {
                value = pendingValues.get(property);
            } else {
                value = item.get(lookupStrings[24]);
            }

            item.put(lookupStrings[23], value);
        }
    }

    @Override
    public TreeSnapshot getSnapshot() {
        return lastSnapshot;
    }

    @Override
    public List<ValueMap> getPropertyList() {
        View view = viewRef.get();
        return getPropertyList(view);
    }

    /**
     * Builds the path from the root: the parent's list with this node's identity appended. A
     * collected view yields an empty list, even if the parent has entries.
     */
    private List<ValueMap> getPropertyList(View view) {
        if (view == null) {
            return new ArrayList<>();
        }

        List<ValueMap> allProperties = parent.getPropertyList();
        ValueMap identity = createIdentity(view);
        allProperties.add(identity);
        return allProperties;
    }

    /**
     * Sibling views of the same class differ only by position.
     */
    protected ValueMap createIdentity(View view) {
        return NodeIdentity.create(view.getClass(), lookupStrings[4], position);
    }

    private JSONObject describeView(View view) throws JSONException {
        // Left and top are shifted by the offset from ViewGeometry, so the x and y written below
        // are not the raw parent-relative values.
        Point offset = ViewGeometry.getOffset(view);
        JSONObject viewDesc = new JSONObject();

        if (SdkConstants.describeViewStrings) {
            viewDesc.put(lookupStrings[20], JSONObject.quote(view.toString()));
        }

        viewDesc.put(lookupStrings[21], view.getLeft() + offset.x);
        viewDesc.put(lookupStrings[14], view.getClass().getName());
        viewDesc.put(lookupStrings[19], ValueMap.toJsonArray(getPropertyList()));
        viewDesc.put(lookupStrings[15], getClickActions(view));
        viewDesc.put(lookupStrings[22], createChildJson(view));
        viewDesc.put(lookupStrings[17], view.getWidth());
        viewDesc.put(lookupStrings[13], view.getTop() + offset.y);
        viewDesc.put(lookupStrings[18], view.getHeight());
        viewDesc.put(lookupStrings[16], ViewGeometry.describe(view));
        // Only container views get the extra child-list entry.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewDesc.put(lookupStrings[12], ChildListBuilder.build(viewGroup));
        }
        return viewDesc;
    }

    private JSONObject createChildJson(View view) {
        return new ViewJson(this, view);
    }

    protected JSONArray getClickActions(View view) {
        JSONArray out = new JSONArray();

        // A clickable view yields a one-element array; any other view yields an empty one.
        if (view.isClickable()) {
            out.put(lookupStrings[5]);
        }

        return out;
    }

    @Override
    public void refreshWith(boolean forceUpdate, Set<NodeState> descendants) {
        // Only an external caller can force a frozen node. Calls down the tree always pass false.
        if (frozen && !forceUpdate) {
            return;
        }

        if (!descendants.contains(this)) {
            applyAllBindings();
        }

        // Children are visited whether or not this node applied its bindings.
        for (NodeState state : children) {
            state.refreshWith(false, descendants);
        }
    }

    void applyAllBindings() {
        applyBindings(Collections.<ViewPropertyBinding>emptySet());
    }

    private void applyBindings(Collection<ViewPropertyBinding> exclude) {
        // Called even when the view is null and nothing is applied.
        dispatcher.beforeApply();
        View view = viewRef.get();

        if (view == null) {
            return;
        }

        // Saved and restored rather than reset to false, so a nested call leaves the flag set
        // until the outermost call finishes.
        boolean cachedInUpdate = inUpdate;
        inUpdate = true;

        try {
            if (!pendingValues.isEmpty()) {
                for (Map.Entry<ViewPropertyBinding<?,?,?>, Object> entry : pendingValues.entrySet()) {
                    ViewPropertyBinding property = entry.getKey();

                    if (exclude.contains(property)) {
                        continue;
                    }

                    // Defaults to true, so if reading the current value fails with either
                    // exception, the pending value is still posted.
                    boolean setValue = true;

                    try
                    {
                        // A value already equal to the pending one is not posted again.
                        setValue = !JsonUtils.jsonEquals(property.read(view), entry.getValue());
                    }
                    catch (BindingException ex)
                    {
                        ApptimizeLogger.warningThrowable(logTag, lookupStrings[10] + property.getName(), ex);
                    }
                    catch (JSONException ex2)
                    {
                        ApptimizeLogger.warningThrowable(logTag, lookupStrings[11] + property.getName(), ex2);
                    }

                    if (setValue) {
                        ApplyValueTask applyJob = new ApplyValueTask(this, property, view, entry.getValue());

                        // Posted, not run here. The view changes later, on the dispatcher's
                        // schedule.
                        dispatcher.post(view, applyJob);
                    }
                }
            }
        } finally {
            inUpdate = cachedInUpdate;
        }
    }

    private void applyBinding(ViewPropertyBinding property) {
        // Throws for any call off the main thread, which onMethodInvoked passes on to its caller.
        if (!AppUtils.isOnMainThread()) {
            throw new IllegalStateException(lookupStrings[3]);
        }

        // A binding with no pending value has nothing to apply.
        if (!pendingValues.containsKey(property)) {
            return;
        }

        View view = viewRef.get();

        if (view == null) {
            return;
        }

        BindingTask job = new BindingTask(this, property, view);
        dispatcher.run(job);
    }

    private void postLayout() {
        View view = viewRef.get();

        if (view == null) {
            return;
        }

        LayoutTask job = new LayoutTask(this, view);
        dispatcher.enqueue(view, job);
    }

    @Override
    public void onMethodInvoked(ViewPropertyBinding property, Method method) {
        // Calls made while applyBindings is running are ignored.
        if (inUpdate) {
            return;
        }

        if (runningBindings.contains(property)) {
            return;
        }

        try {
            // Added inside the try so the finally removes it even when applyBinding throws off the
            // main thread.
            runningBindings.add(property);

            if (SdkConstants.traceMethodCalls) {
                MethodLogger.log(property, method);
            }

            // Applies this property's pending value, then rebuilds and applies the snapshot, all
            // inside the per-property guard.
            applyBinding(property);
            update();
        } finally {
            runningBindings.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void applyFirstTypeRules() {
        for (Rule rule : rules) {
            // Each rule whose trigger matches this table entry has its id recorded once per call.
            if (rule.getTrigger().equals(lookupStrings[26])) {
                tracker.recordLong(rule.getId());
            }
        }
    }

    @Override
    public void applySecondTypeRules() {
        for (Rule rule : rules) {
            // Same as applyFirstTypeRules but filters on a different trigger entry.
            if (rule.getTrigger().equals(lookupStrings[9])) {
                tracker.recordLong(rule.getId());
            }
        }
    }

    /**
     * Filled once by the static initializer below. Every index used in this class must exist in
     * it.
     */
    private static final String[] lookupStrings;

    // Decodes the masked string table.
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        lookupStrings = strings;
    }

    /**
     * XORs each character with one of five masks chosen by index modulo 5. Index 5 uses the same
     * mask as index 0, and the output has the same length as the input.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 44;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned so equal results share one instance. Comparisons in this class still use
        // equals.
        return new String(chars).intern();
    }

}
