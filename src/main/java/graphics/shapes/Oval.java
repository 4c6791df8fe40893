/*
 * Draws an ellipse from its centre and two radii as an SVG ellipse element; it saves no state
 * beyond the parent's.
 */
package graphics.shapes;

public class Oval extends Shape {
	private int cx, cy, rx, ry;

	public Oval(String name, int cx, int cy, int rx, int ry) {
		super(name);

		this.cx = cx;
		this.cy = cy;
		this.rx = rx;
		this.ry = ry;
	}

	@Override
	public String tagSVG() {
		return "ellipse";
	}

	@Override
	public String attributesSVG() {
		return String.format("cx=\"%d\" cy=\"%d\" rx=\"%d\" ry=\"%d\"", cx, cy, rx, ry);
	}
}
