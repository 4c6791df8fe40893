/*
 * Draws a line segment between two integer points. saveState records the four coordinates as
 * keyframes after the parent's shared state. loadState reads them back, and a coordinate with no
 * keyframe at that turn keeps its current value. The element name and attribute string give its
 * SVG form.
 */
package graphics.shapes;

public class Line extends Shape {
	private int x1, y1, x2, y2;

	public Line(String name, int x1, int y1, int x2, int y2) {
		super(name);

		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public int getX1() {
		return x1;
	}

	public void setX1(int x1) {
		this.x1 = x1;
	}

	public int getY2() {
		return y2;
	}

	public void setY2(int y2) {
		this.y2 = y2;
	}

	@Override
	public void saveState(double turn) {
		super.saveState(turn);

		// The ends are saved under their SVG attribute names.
		this.addKeyFrame(turn, "x1", x1);
		this.addKeyFrame(turn, "y1", y1);
		this.addKeyFrame(turn, "x2", x2);
		this.addKeyFrame(turn, "y2", y2);
	}

	@Override
	public void loadState(double turn) {
		super.loadState(turn);

		Integer v = (Integer) this.getKeyFrame(turn, "x1");
		// A null keyframe leaves the coordinate as it was.
		if (v != null) x1 = v;
		v = (Integer) this.getKeyFrame(turn, "y1");
		if (v != null) y1 = v;
		v = (Integer) this.getKeyFrame(turn, "x2");
		if (v != null) x2 = v;
		v = (Integer) this.getKeyFrame(turn, "y2");
		if (v != null) y2 = v;
	}

	@Override
	public String tagSVG() {
		return "line";
	}

	@Override
	public String attributesSVG() {
		return String.format("x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\"", x1, y1, x2, y2);
	}
}
