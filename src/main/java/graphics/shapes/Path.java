/*
 * Models an SVG path as an ordered list of commands, written out as the d attribute of a path
 * element and stored as that same string in keyframes. The constructor puts an absolute move at
 * index 0. The indexed get, set and remove methods accept only indices from 1 up, so that first
 * move stays in place, and getX, getY, setX and setY read and edit its two parameters. Loading a
 * keyframe clears the list and rebuilds it by parsing the saved string.
 */
package graphics.shapes;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class Path extends Shape {
    private List<PathElement> elements;

    public Path(String name, int x, int y) {
        super(name);
        elements = new LinkedList<>();
        this.addMoveElement(true, x, y); // There must always be at least one move command
    }

    /**
     * Index 0 returns null, as does any index past the end; the first move is reached only through
     * getX and getY.
     */
    public PathElement get(int index) {
        if (index < 1 || index >= elements.size()) return null;
        return elements.get(index);
    }
    
    /**
     * Index 0 and out-of-range indices are ignored without error.
     */
    public void remove(int index) {
		if (index >= 1 && index < elements.size()) elements.remove(index);
	}
    
    /**
     * Reads parameter 0 of element 0, the x of the initial move.
     */
    public int getX() {
		return elements.get(0).get(0);
	}

	public void setX(int x) {
		// Writes through PathElement.set, changing the value in place instead of building a new
		// element.
		elements.get(0).set(0, x);
	}

	public int getY() {
		return elements.get(0).get(1);
	}

	public void setY(int y) {
		elements.get(0).set(1, y);
	}

    public void addMoveElement(boolean absolute, int x, int y) {
        elements.add(new PathElement(PathElementCategory.MOVE, absolute, x, y));
    }

    public void addLineElement(boolean absolute, int x, int y) {
        elements.add(new PathElement(PathElementCategory.LINE, absolute, x, y));
    }

    public void addHorizontalLineElement(boolean absolute, int x) {
        elements.add(new PathElement(PathElementCategory.HORIZONTAL, absolute, x));
    }

    public void addVerticalLineElement(boolean absolute, int y) {
        elements.add(new PathElement(PathElementCategory.VERTICAL, absolute, y));
    }

    /**
     * Close takes no coordinates and is always stored as absolute, so it prints as an uppercase Z.
     */
    public void addCloseElement() {
        elements.add(new PathElement(PathElementCategory.CLOSE, true));
    }

    public void addBezierCurveElement(boolean absolute, int x1, int y1, int x2, int y2, int x, int y) {
        elements.add(new PathElement(PathElementCategory.CURVE, absolute, x1, y1, x2, y2, x, y));
    }

    public void addShortBezierCurveElement(boolean absolute, int x2, int y2, int x, int y) {
        elements.add(new PathElement(PathElementCategory.SHORT_CURVE, absolute, x2, y2, x, y));
    }

    public void addQuadraticBezierCurveElement(boolean absolute, int x1, int y1, int x, int y) {
        elements.add(new PathElement(PathElementCategory.QUADRATIC, absolute, x1, y1, x, y));
    }

    public void addShortQuadraticBezierCurveElement(boolean absolute, int x, int y) {
        elements.add(new PathElement(PathElementCategory.SHORT_QUADRATIC, absolute, x, y));
    }

    public void addArcElement(boolean absolute, int rx, int ry, int xAxisRotation, boolean largeArcFlag,
                              boolean sweepFlag, int x, int y) {
        // The flags become parameters 1 or 0, so the order is rx, ry, rotation, large-arc, sweep,
        // x, y, the same order setDescription reads back.
        elements.add(new PathElement(PathElementCategory.ARC, absolute, rx, ry, xAxisRotation, largeArcFlag ? 1 : 0,
                                     sweepFlag ? 1 : 0, x, y));
    }

    /**
     * Each set method leaves the path untouched for index 0 or an index past the end, and
     * otherwise swaps in a new element of its own category. An element's kind can therefore
     * change, for example a line at index 2 can become an arc.
     */
    public void setMoveElement(int index, boolean absolute, int x, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.MOVE, absolute, x, y));
    }

    public void setLineElement(int index, boolean absolute, int x, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.LINE, absolute, x, y));
    }

    public void setHorizontalLineElement(int index, boolean absolute, int x) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.HORIZONTAL, absolute, x));
    }

    public void setVerticalLineElement(int index, boolean absolute, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.VERTICAL, absolute, y));
    }

    public void setCloseElement(int index) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.CLOSE, true));
    }

    public void setBezierCurveElement(int index, boolean absolute, int x1, int y1, int x2, int y2, int x, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.CURVE, absolute, x1, y1, x2, y2, x, y));
    }

    public void setShortBezierCurveElement(int index, boolean absolute, int x2, int y2, int x, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.SHORT_CURVE, absolute, x2, y2, x, y));
    }

    public void setQuadraticBezierCurveElement(int index, boolean absolute, int x1, int y1, int x, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.QUADRATIC, absolute, x1, y1, x, y));
    }

    public void setShortQuadraticBezierCurveElement(int index, boolean absolute, int x, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.SHORT_QUADRATIC, absolute, x, y));
    }

    public void setArcElement(int index, boolean absolute, int rx, int ry, int xAxisRotation,
                              boolean largeArcFlag, boolean sweepFlag, int x, int y) {
        if (index < 1 || index >= elements.size()) return;

        elements.set(index, new PathElement(PathElementCategory.ARC, absolute, rx, ry, xAxisRotation,
                                            largeArcFlag ? 1 : 0, sweepFlag ? 1 : 0, x, y));
    }

    private void setDescription(String description) {
    	// Clearing first means the loaded string fully replaces the current elements, including
    	// the initial move.
    	elements.clear();
    	
    	int index = 0;
    	String[] spl = description.split(" ");
    	// Each pass reads one command letter, then consumes it together with its fixed number of
    	// integer arguments. For 'M 10 20 L 30 40 Z' the index goes 0, 3, 6, 7 and the loop ends.
    	while (index < spl.length) {
    		char k = spl[index].charAt(0);
    		// Upper case means absolute and lower case relative, the reverse of the lower-casing
    		// in PathElement.toString.
    		boolean absolute = Character.isUpperCase(k);
    		
    		switch (k) {
    			case 'M':
    			case 'm':
    			    addMoveElement(absolute, Integer.parseInt(spl[index+1]), Integer.parseInt(spl[index+2]));
    			    index += 3;
    			    break;
    			case 'L':
    			case 'l':
    			    addLineElement(absolute, Integer.parseInt(spl[index+1]), Integer.parseInt(spl[index+2]));
    			    index += 3;
    			    break;
    			case 'H':
    			case 'h':
    			    addHorizontalLineElement(absolute, Integer.parseInt(spl[index+1]));
    			    index += 2;
    			    break;
    			case 'V':
    			case 'v':
    			    addVerticalLineElement(absolute, Integer.parseInt(spl[index+1]));
    			    index += 2;
    			    break;
    			// Z carries no arguments, so only the letter itself is consumed.
    			case 'Z':
    			case 'z':
    			    addCloseElement();
    			    index += 1;
    			    break;
    			case 'C':
    			case 'c':
    			    addBezierCurveElement(absolute, Integer.parseInt(spl[index+1]), Integer.parseInt(spl[index+2]),
    			    		Integer.parseInt(spl[index+3]), Integer.parseInt(spl[index+4]), Integer.parseInt(spl[index+5]),
    			    		Integer.parseInt(spl[index+6]));
    			    index += 7;
    			    break;
    			case 'S':
    			case 's':
    			    addShortBezierCurveElement(absolute, Integer.parseInt(spl[index+1]), Integer.parseInt(spl[index+2]),
    			    		Integer.parseInt(spl[index+3]), Integer.parseInt(spl[index+4]));
    			    index += 5;
    			    break;
    			case 'Q':
    			case 'q':
    			    addQuadraticBezierCurveElement(absolute, Integer.parseInt(spl[index+1]), Integer.parseInt(spl[index+2]),
    			    		Integer.parseInt(spl[index+3]), Integer.parseInt(spl[index+4]));
    			    index += 5;
    			    break;
    			case 'T':
    			case 't':
    			    addShortQuadraticBezierCurveElement(absolute, Integer.parseInt(spl[index+1]), Integer.parseInt(spl[index+2]));
    			    index += 3;
    			    break;
    			case 'A':
    			case 'a':
    			    // A flag counts as set only when its token is exactly 1, matching the 1 or 0
    			    // that addArcElement stores.
    			    addArcElement(absolute, Integer.parseInt(spl[index+1]), Integer.parseInt(spl[index+2]),
    			    		Integer.parseInt(spl[index+3]), Integer.parseInt(spl[index+4]) == 1, Integer.parseInt(spl[index+5]) == 1,
    			    		Integer.parseInt(spl[index+6]), Integer.parseInt(spl[index+7]));
    			    index += 8;
    			    break;
    		}
    	}
    }
    
    private String getDescription() {
    	// Elements are joined with single spaces, the separator setDescription splits on, so a
    	// saved string parses back into the same elements.
    	return elements.stream().map(PathElement::toString).collect(Collectors.joining(" "));
    }

	@Override
	public void saveState(double turn) {
		super.saveState(turn);
		
		this.saveDescription(turn);
	}

	@Override
	public void loadState(double turn) {
		super.loadState(turn);
		
		this.loadDescription(turn);
	}
	
	private void saveDescription(double turn) {
		// Stores the whole d string under the key d for the given turn.
		this.addKeyFrame(turn, "d", this.getDescription());
	}
	
	private void loadDescription(double turn) {
		String d = (String)this.getKeyFrame(turn, "d");
		// A turn with no stored d leaves the current elements as they are.
		if (d != null) this.setDescription(d);
	}

	@Override
	public String tagSVG() {
		return "path";
	}

	@Override
	public String attributesSVG() {
		return String.format("d=\"%s\"", this.getDescription());
	}
}
