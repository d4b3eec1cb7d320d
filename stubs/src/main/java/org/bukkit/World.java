// Stand-in da API do Paper (org.bukkit.World).
package org.bukkit;

public interface World {
    String getName();
}
