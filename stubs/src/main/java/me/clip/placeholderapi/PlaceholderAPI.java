// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): replaces %identifier_params% by asking the
// registered expansion; an unknown one stays as it is.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion exp = EXPANSIONS.get(m.group(1).toLowerCase());
            String value = exp != null ? exp.onRequest(player, m.group(2)) : null;
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Stand-in only: what PlaceholderExpansion.register reaches. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        // Always returns true and overwrites an expansion of the same identifier, skipping
        // PlaceholderAPI's checks such as canRegister.
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    /** Stand-in only: a new server starts with no expansions. */
    public static void clearExpansions() { EXPANSIONS.clear(); }
}
