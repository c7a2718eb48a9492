// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.command;

/** Whoever runs a command; the stand-in server's console prints each message. */
public interface CommandSender {

    void sendMessage(String message);
}
