// Stand-in da API do Paper (org.bukkit.event.Event).
package org.bukkit.event;

public abstract class Event {
}
