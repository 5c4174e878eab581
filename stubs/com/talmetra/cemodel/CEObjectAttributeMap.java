/* Stand-in for the host's per-object attribute store: typed values (boolean, double, String, 2D arrays of them) per object (UUID + sub-object id) and name; an attribute's source is kept under "<name>.src". */
package com.talmetra.cemodel;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.talmetra.cemodel.attributes.Array2D;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.adapters.ChangeCore;

public class CEObjectAttributeMap {
	public static final UUID OBJECT_UUID = new UUID(0, 1);
	public static final UUID USER_UUID = new UUID(0, 2);
	public static final UUID SHAPE_UUID = new UUID(0, 3);
	public static final UUID RULE_UUID = new UUID(0, 4);

	/** An object: its UUID and sub-object id; -1 for a source that is no attribute source provider (the parent of its derivables). */
	private record Key(UUID uuid, int sub) {
	}

	private final CEModel model;
	/** Snapshot only: the objects it holds. */
	private final IAttributeObject[] objs;
	final Map<Key, Map<String, Object>> values = new ConcurrentHashMap<>();

	CEObjectAttributeMap(CEModel model) {
		this.model = model;
		objs = null;
	}

	/** A copy of the given objects' attributes (also of those without any), e.g. to undo a change with AttributeOperations.applyAttributes. */
	public CEObjectAttributeMap(IAttributeObject[] objs, CEObjectAttributeMap source) {
		model = source.model;
		this.objs = objs.clone();
		for (IAttributeObject o : objs)
			values.put(key(o), copy(source.own(key(o))));
	}

	/** Replaces the values of the snapshot's objects by the snapshot's. */
	void apply(CEObjectAttributeMap snapshot) {
		for (IAttributeObject o : snapshot.objs) {
			values.put(key(o), copy(snapshot.own(key(o))));
			changed(o);
		}
	}

	private static Map<String, Object> copy(Map<String, Object> m) {
		final Map<String, Object> r = new ConcurrentHashMap<>();
		m.forEach((n, v) -> {
			if (v instanceof Array2D a) {
				final Object c = Array.newInstance(a.getValues().getClass().getComponentType(), a.getTotalSize());
				System.arraycopy(a.getValues(), 0, c, 0, a.getTotalSize());
				v = new Array2D(c, a.getNumRows());
			}
			r.put(n, v);
		});
		return r;
	}

	private static Key key(IAttributeObject o) {
		return o instanceof IAttributeSourceProvider p ? new Key(p.getUUID(), p.getSubObjId()) : new Key(((IDerivableSource) o).getUUID(), -1);
	}

	private Map<String, Object> own(Key k) {
		return values.getOrDefault(k, Map.of());
	}

	/** The object's value, else its parent's (a derivable's source). */
	Object find(IAttributeObject o, String name) {
		final Key k = key(o);
		final Object v = own(k).get(name);
		return v != null || k.sub < 0 ? v : own(new Key(k.uuid, -1)).get(name);
	}

	void set(IAttributeObject o, String name, Object value) {
		if (value == null) {
			final Map<String, Object> m = values.get(key(o));
			if (m != null)
				m.remove(name);
		} else
			values.computeIfAbsent(key(o), k -> new ConcurrentHashMap<>()).put(name, value);
	}

