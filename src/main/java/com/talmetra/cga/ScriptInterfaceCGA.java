/*
 * Exposes CGA shape operations to scripts as static methods: predicates on derivation contexts,
 * reading and assigning rule files, seeds and start rules, triggering model generation, and
 * turning rule file info into plain maps and lists. Script arguments arrive as arbitrary objects
 * (single shapes, sets, lists, layers), and getDerivables with expandToSet normalizes them into an
 * IDerivable array before any work. Setters apply their change through CGAOperations with
 * OperationManager.OP.DO against the current CEModel and do nothing when there is no model.
 * Generation runs on the SWT thread, and a CountDownLatch lets the script thread wait for it when
 * synchronous mode is requested.
 */
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.Tuple2;
import org.corebounce.operations.OperationManager;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;

/**
 * The class keeps no fields, so script methods share no state and need no call order; the only
 * hand-off between threads is the latch and job holder inside derive.
 */
public class ScriptInterfaceCGA {

    //////////////////////////////////////////////////////////////////////////
    /// predicates

    @ScriptMethod(
            name = "isModel",
            description = "Predicate that tests if the given object is a generated model.",
            returnDescription = "True if the object is a model or false otherwise.",
            isThreadSave = false)
    public static boolean isModel(
            @ScriptArgument(
                    name = "object",
                    description = "The object to be tested.")
            Object shape) {
        // Raw IDerivables and any other object are not models; only a derivation context can pass.
        if (!(shape instanceof UIDerivationContext)) {
            return false;
        }

        // A context counts as a generated model unless its derivable is a CEStaticModel, so for
        // any context exactly one of isModel and isStaticModel is true.
        return !(((UIDerivationContext) shape).getDerivable() instanceof CEStaticModel);
    }

    @ScriptMethod(
            name = "isAutoDerive",
            description = "Predicate that tests if the given object is a generated model.",
            returnDescription = "True if the object is a model or false otherwise.",
            isThreadSave = false)
    public static boolean isAutoDerive(
            @ScriptArgument(
                    name = "object",
                    description = "The object to be tested.")
            Object shape) {
        // Any throwable gives false: no current model, an argument that is not an IAttributeObject
        // (the cast fails), or a failure in the attribute lookup.
        try {
            return CEModelProvider.getDefault().getCurrentModel().getAttributeMap().getBoolean((IAttributeObject) shape, "/ce/rule/autoDerive");
        } catch (Throwable e) {
            return false;
        }
    }

    @ScriptMethod(
            name = "isStaticModel",
            description = "Predicate that tests if the given object is a static model.",
            returnDescription = "True if the object is a static model or false otherwise.",
            isThreadSave = false)
    public static boolean isStaticModel(
            @ScriptArgument(
                    name = "object",
                    description = "The object to be tested.")
            Object shape) {
        // Same gate as isModel, so non-context objects are neither models nor static models.
        if (!(shape instanceof UIDerivationContext)) {
            return false;
        }

        return ((UIDerivationContext) shape).getDerivable() instanceof CEStaticModel;
    }

    //////////////////////////////////////////////////////////////////////////
    /// CGA

