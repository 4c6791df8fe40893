/*
 * A triangle as a PolyLine over three vertex pairs, passing true as PolyLine's second argument.
 */
package graphics.shapes;

public class Triangle extends PolyLine {
    public Triangle(String name, int x1, int y1, int x2, int y2, int x3, int y3) {
        super(
                name,
                true,
                x1, y1, x2, y2, x3, y3);
    }
}
