/*
 * Boots the random-teleport plugin: it loads settings, opens SQLite storage, creates the
 * integration hooks and feature managers, then registers listeners and the three command handlers.
 * Other classes reach every manager through the static instance and the getters below, so
 * construction order in onEnable decides what is available when. reloadAll re-reads configuration
 * and re-runs hook setup and portal, zone and queue loading on the same objects without rebuilding
 * them. onDisable stops the queue, effects, RTP manager and storage, in that order.
 */
package gg.privolor.wavertp;

import gg.privolor.wavertp.commands.PartyCommand;
import gg.privolor.wavertp.commands.QueueCommand;
import gg.privolor.wavertp.commands.RtpCommand;
import gg.privolor.wavertp.config.ConfigManager;
import gg.privolor.wavertp.config.MessageManager;
import gg.privolor.wavertp.effects.EffectManager;
import gg.privolor.wavertp.hooks.AnimationCoreHook;
import gg.privolor.wavertp.hooks.ChunkyHook;
import gg.privolor.wavertp.hooks.PlaceholderHook;
import gg.privolor.wavertp.hooks.VaultHook;
import gg.privolor.wavertp.hooks.WorldGuardHook;
import gg.privolor.wavertp.listeners.MenuListener;
import gg.privolor.wavertp.listeners.PlayerEventListener;
import gg.privolor.wavertp.listeners.WandAndPortalListener;
import gg.privolor.wavertp.menu.MenuManager;
import gg.privolor.wavertp.party.PartyManager;
import gg.privolor.wavertp.portal.PortalManager;
import gg.privolor.wavertp.portal.WandManager;
import gg.privolor.wavertp.queue.QueueManager;
import gg.privolor.wavertp.rtp.RtpManager;
import gg.privolor.wavertp.storage.SQLiteStorage;
import gg.privolor.wavertp.storage.StorageProvider;
import gg.privolor.wavertp.zone.ZoneManager;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin entry point for WaveRTP.
 */
