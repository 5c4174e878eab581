/*
 * Represents one attribute of a CGA rule file as an attribute-source row. The constructor takes
 * the type, display name, order, group path, ranges and description from the rule entry's
 * annotations, or uses plain defaults when the entry is null. Default values are evaluated through
 * EvalCache and wrapped as Array2D for arrays. Annotated float attributes are formatted and parsed
 * with a unit and display factor from the shared static AttributeWithUnit table. setValue turns
 * the rule-default label into a reset of the source, and filterInput keeps the providers whose
 * rule base ends the rule file's path.
 */
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.coords.CoordSys;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.corebounce.ui.ColorCombo;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/** A CGAAttributeRow represents attributes defined in a CGA rule. Attribute source providers (IAttributeSourceProvider)
 *  are filtered so that only those using the row's rule file are kept.
 */
public class CGAAttributeRow extends AbstractAttributeSourceRow implements IWorkbenchAdapter {

    private static final String SRC_RULES = "Rule";
    private final AbstractRuleFileInfo.CGAEntry attribute;
    private final RuleFile ruleFile;
    private final String nameWithStyle;
    protected String uiName;
    /**
     * Starts as an empty array; its length is the row's indentation level.
     */
    protected String[] groupPath = ClassUtilities.EMPTY_StringA;
    private final Annotation.FloatRange annotationFloatRange;
    /**
     * Not final because setEnumRange can replace it; the constructor sets it only when no float
     * range was found.
     */
    private Annotation.EnumRange enumRange;
    private final String[] typeOfStringAnnotation;
    private final String description;
    /**
     * Localized label; setValue treats any string starting with it as a request to reset the
     * source.
     */
    private static final String RULE_DEFAULT = I18N.U2662_RULE_DEFAULT.value();
    public static String PERCENT_UNIT = "%";
    public static String ANGLE_DEG_UNIT = "°";
    /**
     * One static table shared by all rows and searched in insertion order by getAttributeWithUnit,
     * so the first matching annotation wins.
     */
    private static List<AttributeWithUnit> attributesWithUnit = new ArrayList<AttributeWithUnit>();
    
    static {
        // Percent values are stored in 0 to 1 and shown times 100, so 0.25 formats as "25%".
        attributesWithUnit.add(new AttributeWithUnit(Annotation.Enum.PERCENT.label, 0.0, 1.0,PERCENT_UNIT,TextUtilities.decimalFormat("##.##"),100));
        // Degrees use the 0 to 360 default range and a display factor of 1.
        attributesWithUnit.add(new AttributeWithUnit(Annotation.Enum.ANGLE_DEG.label, 0.0, 360.0,ANGLE_DEG_UNIT,TextUtilities.decimalFormat("###.##"),1));
        // Distance has no default range (NaN bounds); its factor and unit follow the current
        // model's scene coordinate system and fall back to 1 and " m" when no model is loaded.
        attributesWithUnit.add(new AttributeWithUnit(Annotation.Enum.DISTANCE.label, Double.NaN, Double.NaN," m",TextUtilities.decimalFormat("###.##"),1){
            
            private CoordSys getSceneCS() {
                CEModel m = CEModelProvider.getDefault().getCurrentModel();
                return m == null ? null : m.getSceneCS();
            }
            @Override
            public double getDisplayFactor() {
                CoordSys sceneCS = getSceneCS();
                // The factor is the inverse of the scene system's to-meter value, e.g. getToMeter
                // 0.5 gives factor 2, so a stored 3 is shown as 6.
                return sceneCS == null ? super.getDisplayFactor() : 1./sceneCS.getToMeter();
            }
            @Override
            public String getUnit() {
                CoordSys sceneCS = getSceneCS();
                // A leading space separates the unit from the number; char plus String yields a
                // String.
                return sceneCS == null ? super.getUnit() : ' '+sceneCS.getUnit();
            }
        });
    }

