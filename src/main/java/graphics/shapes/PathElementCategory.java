/*
 * Lists the kinds of SVG path command a PathElement can hold.
 */
package graphics.shapes;

public enum PathElementCategory {
    MOVE, LINE, HORIZONTAL, VERTICAL, CLOSE, CURVE, SHORT_CURVE, QUADRATIC, SHORT_QUADRATIC, ARC
}
