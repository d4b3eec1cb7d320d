// Stand-in da API do Paper (org.bukkit.configuration.ConfigurationSection).
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
    long getLong(String path, long def);
}
