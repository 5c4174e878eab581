/*
 * Fills a MegaMap with the attribute values that a derivable of one CEModel sends to rule
 * generation. For each attribute list of the derivable's cached rule file, it walks the prepared
 * rows and skips groups, default-sourced values, sources switched off by the inherited flags and
 * attributes outside the active style, then adds the rest. If a list carries no used street width
 * row, the object attribute under the standard name is added instead. Edge attributes and local
 * edits are copied by name prefix, so it needs the rule file to have been loaded through the base
 * class beforehand.
 */
package com.talmetra.cga;

import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.coords.CoordSys;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.util.TextUtilities;

public class CEModelGenerateContext extends AbstractModelGenerateContext
{
	private final CEModel model;

	public CEModelGenerateContext(CEModel model, IDerivable derivable)
	{
		this(model, new IDerivable[] { derivable }, null);
	}

	public CEModelGenerateContext(CEModel model, Collection<IDerivable> derivables)
	{
		this(model, derivables, null);
	}

	public CEModelGenerateContext(CEModel model, Collection<IDerivable> derivables, MegaMap mm)
	{
		this(model, derivables.toArray(new IDerivable[derivables.size()]), mm);
	}

	public CEModelGenerateContext(CEModel model, IDerivable[] shapes)
	{
		this(model, shapes, null);
	}

	public CEModelGenerateContext(CEModel model, IDerivable[] shapes, MegaMap mm)
	{
		super(shapes, mm);
		this.model = model;
	}

	public CoordSys getCoordSys()
	{
		// Null when the model has no scene coordinate system.
		return model.hasSceneCS() ? model.getSceneCS() : null;
	}

	/**
	 * Constant provider built with null and handed to getValueGlobal for every row.
	 */
	private static final IDefaultValueProvider NULL_DEFAULT_VALUE_PROVIDER = new ConstDefaultValueProvider(null);

	@Override
	public void fillDerivationAttributes(RuleFile ruleFile, MegaMap mm, IDerivable derivable)
	{
		RuleFileData data = ruleFile2data.get(ruleFile);

		// A rule file not cached by the base class adds nothing at all, local edits included.
		if (data == null) {
			return;
		}

		int index = 0;

		for (CGAAttributeList list : data.attrLists)
		{
			// rows has one list per attribute list, so index pairs each list with its rows.
			List<CGAAttributeRow> rows = data.rows[index];

			fillDerivationAttributes(data.info, mm, list, rows, derivable);

			index++;
		}

		fillLocalEditAttributes(mm, derivable);
	}

	private void fillLocalEditAttributes(MegaMap megaMap, IDerivable iDerivable)
	{
		Set<String> snames = new HashSet<>();
		
		CEObjectAttributeMap attrs = model.getAttributeMap();
		
		// Collects every attribute name under "/shapeTree/localEdits/" for this object and
		// sub-object; each is copied with its value unfiltered.
		attrs.getNames(iDerivable.getUUID(), iDerivable.getSubObjId(), snames, "/shapeTree/localEdits/");
		
		for (String name : snames)
		{
			megaMap.add(name, attrs.get(iDerivable, name));
		}
	}

	private void fillDerivationAttributes(RuleFileInfo info, MegaMap mm, CGAAttributeList list, List<CGAAttributeRow> rows, IDerivable derivable)
	{
		// Reset on each call, so with several attribute lists lacking street width the fallback
		// can add it once per list.
		boolean missingStreetWidth = true;
		
		for (CGAAttributeRow row : rows)
		{
			if (row == null || row instanceof CGAAttributeGroup) {
				continue;
			}
	
			// The source decides the filters below; for example, after setUser(false) a value
			// whose source is the user is skipped.
			UUID source = CEModelUtilities.getAttributeSource(derivable, row.getNameWithPrefix(), model.getAttributeMap());
			
			// default values and values from disabled sources are not passed on
			boolean use = CEObjectAttributeMap.isDefault(source) ? false
					: (!user() && CEObjectAttributeMap.isUser(source)) ? false
							: (!object() && CEObjectAttributeMap.isObject(source)) ? false
									: (!shape() && CEObjectAttributeMap.isShape(source)) ? false
											: (!layers() && CEObjectAttributeMap.isLayer(source)) ? false : true;
			if (!use)
			{
				continue;
			}
			else
			{
				String style = CGAAttributeList.getStyle(derivable, info);
				// If the list defines no attributes for the style every row passes; otherwise the
				// row must be listed as its style, STYLE_SEP and name.
				boolean validStyle = list.hasAttrs(style) == false ? true
						: list.getAttrsForStyle(style).contains(row.getAttribute().getStyle() + CGACommon.STYLE_SEP + row.getName());
				
				if (!validStyle) {
					continue;
				}
			}
	
			String name = row.getName();
			
			// Static models send the full path of their asset for Asset_File instead of the stored
			// value.
			if (derivable instanceof CEStaticModel && "Asset_File".equals(name) && ((CEStaticModel)derivable).getStaticModel() != null) {
				mm.add(name, TextUtilities.toString(((CEStaticModel)derivable).getStaticModel().getFullPath()));
			} else {
				Object val = row.getValueGlobal(derivable, model, NULL_DEFAULT_VALUE_PROVIDER);
				
				if (val instanceof Array2D) {
					Array2D array = (Array2D)val;
					mm.add(name, array.getValues());
					
					// Row count is sent only for multi-row arrays: a 3-row array also adds
					// "/arrayDimRows/<name>" = 3, a single row adds nothing extra.
					if (array.getNumRows() > 1) {
						mm.add("/arrayDimRows/" + name, array.getNumRows());
					}
				} else {
					mm.add(name, val);
				}	
			}
			
			// Only a used FLOATA row with the standard street width name suppresses the fallback.
			if (row.getType() == CGABackendInfo.Type.FLOATA && CGAScanner.STREET_WIDTH.getName().equals(row.getName())) {
				missingStreetWidth = false;
			}
		}
		
		if (missingStreetWidth) {
			//try std name
			Array2D array = (Array2D) AbstractAttributeSourceRow.getObjectAttribute(model.getAttributeMap(), derivable, CGAScanner.STREET_WIDTH.getName(), CGABackendInfo.Type.FLOATA);
			
			// The fallback is added only when the array exists and is not empty.
			if (array != null && array.getTotalSize() > 0) {
				mm.add(CGAScanner.STREET_WIDTH.getName(), array.getValues());
			}
		}
		
		Set<String> snames = new HashSet<>();
		
		// Edge attributes are copied whatever the source flags or style.
		model.getAttributeMap().getNames(derivable.getUUID(), derivable.getSubObjId(), snames, "/edgeattr/");
		
		for (String edgeattr : snames) {
			mm.add(edgeattr, model.getAttributeMap().getArray(derivable, edgeattr));
		}
	}
}
