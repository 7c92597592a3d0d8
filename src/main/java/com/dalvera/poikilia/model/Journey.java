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
}
