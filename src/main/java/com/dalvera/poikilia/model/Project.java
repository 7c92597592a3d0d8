/*
 * Serializable project summary: position, title, description, id, image, info and an integer
 * layers field.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class Project implements Serializable{
	
	
	public float lng;
	public float lat;
	public String title;
	public String description;
	public String id;
	public int layers;
	public String image;
	public String info;
}
