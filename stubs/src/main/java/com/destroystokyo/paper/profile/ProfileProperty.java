// Stand-in for the Paper API (com.destroystokyo.paper.profile.ProfileProperty).
package com.destroystokyo.paper.profile;

public class ProfileProperty {
    private final String name;
    private final String value;

    /**
     * Holds no signature, unlike Paper's ProfileProperty, which can carry one.
     */
    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
