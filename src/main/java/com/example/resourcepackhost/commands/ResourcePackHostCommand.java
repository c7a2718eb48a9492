/*
 * Implements the admin command with two subcommands. reload passes the sender's sendMessage to the
 * plugin as a callback, so the reply can arrive after this method has returned. info reads the
 * URL, SHA-1, HTTP server state and pack path from the plugin at once. Tab completion offers the
 * subcommand names that begin with what has been typed of the first argument.
 */
package com.example.resourcepackhost.commands;

import com.example.resourcepackhost.ResourcePackHostPlugin;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * The {@code /resourcepackhost} admin command: {@code reload} re-reads the
 * configuration and the pack, {@code info} shows what is being served.
 */
public final class ResourcePackHostCommand implements CommandExecutor, TabCompleter {

    private final ResourcePackHostPlugin plugin;

    public ResourcePackHostCommand(ResourcePackHostPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matching uses Locale.ROOT, so "RELOAD" is accepted whatever the default locale. With no
        // arguments the value is the empty string, which reaches the usage line.
        String subcommand = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (subcommand) {
            case "reload" -> {
                sender.sendMessage("Reloading ResourcePackHost...");
                // The plugin answers from its background thread once the reload is done.
                plugin.reload(sender::sendMessage);
            }
            case "info" -> {
                sender.sendMessage("URL: " + plugin.getPublicUrl());
                sender.sendMessage("SHA-1: " + plugin.getCurrentSha1());
                sender.sendMessage("HTTP server running: " + plugin.isHttpServerRunning());
                sender.sendMessage("Pack file: " + plugin.getConfigManager().getResourcePackPath().toAbsolutePath());
            }
            default -> sender.sendMessage("Usage: /" + label + " <reload|info>");
        }
        // Always true, because an unknown subcommand has already been answered with the usage line
        // above.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed. For example, "RE" lowers to "re" and yields
        // [reload], and an empty argument yields both names.
        if (args.length != 1) {
            return List.of();
        }
        String typed = args[0].toLowerCase(Locale.ROOT);
        return Stream.of("reload", "info").filter(name -> name.startsWith(typed)).toList();
    }
}
