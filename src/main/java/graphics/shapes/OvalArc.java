package graphics.shapes;

public class OvalArc extends Shape {
	/**
	 * Angles are in degrees and grow counterclockwise on screen, because the y offset is
	 * subtracted.
	 */
	int cx, cy, rx, ry, beginAngle, endAngle;

	public OvalArc(String name, int cx, int cy, int rx, int ry, int beginAngle, int endAngle) {
		super(name);
		
		this.cx = cx;
		this.cy = cy;
		this.rx = rx;
		this.ry = ry;
		this.setBeginAngle(beginAngle);
		this.setEndAngle(endAngle);
	}

	public int getCx() {
		return cx;
	}

	public void setCx(int cx) {
		this.cx = cx;
	}

	public int getCy() {
		return cy;
	}

	public void setCy(int cy) {
		this.cy = cy;
	}

	public int getRx() {
		return rx;
	}

	public void setRx(int rx) {
		this.rx = rx;
	}

	public int getRy() {
		return ry;
	}

	public void setRy(int ry) {
		this.ry = ry;
	}

	public int getBeginAngle() {
		return beginAngle;
	}

	public void setBeginAngle(int beginAngle) {
		// Java's remainder keeps the sign: 450 becomes 90 and -90 stays -90.
		this.beginAngle = beginAngle % 360;
	}

	public int getEndAngle() {
		return endAngle;
	}

	public void setEndAngle(int endAngle) {
		this.endAngle = endAngle % 360;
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
		this.addKeyFrame(turn, "d", this.getDescription());
	}
	
	private void loadDescription(double turn) {
		String d = (String)this.getKeyFrame(turn, "d");
		if (d != null) this.setDescription(d);
	}
	
	/**
	 * Builds "M start A rx ry 0 large 0 end", with points truncated to int. For example, centre
	 * 0,0, radii 10, angles 0 to 90 give "M 10 0 A 10 10 0 0 0 0 -10".
	 */
	private String getDescription() {
		StringBuilder d = new StringBuilder();
		d.append("M ");
		d.append((int)(cx + rx*Math.cos(2 * Math.PI * beginAngle / 360)));
		d.append(" ");
		d.append((int)(cy -  ry*Math.sin(2 * Math.PI * beginAngle / 360)));
		d.append(" A ");
		d.append(rx);
		d.append(" ");
		d.append(ry);
		d.append(" 0 ");
		// Large-arc flag is 1 when the forward span, taken modulo 360 as the angles may be
		// negative or wrap, is 180 or more: 300 to 60 gives 120, so 0; -300 to 90 gives 30, so 0.
		d.append(Math.floorMod(endAngle - beginAngle, 360) >= 180 ? 1 : 0);
		// Sweep flag 0 draws counterclockwise on screen, matching the angle direction.
		d.append(" 0 ");
		d.append((int)(cx + rx*Math.cos(2 * Math.PI * endAngle / 360)));
		d.append(" ");
		d.append((int)(cy - ry*Math.sin(2 * Math.PI * endAngle / 360)));
		return d.toString();
	}
	
	/**
	 * Sets the arc back from a description that getDescription wrote: rx and ry are in it, and the
	 * centre and the angles follow from the two end points and the large-arc flag. The points were
	 * truncated, so the values are rounded. Both ends at one point leave the centre and angles as
	 * they are.
	 */
	private void setDescription(String description) {
		String[] spl = description.split(" ");
		rx = Integer.parseInt(spl[4]);
		ry = Integer.parseInt(spl[5]);
		boolean large = spl[7].equals("1");
		// On the unit circle, y upwards, so that the angles grow counterclockwise as drawn.
		double x1 = Double.parseDouble(spl[1]) / rx, y1 = -Double.parseDouble(spl[2]) / ry;
		double x2 = Double.parseDouble(spl[9]) / rx, y2 = -Double.parseDouble(spl[10]) / ry;
		double half = Math.hypot(x2 - x1, y2 - y1) / 2;
		if (half == 0) return;
		// The centre is on the chord's bisector: left of the chord for a small counterclockwise
		// arc, right of it for a large one.
		double h = Math.sqrt(Math.max(0, 1 - half * half)) * (large ? -1 : 1);
		double ux = (x1 + x2) / 2 - h * (y2 - y1) / (2 * half);
		double uy = (y1 + y2) / 2 + h * (x2 - x1) / (2 * half);
		cx = (int) Math.round(ux * rx);
		cy = (int) Math.round(-uy * ry);
		setBeginAngle((int) Math.round(Math.toDegrees(Math.atan2(y1 - uy, x1 - ux))));
		setEndAngle((int) Math.round(Math.toDegrees(Math.atan2(y2 - uy, x2 - ux))));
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
