/*
 * Represents an open or closed run of points as a flat list of x, y integers, rendered as an SVG
 * polyline or polygon with a points attribute. The same points string is saved in keyframes for
 * each turn and parsed back into integers on load.
 */
package graphics.shapes;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class PolyLine extends Shape {
	private boolean closed;
	private List<Integer> coordinates;

	public PolyLine(String name, boolean closed, Integer... coordinates) {
		super(name);
		
		this.closed = closed;
		this.coordinates = Arrays.stream(coordinates).collect(Collectors.toList());
	}
	
	public PolyLine(String name, boolean closed, List<Integer> coordinates) {
		super(name);
		
		this.closed = closed;
		// Copies the given list, so later changes to the caller's list don't reach the shape.
		this.coordinates = new LinkedList<Integer>(coordinates);
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	
	public List<Integer> getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(Integer... coordinates) {
		this.coordinates = Arrays.stream(coordinates).collect(Collectors.toList());
	}
	
	public void setCoordinates(List<Integer> coordinates) {
		// Stores the argument itself without copying, unlike the list constructor, so the caller
		// and the shape share one list.
		this.coordinates = coordinates;
	}

	@Override
	public void saveState(double turn) {
		super.saveState(turn);
		
		this.saveCoordinates(turn);
	}
	
	@Override
	public void loadState(double turn) {
		super.loadState(turn);
		
		this.loadCoordinates(turn);
	}
	
	private String getCoordinatesStr() {
		StringBuilder sb = new StringBuilder();
		// i counts the separators written, so the last coordinate gets none. For 1, 2, 3, 4 the
		// result is '1 2, 3 4'.
		int i = 0;
		for (int coordinate : coordinates) {
			sb.append(coordinate);
			if (i != coordinates.size() - 1) {
				sb.append(i % 2 == 0 ? " " : ", "); // Puts a comma after every coordinate pair
				i++;
			}
		}
		return sb.toString();
	}
	
	private void saveCoordinates(double turn) {
		this.addKeyFrame(turn, "coordinates", this.getCoordinatesStr());
	}
	
	private void loadCoordinates(double turn) {
		String coords = (String)this.getKeyFrame(turn, "coordinates");
		if (coords != null) {
			// Splitting on an optional comma followed by a space turns '1 2, 3 4' back into 1, 2,
			// 3, 4. The filter drops empty tokens, so an empty saved string gives an empty list.
			List<Integer> coordinates = Arrays.stream(coords.split(",? "))
											.filter(s -> s.matches("-?\\d+"))
											.map(Integer::parseInt)
											.collect(Collectors.toList());
			this.setCoordinates(coordinates);
		}
	}

	@Override
	public String tagSVG() {
		return closed ? "polygon" : "polyline";
	}

	@Override
	public String attributesSVG() {
		return String.format("points=\"%s\"", this.getCoordinatesStr());
	}
}