    public CGAAttributeRow(String nameWithoutStyle, RuleFile ruleFile, AbstractRuleFileInfo.CGAEntry attr) {
        // With no entry the type is STR; an entry with exactly one parameter gets the array form
        // of its return type, any other entry the return type itself.
        super(nameWithoutStyle, "/ce/rule/"+nameWithoutStyle, attr==null ? CGABackendInfo.Type.STR : (attr.getParameters().size()==1 ? attr.getReturnType().toArrayType().toType() : attr.getReturnType().toType()) );
        this.ruleFile = ruleFile;
        // Called after super because it reads the name that super stored.
        String nameWithoutPrefix = getNameWithoutPrefix();
        if (attr != null) {
            String uin = Annotation.getDisplayName(attr);
            this.uiName = uin==null ? nameWithoutPrefix : TextUtilities.unescapeAsSourceString(uin);
            this.attribute = attr;
            this.order = Annotation.getOrder(attr);
            this.groupOrder = Annotation.getGroupOrder(attr);
            this.groupPath = Annotation.getGroupPath(attr);

            this.annotationFloatRange = Annotation.getFloatRange(attr, getType());
            // Enum range is looked up only when there is no float range, so at most one of the two
            // is non-null.
            enumRange = annotationFloatRange==null ? Annotation.getEnumRange(attr, getType()) : null;
            typeOfStringAnnotation = Annotation.getTypeOfStringAnnotation(attr, getType());

            String desc = Annotation.getDescription(attr);
            this.description = desc==null ? nameWithoutPrefix : TextUtilities.unescapeAsSourceString(desc);
            // Builds style, separator, then the bare name.
            this.nameWithStyle=this.attribute.getStyle()+CGACommon.STYLE_SEP+nameWithoutStyle;
        } else {
            this.uiName = nameWithoutPrefix;
            this.attribute = null;
            this.groupPath = ClassUtilities.EMPTY_StringA;
            this.description = nameWithoutPrefix;
            this.nameWithStyle=nameWithoutStyle;

            this.annotationFloatRange = null;
            enumRange = null;
            typeOfStringAnnotation = null;
        }
    }

    @Override
    public Object getDefaultValue(IAttributeSourceProvider src4Derivable) {
        if (src4Derivable instanceof IDerivable) {
            try {
                // Any failure in this block, including a null attribute, is caught below and ends
                // in the type-based default.
                Object defaultValue =EvalCache.getDefault().eval((IDerivable)src4Derivable,attribute.getFQName());
                // fall back to the type's default when the evaluation yields nothing
                if(defaultValue==null){
                    defaultValue=getType().getDefaultValue();
                }
                // Arrays also need a row count, evaluated under "/arrayDimRows/" plus the full
                // name; a result that is not a Double gives 1 row.
                if (defaultValue.getClass().isArray()) {
                    Object dimRows = EvalCache.getDefault().eval((IDerivable) src4Derivable,
                        "/arrayDimRows/"+attribute.getFQName());
                    int rows = dimRows instanceof Double ? ((Double)dimRows).intValue() : 1;
                    return new Array2D(defaultValue,rows);
                } else {
                    return defaultValue;
                }
                
                
            } catch (Throwable t) {

            }
        }
        // Reached when the provider is not IDerivable or the evaluation threw.
        return Array2D.getDefaultValue(getType());
    }

    @Override
    public Object getMissingValue() {
        return Array2D.getDefaultValue(getType());
    }

    @Override
    public String getDefaultSource() {
        return SRC_RULES;
    }

    @Override
    public String getUIName() {
        return uiName;
    }
    
    @Override
    public Object[] getChildren(Object o) {
        return ClassUtilities.EMPTY_ObjectA;
    }

    @Override
    public final ImageDescriptor getImageDescriptor(Object o) {
        return null;
    }

    @Override
    public final String getLabel(Object o) {
        // The row itself is labelled with its UI name; any other object uses its toString.
        return (o == this) ? getUIName() : o.toString();
    }

    @Override
    public final Object getParent(Object o) {
        return null;
    }

