package com.talmetra.cga;

import com.esri.lang.cga.ast.Annotation;

import java.text.DecimalFormat;

/**
 * Display data for one attribute: a name, a unit, a number format and a factor. Per the
 * constructor doc, the value is multiplied by the factor before display, so 0.25 with factor 100
 * shows as 25.
 */
public class AttributeWithUnit
{
	private String annotation;
	private String unit;
	private DecimalFormat decimalFormat;
	private double displayFactor;
	Annotation.FloatRange defaultRange;
	
	/**
	 * Container for a range and a unit.
	 * 
	 * @param annotation Display name of properties. e.g. "Street Width"
	 * @param unit Unumber or string to be added as unit to annotation display in UI
	 * @param minValue Minimal value for float Range
	 * @param maxValue Maximum value for float Range
	 * @param decimalFormat Format for float values to be displayed
	 * @param displayFactor Factor to be multiplied to value before displaying
	 */
	public AttributeWithUnit(String annotation, double minValue, double maxValue, String unit, DecimalFormat decimalFormat, double displayFactor)
	{
		this.annotation = annotation;
		// The range is built once from min and max and has no setter, so a different range needs a
		// new instance.
		defaultRange = new Annotation.FloatRange(minValue, maxValue, 0, true);
		this.unit = unit;
		this.decimalFormat = decimalFormat;
		this.displayFactor = displayFactor;
	}

	public String getAnnotation()
	{
		return annotation;
	}

	public void setAnnotation(String annotation)
	{
		this.annotation = annotation;
	}
	
	public Annotation.FloatRange getDefaultRange()
	{
		return defaultRange;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}
	
	public DecimalFormat getDecimalFormat()
	{
		return decimalFormat;
	}

	public void setDecimalFormat(DecimalFormat decimalFormat)
	{
		this.decimalFormat = decimalFormat;
	}

	public double getDisplayFactor()
	{
		return displayFactor;
	}

	public void setDisplayFactor(double displayFactor)
	{
		this.displayFactor = displayFactor;
	}
}