	void changed(IAttributeObject o) {
		model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, o instanceof IAttributeSourceProvider p ? p.getContainer() : null, o);
	}

	public static boolean isDefault(UUID src) {
		return src == null || RULE_UUID.equals(src);
	}

	public static boolean isObject(UUID src) {
		return OBJECT_UUID.equals(src);
	}

	public static boolean isUser(UUID src) {
		return USER_UUID.equals(src);
	}

	public static boolean isShape(UUID src) {
		return SHAPE_UUID.equals(src);
	}

	public static boolean isLayer(UUID src) {
		return !isDefault(src) && !isUserOrObject(src) && !isShape(src);
	}

	public static boolean isUserOrObject(UUID src) {
		return isUser(src) || isObject(src);
	}

	public static String formatStringValueForDisplay(String value) {
		return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/** "/ce/style/" + import prefix + "."; "/ce/style/." for a rule file's own info. */
	public static String getStyleKey(AbstractRuleFileInfo info) {
		return "/ce/style/" + (info instanceof ImportedRuleFile i ? i.getFullPrefix() : "") + ".";
	}

	public void put(IAttributeObject o, String name, String value) {
		set(o, name, value);
		changed(o);
	}

	public void put(IAttributeObject o, String name, double value) {
		set(o, name, value);
		changed(o);
	}

	public void putNoUpdate(IAttributeObject o, String name, boolean value) {
		set(o, name, value);
	}

	public void putNoUpdate(IAttributeObject o, String name, double value) {
		set(o, name, value);
	}

	public void putNoUpdate(IAttributeObject o, String name, String value) {
		set(o, name, value);
	}

	/** Sets an element of the array (made by resizeArray) by its row-major index. */
	public void putNoUpdate(IAttributeObject o, String name, int index, boolean value) {
		Array.set(((Array2D) own(key(o)).get(name)).getValues(), index, value);
	}

	public void putNoUpdate(IAttributeObject o, String name, int index, double value) {
		Array.set(((Array2D) own(key(o)).get(name)).getValues(), index, value);
	}

	public void putNoUpdate(IAttributeObject o, String name, int index, String value) {
		Array.set(((Array2D) own(key(o)).get(name)).getValues(), index, value);
	}

	/** Makes the attribute a rows x cols array of the type (false, 0 or ""). */
	public void resizeArray(SimpleType type, UUID uuid, int subObjId, String name, int rows, int cols) {
		final Object a = Array.newInstance(element(type), rows * cols);
		if (a instanceof String[] s)
			Arrays.fill(s, "");
		values.computeIfAbsent(new Key(uuid, subObjId), k -> new ConcurrentHashMap<>()).put(name, new Array2D(a, rows));
	}

	public void removeNoUpdate(IAttributeObject o, String name) {
		set(o, name, null);
	}

	private static Class<?> element(SimpleType type) {
		return type == SimpleType.BOOL ? boolean.class : type == SimpleType.FLOAT ? double.class : String.class;
	}

	private static boolean is(SimpleType type, Object v) {
		return switch (type) {
		case BOOL -> v instanceof Boolean;
		case FLOAT -> v instanceof Double;
		case STR -> v instanceof String;
		};
	}

	public boolean hasValue(SimpleType type, IAttributeObject o, String name) {
		return is(type, own(key(o)).get(name));
	}

	public boolean hasValueObjectOrParent(SimpleType type, IAttributeObject o, String name) {
		final Key k = key(o);
		return is(type, own(k).get(name)) || k.sub >= 0 && is(type, own(new Key(k.uuid, -1)).get(name));
	}

	public boolean hasArrayObjectOrParent(SimpleType type, IAttributeObject o, String name) {
		return find(o, name) instanceof Array2D a && a.getValues().getClass().getComponentType() == element(type);
	}

	public boolean hasArray(IAttributeObject o, String name) {
		return find(o, name) instanceof Array2D;
	}

	public String getString(IAttributeObject o, String name) {
		return find(o, name) instanceof String s ? s : null;
	}

	public Boolean getBoolean(IAttributeObject o, String name) {
		return find(o, name) instanceof Boolean b ? b : null;
	}

	public Double getFloat(IAttributeObject o, String name) {
		return find(o, name) instanceof Double d ? d : null;
	}

	/** 0 if absent. */
	public double getFloatVal(IAttributeObject o, String name) {
		final Double d = getFloat(o, name);
		return d == null ? 0 : d;
	}

	/** false if absent. */
	public boolean getBooleanVal(IAttributeObject o, String name) {
		return Boolean.TRUE.equals(getBoolean(o, name));
	}

	public String getArrayAsString(IAttributeObject o, String name, boolean b) {
		return AttributeRow.value2string(getArray2D(o, name));
	}

	public Array2D getArray2D(IAttributeObject o, String name) {
		return find(o, name) instanceof Array2D a ? a : null;
	}

	/** The array's flat values, or null. */
	public Object getArray(IAttributeObject o, String name) {
		final Array2D a = getArray2D(o, name);
		return a == null ? null : a.getValues();
	}

	/** The value as handed to the engine: a scalar, an array's flat values or a source UUID. */
	public Object get(IAttributeObject o, String name) {
		final Object v = find(o, name);
		return v instanceof Array2D a ? a.getValues() : v;
	}

	public void getNames(UUID uuid, int subObjId, Set<String> out) {
		getNames(uuid, subObjId, out, "");
	}

	public void getNames(UUID uuid, int subObjId, Set<String> out, String prefix) {
		for (String n : own(new Key(uuid, subObjId)).keySet())
			if (n.startsWith(prefix))
				out.add(n);
	}

	public void getArrayNamesObjectAndParent(IAttributeObject o, Set<String> out) {
		final Key k = key(o);
		for (Key kk : new Key[] { k, new Key(k.uuid, -1) })
			own(kk).forEach((n, v) -> {
				if (v instanceof Array2D)
					out.add(n);
			});
	}
}
