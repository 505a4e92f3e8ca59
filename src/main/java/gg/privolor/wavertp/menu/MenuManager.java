/*
 * Builds inventory menus for a player from YAML menu files, fills them with configured items whose
 * names and lore carry resolved placeholders, and carries out the action strings attached to
 * slots. Each public open method checks a main-config toggle, fetches its menu file from the
 * config manager and passes it to buildMenu. buildMenu records each slot's action and sound in an
 * RtpMenuHolder that owns the inventory. Text passes through the menu-specific formatter, then the
 * external placeholder hook, before being parsed into a component. handleAction turns an action
 * string, such as one stored for a slot, into a menu switch, queue join, RTP start or command.
 */
package gg.privolor.wavertp.menu;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.party.RtpParty;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.storage.PlayerData;
import gg.privolor.wavertp.util.VersionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class MenuManager {

    /**
     * Source of the config, the managers and the hooks used by every method here.
     */
    private final WaveRTP plugin;

    public MenuManager(WaveRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * The global "menus.rtp.enabled" toggle defaults to true, and a disabled menu sends
     * "menu-disabled". A null menu file returns without any message.
     */
    public void openMainMenu(Player player) {
        if (!plugin.getConfig().getBoolean("menus.rtp.enabled", true)) {
            plugin.getMessageManager().send(player, "menu-disabled");
            return;
        }
        FileConfiguration cfg = plugin.getConfigManager().getRtpMenu();
        if (cfg == null) return;
        buildMenu(player, cfg, "main");
    }

    /**
     * Same gate as openMainMenu, keyed on "menus.queue.enabled" and the queue menu file.
     */
    public void openQueueMenu(Player player) {
        if (!plugin.getConfig().getBoolean("menus.queue.enabled", true)) {
            plugin.getMessageManager().send(player, "menu-disabled");
            return;
        }
        FileConfiguration cfg = plugin.getConfigManager().getQueueMenu();
        if (cfg == null) return;
        buildMenu(player, cfg, "queue");
    }

    /**
     * Same gate as openMainMenu, keyed on "menus.party.enabled" and the party menu file.
     */
    public void openPartyMenu(Player player) {
        if (!plugin.getConfig().getBoolean("menus.party.enabled", true)) {
            plugin.getMessageManager().send(player, "menu-disabled");
            return;
        }
        FileConfiguration cfg = plugin.getConfigManager().getPartyMenu();
        if (cfg == null) return;
        buildMenu(player, cfg, "party");
    }

    // ------------------------------------------------------------------
    // Core menu builder
    // ------------------------------------------------------------------

    private void buildMenu(Player player, FileConfiguration cfg, String menuId) {
        // The file name is used only as a prefix for log warnings, and any menu id other than
        // queue or party is reported as rtp.yml.
        String fileName = switch (menuId) {
            case "queue" -> "menus/queue.yml";
            case "party" -> "menus/party.yml";
            default -> "menus/rtp.yml";
        };

        // A second toggle inside the menu file itself, so both this and the main-config toggle
        // must be true for the menu to open.
        if (!cfg.getBoolean("enabled", true)) {
            plugin.getMessageManager().send(player, "menu-disabled");
            return;
        }

        String rawTitle = cfg.getString("title", "&b&lWaveRTP");
        // The title is formatted with an empty item key, so in the main menu its cost and cooldown
        // come from the plain "normal" and "world" branches.
        rawTitle = formatMenuPlaceholders(rawTitle, "", menuId, player, plugin.getRtpManager().getCachedPlayerData(player.getUniqueId()));
        rawTitle = plugin.getPlaceholderHook().apply(player, rawTitle);
        Component titleComp = plugin.getMessageManager().parseComponent(rawTitle);

        int size = cfg.getInt("size", 27);
        // The size must be a multiple of 9 from 9 to 54. For example, 30 leaves a remainder of 3,
        // so it is logged and replaced with 27.
        if (size % 9 != 0 || size < 9 || size > 54) {
            plugin.getLogger().warning("[" + fileName + "] Invalid menu size '" + size + "' (must be multiple of 9 between 9 and 54). Defaulting to 27.");
            size = 27;
        }

        // The holder is created first so the inventory can be created with it as owner, then
        // linked back, since getInventory returns null until setInventory runs.
        RtpMenuHolder holder = new RtpMenuHolder(menuId);
        Inventory inv = Bukkit.createInventory(holder, size, titleComp);
        holder.setInventory(inv);

        // The filler is placed before the items, so a configured item on a border slot overwrites
        // it.
        if (cfg.getBoolean("animation.enabled", false)) {
            String fillMatStr = cfg.getString("animation.filler-material", "GRAY_STAINED_GLASS_PANE");
            Material fillMat = Material.matchMaterial(fillMatStr);
            if (fillMat == null) {
                plugin.getLogger().warning("[" + fileName + "] Invalid animation.filler-material '" + fillMatStr + "'. Using GRAY_STAINED_GLASS_PANE.");
                fillMat = Material.GRAY_STAINED_GLASS_PANE;
            }
            ItemStack filler = new ItemStack(fillMat);
            ItemMeta fMeta = filler.getItemMeta();
            if (fMeta != null) {
                String fillerName = cfg.getString("animation.filler-name", " ");
                // A blank filler name becomes an empty component, so the border panes show no name
                // text.
                fMeta.displayName(fillerName.isBlank() ? Component.empty() : plugin.getMessageManager().parseComponent(fillerName));
                filler.setItemMeta(fMeta);
            }
            for (int i = 0; i < size; i++) {
                // Fills the top row, the bottom row, and the first and last columns. For size 27
                // that is slots 0-8, 18-26, 9 and 17, leaving 10-16 free.
                if (i < 9 || i >= (size - 9) || (i % 9 == 0) || (i % 9 == 8)) {
                    inv.setItem(i, filler);
                }
            }
        }

        // This may be null, and every formatter below treats null as no data (no cooldowns,
        // nothing unlocked, first RTP unused).
        PlayerData pData = plugin.getRtpManager().getCachedPlayerData(player.getUniqueId());

        ConfigurationSection items = cfg.getConfigurationSection("items");
        if (items != null) {
            // Only top-level keys are read. Each key names one item, serves as its default display
            // name, and is matched by substring for cost and cooldown lookups.
            for (String key : items.getKeys(false)) {
                ConfigurationSection iSec = items.getConfigurationSection(key);
                if (iSec == null) {
                    plugin.getLogger().warning("[" + fileName + "] Item '" + key + "' is not a valid configuration section.");
                    continue;
                }

                String perm = iSec.getString("permission");
                // A missing or blank permission shows the item to everyone. A hidden item also
                // gets no slot action registered.
                if (perm != null && !perm.isBlank() && !player.hasPermission(perm)) continue;

                // Defaults to -1 so an item without a slot is rejected rather than placed at slot
                // 0.
                int slot = iSec.getInt("slot", -1);
                if (slot < 0 || slot >= size) {
                    plugin.getLogger().warning("[" + fileName + "] Item '" + key + "' has invalid slot '" + slot + "' for menu size " + size + ". Skipping.");
                    continue;
                }

                String matStr = iSec.getString("material", "STONE");
                Material mat = Material.matchMaterial(matStr);
                if (mat == null) {
                    plugin.getLogger().warning("[" + fileName + "] Item '" + key + "' has invalid material '" + matStr + "'. Defaulting to STONE.");
                    mat = Material.STONE;
                }

                // Looks up the texture under skull-texture, then head-texture, then texture, and
                // defaults to an empty string.
                String skullTexture = iSec.getString("skull-texture", iSec.getString("head-texture", iSec.getString("texture", "")));
                String skullOwner = iSec.getString("skull-owner", "");

                // Auto-adjust material if texture exists but no custom material
                if ((!skullTexture.isBlank() || !skullOwner.isBlank()) && mat == Material.STONE && !iSec.isSet("material")) {
                    // Applies only when "material" is absent. An explicit STONE, or an invalid
                    // name that fell back to STONE, stays stone because the key is set.
                    mat = Material.PLAYER_HEAD;
                }

                // Clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
                int amount = Math.max(1, Math.min(64, iSec.getInt("amount", 1)));
                ItemStack item = new ItemStack(mat, amount);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // Texture and owner take effect only for materials whose meta is SkullMeta,
                    // such as PLAYER_HEAD, and are ignored otherwise.
                    if (meta instanceof SkullMeta skullMeta) {
                        applySkullTexture(skullMeta, skullTexture, skullOwner, player);
                    }

                    // The name defaults to the item key, and a missing name shows the raw key
                    // after formatting.
                    String dName = iSec.getString("name", key);
                    dName = formatMenuPlaceholders(dName, key, menuId, player, pData);
                    dName = plugin.getPlaceholderHook().apply(player, dName);
                    meta.displayName(plugin.getMessageManager().parseComponent(dName));

                    // A missing lore key yields an empty list, so the item gets empty lore. Each
                    // line goes through the same three-step formatting as the name.
                    List<String> rawLore = iSec.getStringList("lore");
                    List<Component> lore = new ArrayList<>();
                    for (String line : rawLore) {
                        String parsedLine = formatMenuPlaceholders(line, key, menuId, player, pData);
                        parsedLine = plugin.getPlaceholderHook().apply(player, parsedLine);
                        lore.add(plugin.getMessageManager().parseComponent(parsedLine));
                    }
                    meta.lore(lore);

                    // Custom model data
                    int customModelData = iSec.getInt("custom-model-data", 0);
                    // Zero or negative values leave the custom model data unset.
                    if (customModelData > 0) meta.setCustomModelData(customModelData);

                    // Enchantments support: list of "ENCHANTMENT:LEVEL"
                    if (iSec.isList("enchantments")) {
                        for (String enchEntry : iSec.getStringList("enchantments")) {
                            // "sharpness:3" splits into "sharpness" and "3". The legacy upper-case
                            // name is tried first, then the lower-case minecraft: key.
                            String[] parts = enchEntry.split(":");
                            Enchantment ench = Enchantment.getByName(parts[0].trim().toUpperCase(Locale.ROOT));
                            if (ench == null) {
                                ench = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(parts[0].trim().toLowerCase(Locale.ROOT)));
                            }
                            // A missing or non-numeric level falls back to 1, so "sharpness:IV"
                            // gives level 1.
                            int level = parts.length > 1 ? parseIntSafe(parts[1].trim(), 1) : 1;
                            if (ench != null) {
                                // Passing true ignores level restrictions, so levels above the
                                // vanilla maximum are kept.
                                meta.addEnchant(ench, level, true);
                            } else {
                                plugin.getLogger().warning("[" + fileName + "] Item '" + key + "' has invalid enchantment '" + enchEntry + "'.");
                            }
                        }
                    } else if (iSec.isConfigurationSection("enchantments")) {
                        // In map form each key is an enchantment name and its value is the level,
                        // defaulting to 1.
                        ConfigurationSection eSec = iSec.getConfigurationSection("enchantments");
                        if (eSec != null) {
                            for (String eKey : eSec.getKeys(false)) {
                                Enchantment ench = Enchantment.getByName(eKey.trim().toUpperCase(Locale.ROOT));
                                if (ench == null) {
                                    ench = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(eKey.trim().toLowerCase(Locale.ROOT)));
                                }
                                if (ench != null) {
                                    meta.addEnchant(ench, eSec.getInt(eKey, 1), true);
                                } else {
                                    plugin.getLogger().warning("[" + fileName + "] Item '" + key + "' has invalid enchantment '" + eKey + "'.");
                                }
                            }
                        }
                    }

                    // Glow setup
                    if (iSec.getBoolean("glow", false)) {
                        Enchantment glowEnch = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("unbreaking"));
                        if (glowEnch != null) {
                            meta.addEnchant(glowEnch, 1, true);
                            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        }
                    }

                    // Item flags support
                    List<String> flags = iSec.isList("flags") ? iSec.getStringList("flags") : iSec.getStringList("item-flags");
                    for (String flagName : flags) {
                        try {
                            // Unknown flag names throw, are logged, and do not stop the remaining
                            // flags from applying.
                            meta.addItemFlags(ItemFlag.valueOf(flagName.trim().toUpperCase(Locale.ROOT)));
                        } catch (IllegalArgumentException ex) {
                            plugin.getLogger().warning("[" + fileName + "] Item '" + key + "' has invalid item flag '" + flagName + "'.");
                        }
                    }

                    item.setItemMeta(meta);
                }
                inv.setItem(slot, item);
                // Raw strings are stored as given. A later item on the same slot replaces the
                // stack, but an earlier action or sound survives if the later item has none.
                holder.setAction(slot, iSec.getString("action"), iSec.getString("sound"));
            }
        }

        String openSoundStr = cfg.getString("open-sound", "UI_BUTTON_CLICK");
        // A blank value turns the open sound off. Otherwise it plays at volume 0.7 and pitch 1.0
        // at the player's location before the menu opens.
        if (openSoundStr != null && !openSoundStr.isBlank()) {
            Sound openSound = VersionCompat.parseSound(openSoundStr, null);
            if (openSound != null) player.playSound(player.getLocation(), openSound, 0.7f, 1.0f);
            else plugin.getLogger().warning("[" + fileName + "] Invalid open-sound '" + openSoundStr + "'.");
        }

        // Opened last, after every slot has been filled.
        player.openInventory(inv);
    }

    /**
     * Returns def for non-numeric input instead of throwing, for example "x" with def 1 gives 1.
     */
    private int parseIntSafe(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A texture takes priority over an owner. It is set as a "textures" property on a profile with
     * a random UUID, and any failure is swallowed, leaving a plain head.
     */
    private void applySkullTexture(SkullMeta skullMeta, String skullTexture, String skullOwner, Player player) {
        if (!skullTexture.isBlank()) {
            try {
                PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), null);
                profile.setProperty(new ProfileProperty("textures", skullTexture.trim()));
                skullMeta.setPlayerProfile(profile);
            } catch (Throwable ignored) {
                // Leave the skull unchanged if the profile cannot be applied
            }
        } else if (!skullOwner.isBlank()) {
            // The owner name supports %player% and hook placeholders before it is looked up as an
            // offline player by name.
            String ownerName = skullOwner.replace("%player%", player.getName());
            ownerName = plugin.getPlaceholderHook().apply(player, ownerName);
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerName));
        }
    }

    // ------------------------------------------------------------------
    // Action dispatcher
    // ------------------------------------------------------------------

    public void handleAction(Player player, String action) {
        // Null or blank actions are ignored. Prefixes match case-insensitively, but arguments are
        // cut from the original string so their case is kept. Every recognised branch closes the
        // inventory first, and an unrecognised action does nothing.
        if (action == null || action.isBlank()) return;
        String actionUpper = action.toUpperCase(Locale.ROOT);

        if (actionUpper.equals("CLOSE")) {
            player.closeInventory();
            return;
        }

        if (actionUpper.equals("OPEN_MAIN_GUI")) {
            player.closeInventory();
            openMainMenu(player);
            return;
        }

        if (actionUpper.equals("OPEN_QUEUE_GUI")) {
            player.closeInventory();
            openQueueMenu(player);
            return;
        }

        if (actionUpper.equals("OPEN_PARTY_GUI")) {
            player.closeInventory();
            openPartyMenu(player);
            return;
        }

        if (actionUpper.startsWith("JOIN_QUEUE:")) {
            player.closeInventory();
            // The queue type is lower-cased, and an empty argument such as "JOIN_QUEUE:" joins
            // "normal".
            String qType = action.substring("JOIN_QUEUE:".length()).trim().toLowerCase(Locale.ROOT);
            plugin.getQueueManager().joinQueue(player, qType.isBlank() ? "normal" : qType);
            return;
        }

        if (actionUpper.startsWith("RTP_WORLD:")) {
            player.closeInventory();
            String world = action.substring("RTP_WORLD:".length()).trim();
            String lowerW = world.toLowerCase(Locale.ROOT);
            // The type is inferred by substring: "world_nether" gives NETHER, "world_the_end"
            // gives END, and any other name gives NORMAL.
            RtpType type = lowerW.contains("nether") ? RtpType.NETHER
                    : lowerW.contains("end") ? RtpType.END : RtpType.NORMAL;
            plugin.getRtpManager().initiateRtp(player, world, type);
            return;
        }

        if (actionUpper.equals("OPEN_ZONES_GUI")) {
            player.closeInventory();
            // Runs as the player, so the player's own permissions apply.
            player.performCommand("rtp wilderness_safe");
            return;
        }

        if (actionUpper.startsWith("COMMAND:")) {
            player.closeInventory();
            String cmd = action.substring("COMMAND:".length()).trim();
            // The leading slash is stripped because performCommand expects the command without it.
            if (cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }
            cmd = cmd.replace("%player%", player.getName());
            player.performCommand(cmd);
            return;
        }

        if (actionUpper.startsWith("CONSOLE:")) {
            player.closeInventory();
            String cmd = action.substring("CONSOLE:".length()).trim();
            cmd = cmd.replace("%player%", player.getName());
            // Runs with the console sender, and only %player% is substituted.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
    }

    // ------------------------------------------------------------------
    // Placeholder formatting engine
    // ------------------------------------------------------------------

    private String formatMenuPlaceholders(String text, String itemKey, String menuId, Player player, PlayerData data) {
        // Null or empty text gives "". %player% is replaced first, then the menu-specific
        // placeholders, and finally any remaining %cost% or %price% tokens.
        if (text == null || text.isEmpty()) return "";
        String formatted = text.replace("%player%", player.getName());
        formatted = switch (menuId) {
            case "queue" -> formatQueuePlaceholders(formatted, itemKey, player, data);
            case "party" -> formatPartyPlaceholders(formatted, itemKey, player, data);
            default -> formatMainPlaceholders(formatted, itemKey, player, data);
        };
        if (formatted.contains("%cost%") || formatted.contains("%price%")) {
            String costStr = resolveFormattedCost(itemKey, menuId, player, data);
            formatted = formatted.replace("%cost%", costStr).replace("%price%", costStr);
        }
        return formatted;
    }

    /**
     * In the queue menu, keys containing "nether" use the nether queue cost (fallback 200) and all
     * others use the normal queue cost. The party menu has one price. The main menu checks exact
     * keys before substrings, so "end_portal" falls to the default branch, matches "end" and gets
     * 350.
     */
    private double getBaseCostForItem(String itemKey, String menuId) {
        String keyLower = itemKey != null ? itemKey.toLowerCase(Locale.ROOT) : "";
        if ("queue".equals(menuId)) {
            if (keyLower.contains("nether")) {
                return plugin.getConfig().getDouble("queue.queues.nether.cost",
                        plugin.getConfig().getDouble("economy.prices.nether", 200.0));
            }
            return plugin.getConfig().getDouble("queue.queues.normal.cost",
                    plugin.getConfig().getDouble("economy.prices.queue", 75.0));
        }
        if ("party".equals(menuId)) {
            return plugin.getConfig().getDouble("parties.cost-per-player",
                    plugin.getConfig().getDouble("economy.prices.party", 150.0));
        }
        return switch (keyLower) {
            case "overworld" -> plugin.getConfig().getDouble("economy.prices.normal", 100.0);
            case "nether" -> plugin.getConfig().getDouble("economy.prices.nether", 250.0);
            case "end", "the_end" -> plugin.getConfig().getDouble("economy.prices.end", 350.0);
            case "party" -> plugin.getConfig().getDouble("economy.prices.party", 150.0);
            case "queue" -> plugin.getConfig().getDouble("economy.prices.queue", 75.0);
            default -> keyLower.contains("nether") ? plugin.getConfig().getDouble("economy.prices.nether", 250.0)
                    : keyLower.contains("end") ? plugin.getConfig().getDouble("economy.prices.end", 350.0)
                    : keyLower.contains("party") ? plugin.getConfig().getDouble("economy.prices.party", 150.0)
                    : keyLower.contains("queue") ? plugin.getConfig().getDouble("economy.prices.queue", 75.0)
                    : plugin.getConfig().getDouble("economy.prices.normal", 100.0);
        };
    }

    private double calculateItemCost(String itemKey, String menuId, Player player, PlayerData data) {
        // Checks run in this order: bypass permission, then an operator when economy.op-free-rtp
        // is true (the default), then the first-RTP rule, and only then the base price.
        if (player.hasPermission("wavertp.bypass.cost")) return 0.0;
        if (player.isOp() && plugin.getConfig().getBoolean("economy.op-free-rtp", true)) return 0.0;

        if (plugin.getConfig().getBoolean("economy.first-rtp-free", true) && (data == null || !data.isFirstRtpUsed())) {
            List<String> applicable = plugin.getConfig().getStringList("first-rtp.applicable-types");
            // The main menu always checks "normal", even for nether or end items. An empty
            // applicable-types list makes every type free.
            String checkType = "party".equals(menuId) ? "party" : "queue".equals(menuId) ? "queue" : "normal";
            if (applicable.isEmpty() || applicable.contains(checkType) || applicable.contains("all")) {
                return 0.0;
            }
        }
        return getBaseCostForItem(itemKey, menuId);
    }

    private String resolveFormattedCost(String itemKey, String menuId, Player player, PlayerData data) {
        double cost = calculateItemCost(itemKey, menuId, player, data);
        // Zero or negative costs show the configured free text. Any other amount is formatted by
        // the Vault hook.
        if (cost <= 0.0) {
            return plugin.getConfig().getString("economy.free-text", "&aFREE");
        }
        return plugin.getVaultHook().format(cost);
    }

    /**
     * A Locked status takes priority over the cooldown. For example, an unlocked nether with 42
     * seconds left shows %cooldown% as "42s" and %status% as "&cCooldown (42s)".
     */
    private String formatMainPlaceholders(String text, String itemKey, Player player, PlayerData data) {
        String costStr = resolveFormattedCost(itemKey, "main", player, data);
        String cooldownStr = "Ready";
        String status = "&aAvailable";

        String keyLower = itemKey != null ? itemKey.toLowerCase(Locale.ROOT) : "";
        if (keyLower.contains("nether")) {
            // Reads dimension-unlock.nether.enabled, falling back to nether-unlock.enabled and
            // then true.
            if (plugin.getConfig().getBoolean("dimension-unlock.nether.enabled", plugin.getConfig().getBoolean("nether-unlock.enabled", true))
                    && !player.hasPermission("wavertp.bypass.netherlock")
                    && (data == null || !data.isNetherUnlocked())) {
                status = "&cLocked";
            }
            if (data != null) {
                long cd = data.getRemainingCooldownSeconds("world_nether");
                if (cd > 0) cooldownStr = cd + "s";
            }
        } else if (keyLower.contains("end")) {
            if (plugin.getConfig().getBoolean("dimension-unlock.the_end.enabled", true)
                    && !player.hasPermission("wavertp.bypass.endlock")
                    && (data == null || !data.isEndUnlocked())) {
                status = "&cLocked";
            }
            if (data != null) {
                long cd = data.getRemainingCooldownSeconds("world_the_end");
                if (cd > 0) cooldownStr = cd + "s";
            }
        } else if (keyLower.contains("party")) {
            if (data != null) {
                long cd = data.getRemainingCooldownSeconds("party");
                if (cd > 0) cooldownStr = cd + "s";
            }
        } else if (keyLower.contains("queue")) {
            if (data != null) {
                long cd = data.getRemainingCooldownSeconds("queue");
                if (cd > 0) cooldownStr = cd + "s";
            }
        } else {
            if (data != null) {
                long cd = data.getRemainingCooldownSeconds("world");
                // Falls back to the global cooldown only when the world cooldown is zero or less.
                if (cd <= 0) cd = data.getRemainingCooldownSeconds("global");
                if (cd > 0) cooldownStr = cd + "s";
            }
        }

        if (!"Ready".equals(cooldownStr) && "&aAvailable".equals(status)) {
            status = "&cCooldown (" + cooldownStr + ")";
        }

        return text.replace("%cost%", costStr).replace("%price%", costStr)
                .replace("%cooldown%", cooldownStr).replace("%status%", status);
    }

    private String formatQueuePlaceholders(String text, String itemKey, Player player, PlayerData data) {
        // Only the "normal" and "nether" queues are checked, and -1 means the player is in
        // neither.
        int pos = plugin.getQueueManager().getQueuePosition(player.getUniqueId(), "normal");
        if (pos == -1) pos = plugin.getQueueManager().getQueuePosition(player.getUniqueId(), "nether");

        // The total counts players across every queue, not only the player's own.
        int total = plugin.getQueueManager().getAllQueues().values().stream().mapToInt(List::size).sum();
        int interval = Math.max(1, plugin.getConfig().getInt("queue.process-interval-seconds", 3));

        String posStr = pos == -1 ? "Not in queue" : String.valueOf(pos);
        // The wait is position times interval, so position 4 with a 3-second interval gives "12s".
        // The interval is clamped to at least 1.
        String waitStr = pos == -1 ? "N/A" : (pos * interval) + "s";
        // Yes only for a position above zero.
        String inQueueStr = pos > 0 ? "&aYes" : "&cNo";

        String costStr = resolveFormattedCost(itemKey, "queue", player, data);
        String cooldownStr = "Ready";
        if (data != null) {
            long cd = data.getRemainingCooldownSeconds("queue");
            if (cd > 0) cooldownStr = cd + "s";
        }

        return text.replace("%cost%", costStr).replace("%price%", costStr).replace("%cooldown%", cooldownStr)
                .replace("%position%", posStr).replace("%total%", String.valueOf(total))
                .replace("%wait%", waitStr).replace("%in_queue%", inQueueStr);
    }

    private String formatPartyPlaceholders(String text, String itemKey, Player player, PlayerData data) {
        // The member count and leader are filled only when the player has a party. An offline
        // leader shows as "Unknown".
        RtpParty party = plugin.getPartyManager().getParty(player.getUniqueId());
        String memberCount = "0";
        String leaderName = "None";
        String inParty = "&cNo";

        if (party != null) {
            memberCount = String.valueOf(party.getSize());
            Player leader = Bukkit.getPlayer(party.getLeader());
            leaderName = leader != null ? leader.getName() : "Unknown";
            inParty = "&aYes";
        }

        String costStr = resolveFormattedCost(itemKey, "party", player, data);
        String cooldownStr = "Ready";
        if (data != null) {
            long cd = data.getRemainingCooldownSeconds("party");
            if (cd > 0) cooldownStr = cd + "s";
        }

        return text.replace("%cost%", costStr).replace("%price%", costStr).replace("%cooldown%", cooldownStr)
                .replace("%members%", memberCount).replace("%leader%", leaderName)
                .replace("%in_party%", inParty);
    }
}
