// Stand-in for the Paper API (org.bukkit.command.PluginCommand): a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage, List<String> aliases) {
        super(name, usage, aliases);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /**
     * Null until set, where the server falls back to the owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.tabCompleter = completer; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
}
