package demo;

/**
 * A short application to run under the agent.
 */
public class App {

	static class Shape {
		private final String name;

		Shape(String name) {
			this.name = name;
		}

		String describe() {
			return name;
		}
	}

	static class Circle extends Shape {
		Circle(int radius) {
			super("circle of radius " + radius);
		}
	}

	static int parse(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static void main(String[] args) throws Exception {
		Shape shape = new Circle(2);
		for (int i = 0; i < 3; i++) {
			System.out.println(shape.describe());
		}
		System.out.println("parsed " + parse("42") + " and " + parse("x"));
	}
}
