/*
 * Lists preset frame sizes as width and height in pixels; NO_PREDEFINIDA holds 0 by 0.
 */
package local.mgarcia.apps.mjpeg;

public enum Resolution {
	NO_PREDEFINIDA (0, 0),
	ALTA(640, 480),
	MITJANA(320, 240),
	BAIXA(176, 144);
	
	int width;
	int height;
	
	private Resolution(int w, int h) {
		width = w;
		height = h;
	}
	
	public final int getWidth() { return width; }
	public final int getHeight() { return height; }
}
