// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

/** Enables and disables the loaded plug-in. */
public final class PluginManager {

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
