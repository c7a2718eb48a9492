// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.command;

/** A command as handed to executors and tab completers. */
public abstract class Command {
}
