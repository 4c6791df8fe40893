/*
 * Holds one path command: its category, whether its coordinates are absolute, and its integer
 * parameters. It prints itself in SVG path syntax, which Path joins into a d attribute.
 */
package graphics.shapes;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PathElement {
    private PathElementCategory category;
    private boolean absolute;
    private List<Integer> parameters;

    PathElement(PathElementCategory category, boolean absolute, Integer... parameters) {
        this.category = category;
        this.absolute = absolute;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so set works but
        // adding or removing throws.
        this.parameters = Arrays.asList(parameters);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        char c = ' ';
        switch (category) {
            case MOVE: c = 'M'; break;
            case LINE: c = 'L'; break;
            case HORIZONTAL: c = 'H'; break;
            case VERTICAL: c = 'V'; break;
            case CLOSE: c = 'Z'; break;
            case CURVE: c = 'C'; break;
            case SHORT_CURVE: c = 'S'; break;
            case QUADRATIC: c = 'Q'; break;
            case SHORT_QUADRATIC: c = 'T'; break;
            case ARC: c = 'A'; break;
        }
        // Relative commands print in lower case, so a relative line with 5 and 7 prints as 'l 5
        // 7'.
        if (!absolute) c = Character.toLowerCase(c);
        sb.append(c);
        // Close has no parameters, so no space follows it and it prints as just 'Z'.
        if (category != PathElementCategory.CLOSE) sb.append(' ');

        sb.append(parameters.stream().map(String::valueOf).collect(Collectors.joining(" ")));

        return sb.toString();
    }
    
    int get(int index) {
		return parameters.get(index);
	}

	void set(int index, int value) {
		parameters.set(index, value);
	}
}