public final class WaveRTP extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null outside that window.
     */
    private static WaveRTP instance;

    /**
     * Every field below stays null until onEnable assigns it.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private StorageProvider storageProvider;

    private VaultHook vaultHook;
    private WorldGuardHook worldGuardHook;
    private PlaceholderHook placeholderHook;
    private AnimationCoreHook animationCoreHook;
    private ChunkyHook chunkyHook;

    private EffectManager effectManager;
    private RtpManager rtpManager;
    private WandManager wandManager;
    private PortalManager portalManager;
    private QueueManager queueManager;
    private PartyManager partyManager;
    private ZoneManager zoneManager;
    private MenuManager menuManager;

    @Override
    public void onEnable() {
        instance = this;

        // Startup banner
        getLogger().info("=========================================");
        getLogger().info("  WaveRTP v" + getDescription().getVersion() + " by Alex Doe (devuser)");
        getLogger().info("  Platform: " + getServer().getName() + " " + getServer().getMinecraftVersion());
        getLogger().info("  Support: https://support.example");
        getLogger().info("=========================================");

        // Initialize config manager and load config
        configManager = new ConfigManager(this);
        // Settings are loaded before anything else is built, so the message manager and the
        // managers after it find them in place.
        configManager.loadAll();

        // Initialize message manager
        messageManager = new MessageManager(configManager);

        // Initialize storage provider
        String dbPath = getConfig().getString("storage.sqlite-file", "data/wavertp.db");
        // The configured path is resolved against the plugin data folder, so the default
        // "data/wavertp.db" becomes a file in a data subfolder of it.
        File dbFile = new File(getDataFolder(), dbPath);
        storageProvider = new SQLiteStorage(this, dbFile);
        // Storage is initialised before any player data is requested from it further down.
        storageProvider.init();

        // Initialize integrations hooks
        vaultHook = new VaultHook(this);
        worldGuardHook = new WorldGuardHook(this);
        placeholderHook = new PlaceholderHook(this);
        animationCoreHook = new AnimationCoreHook(this);
        chunkyHook = new ChunkyHook(this);

        // Initialize feature managers
        effectManager = new EffectManager(this);
        // Managers are built in this order and reach one another through the plugin getters, so a
        // manager that asks for another during its own construction gets null for any manager
        // listed after it.
        rtpManager = new RtpManager(this);
        wandManager = new WandManager(this);
        portalManager = new PortalManager(this);
        queueManager = new QueueManager(this);
        partyManager = new PartyManager(this);
        zoneManager = new ZoneManager(this);
        menuManager = new MenuManager(this);

        // Load portals
        portalManager.loadPortals();

        // Load zones
        zoneManager.loadZones();

        // Start queue manager task
        queueManager.start();

        // Register listeners
        Bukkit.getPluginManager().registerEvents(new PlayerEventListener(this), this);
        Bukkit.getPluginManager().registerEvents(new WandAndPortalListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);

        // Register commands
        registerCommands();

        // Load existing online players data cache
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players who are already online when the plugin enables get no join event, so their
            // data is loaded here; thenAccept caches each result whenever its future completes,
            // which may be after onEnable has returned.
            storageProvider.loadPlayerData(p.getUniqueId()).thenAccept(pd -> rtpManager.cachePlayerData(pd));
        }

        getLogger().info("WaveRTP has been successfully enabled!");
    }

    @Override
    public void onDisable() {
        // Cleanup managers and scheduled tasks
        getLogger().info("Shutting down WaveRTP...");

        // The null checks let shutdown run even if onEnable failed before assigning these fields.
        if (queueManager != null) {
            queueManager.stop();
        }

        if (effectManager != null) {
            effectManager.shutdown();
        }

        if (rtpManager != null) {
            rtpManager.shutdown();
        }

        // Storage is shut down last, after the queue, effects and RTP managers have been stopped.
        if (storageProvider != null) {
            storageProvider.shutdown();
        }

        getLogger().info("WaveRTP has been disabled safely.");
        instance = null;
    }

    /**
     * Reloads all configurations and refreshes caches.
     */
    public void reloadAll() {
        // Clear cached world ranges before reload
        if (rtpManager != null) {
            rtpManager.invalidateWorldRange(null);
        }

        // Unlike onDisable this method has no null checks beyond the first one, so it must only be
        // called after onEnable has completed.
        configManager.loadAll();
        messageManager.reload();

        // Re-run hook setups
        vaultHook.setup();
        worldGuardHook.setup();
        placeholderHook.setup();
        animationCoreHook.setup();
        chunkyHook.setup();

        // Reload portals and zones
        portalManager.loadPortals();
        zoneManager.loadZones();

        // Restart queue task
        queueManager.start();

        getLogger().info("All configurations reloaded successfully.");
    }

    /**
     * getCommand returns null for a command not declared in the plugin description, and such a
     * command is then skipped; each handler object serves as both executor and tab completer.
     */
    private void registerCommands() {
        // /rtp command
        RtpCommand rtpCmd = new RtpCommand(this);
        PluginCommand rtp = getCommand("rtp");
        if (rtp != null) {
            rtp.setExecutor(rtpCmd);
            rtp.setTabCompleter(rtpCmd);
        }

        // /rtpq queue command
        QueueCommand qCmd = new QueueCommand(this);
        PluginCommand rtpq = getCommand("rtpq");
        if (rtpq != null) {
            rtpq.setExecutor(qCmd);
            rtpq.setTabCompleter(qCmd);
        }

        // /partyrtp party command
        PartyCommand pCmd = new PartyCommand(this);
        PluginCommand prtp = getCommand("partyrtp");
        if (prtp != null) {
            prtp.setExecutor(pCmd);
            prtp.setTabCompleter(pCmd);
        }
    }

    public static WaveRTP getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    public VaultHook getVaultHook() {
        return vaultHook;
    }

    public WorldGuardHook getWorldGuardHook() {
        return worldGuardHook;
    }

    public PlaceholderHook getPlaceholderHook() {
        return placeholderHook;
    }

    public AnimationCoreHook getAnimationCoreHook() {
        return animationCoreHook;
    }

    public ChunkyHook getChunkyHook() {
        return chunkyHook;
    }

    public EffectManager getEffectManager() {
        return effectManager;
    }

    public RtpManager getRtpManager() {
        return rtpManager;
    }

    public WandManager getWandManager() {
        return wandManager;
    }

    public PortalManager getPortalManager() {
        return portalManager;
    }

    public QueueManager getQueueManager() {
        return queueManager;
    }

    public PartyManager getPartyManager() {
        return partyManager;
    }

    public ZoneManager getZoneManager() {
        return zoneManager;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }
}
