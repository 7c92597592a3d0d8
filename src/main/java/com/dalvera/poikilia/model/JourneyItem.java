/*
 * Serializable pair of text and an integer, used for the distance and duration of journey legs and
 * steps.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class JourneyItem implements Serializable{
	public String text;
	public int value;
}