    @Override
    public Annotation.FloatRange getAnnotationFloatRange() {
        return annotationFloatRange;
    }
    
    private static final Annotation.FloatRange undefRange=new Annotation.FloatRange(Double.NaN, Double.NaN); 
    /**
     * Priority is the annotation's range, then the unit's default range, then the shared NaN
     * range, so the result is never null.
     */
    public Annotation.FloatRange getAnnotationOrUnitOrUndefFloatRange(){
        if(annotationFloatRange!=null){
            return annotationFloatRange;
        }
        Annotation.FloatRange unitRange = getUnitFloatRange();
        if(unitRange!=null){
            return unitRange;
        }
        return undefRange;
    }

    public Annotation.EnumRange getEnumRange() {
        return enumRange;
    }

    public void setEnumRange(Annotation.EnumRange enumRange) {
        this.enumRange = enumRange;
    }

    public String[] getTypeOfStringAnnotation() {
        return typeOfStringAnnotation;
    }

    public boolean isMutable() {
        return true;
    }

    @Override
    public IAttributeSourceProvider[] filterInput(IAttributeSourceProvider[] providers) {
        // Rows without a rule entry do not filter.
        boolean ignoreRule = attribute == null;
        if (ignoreRule) {
            return providers;
        }
        List<IAttributeSourceProvider> filtered = new ArrayList<>(providers.length);
        String ruleFullname = TextUtilities.toString(ruleFile.getFullPath());
        for (IAttributeSourceProvider src : providers) {
            // Keeps a provider when the rule file's full path ends with its rule base; each
            // provider is cast to IDerivable, so a provider of another kind throws
            // ClassCastException.
            if (ruleFullname.endsWith(((IDerivable) src).getRuleBase())) {
                filtered.add(src);
            }
        }
        return filtered.toArray(new IAttributeSourceProvider[filtered.size()]);
    }

    public String getDescription() {
        return description;
    }

    public AbstractRuleFileInfo.CGAEntry getAttribute() {
        return attribute;
    }

    public RuleFile getRuleFile() {
        return ruleFile;
    }

    @Override
    public String getValueString(IAttributeSourceProvider src) {
        if (getType() == CGABackendInfo.Type.STR) {
            Object value = getValue(src);
            if (value instanceof String) {
                // String values get display formatting; other types and non-string values use the
                // superclass text.
                return CEObjectAttributeMap.formatStringValueForDisplay((String) value);
            }
        }
        return super.getValueString(src);
    }

    /** if the value is the "rule default", the source has to be set to null */
    @Override
    public void setValue(IAttributeSourceProvider prov, Object value) {
        // Any string starting with the rule-default label clears the source to null, so the rule
        // supplies the value again; no value is written (writing it would call this method again).
        if (value instanceof String && ((String) value).startsWith(RULE_DEFAULT)) {
            setSourceAndValue(prov, null, null);
        } else {
            // Other values are written under the name, prefixed name and type of this row.
            setValue(prov, getName(), getNameWithPrefix(), getType(), value);
        }
    }

    public String getDefaultValueLabel() {
        return RULE_DEFAULT;
    }

    public String[] getGroupPath(){
        return groupPath;
    }

    @Override
    public boolean equals(Object o) {
        // Adds description, both ranges and UI name to the superclass equality; groupPath and the
        // string annotation type are not compared.
        if (o instanceof CGAAttributeRow && super.equals(o)) {
            CGAAttributeRow r = (CGAAttributeRow) o;
            return description.equals(r.description) && Objects.equals(annotationFloatRange, r.annotationFloatRange) && Objects.equals(enumRange, r.enumRange)           
                && Objects.equals(uiName, r.uiName);
        } else {
            return false;
        }
    }

    public boolean isCGAAttributeRowWithUnit(){
        // Only FLOAT rows can carry a unit.
        if(getType()!=CGABackendInfo.Type.FLOAT){
            return false;
        }
        AttributeWithUnit attributeWithUnit = getAttributeWithUnit();
        if(attributeWithUnit!=null){
            return true;
        }
        return false;
    }

