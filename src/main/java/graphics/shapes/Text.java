/*
 * Draws text with position, font and size fixed at construction and a text that setText can
 * change. Only the text is kept as a keyframe. It is written as the element's content, not as an
 * attribute.
 */
package graphics.shapes;

public class Text extends Shape {
	private int x, y;
	private String text;
	private String font;
	private int size;

	public Text(String name, int x, int y, String text, String font, int size) {
		super(name);

		this.x = x;
		this.y = y;
		this.text = text;
		this.font = font;
		this.size = size;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void saveState(double turn) {
		super.saveState(turn);

		this.addKeyFrame(turn, "text", text);
	}

	@Override
	public void loadState(double turn) {
		super.loadState(turn);

		String t = (String) this.getKeyFrame(turn, "text");
		// A null keyframe leaves the current text in place.
		if (t != null) text = t;
	}

	@Override
	public String tagSVG() {
		return "text";
	}

	@Override
	public String attributesSVG() {
		return String.format("x=\"%d\" y=\"%d\" font-family=\"%s\" font-size=\"%d\"", x, y, font, size);
	}

	@Override
	public String getContent() {
		return text;
	}
}
