/*
 * Turns keys from the messages config into Adventure components and delivers them as chat, action
 * bar or title. Chat and action bar first resolve the key and fill its %placeholders%, then parse
 * '&' and hex colours. The prefix is cached when the object is built and refreshed only by reload,
 * so after the messages file changes chat keeps the old prefix until reload is called.
 */
package gg.privolor.wavertp.config;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends the texts of messages.yml. Chat messages get the prefix; action bars and titles do not.
 * A key with no text sends nothing.
 */
public final class MessageManager {

    /**
     * Reads '&' colour codes and "&#RRGGBB" hex colours.
     */
    private static final LegacyComponentSerializer SERIALIZER =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private final ConfigManager configManager;
    /**
     * Cached "prefix" entry. It falls back to the empty string when the key is missing, so chat
     * then shows the bare text.
     */
    private String prefix;

    public MessageManager(ConfigManager configManager) {
        this.configManager = configManager;
        // Running reload here means prefix is set before the first send. Without it, the
        // concatenation in send would turn a null prefix into the literal text "null".
        reload();
    }

    /**
     * Picks up the prefix again after messages.yml was reloaded.
     */
    public void reload() {
        prefix = configManager.getMessages().getString("prefix", "");
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Collections.emptyMap());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = resolve(key, placeholders);
        // A null sender, or a key that is unset or empty, sends nothing and raises no error.
        if (sender == null || text == null) return;
        // The prefix and text are joined before parsing, so both go through one legacy string. For
        // example, prefix "&bWaveRTP » " and text "&cNope" become "&bWaveRTP » &cNope".
        sender.sendMessage(parseComponent(prefix + text));
    }

    public void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        String text = resolve(key, placeholders);
        if (player == null || text == null) return;
        player.sendActionBar(parseComponent(text));
    }

    /**
     * The times are in ticks, 50 ms each.
     */
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player == null) return;
        // Each tick count is multiplied by 50 to get milliseconds, so fadeIn 10, stay 40 and
        // fadeOut 10 become 500, 2000 and 500 ms. The 50L does the multiply in long.
        Title.Times times = Title.Times.times(Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L), Duration.ofMillis(fadeOut * 50L));
        // Titles skip resolve and take raw text. A null or empty title or subtitle shows as an
        // empty component through parseComponent.
        player.showTitle(Title.title(parseComponent(title), parseComponent(subtitle), times));
    }

    public Component parseComponent(String text) {
        return text == null || text.isEmpty() ? Component.empty() : SERIALIZER.deserialize(text);
    }

    /**
     * Each "%name%" becomes its value. Returns null when the key has no text.
     */
    private String resolve(String key, Map<String, String> placeholders) {
        String text = configManager.getMessages().getString(key);
        if (text == null || text.isEmpty()) return null;
        // Replacements are applied one after another to the already changed text, in the map's
        // iteration order. For example, the entry world=world_nether turns "Teleported to %world%"
        // into "Teleported to world_nether".
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("%" + e.getKey() + "%", e.getValue());
        }
        return text;
    }
}
