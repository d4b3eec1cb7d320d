// Stand-in da API do Paper (org.bukkit.command.CommandSender); sendMessage(Component),
// sendActionBar e showTitle vem da Audience do Adventure.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
