package demo;

import com.rensanix.rsmt.agent.transformers.RsmtClassRedefiner;
import com.rensanix.rsmt.agent.transformers.trycatchwrapper.PolicyViolationException;

/**
 * A short application to run under the agent.
 */
public class App {

	/**
	 * label is a default method, so its body belongs to Labelled and is traced under Labelled's
	 * name, not Shape's.
	 */
	interface Labelled {
		String describe();

		default String label() {
			return "a " + describe();
		}
	}

	static class Shape implements Labelled {
		private final String name;

		Shape(String name) {
			// Circle depends on this check: it passes an empty name so that a negative radius
			// fails here.
			if (name.isEmpty()) {
				throw new IllegalArgumentException("a shape needs a name");
			}
			this.name = name;
		}

		public String describe() {
			return name;
		}
	}

	static class Circle extends Shape {
		/**
		 * A negative radius makes the super call throw, before this constructor reports its entry.
		 */
		Circle(int radius) {
			super(radius < 0 ? "" : "circle of radius " + radius);
		}
	}

	/**
	 * Both exceptions share one handler. Null and text that is not an int both give -1.
	 */
	static int parse(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}

	private static int total;

	static void add(int value) {
		// The lock on App.class covers both the addition and the print in finally.
		synchronized (App.class) {
			try {
				total += value;
			} finally {
				System.out.println("added " + value);
			}
		}
	}

	static int square(int value) {
		return value * value;
	}

	/**
	 * Swallows the PolicyViolationException without the agent; under it, the exception leaves the
	 * catch block and ends the program.
	 */
	static void enforce() {
		try {
			throw new PolicyViolationException();
		} catch (RuntimeException e) {
			System.out.println("swallowed " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		// Building a Circle also runs Shape's constructor, so each build is counted once for each
		// class.
		Shape shape = new Circle(2);
		// These three calls, plus the one inside label, make the 4 describe calls that the test
		// expects.
		for (int i = 0; i < 3; i++) {
			System.out.println(shape.describe());
		}
		System.out.println(shape.label());
		try {
			new Circle(-1);
		} catch (IllegalArgumentException e) {
			System.out.println("not built: " + e.getMessage());
		}
		System.out.println("parsed " + parse("42") + " and " + parse("x"));
		add(1);
		add(2);
		System.out.println("total " + total);
		for (int i = 1; i <= 2; i++) {
			System.out.println("square " + square(i));
		}
		// Puts square back as it was before instrumentation: later calls are no longer traced.
		try {
			RsmtClassRedefiner.revertChanges("demo.App", "square", "(I)I");
		} catch (RuntimeException e) {
			System.out.println("not reverted: " + e.getMessage());
		}
		// Counting continues from 3, so the printed squares stay in sequence across the revert.
		for (int i = 3; i <= 4; i++) {
			System.out.println("square " + square(i));
		}
		// This must be the last call: under the agent, the exception from enforce ends the
		// program.
		enforce();
	}
}
