// Stand-in da API do Paper (org.bukkit.event.Listener).
package org.bukkit.event;

public interface Listener {
}
