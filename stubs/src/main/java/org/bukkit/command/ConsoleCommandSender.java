// Stand-in for the Paper API (org.bukkit.command.ConsoleCommandSender): prints as [Console].
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[Console] " + message); }

    @Override
    public void sendMessage(@NotNull Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    /**
     * Always true, even where the server's console lacks a permission that is declared with a
     * false default.
     */
    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public boolean isOp() { return true; }

    @Override
    public String getName() { return "CONSOLE"; }
}
