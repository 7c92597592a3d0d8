/*
 * Transit vehicle kinds, each holding a string label that is identical to its constant's name.
 */
package com.dalvera.poikilia.model;

    public enum VehicleType {
        RAIL("RAIL"),
        METRO_RAIL("METRO_RAIL"),
        SUBWAY("SUBWAY"),
        TRAM("TRAM"),
        MONORAIL("MONORAIL"),
        HEAVY_RAIL("HEAVY_RAIL"),
        COMMUTER_TRAIN("COMMUTER_TRAIN"),
        HIGH_SPEED_TRAIN("HIGH_SPEED_TRAIN"),
        BUS("BUS"),
        INTERCITY_BUS("INTERCITY_BUS"),
        TROLLEYBUS("TROLLEYBUS"),
        SHARE_TAXI("SHARE_TAXI"),
        FERRY("FERRY"),
        CABLE_CAR("CABLE_CAR"),
        GONDOLA_LIFT("GONDOLA_LIFT"),
        FUNICULAR("FUNICULAR"),
        OTHER("OTHER");

        private final String label;

        VehicleType(String label) {
            this.label = label;
        }

        /**
         * For every constant this returns the same text as name(). For example, BUS.toValue() is
         * "BUS".
         */
        public String toValue() {return this.label; }
}
