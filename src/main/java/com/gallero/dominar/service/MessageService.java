package com.gallero.dominar.service;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds messages from "messages.<key>" in the config, read at each call so a reload takes effect
 * at once; "{name}" is replaced by the map's value and "&" color codes are applied.
 */
public final class MessageService {
    private final JavaPlugin plugin;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public Component component(String key, Map<String, String> placeholders) {
        // Uma chave ausente no config aparece como o proprio nome, para ser facil de achar.
        String text = this.plugin.getConfig().getString("messages." + key, key);
        // Values go in before "&" codes are read, so codes inside a value are colored too. A value
        // holding another "{name}" can be replaced by a later entry, so the result depends on map
        // order. A null value throws.
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(component(key, placeholders));
    }

    public void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        player.sendActionBar(component(key, placeholders));
    }

    public void broadcast(String key, Map<String, String> placeholders) {
        Bukkit.broadcast(component(key, placeholders));
    }
}
