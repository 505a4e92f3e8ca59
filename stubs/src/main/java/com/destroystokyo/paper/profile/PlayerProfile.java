// Stand-in for the Paper API (com.destroystokyo.paper.profile.PlayerProfile).
package com.destroystokyo.paper.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final List<ProfileProperty> properties = new ArrayList<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    /**
     * Returns the live list; Paper's getProperties gives a Set.
     */
    public List<ProfileProperty> getProperties() { return properties; }
}
