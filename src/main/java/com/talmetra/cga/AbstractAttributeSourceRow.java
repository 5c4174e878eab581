/*
 * Base for a property row that reads and writes one typed attribute of an object and works out
 * which source supplies its value: the rule default, the object's own attribute map (object or
 * user entry), a shape parent reached through a derivable source, or a layer's function attribute.
 * Reads go through getValue, where a local edit wins and otherwise the static resolver follows the
 * source UUID recorded for the prefixed name, falling back to the row's missing value. Writes
 * store under a name picked from that same source, write into the CEObjectAttributeMap without
 * notification, then fire one property-changed event. Rows also sort, list their sources, and
 * parse and format values as text.
 */
package com.talmetra.cga;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.AttributeRow;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.attributes.Array2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractAttributeSourceRow implements Comparable<AbstractAttributeSourceRow>, IAttributeSourceRow, IDefaultValueProvider, IMissingValueProvider {
	
	private final String name;
	private final String nameWithPrefix;
	private final CGABackendInfo.Type type;

	/**
	 * Sort key used first by compareTo, also part of equals and hashCode; rows that never set it
	 * share Double.MAX_VALUE and so fall through to the group and name tie-breaks, after every
	 * ordered row.
	 */
	protected double order = Double.MAX_VALUE;
	protected double groupOrder = Double.MAX_VALUE;

	/**
	 * Index 2 gets its own colour and every other column index shares defaultForeground.
	 */
	private Color valueForeground = AttributeRow.oneObjectForeground;
	private Color defaultForeground = AttributeRow.oneObjectForeground;

	public AbstractAttributeSourceRow(String name, String nameWithPrefix, CGABackendInfo.Type type) {
		this.name = name;
		this.nameWithPrefix = nameWithPrefix;
		this.type = type;
	}
	
	/**
	 * The name of the attribute without prefix
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * The UI/display name. By default same as getName()
	 */
	public String getUIName() {
		return name;
	}

	/**
	 * The name of the attribute with prefix
	 */
	@Override
	public final String getNameWithPrefix() {
		return nameWithPrefix;
	}


	@Override
	public CGABackendInfo.Type getType() {
		return type;
	}

	@Override
	public int compareTo(AbstractAttributeSourceRow o) {
		// Example: rows with orders 1.0 and 2.0 sort by order alone; two rows both at 1.0, one a
		// CGAAttributeGroup, put the non-group first; two plain rows at 1.0 then sort by
		// unprefixed name.
		int ret = Double.compare(order, o.order);
		if (ret != 0)
			return ret;

		// groups sort after non-group rows of the same order
		if (this instanceof CGAAttributeGroup) {
			if (!(o instanceof CGAAttributeGroup)) {
				return 1;
			}
		} else if (o instanceof CGAAttributeGroup) {
			return -1;
		}
		
		return getName().compareTo(o.getName());
	}

	/**
	 * Get value as seen globally (default, /shape/xxx, u/xxx). This ignores local edits completely
	 * 
	 * @param provider
	 * @param attributeMap
	 * @param layers
	 * @return the global value
	 */
	public Object getValueGlobal(final IAttributeSourceProvider provider, Object attributeMap, Object layers) {
		assert attributeMap instanceof CEObjectAttributeMap;
		assert layers instanceof Collection;
		// The row itself serves as both default and missing-value provider, so unresolved values
		// come from this row's own rules.
		return getValue(provider, (Collection<CELayer>)layers, (CEObjectAttributeMap) attributeMap, getName(), getNameWithPrefix(), getType(), this, this);
	}
	

	/**
	 * Get the effective value. This may be a local edit or global edit. IAttributeSourceProvider is used for checking for localedits.
	 * 
	 * @param provider
	 * @param attributeMap
	 * @param layers
	 * @return the effective value
	 */
	public Object getValue(final IAttributeSourceProvider provider, Object attributeMap, Object layers) {
		assert attributeMap instanceof CEObjectAttributeMap;
		assert layers instanceof Collection;
		
		// The cast requires the provider to also be an ICEModelProvider; a non-null local edit
		// under the styled name overrides everything the global resolution would return.
		ILocalEdits localEdits = ((ICEModelProvider)provider).getModel().getSelectionProvider().getLocalEdits();
		if (localEdits != null) {
			Object ret = localEdits.getValue(getNameWithStyle());
			if (ret != null)
				return ret;
		}
		
		return getValueGlobal(provider, attributeMap, layers);
	}

	@Override
	public String getValueString(final IAttributeSourceProvider provider) {
		return formatValue(getValue(provider));
	}
	
	
	public String getSourceLabel(Object _model, UUID uuid) {
		if (CEObjectAttributeMap.isDefault(uuid)) {
			return getDefaultSource();
		} else if (CEObjectAttributeMap.isObject(uuid)) {
			return "Object";
		} else if (CEObjectAttributeMap.isUser(uuid)) {
			return "User";
		} else if (CEObjectAttributeMap.isShape(uuid)) {
			return "Shape";
		} else {
			// Any UUID that is not one of the four special sources is treated as a layer id; a
			// layer that no longer exists shows as "?".
			CEModel model = (CEModel) _model;
			CELayer layer = model.findLayer(uuid);
			return layer != null ? layer.getLabel() : "?";
		}

	}

	/**
	 * Builds labels in the same order addSources builds UUIDs (default, object, user, shape, then
	 * the same layer query), so index i of one list names index i of the other.
	 */
	public String[] getSourceLabels(Object _model) {
		CEModel model = (CEModel) _model;
		ArrayList<String> labels = new ArrayList<String>();
		labels.add(getDefaultSource());
		labels.add("Object");
		labels.add("User");
		labels.add("Shape");
		for (CELayer layer : model.findAttributeLayers(getType(), getName())) {
			labels.add(layer.getLabel());
		}
		return labels.toArray(new String[labels.size()]);
	}

	public final void addSources(Object _model, List<UUID> sources) {
		CEModel model = (CEModel)_model;
		// Null stands for the default source at position 0, matching the first label from
		// getSourceLabels.
		sources.add(null);
		sources.add(CEObjectAttributeMap.OBJECT_UUID);
		sources.add(CEObjectAttributeMap.USER_UUID);
		sources.add(CEObjectAttributeMap.SHAPE_UUID);
		for (CELayer layer : model.findAttributeLayers(getType(), getName())) {
			sources.add(layer.getUUID());
		}
	}
	
	
	public void setSourceAndValue(IAttributeSourceProvider provider, UUID newSource, Object value) {
		CEModel model = ((ICEModelProvider)provider).getModel();
		
		// does the value exist?
		if (value == null && CEObjectAttributeMap.isUserOrObject(newSource) && getObjectAttribute(model.getAttributeMap(), provider, CEObjectAttributeMap.isObject(newSource) ? getName() : getNameWithPrefix(), type) == null) {
			// This must run before the source is changed, since afterwards the value would resolve
			// through the new source, where nothing is stored yet.
			value = getValue(provider);
		}
		
		CEModelUtilities.setAttributeSource(provider, getNameWithPrefix(), newSource, model);
		if (value != null)
			setValue(provider, value);
	}
	
	@Override
	public void setValue(final IAttributeSourceProvider provider, Object value) {
		setValue(provider, getName(), getNameWithPrefix(), getType(), value);
	}

	public static void setValue(final IAttributeSourceProvider provider, String name, String nameWithPrefix, CGABackendInfo.Type type, Object value) {
		CEModel model = ((ICEModelProvider)provider).getModel();
		setValueNoUpdate(provider, model, name, nameWithPrefix, type, value);
		// Only one PROPERTY_CHANGED event goes out, after the map write; the write itself uses
		// putNoUpdate and notifies no one.
		model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, provider.getContainer(), provider);
	}

	public static void setValueNoUpdate(final IAttributeSourceProvider provider, Object model, String name, String nameWithPrefix, CGABackendInfo.Type type, Object value) {
		// A null value writes nothing, so null cannot clear an attribute here.
		if (value == null)
			return;

		CEObjectAttributeMap attributeMap = ((CEModel)model).getAttributeMap();

		UUID source = CEModelUtilities.getAttributeSource(provider, nameWithPrefix, attributeMap);
		// Same naming rule as the reader: plain name for an object source, prefixed name for every
		// other source.
		String attrName = CEObjectAttributeMap.isObject(source) ? name : nameWithPrefix;
		switch(type) {
		case BOOL		:
			attributeMap.putNoUpdate(provider, attrName, Boolean.parseBoolean(value.toString()));
			break;
		case FLOAT		:
			try {
				// Values go through toString, so a String or a Number both work; text that does
				// not parse leaves the map untouched.
				attributeMap.putNoUpdate(provider, attrName, Double.parseDouble(value.toString()));
			} catch (Throwable e) {
				// unparsable input is ignored
				return;
			}
			break;
		case STR		:
			attributeMap.putNoUpdate(provider, attrName, value.toString());
			break;
			
		case BOOLA	: {
			// Array values must be an Array2D whose backing array matches the type, otherwise the
			// casts throw ClassCastException.
			Array2D array2D = (Array2D)value;
			boolean[] array = (boolean[])array2D.getValues();
			// The stored array is resized to rows × columns before the flat values are written by
			// index, e.g. a 2×3 array writes indices 0 to 5.
			attributeMap.resizeArray(CGABackendInfo.SimpleType.BOOL, provider.getUUID(), provider.getSubObjId(), attrName, array2D.getNumRows(), array2D.getNumColumns());
			for (int i = 0; i < array.length; i++) {
				attributeMap.putNoUpdate(provider, attrName, i, array[i]);
			}
			break;
		}
		case FLOATA	: {
			Array2D array2D = (Array2D)value;
			double[] array = (double[])array2D.getValues();
			attributeMap.resizeArray(CGABackendInfo.SimpleType.FLOAT, provider.getUUID(), provider.getSubObjId(), attrName, array2D.getNumRows(), array2D.getNumColumns());
			for (int i = 0; i < array.length; i++) {
				attributeMap.putNoUpdate(provider, attrName, i, array[i]);
			}
			break;
		}
		case STRA		: {
			Array2D array2D = (Array2D)value;
			String[] array = (String[])array2D.getValues();
			attributeMap.resizeArray(CGABackendInfo.SimpleType.STR, provider.getUUID(), provider.getSubObjId(), attrName, array2D.getNumRows(), array2D.getNumColumns());
			for (int i = 0; i < array.length; i++) {
				attributeMap.putNoUpdate(provider, attrName, i, array[i]);
			}
			break;
		}
		// Types other than the six listed are ignored.
		default:
			break;
		};

	}

	public abstract String getDefaultSource();

	public static Object getValue(final IAttributeSourceProvider provider, CEModel model, String name, String nameWithPrefix, CGABackendInfo.Type type, ConstDefaultValueProvider defaultValue) {
		return getValue(provider, model.getLayers(), model.getAttributeMap(), name, nameWithPrefix, type, defaultValue, defaultValue);
	}

	/**
	 * @param provider
	 * @param layers
	 * @param attributeMap
	 * @param name The name of the attribute without prefix
	 * @param nameWithPrefix The name for the attribute with the prefix
	 * @param type
	 * @param defaultValue
	 * @param missingValue
	 * @return the value, or the missing value if none was found
	 */
	protected static Object getValue(IAttributeSourceProvider provider, final Collection<? extends CELayer> layers, final CEObjectAttributeMap attributeMap, final String name, String nameWithPrefix, CGABackendInfo.Type type, IDefaultValueProvider defaultValue, IMissingValueProvider missingValue) {
		// Resolution runs in two stages: first redirect shape-sourced attributes to the shape
		// parent, then read from whichever kind of source remains.
		UUID source = CEModelUtilities.getAttributeSource(provider, nameWithPrefix, attributeMap);
		if (source != null && CEObjectAttributeMap.isShape(source) && provider instanceof IDerivable) {
			// shape attributes are resolved through the derivable source
			IDerivableSource derivableSource = ((IDerivable)provider).getDerivableSource();
			if (derivableSource instanceof IShapeSourceProvider && derivableSource instanceof IAttributeSourceProvider) {
				// Redirect only when the derivable source is both a shape source and an attribute
				// source and has a non-null prefix; otherwise the original provider and source
				// stay in use.
				String shapeSourcePrefix = ((IShapeSourceProvider)derivableSource).getShapeSourcePrefix();
				if (shapeSourcePrefix != null) {
					// The parent's name is its own prefix plus the unprefixed name, e.g. prefix P
					// and name height give Pheight, and that key is looked up on the parent
					// provider.
					nameWithPrefix = shapeSourcePrefix + name;
					provider = (IAttributeSourceProvider) derivableSource;
					source = CEModelUtilities.getAttributeSource(provider, nameWithPrefix, attributeMap);
					if (source == null) {
						// When the parent records no source for the key, the default comes from
						// the parent's matching row, or the type default if it has none.
						defaultValue =	findShapeParentDefaultValue(provider, nameWithPrefix, type);							
					}
				}
			}
		}
		
		Object ret = null;
		if (CEObjectAttributeMap.isDefault(source)) {
			ret = defaultValue.getDefaultValue(provider);
		} else if (CEObjectAttributeMap.isUserOrObject(source)) {
			// Object sources read the plain name, user sources the prefixed name, mirroring
			// setValueNoUpdate.
			ret = getObjectAttribute(attributeMap, provider, CEObjectAttributeMap.isObject(source) ? name : nameWithPrefix, type);
		} else {
			CELayer layer = findLayer(source, layers);
			if (layer != null && layer.getFunctionAttribute() != null) {
				// Layers are looked up by source UUID; a missing layer or one without a function
				// attribute leaves ret null.
				ret = layer.getFunctionAttribute().getAttribute(name, type, provider);
			}
		}
		
		// Any null result, from any branch, is replaced by the missing value.
		return  ret != null ? ret : missingValue.getMissingValue();
	}

	


	private static IDefaultValueProvider findShapeParentDefaultValue(IAttributeSourceProvider provider, String nameWithPrefix, CGABackendInfo.Type type) {
		// serve up from shape attributes
		for (int attrIdx = 0; attrIdx < provider.getNumAttributeLists(); attrIdx++) {
			for (IAttributeSourceRow candidate : provider.getAttributeList(attrIdx).get()) {
				if (candidate.getNameWithPrefix().equals(nameWithPrefix) && candidate.getType() == type && (candidate instanceof IDefaultValueProvider)) {
					return (IDefaultValueProvider)candidate;
				}
			}
		}
		
		// Falls back to a constant default for the type when no parent row qualifies.
		return new ConstDefaultValueProvider(Array2D.getDefaultValue(type));
	}


	/**
	 * Reports whether the object's shape parent has a row with the prefixed name and type, using
	 * the same scan as findShapeParentDefaultValue but without requiring a default provider;
	 * non-derivable objects and ones without a suitable source give false.
	 */
	public static boolean hasShapeKey(CEObjectAttributeMap attributeMap, String name, CGABackendInfo.Type type, IAttributeObject obj) {
		if (obj instanceof IDerivable) {
			IDerivableSource derivableSource = ((IDerivable)obj).getDerivableSource();
			if (derivableSource == null)
				return false;
			if (derivableSource instanceof IAttributeSourceProvider && derivableSource instanceof IShapeSourceProvider) {
				String nameWithPrefix = ((IShapeSourceProvider)derivableSource).getShapeSourcePrefix() + name;
				// serve up from shape attributes
				IAttributeSourceProvider provider = (IAttributeSourceProvider)derivableSource;
				for (int attrIdx = 0; attrIdx < provider.getNumAttributeLists(); attrIdx++) {
					for (IAttributeSourceRow candidate : provider.getAttributeList(attrIdx).get()) {
						if (candidate.getNameWithPrefix().equals(nameWithPrefix) && candidate.getType() == type) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}


	/**
	 * Linear scan by UUID; returns null when no layer matches.
	 */
	private static CELayer findLayer(UUID layerID, Collection<? extends CELayer> layers) {
		for (CELayer layer : layers) {
			if (layer.getUUID().equals(layerID))
				return layer;
		}
		return null;
	}


	public static Object getObjectAttribute(CEObjectAttributeMap attributeMap, IAttributeSourceProvider provider, String name, CGABackendInfo.Type type) {
		switch(type) {
		case BOOL		: return attributeMap.getBoolean(provider, name);
		case FLOAT		: return attributeMap.getFloat(provider, name);
		// A string attribute that is stored as an array is returned as its string form rather than
		// as an Array2D.
		case STR		: return attributeMap.hasArray(provider, name) ? attributeMap.getArrayAsString(provider, name, false) : attributeMap.getString(provider, name);
		case BOOLA	:
		case FLOATA	: 
		case STRA		: {
			Array2D array2D = attributeMap.getArray2D(provider, name);
			// The stored array counts only if its backing array class equals the class of the
			// type's default value, so an array stored with another element type reads as absent.
			if (array2D != null && array2D.getValues().getClass().equals(type.getDefaultValue().getClass()))
				return array2D;
			else
				return null;		// type not correct, treat as non-existent
		}
		}
		return null;
	}



	@Override
	public String toString() {
		return name + ":" + type;
	}

	@Override
	public IAttributeSourceProvider[] filterInput(IAttributeSourceProvider[] providers) {
		return providers;
	}

	/**
	 * Does all providers have this value?
	 * 
	 * @param providers
	 * @param primaryValue
	 * @return true if every provider's value deep-equals primaryValue
	 */
	public boolean allValuesAreEqualTo(final IAttributeSourceProvider[] providers, Object primaryValue) {
		// Names and type are fetched once outside the loop; the layers and attribute map come from
		// the first provider's model, so the array must be non-empty and all providers are assumed
		// to share that model.
		String name = TextUtilities.intern(getName());
		String nameWithPrefix = TextUtilities.intern(getNameWithPrefix());
		CGABackendInfo.Type type = getType();
		CEModel model = ((ICEModelProvider)providers[0]).getModel();
		for (IAttributeSourceProvider provider : providers) {
			Object currentValue = getValue(provider, model.getLayers(), model.getAttributeMap(), name, nameWithPrefix, type, this, this);
			// deepEquals compares arrays element by element, and two nulls count as equal.
			if (!Objects.deepEquals(primaryValue, currentValue))
				return false;
		}
		return true;
	}

	
	public void setForeground(Color color, int columnIndex) {
		if (columnIndex == 2) {
			valueForeground = color;
		} else {
			defaultForeground = color;
		}
	}

	public Color getForeground(int columnIndex) {
		if (columnIndex == 2) {
			return valueForeground;
		} else {
			return defaultForeground;
		}
	}


	/**
	 * Get the effective value using the provider's model.
	 * 
	 * @param provider
	 * @return the effective value
	 */
	@Override
	public Object getValue(IAttributeSourceProvider provider) {
		// Requires the provider to also be an ICEModelProvider, then goes through the
		// local-edit-aware getValue.
		CEModel model = ((ICEModelProvider)provider).getModel();
		return getValue(provider, model.getAttributeMap(), model.getLayers());
	}

	

	@Override
	public boolean equals(Object _o) {
		if (this == _o)
			return true;
		if (!(_o instanceof AbstractAttributeSourceRow))
			return false;
		AbstractAttributeSourceRow o = (AbstractAttributeSourceRow) _o;
		// Equality uses type, order and prefixed name, the same fields hashCode hashes.
		if (type != o.type)
			return false;
		if (order != o.order)
			return false;
		if (!nameWithPrefix.equals(o.nameWithPrefix))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(type, order, nameWithPrefix);
	}
	
	
	

	public String formatValue(Object value) {
		// Only a String value of a STR row gets the special display formatting; all other values
		// go through AttributeRow.value2string.
		if (getType() == CGABackendInfo.Type.STR && value instanceof String) {
			return CEObjectAttributeMap.formatStringValueForDisplay((String) value);
		} else {
			return AttributeRow.value2string(value);
		}
	}
	

	public Object parse(final String text) {
		// Array types are parsed as a whole by ArrayRow; scalar types fall through to
		// parseSingleValue.
		return getType().isArray() ? AttributeRow.ArrayRow.parse(text, getType()) : parseSingleValue(text);
	}

	public Object parseSingleValue(final String text) {
		switch(getType().toSimpleType()) {
			case BOOL:
				// Boolean.valueOf yields true only for "true" in any case; any other text,
				// including unparsable text, gives false.
				return Boolean.valueOf(text);
				
			case FLOAT:
				double f;
				try {
					// "nan" in any case becomes NaN; a restricted annotation range then snaps and
					// clamps the number, e.g. an entered value above the range's upper end is
					// pulled back inside it.
					f = text.equalsIgnoreCase("nan") ? Double.NaN : Double.parseDouble(text);
					Annotation.FloatRange fRange = getAnnotationFloatRange();
					if (fRange != null && fRange.restricted)
						f = fRange.snapAndClamp(f);
					return f;
				} catch (NumberFormatException e) {
					// just ignore
					return null;
				}

			case STR:
				return text;
		}

		// Simple types other than BOOL, FLOAT and STR parse to null.
		return null;
	}




}