    @ScriptMethod(
            name = "setRuleFile",
            description = "Assigns a rule file to shapes.")
    public static void assignRuleFile(
            @ScriptArgument(
                    name = "shapes",
                    description = "The set of shapes to assign the rule file to.")
            Object shapes,

            @ScriptArgument(
                    name = "workspacePath",
                    description = "The workspace path of the CGA rule file to assign, or None to interactively select a file.",
                    defaultValue = ScriptArgument.Value.NULL)
            String workspacePath,

            @ScriptArgument(
                    name = "hasToExist",
                    description = "Assign the CGA rule file only if it exists.",
                    defaultValue = ScriptArgument.Value.FALSE)
            boolean hasToExist) throws ExecutionException {

        // The editor is fetched only to pick the dialog's starting rules folder.
        final CEModel model = CEModelProvider.getDefault().getCurrentModel();
        final IEditorPart part = CGAUtilities.getActiveCEEditor(true);

        // Without a current model the call is a silent no-op, even when a path was given.
        if (model == null) {
            return;
        }

        final IDerivable[] derivables = getDerivables(shapes);
        // Returning here keeps the dialog from opening when the shapes argument resolves to
        // nothing, such as None or an empty set.
        if (derivables.length == 0) {
            return;
        }

        // if no workspace path is given, ask the user for a file using the workspace file dialog
        if (workspacePath == null) {
            // Single-selection dialog rooted at the workspace root, starting in the rules folder
            // for the active editor and filtered by RuleFile.CGA_VCGA_CGB_RPK_EXT.
            WorkspaceFileDialog dialog = new WorkspaceFileDialog(
                    WorkbenchUtilities.getActiveShell(),
                    SWT.SINGLE,
                    I18N.SELECT_RULE_FILE.value(),
                    ResourcesPlugin.getWorkspace().getRoot(),
                    CEProjectFolders.getContainer(CEFolder.RULES, part, true),
                    RuleFile.CGA_VCGA_CGB_RPK_EXT);

            // Cancelling, or selecting something that is not a file, leaves workspacePath null, so
            // the call ends without assigning or raising an error.
            if (dialog.open() == Window.OK) {
                IResource selection = (IResource) dialog.getSingleResult();
                if (selection instanceof IFile) {
                    IFile file = (IFile) selection;
                    workspacePath = TextUtilities.toString(file.getFullPath());
                }
            }
        }

        if (workspacePath != null) {
            // The existence test uses the private String overload that resolves the path in the
            // rules folder; without hasToExist an unresolvable path is still assigned.
            if (hasToExist && getRuleFile(workspacePath) == null) {
                throw new ExecutionException("Rule file '" + workspacePath + "' does not exist.");
            }

            // The state carries the path and a null start rule, so only the rule file is changed.
            CGAOperations.assignRuleFile(OperationManager.OP.DO, model, new CGAOperations.AssignRuleFileState(model, derivables, workspacePath, null));
        }
    }

    @ScriptMethod(
            name = "getRuleFile",
            description = "Gets a shape's rule file.")
    public static String getRuleFile(
            @ScriptArgument(
                    name = "shape",
                    description = "The shape to return the rule file from.")
            Object shape) throws ExecutionException {

        // Any Collection is rejected, even one holding a single shape.
        requireScalar(shape, "shape");

        // Non-derivable scalars give None instead of an error.
        if (shape instanceof IDerivable) {
            return ((IDerivable) shape).getRuleBase();
        } else {
            return null;
        }
    }

    @ScriptMethod(
            name = "setSeed",
            description = "Sets the seed of shapes.")
    public static void setSeed(
            @ScriptArgument(
                    name = "shapes",
                    description = "The set of shapes to set the seed.")
            Object shapes,

            @ScriptArgument(
                    name = "seed",
                    description = "The new seed to be set or None to reset the seed.",
                    defaultValue = ScriptArgument.Value.NULL)
            Number seed) {

        final CEModel model = CEModelProvider.getDefault().getCurrentModel();

        if (model != null) {
            // A None seed resets the seed; otherwise the Number is truncated by intValue, so 3.9
            // becomes 3.
            if (seed == null) {
                CGAOperations.resetSeed(OperationManager.OP.DO, model, new CGAOperations.SetSeedState(model, getDerivables(shapes)));
            } else
                CGAOperations.setSeed(OperationManager.OP.DO, model, new CGAOperations.SetSeedState(model, getDerivables(shapes)), seed.intValue());
        }
    }

    @ScriptMethod(
            name = "getSeed",
            description = "Gets a shape's seed.")
    public static Number getSeed(
            @ScriptArgument(
                    name = "shape",
                    description = "The shape to return the seed from.")
            Object shape) throws ExecutionException {

        // The error message for a collection names the argument 'object', not 'shape'.
        requireScalar(shape, "object");

        if (shape instanceof IDerivable) {
            return ((IDerivable) shape).getSeed();
        } else {
            return null;
        }
    }

    @ScriptMethod(
            name = "setStartRule",
            description = "Sets the Start Rule for the given shapes.")
    public static void setStartRule(
            @ScriptArgument(
                    name = "shapes",
                    description = "The set of shapes to set the Start Rule.")
            Object shapes,

            @ScriptArgument(
                    name = "rule",
                    description = "The new Start Rule.")
            String rule) {

        final CEModel model = CEModelProvider.getDefault().getCurrentModel();

        if (model != null) {
            // The state carries a null rule file path and the new rule, the mirror of
            // assignRuleFile's state.
            CGAOperations.assignStartRule(OperationManager.OP.DO, model, new CGAOperations.AssignRuleFileState(model, getDerivables(shapes), null, rule));
        }
    }

