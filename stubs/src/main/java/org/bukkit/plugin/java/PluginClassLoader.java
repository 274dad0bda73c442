// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads one plugin and creates its main class, which learns its description and data folder from
 * here, as on a real server. Public here (package-private in the real API) for the stand-in server.
 * Child-first for the plugin's own classes: tests have target/classes on their class path too,
 * and each start must get fresh classes that see this loader.
 */
public final class PluginClassLoader extends URLClassLoader {
    final PluginDescriptionFile description;
    final File dataFolder;
    private final JavaPlugin plugin;

    public PluginClassLoader(File file, ClassLoader parent, PluginDescriptionFile description, File dataFolder)
            throws MalformedURLException, ReflectiveOperationException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.plugin = Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try {
                    type = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    return super.loadClass(name, resolve);
                }
            }
            return type;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
