// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderExpansion {
    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    public boolean persist() { return false; }

    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) { return null; }

    /**
     * Registers without asking canRegister, whereas PlaceholderAPI's register checks canRegister
     * first.
     */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
