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
		// Large-arc flag is 1 when the forward span is 180 or more. When end is not past begin,
		// the span wraps: 300 to 60 gives 60-(-60)=120, so 0.
		if (endAngle > beginAngle) 
		    d.append(endAngle - beginAngle >= 180 ? 1 : 0);
		else
		    d.append(endAngle - (beginAngle - 360) >= 180 ? 1 : 0);
		// Sweep flag 0 draws counterclockwise on screen, matching the angle direction.
		d.append(" 0 ");
		d.append((int)(cx + rx*Math.cos(2 * Math.PI * endAngle / 360)));
		d.append(" ");
		d.append((int)(cy - ry*Math.sin(2 * Math.PI * endAngle / 360)));
		return d.toString();
	}
	
	private void setDescription(String description) {
		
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
