/*
 * Serializable transit agency: name, link and phone number.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class TransitAgency implements Serializable{
	public String name;
	public String url;
	public String phone;
}
