/*
 * Builds config trees from compact JSON and checks them through round trips, bucket hashing,
 * targeting walks, enrollment diffs, local-setting conversion, value-map matching and change-list
 * parsing. Fixtures are assembled by string concatenation through j, map and exp, so one
 * experiment shape is reused with different ids and extra fields. Every parse receives the shared
 * AppConfig, and targeting checks run against one EvaluationContext whose country is US and age is
 * 30. The bucket test registers a temporary security provider and always removes it in a finally
 * block, so other tests never see it.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.Provider;
import java.security.Security;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Config model and targeting: JSON round trips, bucketing, targeting walks, enrollment changes, local settings, value maps, change lists. */
@RunWith(RobolectricTestRunner.class)
public class ConfigModelTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own config, and
     * every fromJson call below is given it.
     */
    private final AppConfig config = new SessionInitTask().call();
    /**
     * Country US and age 30 are what the US criterion and the age criteria read, so any FR
     * criterion fails for this context.
     */
    private final EvaluationContext ctx = new EvaluationContext("u", null, map("country", "US", "age", 30), null, null, null, 1);

    /**
     * Turns every single quote into a double quote so JSON can be written inline; any apostrophe
     * inside a value would be changed as well.
     */
    private static JSONObject j(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    /**
     * Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException at
     * the last key, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The extra text is pasted just before the closing brace, so it must begin with a comma;
     * exp(1, 10, "k", "E", "") gives {'id':1,'experimentId':10,'key':'k','experimentName':'E'}.
     */
    private static String exp(long id, long expId, String key, String name, String extra) {
        return "{'id':" + id + ",'experimentId':" + expId + ",'key':'" + key + "','experimentName':'" + name + "'" + extra + "}";
    }

    /**
     * Compares the context's country attribute with a literal; against ctx the US criterion is
     * true and FR is false.
     */
    private static final String US = "{'op':'equals','operands':[{'':'country'},'US']}";
    private static final String FR = "{'op':'equals','operands':[{'':'country'},'FR']}";

    /**
     * Tree layout: one legacy rule with flag c; a rule set whose range 0 to 5 holds experiment 2,
     * with experiment 3 as its default; and top-level experiments 1, 4 and 5. Experiment 1 has
     * every flag kind plus a block item and is conditioned on US but hidden on FR. Experiment 4 is
     * hidden on US, and experiment 5 holds FR under an empty key. Audience rules, requirements and
     * a conditional item fill the remaining sections.
     */
    private CommandMessage tree() throws Exception {
        return (CommandMessage) ConfigNode.fromJson(j("{'version':7,'rules':[{'name':'R','flags':[{'name':'c','value':true}]}],"
                + "'ruleSets':[{'':[{'ranges':[{'start':0,'end':5}],'elements':[" + exp(2, 20, "k", "A", "") + "],'defaults':[" + exp(3, 30, "k", "B", "") + "]}]}],"
                + "'experiments':[" + exp(1, 10, "k1", "E", ",'flags':[{'name':'b','value':true},{'name':'s','value':'x'},{'name':'i','value':3},"
                + "{'name':'d','value':1.5},{'itemId':9,'itemName':'blk'}],'conditions':[" + US + "],'hideIf':[" + FR + "]") + ","
                + exp(4, 40, "k4", "H", ",'hideIf':[" + US + "],'flags':[{'name':'h','value':1}]") + "," + exp(5, 50, "k5", "F", ",'':[" + FR + "]") + "],"
                + "'audienceRules':[{'':[{'op':'exists','operands':[{'':'age'}]}]}],'requirements':[" + US + "],"
                + "'conditionalItems':[{'any':[" + US + "],'item':{'itemId':5,'itemName':'ci'}}]}"), config);
    }

    @Test
    public void configTreeParsesAndWritesBack() throws Exception {
        CommandMessage m = tree();
        assertEquals(7, m.getVersion());
        List<Long> ids = new ArrayList<>();
        for (Experiment e : m.getExperiments()) ids.add(e.getId());
        assertEquals(Arrays.asList(2L, 3L, 1L, 4L, 5L), ids); // nested rule-set experiments too
        Experiment e1 = m.getExperiment(1);
        assertNull(m.getExperiment(99));
        List<Class<?>> types = new ArrayList<>();
        for (Flags f : e1.getFlags()) types.add(f.getClass());
        // The flag class follows the JSON value type, so true, "x", 3 and 1.5 give the boolean,
        // string, integer and numeric elements, and an entry with itemId becomes a BlockItem;
        // source order is kept.
        assertEquals(Arrays.<Class<?>>asList(BooleanElement.class, StringElement.class, IntegerElement.class, NumericElement.class, BlockItem.class), types);
        assertEquals(9, ((BlockItem) e1.getFlags().get(4)).getItem().getId());
        assertEquals(10L, e1.getExperimentId());
        assertEquals(1, e1.getConditions().size());
        assertEquals(1, ((List<?>) m.getDependencies()).size());
        assertEquals(5, m.getConditionalItems().iterator().next().getItem().getId());
        // Writing, reading back and writing again must give the same string, so toJson has to emit
        // keys and elements in a stable order for this tree.
        String once = m.toJson().toString();
        CommandMessage again = CommandMessage.fromJson(new JSONObject(once), config);
        assertEquals(once, again.toJson().toString());
        assertEquals(e1.getFlags(), again.getExperiment(1).getFlags()); // value equality after the round trip
        // The parsed conditions are live criteria, and the US check still passes against ctx.
        assertTrue(again.getExperiment(1).getConditions().get(0).evaluate(ctx));
        // First-commit records with hidden ("") keys: they run and compute from their input.
        Session s = Session.fromJson(new JSONObject().put("", j("{'version':3,'name':'v','value':true}")), config);
        // The version comes from the nested record under the empty key, while start time and event
        // ids fall back to zero and empty.
        assertEquals(3, s.getConfig().getVersion());
        assertEquals(0, s.getStartTime());
        assertTrue(s.getEventIds().isEmpty());
        // Of the ten constructor arguments, the ninth ("t") is what toJson writes under the empty
        // key.
        assertEquals("t", new Session("n", "d", null, 1, 2, m, new HashSet<>(Arrays.asList(1L)), new HashSet<Long>(), "t", false).toJson().get(""));
        ExperimentSet set = ExperimentSet.fromJson(new JSONObject().put("", new JSONObject().put("", j("{'version':3,'name':'v','value':true}"))), config);
        // The set reads its experiment list from the same nested record, one level deeper than the
        // Session case.
        assertEquals(3, set.getExperimentList().getVersion());
        assertEquals(Boolean.TRUE, set.getVariants().get("").getValue());
        // The values map holds a single entry: the empty key mapped to 0L.
        assertEquals(Collections.singletonMap("", 0L), set.getValues());
        assertTrue(set.getEnrolledIds().isEmpty());
        assertNull(ExperimentSet.fromJsonString(ExperimentSet.toJsonString(set), config)); // ends quietly
        Map<Long, Value> vs = Collections.singletonMap(1L, Value.create(e1));
        // The third argument, 4, is what toJsonString writes under the empty key, as the next line
        // reads back.
        ExperimentState st = new ExperimentState(vs, new ArrayList<>(vs.values()), 4);
        assertEquals(4L, new JSONObject(ExperimentState.toJsonString(st)).getLong(""));
        // As with the experiment set, parsing the written string gives null rather than an
        // exception.
        assertNull(ExperimentState.parse(ExperimentState.toJsonString(st), config));
        // A Value built from experiment 1 keeps descriptor id 1 across toJson and fromJson.
        assertEquals(1L, (long) Value.fromJson(vs.get(1L).toJson(), config).descriptor.getId());
        AudienceRule ar = AudienceRule.fromJson(j("{'':[" + US + "]}"), config);
        assertEquals(1, ar.getConditions().size());
        // toJson writes a boolean under the empty key, false here, even though the parsed rule
        // held a criteria list there.
        assertFalse(ar.toJson().getBoolean(""));
    }

    // A digest under the hidden (empty) algorithm name, so the bucket hash can run.
    public static class Sha extends MessageDigestSpi {
        /**
         * Every engine call is forwarded to a real SHA-256 instance, so the service registered in
         * the bucket test produces genuine SHA-256 output.
         */
        private final MessageDigest d;
        /**
         * A failure to obtain SHA-256 is rethrown unchecked, so the newInstance override below can
         * call this without handling checked exceptions.
         */
        public Sha() {
            try { d = MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new RuntimeException(e); }
        }
        @Override protected void engineUpdate(byte b) { d.update(b); }
        @Override protected void engineUpdate(byte[] b, int o, int l) { d.update(b, o, l); }
        @Override protected byte[] engineDigest() { return d.digest(); }
        @Override protected void engineReset() { d.reset(); }
    }

    /**
     * Walks the whole tree with a TreeResolver built for the bucket hex, then returns whatever it
     * resolved for instance "inst" and variable "var", or null.
     */
    private static Object resolve(CommandMessage m, EvaluationContext c, String hex) {
        TreeResolver r = new TreeResolver(c, hex, null);
        m.accept(r);
        return r.lookupValue("inst", "var");
    }

    /**
     * A rule set with one range taken from the argument. Experiment 2, inside the range, requires
     * US and carries "ranged"; experiment 3, in the defaults, carries "default". Both use key k,
     * so only one of them can supply the value.
     */
    private CommandMessage bucketTree(String range) throws Exception {
        return CommandMessage.fromJson(j("{'ruleSets':[{'':[{'ranges':[" + range + "],'elements':[" + exp(2, 20, "k", "A",
                ",'conditions':[" + US + "],'flags':[{'name':'','value':'ranged'}]") + "],'defaults':[" + exp(3, 30, "k", "B",
                ",'flags':[{'name':'','value':'default'}]") + "]}]}]}"), config);
    }

    @Test
    public void bucketPicksActionRangeElseDefaults() throws Exception {
        // Mixed-case hex for the bytes 0x0a 0x1b 0x2c, which the expected digest below reproduces.
        String hex = "0a1B2c";
        // Hidden digest name: no bucket, so only the defaults are visited (no unboxing crash).
        CommandMessage all = bucketTree("{'start':0,'end':1073741824}");
        // Before the provider is added, computeBucket returns null even for well-formed hex.
        assertNull(RuleSet.fromJson(j("{'':[{}]}"), config).computeBucket(hex, null));
        // With no bucket the range is not consulted, so the default experiment supplies the value
        // even though the range spans all of 0 to 2^30.
        assertEquals("default", resolve(all, ctx, hex));
        assertNull(RuleSet.fromJson(j("{}"), config).computeBucket(hex, null)); // no conditions
        // Adds a provider whose MessageDigest service, registered under the empty name, builds
        // Sha; the finally block removes it by name.
        Provider p = new Provider("t4sha", "1", "test") {{
            putService(new Service(this, "MessageDigest", "", Sha.class.getName(), null, null) {
                @Override public Object newInstance(Object c) { return new Sha(); }
            });
        }};
        Security.addProvider(p);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The expected bucket source: SHA-256 applied twice to the decoded hex bytes.
            byte[] d = sha.digest(sha.digest(new byte[]{0x0a, 0x1b, 0x2c}));
            int n = d.length - 4;
            // Reads the last four digest bytes big-endian and keeps the low 30 bits, so b always
            // falls in 0 to 1073741823, below the 2^30 end used in the first tree.
            int b = ((d[n] & 0xff) << 24 | (d[n + 1] & 0xff) << 16 | (d[n + 2] & 0xff) << 8 | d[n + 3] & 0xff) & 0x3fffffff;
            assertEquals(Integer.valueOf(b), RuleSet.fromJson(j("{'':[{}]}"), config).computeBucket(hex, null));
            assertNull(RuleSet.fromJson(j("{'':[{}]}"), config).computeBucket(hex, "exp")); // hidden charset
            // A rule set entry carrying a text seed also makes computeBucket return null here.
            assertNull(RuleSet.fromJson(j("{'':[{'text':'seed'}]}"), config).computeBucket(hex, null));
            assertNull(RuleSet.fromJson(j("{'':[{}]}"), config).computeBucket("abc", null)); // odd hex
            // The range [b, b+1) holds exactly the computed bucket, so the US-conditioned ranged
            // experiment wins key k.
            assertEquals("ranged", resolve(bucketTree("{'start':" + b + ",'end':" + (b + 1) + "}"), ctx, hex));
            // The bucket sits just below this range's start, so the default experiment supplies
            // the value.
            assertEquals("default", resolve(bucketTree("{'start':" + (b + 1) + ",'end':" + (b + 9) + "}"), ctx, hex));
            assertEquals("default", resolve(bucketTree("{'start':0,'end':" + b + "}"), ctx, hex)); // end is exclusive
            // The conditioned experiment wins its key only when its conditions pass; in its range the defaults don't apply.
            EvaluationContext fr = new EvaluationContext("u", null, map("country", "FR"), null, null, null, 1);
            // The bucket falls within the all tree's 0 to 2^30 range, so the failed US condition
            // leaves key k with no value at all.
            assertNull(resolve(all, fr, hex));
        } finally {
            // Removing the provider in finally keeps it from affecting later tests even when an
            // assertion fails.
            Security.removeProvider("t4sha");
        }
        // A resolver that has never walked a tree finds nothing.
        assertNull(new TreeResolver(ctx, hex, null).lookupValue("i", "n"));
    }

    /** Records each node the walk hands on, with the targeting state at that moment. */
    private static class Recorder extends Visitor {
        /**
         * One entry per visit: E plus the id for an experiment, N plus the name for a named
         * element, otherwise the simple class name.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * When set, each entry gets a suffix read at visit time: + visible or - hidden, then a if
         * active, then x if not allowed.
         */
        TargetingEvaluator eval;
        /**
         * visit returns true only for this node, which NodeSearcher treats as a hit; when it is
         * null, no node matches.
         */
        Entity stopAt;

        @Override
        public boolean visit(Entity e) {
            String id = e instanceof Experiment ? "E" + ((Experiment) e).getId() : e instanceof NamedElement ? "N" + ((NamedElement) e).getName()
                    : e.getClass().getSimpleName();
            seen.add(eval == null ? id : id + (eval.isVisible() ? "+" : "-") + (eval.isActive() ? "a" : "") + (eval.isAllowed() ? "" : "x"));
            return e == stopAt;
        }
    }

    @Test
    public void targetingAudienceAndWalks() throws Exception {
        // Operands are a variable reference and a literal; age 30 is greater than 18, so the
        // criterion passes.
        Criterion age = Criterion.fromJson(j("{'op':'greater_than','operands':[{'':'age'},18]}"), config);
        assertTrue(age.evaluate(ctx));
        assertFalse(Criterion.fromJson(j(FR), config).evaluate(ctx));
        assertNull(Criterion.fromJson(j("{'op':'equals','operands':[{'':'city'},'x']}"), config).evaluate(ctx)); // unknown attribute
        // exists on a missing attribute gives false, not the null that equals returned above.
        assertFalse(Criterion.fromJson(j("{'op':'exists','operands':[{'':'city'}]}"), config).evaluate(ctx));
        // The lookup returns the raw attribute from ctx, here the Integer 30.
        assertEquals(30, new VariableLookup("age").process(ctx));
        ResponseLookup kv = new ResponseLookup("k");
        assertNull(kv.process(ctx)); // no fetched responses in the context
        JSONObject out = new JSONObject();
        // applyJson writes the lookup's key under the empty key of the target object.
        kv.applyJson(out);
        assertEquals("k", out.get(""));
        // Audience rule: AND of its criteria, null when unknown; a previous result is reused when its flag says so.
        AudienceRule rule = AudienceRule.fromJson(j("{'':[" + US + ",{'op':'equals','operands':[{'':'city'},'x']}," + FR + "]}"), config);
        // The criteria give true, null and false, and the result is the null even though the FR
        // criterion after it is false.
        assertNull(rule.evaluate(ctx, new HashMap<String, Boolean>()));
        assertNull(rule.evaluate(ctx, Collections.singletonMap(rule.getName(), true))); // flags false: not reused
        // The empty key holds true instead of a list, so the rule's name is "true" and it
        // evaluates to true when no result is cached.
        AudienceRule cached = AudienceRule.fromJson(j("{'':true}"), config);
        assertEquals("true", cached.getName());
        assertTrue(cached.evaluate(ctx, new HashMap<String, Boolean>()));
        // A cached false under the rule's name is returned in place of evaluating.
        assertFalse(cached.evaluate(ctx, Collections.singletonMap("true", false)));
        assertEquals(Boolean.FALSE, AudienceRule.fromJson(j("{'':[" + US + "," + FR + "]}"), config).evaluate(ctx, new HashMap<String, Boolean>()));
        // Composed walk: every node is handed on, targeting state inherited from the parent and popped after.
        CommandMessage m = tree();
        Recorder rec = new Recorder();
        TargetingEvaluator te = new TargetingEvaluator(ctx);
        rec.eval = te;
        // rec reads te's state during the walk, so each entry shows that node's targeting state:
        // E4 is hidden by its US hideIf, and its flag Nh inherits that.
        m.accept(new ComposedRule(rec).add(te));
        assertTrue(rec.seen.containsAll(Arrays.asList("CommandMessage+", "LegacyRule+", "Nc+", "E1+", "Nb+", "E4-a", "Nh-", "AudienceRule+")));
        assertEquals("E5-x", rec.seen.get(15)); // all-list fails: hidden and not allowed
        // 17 is the plain walk's 14 entries plus LegacyRule, Nc and AudienceRule.
        assertEquals(17, rec.seen.size());
        // After the walk the evaluator is back at the root state: visible, not active, allowed.
        assertTrue(te.isVisible() && !te.isActive() && te.isAllowed());
        Recorder plain = new Recorder();
        // This walk skips the legacy rule, its flag and the audience rules, and lists the rule-set
        // experiments before the top-level ones.
        m.accept(new AcceptAllRule(plain));
        assertEquals(Arrays.asList("CommandMessage", "RuleSet", "Action", "E2", "E3", "E1", "Nb", "Ns", "Ni", "Nd", "BlockItem", "E4", "Nh", "E5"), plain.seen);
        // NodeSearcher stops at the first accepted node and does not search its children.
        Recorder target = new Recorder();
        target.stopAt = m.getExperiment(1);
        assertTrue(m.accept(new NodeSearcher(target)));
        // The search is depth-first in source order and stops at E1, so E1's own flags are never
        // visited.
        assertEquals(Arrays.asList("CommandMessage", "LegacyRule", "Nc", "RuleSet", "Action", "E2", "E3", "E1"), target.seen);
        // With stopAt null no node is accepted, so accept returns false.
        assertFalse(m.accept(new NodeSearcher(new Recorder())));
    }

    /**
     * Wraps the experiments and rules in a session and builds a set whose enrolled ids are the
     * varargs; controls fills the third map, and every other collection starts empty.
     */
    private ExperimentSet set(String experiments, String rules, Map<String, NamedElement> controls, Long... enrolled) throws Exception {
        CommandMessage m = CommandMessage.fromJson(j("{'experiments':[" + experiments + "],'rules':[" + rules + "]}"), config);
        Session s = new Session("n", "d", null, 0, 0, m, new HashSet<Long>(), new HashSet<Long>(), "t", false);
        return new ExperimentSet(s, new HashMap<String, NamedElement>(), controls, new HashMap<String, Long>(), new HashSet<>(Arrays.asList(enrolled)),
                new HashSet<Long>(), new HashSet<String>(), new ArrayList<ExperimentItem>(), "l", true);
    }

    @Test
    public void enrollmentChangesToldWithReasons() throws Exception {
        // Variants 41 and 42 share experimentId 4, so moving from 41 to 42 is a change within one
        // experiment.
        String e1 = exp(11, 1, "a", "One", ""), e2 = exp(21, 2, "b", "Two", ""), e3 = exp(31, 3, "c", "Three", ""),
                e4 = exp(41, 4, "d", "Four", ""), e42 = exp(42, 4, "d", "Four", ""), e5 = exp(51, 5, "e", "Five", ""), e6 = exp(61, 6, "f", "Six", "");
        // Before: experiments 1, 2, 3, 4 and 6 are enrolled through variants 11, 21, 31, 41 and
        // 61.
        ExperimentSet before = set(e1 + "," + e2 + "," + e3 + "," + e4 + "," + e6, "", new HashMap<String, NamedElement>(), 11L, 21L, 31L, 41L, 61L);
        Map<String, NamedElement> controls = Collections.singletonMap("w", (NamedElement) Flags.fromJson(j("{'name':'w','value':'win'}"), config));
        // After: experiment 3 is gone, 5 appears, 4 is on variant 42, and a rule named after
        // experiment Two carries flag w with the value held in controls; only 11, 42 and 51 are
        // enrolled.
        ExperimentSet after = set(e1 + "," + e2 + "," + e4 + "," + e42 + "," + e5 + "," + e6,
                "{'name':'Two','flags':[{'name':'w','value':'win'}]}", controls, 11L, 42L, 51L);
        final List<String> told = new ArrayList<>();
        EnrollmentListener l = new EnrollmentListener() {
            @Override public void onEnrolled(Experiment e) { told.add("+" + e.getId()); }
            @Override public void onUnenrolled(Experiment e, Apptimize.UnenrollmentReason r) { told.add("-" + e.getId() + r); }
        };
        ExperimentSet.notifyChanges(before, after, l);
        // Sorting makes the check independent of the order in which notifyChanges calls the
        // listener.
        Collections.sort(told);
        // 21 left while Two's rule matches the controls, giving WINNER_SELECTED; 31's experiment
        // no longer exists, giving STOPPED; 41 was replaced by 42 under the same experimentId,
        // giving VARIANT_CHANGED; 61 still exists but is not enrolled, giving OTHER. 11 stays
        // enrolled and is not reported.
        assertEquals(Arrays.asList("+42", "+51", "-21EXPERIMENT_WINNER_SELECTED", "-31EXPERIMENT_STOPPED", "-41VARIANT_CHANGED", "-61OTHER"), told);
        told.clear();
        // A null old set reports every enrolled variant as newly enrolled.
        ExperimentSet.notifyChanges(null, before, l);
        Collections.sort(told);
        assertEquals(Arrays.asList("+11", "+21", "+31", "+41", "+61"), told);
        told.clear();
        // A null new set reports every previous enrollment as stopped.
        ExperimentSet.notifyChanges(after, null, l);
        Collections.sort(told);
        assertEquals(Arrays.asList("-11EXPERIMENT_STOPPED", "-42EXPERIMENT_STOPPED", "-51EXPERIMENT_STOPPED"), told);
        ExperimentSet.notifyChanges(before, after, null); // no listener: nothing to do
    }

    @Test
    public void localSettingsBecomeValues() {
        // A boolean setting with id 5 becomes a one-flag descriptor whose id and experimentId are
        // both 5, whose key is the setting name and whose experiment name is the id as text.
        Value v = PropertyFactory.buildDescriptor(new SettingDescriptor(new BooleanSetting(5, 0, true), "flag", "local"));
        assertEquals("local", v.source);
        assertEquals(5L, (long) v.descriptor.getId());
        assertEquals(5L, v.descriptor.getExperimentId());
        assertEquals("flag", v.descriptor.getKey());
        assertEquals("5", v.descriptor.getExperimentName());
        assertEquals(Boolean.TRUE, ((BooleanElement) v.descriptor.getFlags().get(0)).getValue());
        // A null setting value gives no descriptor at all.
        assertNull(PropertyFactory.buildDescriptor(new SettingDescriptor(new StringSetting(6, 0, null), "s", null)));
        assertEquals("x", ((StringElement) PropertyFactory.buildValues(new StringSetting(6, 0, "x"), "s").get(0)).getValue());
        assertEquals(Integer.valueOf(3), ((IntegerElement) PropertyFactory.buildValues(new IntegerSetting(7, 0, 3), "i").get(0)).getValue());
        assertEquals(2.5, ((NumericElement) PropertyFactory.buildValues(new NumericSetting(8, 0, 2.5), "d").get(0)).getValue(), 0);
        // buildValues also returns null, not an empty list, when the value is null.
        assertNull(PropertyFactory.buildValues(new NumericSetting(8, 0, null), "d"));
        ExperimentItem a = new ExperimentItem(1, "a"), b = new ExperimentItem(2, "b"), c = new ExperimentItem(3, "c");
        // Block lists are flattened, so collecting items over the resulting flags yields every
        // block's items in order: a, b, then c.
        List<Flags> blocks = PropertyFactory.buildValues(new BlockListSetting(9, 0, Arrays.asList(
                new BlockEntry(new BlockEntry.Block(Arrays.asList(a, b))), new BlockEntry(new BlockEntry.Block(Arrays.asList(c))))), "blk");
        List<ExperimentItem> items = new ArrayList<>();
        for (Flags f : blocks) f.collectItems(items);
        assertEquals(Arrays.asList(a, b, c), items);
        try {
            // A setting subclass that buildValues does not handle is rejected with
            // IllegalArgumentException.
            PropertyFactory.buildValues(new BaseSetting(1, 0) {}, "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void valueMapsMatchAndChangeListsParse() throws Exception {
        // The 2.0 read from JSON must equal the Integer 2 below, and pos 2 must also match the
        // Long 2L used in countMatches.
        ValueMap pattern = new ValueMap(j("{'text':'hi','pos':2,'w':2.0}"));
        assertEquals(pattern, new ValueMap(map("text", "hi", "pos", 2, "w", 2))); // JSON numbers normalized
        DefaultValues defaults = new DefaultValues(map("w", 2));
        // Score 3: text and pos match directly (2 against 2L), and w is missing from the
        // candidate, so it is taken from defaults; the extra key other is ignored.
        assertEquals(3, pattern.countMatches(new ValueMap(map("text", "hi", "pos", 2L, "other", 1)), defaults)); // missing key from defaults
        // Any mismatch, such as pos 3 against 2, gives -1 instead of a partial count.
        assertEquals(-1, pattern.countMatches(new ValueMap(map("text", "hi", "pos", 3)), defaults));
        // With no defaults the missing w cannot be filled in, so the match fails.
        assertEquals(-1, pattern.countMatches(new ValueMap(map("text", "hi", "pos", 2)), new DefaultValues(null)));
        List<ValueMap> list = Arrays.asList(pattern, new ValueMap(map("a", true)));
        // Converting to a JSON array and back keeps both order and content.
        assertEquals(list, ValueMap.fromJsonArray(ValueMap.toJsonArray(list)));
        // Change lists (keys hidden: all parts read the one "" entry).
        List<ChangeEvent> ev = ActionParser.parseActions(j("{'':[{'screen':'s','id':1},{'id':2,'value':'t'},{'id':3,'value':true}]}"));
        List<String> kinds = new ArrayList<>();
        for (ChangeEvent e : ev) kinds.add(e.getClass().getSimpleName() + e.getId());
        assertEquals(Arrays.asList("LeadingChangeEvent1", "PropertyChangeEvent2", "PropertyChangeEvent3", "ConversionEvent1", "ConversionEvent2", "ConversionEvent3", "ObjectChangeEventnull"), kinds);
        // A boolean value is marked as an unsupported source.
        assertEquals(ValueSource.UNSUPPORTED, ((PropertyChangeEvent) ev.get(2)).getSource());
        // The event at index 3 takes its id from the top-level id, 8.
        ev = ActionParser.parseActions(j("{'':[{'id':2,'value':'t'}],'id':8}"));
        assertNull(ev.get(0).getId()); // no leading entry: built from null
        assertEquals("PropertyChangeEvent", ev.get(1).getClass().getSimpleName());
        assertEquals(Long.valueOf(8), ev.get(3).getId());
        // An object without the list gives an empty list, not null.
        assertTrue(ActionParser.parseActions(new JSONObject()).isEmpty());
    }
}
