/*
 * Gives each quality level a numeric value, a one-letter label and the Resolution constant of the
 * same name.
 */
package local.mgarcia.apps.mjpeg;

public enum Quality {
	ALTA (10, "A", Resolution.ALTA),
	MITJANA(5, "M", Resolution.MITJANA),
	BAIXA(2, "B", Resolution.BAIXA);
	
	int value;
	String label;
	Resolution resolution;
	
	private Quality(int val, String lbl, Resolution res) {
		value = val;
		label = lbl;
		resolution = res;
	}
	
	public final String getLabel() { return label; }

	public final int getValue() { return value; }

	public final Resolution getResolution() { return resolution; }
}
