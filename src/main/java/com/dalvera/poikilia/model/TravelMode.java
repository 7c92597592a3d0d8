/*
 * Travel modes whose toValue returns a label spelled the same as the constant. For example,
 * TRANSIT gives "TRANSIT".
 */
package com.dalvera.poikilia.model;

public enum TravelMode {

    WALKING("WALKING"), DRIVING("DRIVING"), BICYCLING("BICYCLING"), TRANSIT("TRANSIT");

    private final String label;

    TravelMode(String label) {
        this.label = label;
    }

    public String toValue() {return this.label; }
    
}
