package net.beltaza.chatcore.lib;

import org.bukkit.plugin.java.JavaPlugin;

/** The base of the plugin class: the plugin itself is what the server loads and enables. */
public abstract class SKModule extends JavaPlugin {
}
