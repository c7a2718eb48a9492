// Stand-in for the Bukkit server, which no registry here serves: it loads one plug-in jar,
// enables it and passes console lines to its commands, and does no more of the host's part.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Usage: java -jar bukkit-standin-1.0-server.jar PLUGIN.jar, run in the server's folder. */
public final class Server {

    private final PluginManager pluginManager = new PluginManager();
    private JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0-server.jar PLUGIN.jar");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()},
                Server.class.getClassLoader());
        Server server = new Server();
        JavaPlugin plugin = server.load(loader, new File("plugins"));

        CommandSender console = System.out::println;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            if (!line.isBlank()) {
                server.dispatch(console, line);
            }
        }
        server.getPluginManager().disablePlugin(plugin);
    }

    /**
     * Reads plugin.yml (name, main, commands) from the loader, creates the main class with the data
     * folder pluginsFolder/name and enables it.
     */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = description.get("name").toString();
        Map<String, PluginCommand> commands = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(key -> commands.put(key.toString(), new PluginCommand()));
        }
        plugin = (JavaPlugin) loader.loadClass(description.get("main").toString())
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), commands);
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * Runs a console line such as "resourcepackhost info" (a leading / allowed); a line that ends in
     * a tab character gets the completions for what stands before it instead.
     */
    public void dispatch(CommandSender sender, String line) {
        boolean complete = line.endsWith("\t");
        String text = complete ? line.substring(0, line.length() - 1) : line.strip();
        String[] words = (text.startsWith("/") ? text.substring(1) : text).split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugin != null && plugin.isEnabled() ? plugin.getCommand(words[0]) : null;
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (complete) {
            command.tabComplete(sender, words[0], args).forEach(sender::sendMessage);
        } else {
            command.execute(sender, words[0], args);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
