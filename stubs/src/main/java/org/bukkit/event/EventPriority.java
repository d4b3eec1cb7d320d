// Stand-in da API do Paper (org.bukkit.event.EventPriority): handlers rodam nesta ordem.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
