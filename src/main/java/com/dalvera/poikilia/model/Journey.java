package com.dalvera.poikilia.model;

import java.io.Serializable;

/**
 * Plain serializable holder of a journey's endpoints and timing; nothing is validated.
 */
public class Journey implements Serializable {
	public String from;
	public String to;
	public int arrive;
	public String time;

	/**
	 * A separate journey with the same fields.
	 */
	public Journey copy() {
		Journey copy = new Journey();
		copy.from = from;
		copy.to = to;
		copy.arrive = arrive;
		copy.time = time;
		return copy;
	}

	/**
	 * The same route: from and to match, whatever the time.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Journey && (from + "\n" + to).equals(((Journey) o).from + "\n" + ((Journey) o).to);
	}

	@Override
	public int hashCode() {
		return (from + "\n" + to).hashCode();
	}
}
