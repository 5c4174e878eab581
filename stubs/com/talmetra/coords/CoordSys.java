/* Stand-in for the host's scene coordinate system: its length unit and that unit's size in metres. */
package com.talmetra.coords;

public class CoordSys {
	private final String unit;
	private final double toMeter;

	public CoordSys(String unit, double toMeter) {
		this.unit = unit;
		this.toMeter = toMeter;
	}

	public double getToMeter() {
		return toMeter;
	}

	public String getUnit() {
		return unit;
	}
}
