// Stand-in da API do Paper (org.bukkit.configuration.file.FileConfiguration).
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.MemorySection;

/**
 * Unlike Bukkit's FileConfiguration, it has no save or load methods and only passes a map to its
 * parent.
 */
public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration(Map<?, ?> values) {
        super(values);
    }
}