    @ScriptMethod(
            name = "getStartRule",
            description = "Gets the Start Rule for the given shape.")
    public static String getStartRule(
            @ScriptArgument(
                    name = "shape",
                    description = "The shape to return the Start Rule from.")
            Object shape) throws ExecutionException {

        requireScalar(shape, "shape");

        if (shape instanceof IDerivable) {
            // Non-derivable scalars give None; derivables give the value of getStartRuleFQ.
            return ((IDerivable) shape).getStartRuleFQ();
        } else {
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    /// generate models

    @ScriptMethod(
            name = "generateModels",
            description = "Generate the models for the selected shapes.",
            isThreadSave = true)
    public static List<Object /* UIDerivationContext */> derive(
            @ScriptArgument(
                    name = "shapes",
                    description = "The set of shapes to use for generation.")
            final Object object,

            @ScriptArgument(
                    name = "synchronous",
                    description = "If true, the this operation will block until all models are generated. If false, the generation will take place in the background.",
                    defaultValue = ScriptArgument.Value.TRUE)
            boolean synchronous,

            @ScriptArgument(
                    name = "updateSeed",
                    description = "If true, the seed will be updated before generation.",
                    defaultValue = ScriptArgument.Value.FALSE)
            final boolean updateSeed) throws ExecutionException {
        // The script thread waits on this latch in synchronous mode; it is handed to
        // deriveMultiple, so the wait only ends when that code counts it down.
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-slot holder lets the runnable publish its job array to the calling thread, which
        // reads it only after the latch wait.
        final GenerateJob[] jobs[] = new GenerateJob[1][];

        // derive on the SWT thread
        ExecDomain.SWT.schedule(new GuardedRunnable() {
            // Scheduled with Exec.ASYNC, so this runnable's body always runs later on the SWT
            // thread and the caller continues at once.
            @Override
            public void runGuarded() {
                // Shapes are resolved again on the SWT thread, independent of the resolution done
                // for the returned list.
                IDerivable[] derivables = getDerivables(object);

                if (updateSeed) {
                    for (IDerivable derivable : derivables) {
                        // The seed is advanced with incSeed and written directly on each
                        // derivable, not through a CGAOperations state.
                        derivable.setSeed(CGAOperations.incSeed(derivable.getSeed()));
                    }
                }

                jobs[0] = CGAUtilities.deriveMultiple(latch, derivables);
            }
        }, Exec.ASYNC);

        // In asynchronous mode the method returns None at once, without waiting or checking jobs.
        if (synchronous) {
            try {
                latch.await();
                // A null job array skips the exception checks, so only the results are collected.
                if (jobs[0] != null) {
                    for (GenerateJob job : jobs[0]) {
                        checkGenerateJobForExceptions(job);
                    }
                }

                // Shapes are resolved once more after generation, so the list holds whatever
                // derivation contexts the derivables carry at this point, one entry per derivable
                // in findDerivables order.
                IDerivable[] derivables = getDerivables(object);
                List<Object> list = new ArrayList<>(derivables.length);
                for (IDerivable derivable : derivables) {
                    list.add(derivable.getDerivationContext());
                }
                return list;
            } catch (InterruptedException e) {
                // An interrupted wait gives null, the same result as the asynchronous mode; the
                // thread stays marked as interrupted.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        return null;
    }

    private static void checkGenerateJobForExceptions(GenerateJob job) throws ExecutionException {
        Throwable[] exceptions = job.getExceptions();

        // The exception array is indexed past the per-derivable slots: with 3 derivables, slot 3
        // is read first and slot 4 only if slot 3 is null; slots 0 to 2 are never looked at here.
        Throwable t = exceptions[job.getDerivables().length];
        if (t == null)
            t = exceptions[job.getDerivables().length + 1];

        if (t != null) {
            if (t instanceof CEClientException) {
                CEClientException ceClientException = (CEClientException) t;

                // A CEClientException with STATUS_OK or STATUS_NOT_ALL_IS_GENERATED is tolerated,
                // so partial generation still returns results; any other status aborts with an
                // ExecutionException wrapping it.
                switch (ceClientException.getStatus()) {
                    case STATUS_OK:
                        break;
                    case STATUS_NOT_ALL_IS_GENERATED:
                        break;
                    default:
                        throw new ExecutionException("generateModels: generate engine exception: ", t);
                }
            } else {
                // Any other throwable aborts the script call as well, wrapped with the original as
                // cause.
                throw new ExecutionException("generateModels: generic excution failure: ", t);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    /// helper functions

    static IDerivable[] getDerivables(Object args) {
        // Arguments go through set semantics first, so a shape listed twice in a list is passed to
        // findDerivables once.
        return CGAUtilities.findDerivables(expandToSet(args).toArray());
    }

    public static Set<?> expandToSet(Object value) {
        // None becomes an empty, immutable set, so callers see zero derivables.
        if (value == null) {
            return Collections.emptySet();
        }

        if (value instanceof Set) {
            // A Set is returned as given, not copied.
            return (Set<?>) value;
        } else if (value instanceof Collection<?>) {
            // Other collections are de-duplicated by identity, so two equal but distinct objects
            // both stay.
            return new IdentityHashSet<Object>((Collection<?>) value);
        } else {
            // Any scalar becomes a one-element set.
            return Collections.singleton(value);
        }
    }

    public static List<?> expandToList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }

        // A List is returned as given; other collections are copied in their iteration order, and
        // scalars become a one-element list.
        if (value instanceof List) {
            return (List<?>) value;
        } else if (value instanceof Collection<?>) {
            return new ArrayList<Object>((Collection<?>) value);
        } else {
            return Collections.singletonList(value);
        }
    }

    public static Set<Object> expandAll(Object args) {
        // Flattens nested arguments into one identity set, which the recursion fills in place.
        return expandAllRecursive(args, new IdentityHashSet<>());
    }

    private static Set<Object> expandAllRecursive(Object args, Set<Object> result) {
        if (args == null)
            return result;

        // Contexts are leaves: they are added but not expanded further.
        if (args instanceof UIDerivationContext) {
            result.add(args);
        } else if (args instanceof IDerivable) {
            result.add(args);

            // A derivable contributes itself and, when it has one, its derivation context.
            if (((IDerivable) args).getDerivationContext() != null) {
                result.add(((IDerivable) args).getDerivationContext());
            }
        } else if (args instanceof IDerivableSource) {
            result.add(args);

            // A source contributes itself and everything each of its derivables contributes.
            for (IDerivable derivable : ((IDerivableSource) args).getDerivables(false)) {
                expandAllRecursive(derivable, result);
            }
        } else if (args instanceof CELayer) {
            // Layers are added themselves and then each layer object is expanded.
            result.add(args);

            for (ICELayerObject layerObject : ((CELayer) args).getLayerObjects()) {
                expandAllRecursive(layerObject, result);
            }
        } else if (args instanceof CEModel) {
            // The model itself is never added; only its layers and their contents are.
            for (CELayer layer : ((CEModel) args).getLayers()) {
                expandAllRecursive(layer, result);
            }
        } else if (args == CGAUtilities.getActiveCEEditor(true)) {
            // the active editor stands for the current model
            return expandAllRecursive(CEModelProvider.getDefault().getCurrentModel(), result);
        } else if (args instanceof Iterable) {
            // Other iterables are flattened, so nested lists of shapes expand fully.
            for (Object obj : (Iterable<?>) args) {
                expandAllRecursive(obj, result);
            }
        } else {
            // Anything else, such as a string, is added unchanged.
            result.add(args);
        }

        return result;
    }

    public static void requireScalar(Object obj, String name) throws ExecutionException {
        // Only Collections are rejected; arrays and other Iterables pass as scalars.
        if (obj instanceof Collection<?>) {
            throw new ExecutionException("Scalar value expected for argument '" + name + "'.");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    /// info access

    @ScriptMethod(
            name = "getRuleFileInfo",
            description = "Gets information about CGA or CGB rule file.",
            returnDescription = "The RuleFileInfo of the rule file.",
            isThreadSave = true)
    public static Map<String, Object> getRuleFileInfo(
            @ScriptArgument(
                    name = "path",
                    description = "The path to the rule file (e.g. from getRuleFile).")
            final String ruleFile) {

        // The String overload resolves the path to a workspace file; an unresolvable path makes rf
        // null, which yields null, as does a rule file without info (one that does not compile).
        CERuleFile rf = CERuleFile.get(getRuleFile(ruleFile));

        // The converted info is the mutable LinkedHashMap built by forScripting, so an extra key
        // can be added.
        if (rf != null && rf.getInfo() != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) forScripting(rf.getInfo());
            // Imports go in last, after the keys forScripting set.
            result.put("imports", forScripting(rf.getImports()));

            return result;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object forScripting(Object obj) {
        // Null items are dropped, so hidden annotations and unsupported argument types vanish from
        // lists rather than appearing as None.
        if (obj instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) obj;
            List<Object> list = new ArrayList<>(collection.size());

            for (Object next : collection) {
                Object item = forScripting(next);
                if (item != null) {
                    list.add(item);
                }
            }

            return list;
        } else if (obj instanceof AbstractRuleFileInfo.CGAAnnot) {
            AbstractRuleFileInfo.CGAAnnot annot = (AbstractRuleFileInfo.CGAAnnot) obj;

            // Annotations whose name starts with "_$" are hidden from scripts.
            if (annot.name().startsWith("_$")) {
                return null;
            }

            // Each annotation becomes a one-entry map from its name to the list of its converted
            // arguments.
            Map<Object, Object> result = new HashMap<>();
            result.put(annot.name(), forScripting(annot.getArguments()));
            return result;
        } else if (obj instanceof AbstractRuleFileInfo.CGAAnnotArgument) {
            AbstractRuleFileInfo.CGAAnnotArgument arg = (AbstractRuleFileInfo.CGAAnnotArgument) obj;
            // Only BOOL, FLOAT and STR arguments become key/value tuples; any other type gives
            // null and is dropped by the caller's collection branch.
            switch (arg.type) {
            case BOOL:
                return new Tuple2<>(arg.key, arg.bval);
            case FLOAT:
                return new Tuple2<>(arg.key, arg.dval);
            case STR:
                return new Tuple2<>(arg.key, arg.sval);
            default:
                return null;
            }
        } else if (obj instanceof AbstractRuleFileInfo) {
            AbstractRuleFileInfo ri = (AbstractRuleFileInfo) obj;

            // A LinkedHashMap keeps the key order annotations, styles, attributes, rules for
            // scripts.
            Map<Object, Object> result = new LinkedHashMap<>();
            result.put("annotations", forScripting(ri.getAnnotations()));
            result.put("styles", forScripting(ri.getStyles()));
            result.put("attributes", forScripting(ri.getAttributes()));

            result.put("rules", forScripting(ri.getRules()));

            // Imported rule files get two extra keys stored without conversion, and their
            // annotations key is removed, so the order becomes styles, attributes, rules,
            // importedStyles, importPrefix.
            if (obj instanceof ImportedRuleFile) {
                ImportedRuleFile iri = (ImportedRuleFile) obj;
                result.put("importedStyles", iri.getImportedStyles());
                result.put("importPrefix", iri.getFullPrefix());
                result.remove("annotations");
            }

            return result;
        } else if (obj instanceof AbstractRuleFileInfo.CGAEntry) {
            AbstractRuleFileInfo.CGAEntry entry = (AbstractRuleFileInfo.CGAEntry) obj;

            // Entries keep the order annotations, name, parameters, type, with the name from
            // getFQName and the return type as a string.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("annotations", forScripting(entry.getAnnotations()));
            result.put("name", entry.getFQName());
            result.put("parameters", forScripting(entry.getParameters()));
            result.put("type", forScripting(entry.getReturnType()));

            return result;
        } else if (obj instanceof ITypedNode.CGAType) {
            ITypedNode.CGAType type = (ITypedNode.CGAType) obj;
            // Types reach scripts only as their string form.
            return type.toString();
        } else if (obj instanceof AbstractRuleFileInfo.CGAParameter) {
            AbstractRuleFileInfo.CGAParameter param = (AbstractRuleFileInfo.CGAParameter) obj;

            // Parameters map to annotations, name and type, with the type also rendered as a
            // string.
            Map<Object, Object> result = new LinkedHashMap<>();
            result.put("annotations", forScripting(param.getAnnotations()));
            result.put("name", param.getName());
            result.put("type", forScripting(param.getType()));
            return result;
        }

        // Any other object converts to null, which collection parents drop and map parents store
        // as None.
        return null;
    }

    /**
     * Resolves the path inside the rules folder, relative to the active CE editor when one exists
     * and otherwise to the current project; null means it could not be resolved.
     */
    private static IFile getRuleFile(String ruleFile) {
        IEditorPart part = CGAUtilities.getActiveCEEditor(true);

        if (part == null) {
            return CEProjectFolders.resolveFile(CEFolder.RULES, CEFolder.getCurrentProject(), ruleFile, true);
        } else {
            return CEProjectFolders.resolveFile(CEFolder.RULES, part, ruleFile, true);
        }
    }
}