    public String getUnit(){
        AttributeWithUnit attributeWithUnit = getAttributeWithUnit();
        return attributeWithUnit==null ? "" : attributeWithUnit.getUnit();
    }
    
    public DecimalFormat getDecimalFormat(){
        AttributeWithUnit attributeWithUnit = getAttributeWithUnit();
        return attributeWithUnit==null ? null : attributeWithUnit.getDecimalFormat();
    }
    
    public double getDisplayFactor(){
        AttributeWithUnit attributeWithUnit = getAttributeWithUnit();
        return attributeWithUnit==null ? 1. : attributeWithUnit.getDisplayFactor();
    }
    public Annotation.FloatRange getUnitFloatRange(){
        AttributeWithUnit attributeWithUnit = getAttributeWithUnit();
        return attributeWithUnit==null ? null : attributeWithUnit.getDefaultRange();
    }
    
    /**
     * Returns the first table entry whose annotation label the attribute carries, or null.
     */
    public AttributeWithUnit getAttributeWithUnit(){
        for (AttributeWithUnit attributeWithUnit : attributesWithUnit) {
            if(hasAnnotation(attributeWithUnit.getAnnotation())){
                return attributeWithUnit;
            }
        }
        return null;
    }

    public boolean hasAnnotation(String _annotation){
        // Non-float rows never match; past this check getAttribute() is dereferenced, so a float
        // row needs a rule entry.
        if(getType()!=CGABackendInfo.Type.FLOAT){
            return false;
        }
        for (AbstractRuleFileInfo.CGAAnnot annot : getAttribute().getAnnotations()) {
            if(annot.name().equals(_annotation)){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public String formatValue(Object value) {
        
        // Example: a percent row with 0.25 gives 0.25*100 = 25, formatted "25" plus "%", giving
        // "25%".
        if(value instanceof Double && isCGAAttributeRowWithUnit()){
            DecimalFormat decimalFormat = getDecimalFormat();
            double displayFactor = getDisplayFactor();
            String unit = getUnit();
            return decimalFormat.format((double)value*displayFactor)+(unit == null ? "" : unit);
        }else{
            return super.formatValue(value);     
        }
    }
    
    @Override
    public Object parse(String text) {
        if(isCGAAttributeRowWithUnit()){
            // Splits on the unit string (as a regex) and parses the part before it, e.g. "25%"
            // gives 25, divided by 100 gives 0.25; a zero factor yields 0.
            String  [] split = text.split(getUnit());
            double displayValue= Double.parseDouble(split[0]);
            double displayFactor = getDisplayFactor();
            return (displayFactor==0.) ? 0. : displayValue/displayFactor;
        }
        else if(isColorAttribute()){
            // Valid color strings pass through unchanged; invalid ones become null.
            return ColorCombo.isValidColorString(text)?text:null;
        }else{
            return super.parse(text);
        }
    }
    
    @Override
    public String getNameWithStyle(){
        return nameWithStyle;
    }

    public int getIndentationLevel() {
        return groupPath.length;
    }

    protected boolean isColorAttribute() {
        // A color attribute is one whose first string-annotation type equals the color label.
        return typeOfStringAnnotation!=null && typeOfStringAnnotation[0].equals(Annotation.Enum.COLOR.label);
    }
    
    public Object getValueGlobal(IAttributeSourceProvider src, CEModel model, IDefaultValueProvider defProv){
        // Reads the value through the model's layers and attribute map, with this row passed as
        // the last argument.
        return getValue(src, model.getLayers(), model.getAttributeMap(), getName(), getNameWithPrefix(), getType(), defProv, this);
    }

    public String getNameWithoutPrefix() {
        String name = getName();
        // Keeps the text after the last '.', e.g. "a.b.height" gives "height"; a name without a
        // dot is returned whole because lastIndexOf gives -1.
        return name.substring(name.lastIndexOf('.')+1);
    }

}
