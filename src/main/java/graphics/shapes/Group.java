/*
 * Arranges shapes into a tree that renders as an SVG g element, whose content is each child's
 * markup in insertion order. Adding a child refuses the group itself or any group that already
 * contains this one, so the tree cannot loop back on itself. Keyframe saving and loading, and fill
 * colour, stroke colour and stroke width changes, apply to the group first and then go to every
 * child, so nested groups pass them further down.
 */
package graphics.shapes;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class Group extends Shape {
	private List<Shape> children;
	
	public Group(String name) {
		super(name);
		children = new LinkedList<>();
	}

	/**
	 * A refused child is dropped silently with no error; the same shape may still be added twice,
	 * and it then renders twice.
	 */
	public void addChild(Shape child) {
		// Makes sure no circular reference will be created
		if (child == this || child instanceof Group && ((Group)child).hasDescendant(this)) return;
		
		children.add(child);
		child.setHasParent();
	}
	
	public void addChildren(Shape... children) {
		for (Shape c : children) this.addChild(c);
	}
	
	public void addChildren(Collection<Shape> children) {
		for (Shape c : children) this.addChild(c);
	}

	// Returns true if the group this is called on has the argument shape as a descendant
	private boolean hasDescendant(Shape shape) {
		// Walks the children depth-first and stops at the first match, recursing once into each
		// nested group it passes.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.getChildren(), Spliterator.ORDERED), false)
				.anyMatch(c -> c == shape || c instanceof Group && ((Group)c).hasDescendant(shape));
	}
	
	@Override
	public String tagSVG() {
		return "g";
	}

	@Override
	public String attributesSVG() {
		return "";
	}
	
	@Override
	public String getContent() {
		// Children are joined with no separator, so the group's content is just their SVG strings
		// back to back.
		return children.stream().map(Shape::toSVG).collect(Collectors.joining(""));
	}

	@Override
	public void saveState(double turn) {
		super.saveState(turn);
		
		children.forEach(c -> c.saveState(turn));
	}
	
	@Override
	public void loadState(double turn) {
		super.loadState(turn);
		
		children.forEach(c -> c.loadState(turn));
	}

	@Override
	public void setFillColor(String fillColor) {
		super.setFillColor(fillColor);
		
		children.forEach(c -> c.setFillColor(fillColor));
	}
	
	@Override
	public void setStrokeColor(String strokeColor) {
		super.setStrokeColor(strokeColor);
		
		children.forEach(c -> c.setStrokeColor(strokeColor));
	}
	
	@Override
	public void setStrokeWidth(int strokeWidth) {
		super.setStrokeWidth(strokeWidth);
		
		children.forEach(c -> c.setStrokeWidth(strokeWidth));
	}
	
	public Iterator<Shape> getChildren() {
		return children.iterator();
	}
}
