// Stand-in for the Paper API (org.bukkit.plugin.PluginManager): plug-ins by name, permission defaults from
// plugin.yml, and event handlers called by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /**
     * The plugin argument is ignored, so handlers are not tied to their plug-in; Bukkit also
     * refuses to register for a plug-in that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, info));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().print("[Server] Could not pass event " + event.getEventName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ----- stand-in only -----

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin removePlugin(String name) { return plugins.remove(name); }

    public void clearHandlers() { handlers.clear(); }

    public void setPermissionDefault(String node, String def) { permissionDefaults.put(node, def); }

    /** A node plugin.yml declares follows its default (true, false, op, not op); any other is granted to ops only. */
    public boolean defaultPermission(String node, boolean op) {
        String def = permissionDefaults.get(node);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // The negated aliases !operator, notoperator, !admin and notadmin fall to the default
            // branch here and go to ops, while Bukkit treats them as not op.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }
}
