/*
 * Draws a rectangle from its corner, width and height as an SVG rect element; it saves no state of
 * its own beyond the parent's.
 */
package graphics.shapes;

public class Rectangle extends Shape {
	private int x, y, width, height;

	public Rectangle(String name, int x, int y, int width, int height) {
		super(name);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public String tagSVG() {
		return "rect";
	}

	@Override
	public String attributesSVG() {
		return String.format("x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\"", x, y, width, height);
	}
}
