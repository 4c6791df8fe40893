/*
 * Exercises the shapes' keyframe state: toAnimation's per-turn lists, toSVG drawing the first
 * keyframe, groups passing state and style down to nested children, and the attribute strings of
 * paths and oval arcs. Each test saves states at given turns, changes the shapes, then renders
 * them or loads an earlier state and reads it back.
 */
package graphics.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;

class ShapesTest {

    @Test
    void toAnimationKeepsTheFirstStateThenTheChangesTurnByTurn() {
        Line line = new Line("l", 0, 0, 10, 10);
        line.saveState(1);
        line.setX1(5);
        line.saveState(1.5);
        line.saveState(2);
        line.setY2(20);
        line.saveState(4);

        // There is one entry per whole turn from 1 to the last saved turn 4, so four entries;
        // within a turn, keys are offsets, so the save at 1.5 appears under 0.5.
        List<Map<Double, SortedMap<String, Object>>> animations = line.toAnimation();
        assertEquals(4, animations.size());
        assertEquals(0, animations.get(0).get(0.0).get("x1"));
        assertEquals("translateX", animations.get(0).get(0.0).firstKey());
        assertEquals(Map.of("x1", 5), animations.get(0).get(0.5));
        // Turn 2 was saved with nothing changed since 1.5, so its map is empty.
        assertTrue(animations.get(1).isEmpty(), "an unchanged whole turn is dropped");
        // Turn 3 was never saved, so its entry is null.
        assertNull(animations.get(2));
        assertEquals(Map.of(0.0, Map.of("y2", 20)), animations.get(3));

        Oval late = new Oval("o", 0, 0, 1, 1);
        // Saved first at turn 3: entry 0 already holds its state with opacity 1.0, entry 1 is
        // null, and entry 2, the turn of the save, is empty.
        late.saveState(3);
        animations = late.toAnimation();
        assertEquals(3, animations.size());
        assertEquals(1.0, animations.get(0).get(0.0).get("opacity"));
        assertNull(animations.get(1));
        assertTrue(animations.get(2).isEmpty());

        Rectangle never = new Rectangle("r", 0, 0, 1, 1);
        assertEquals(1, never.toAnimation().size());
        assertEquals(1, never.getKeyframes().size(), "no keyframe: the state is saved at turn 1");
    }

    @Test
    void toSVGShowsTheFirstKeyframe() {
        // Resetting ids makes the counter start at 0 here, giving g0, r1 and t2 in construction
        // order.
        Shape.resetIds();
        Group group = new Group("g");
        Rectangle rect = new Rectangle("r", 1, 2, 3, 4);
        Text text = new Text("t", 5, 6, "abc", "Arial", 12);
        group.addChildren(rect, text);
        group.saveState(1);
        group.setStrokeColor("red");
        text.setText("xyz");
        group.saveState(2);

        // The output shows turn 1's state: black stroke and the text abc, not the later red and
        // xyz.
        assertEquals("<g  id=\"g0\" stroke=\"black\" stroke-width=\"1\" fill=\"white\" opacity=\"0.00\" >\n"
                + "<rect x=\"1\" y=\"2\" width=\"3\" height=\"4\" id=\"r1\" stroke=\"black\" stroke-width=\"1\" fill=\"white\" opacity=\"0.00\" />"
                + "<text x=\"5\" y=\"6\" font-family=\"Arial\" font-size=\"12\" id=\"t2\" stroke=\"black\" stroke-width=\"1\" fill=\"white\" opacity=\"0.00\" >\nabc\n</text>\n"
                + "</g>", group.toSVG());
    }

    @Test
    void groupPassesStateAndStyleToItsChildren() {
        Group outer = new Group("outer");
        Group inner = new Group("inner");
        PolyLine poly = new PolyLine("p", false, 1, 2, 3, 4, 5);
        outer.addChild(inner);
        inner.addChild(poly);
        // Both this addition and the next would make a cycle, and both are refused.
        inner.addChild(outer);
        outer.addChild(outer);
        assertFalse(outer.getHasParent(), "a group cannot hold itself or its own ancestor");

        outer.saveState(1);
        outer.setStrokeWidth(4);
        poly.setCoordinates(7, 8);
        outer.saveState(2);
        // Loading outer's state also reaches poly through inner.
        outer.loadState(1);
        assertEquals(1, poly.getStrokeWidth());
        assertEquals(List.of(1, 2, 3, 4, 5), poly.getCoordinates());
        // Coordinates are paired with a comma between pairs, and the odd fifth value stands alone.
        assertEquals("points=\"1 2, 3 4, 5\"", poly.attributesSVG());
        outer.loadState(2);
        assertEquals(4, poly.getStrokeWidth());
        assertEquals(List.of(7, 8), poly.getCoordinates());
    }

    @Test
    void pathDescriptionRoundTrip() {
        Path path = new Path("p", 5, 5);
        // The boolean picks the command case: false gives relative "l", true gives absolute "A"
        // and "C"; the arc's true and false flags are written as 1 and 0.
        path.addLineElement(false, 10, -3);
        path.addArcElement(true, 4, 6, 0, true, false, 20, 20);
        path.addBezierCurveElement(true, 1, 2, 3, 4, 5, 6);
        path.addCloseElement();
        String d = "d=\"M 5 5 l 10 -3 A 4 6 0 1 0 20 20 C 1 2 3 4 5 6 Z\"";
        assertEquals(d, path.attributesSVG());
        path.saveState(1);
        path.setX(0);
        path.remove(2);
        path.saveState(2);
        // Loading turn 1 restores both the start x and the element removed at turn 2.
        path.loadState(1);
        assertEquals(d, path.attributesSVG());
    }

    @Test
    void ovalArcSVGShowsItsFirstState() {
        OvalArc small = new OvalArc("a", 0, 0, 10, 10, 0, 90);
        OvalArc large = new OvalArc("b", 50, 40, 20, 10, 90, 0);
        for (OvalArc arc : List.of(small, large)) {
            arc.saveState(1);
            arc.setCx(100);
            arc.setRx(30);
            arc.setBeginAngle(45);
            arc.saveState(2);
        }
        // The small arc runs from 0 to 90 degrees at radius 10, from (10, 0) to (0, -10), so
        // upward is negative y and the large-arc flag is 0; the large arc spans 270 degrees, so
        // its flag is 1.
        assertTrue(small.toSVG().startsWith("<path d=\"M 10 0 A 10 10 0 0 0 0 -10\""), small.toSVG());
        assertTrue(large.toSVG().startsWith("<path d=\"M 50 30 A 20 10 0 1 0 70 40\""), large.toSVG());
        // Rendering loaded the first state back, so the getters give the original centre and angle
        // instead of the values set after turn 1.
        assertEquals(50, large.getCx());
        assertEquals(90, large.getBeginAngle());
        // -300 is 60: the arcs span 30 and 330 degrees.
        assertEquals("d=\"M 5 -8 A 10 10 0 0 0 0 -10\"", new OvalArc("c", 0, 0, 10, 10, -300, 90).attributesSVG());
        assertEquals("d=\"M 0 -10 A 10 10 0 1 0 5 -8\"", new OvalArc("c", 0, 0, 10, 10, 90, -300).attributesSVG());
    }
}
