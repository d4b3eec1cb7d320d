package com.gallero.dominar.command;

import com.gallero.dominar.manager.CaptureManager;
import com.gallero.dominar.manager.MineManager;
import com.gallero.dominar.model.Mine;
import com.gallero.dominar.service.ClanService;
import com.gallero.dominar.service.MessageService;
import com.gallero.dominar.service.WorldGuardService;
import com.sk89q.worldedit.bukkit.BukkitAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

// Comando raiz do plugin: processa /dominar, fluxo de captura e todos os subcomandos admin.
public final class DominarCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MineManager mines;
    private final CaptureManager captures;
    private final ClanService clans;
    private final MessageService messages;
    private final Runnable reload;
    private final BooleanSupplier ready;

    public DominarCommand(JavaPlugin plugin, MineManager mines, CaptureManager captures, ClanService clans, MessageService messages, Runnable reload, BooleanSupplier ready) {
        this.plugin = plugin;
        this.mines = mines;
        this.captures = captures;
        this.clans = clans;
        this.messages = messages;
        this.reload = reload;
        this.ready = ready;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path, including admin reload, is refused until the plugin reports ready.
        if (!ready.getAsBoolean()) {
            messages.send(sender, "system-loading", Map.of());
            return true;
        }
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // Permissao dedicada ao uso do modulo.
                if (!sender.hasPermission("dominar.use")) {
                    messages.send(sender, "no-permission", Map.of());
                    return true;
                }
                dominate(player);
            } else {
                sender.sendMessage("Apenas jogadores podem usar /dominar.");
            }
            return true;
        }
        // A non-admin typing "admin", or any other first argument, falls through to the
        // no-permission message.
        if (args[0].equalsIgnoreCase("admin") && sender.hasPermission("dominar.admin")) {
            if (args.length < 2) {
                messages.send(sender, "admin-usage", Map.of());
                return true;
            }
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "list" -> list(sender);
                case "info" -> info(sender, args);
                case "setowner" -> setOwner(sender, args);
                case "removeowner" -> removeOwner(sender, args);
                case "reset" -> reset(sender, args);
                case "reload" -> {
                    reload.run();
                    messages.send(sender, "admin-reload", Map.of());
                }
                default -> messages.send(sender, "admin-usage", Map.of());
            }
            return true;
        }
        messages.send(sender, "no-permission", Map.of());
        return true;
    }

    // Regras principais do fluxo de captura: estar dentro da mina, ter clã, defensor disponivel e nenhum intruso por perto.
    private void dominate(Player player) {
        Optional<Mine> mineOpt = mines.findMineAt(player);
        if (mineOpt.isEmpty()) { messages.send(player, "not-in-mine", Map.of()); return; }
        Mine mine = mineOpt.get();
        Optional<String> clanOpt = clans.getPlayerClan(player);
        if (clanOpt.isEmpty()) { messages.send(player, "no-clan", Map.of()); return; }
        String clan = clanOpt.get();
        // Se o clã do jogador já é dono, apenas atualiza a última atividade.
        if (mine.hasOwner() && mine.getOwnerClan().equalsIgnoreCase(clan)) {
            mine.setLastActivity(System.currentTimeMillis());
            mines.save(mine);
            messages.send(player, "already-owner", Map.of());
            return;
        }
        
        // Bloqueia a tentativa se ja existe uma captura em andamento nesta mina.
        if (captures.isCapturing(mine.getId())) {
            messages.send(player, "capture-in-progress", Map.of("mine", mine.getDisplayName())); return;
        }

        // Se houver dono, a regra so libera a disputa quando pelo menos 20% dos membros estao online no servidor.
        if (mine.hasOwner()) {
            // An empty or non-positive member count blocks the capture instead of dividing by zero
            // or skipping the defender rule.
            OptionalInt total = clans.getClanMemberCount(player, mine.getOwnerClan());
            if (total.isEmpty() || total.getAsInt() <= 0) {
                plugin.getLogger().warning("Nao foi possivel validar membros do cla defensor '" + mine.getOwnerClan() + "' na mina '" + mine.getId() + "'.");
                messages.send(player, "invalid-defender-data", Map.of());
                return;
            }

            long online = clans.getOnlineClanMembers(mine.getOwnerClan()).size();
            // Example: with 10 members, 1 online gives 0.10 and is refused; 2 online gives 0.20
            // and passes.
            if ((double) online / total.getAsInt() < 0.20D) {
                messages.send(player, "defender-not-enough", Map.of());
                return;
            }
        }

        // Levantamento rapido da presenca na regiao para bloquear quem nao faz parte do clã capturador.
        List<Player> inside = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // A mine with no region never collects anyone, so the outsider check passes.
            if (mine.getRegion() != null && sameRegion(mine, online)) inside.add(online);
        }
        boolean outsider = inside.stream().anyMatch(p -> !clans.isSameClan(p, clan));
        if (outsider) { messages.send(player, "outsiders-present", Map.of()); return; }
        captures.startCapture(player, mine, clan);
    }

    // Verifica se o jogador está fisicamente dentro da regiao da mina.
    private boolean sameRegion(Mine mine, Player player) {
        // With no world name set, the player must be in the world that holds the region.
        if (mine.getWorldName() != null && !mine.getWorldName().equals(player.getWorld().getName())) return false;
        if (!WorldGuardService.inRegionWorld(mine, player.getWorld())) return false;
        return mine.getRegion().contains(BukkitAdapter.asBlockVector(player.getLocation()));
    }

    // Lista resumida das minas configuradas.
    private void list(CommandSender s) {
        s.sendMessage("§6Minas:");
        for (Mine m : mines.getMines()) s.sendMessage("§e- " + m.getId() + " §7→ §f" + (m.hasOwner() ? "[" + m.getOwnerClan() + "]" : "sem dono") + " §8(" + (captures.isCapturing(m.getId()) ? "capturando" : "inativa") + ")");
    }

    // Exibe detalhes completos da mina para administracao.
    private void info(CommandSender s, String[] a) {
        if (a.length < 3) { messages.send(s, "admin-usage", Map.of()); return; }
        Mine m = mines.getMine(a[2]).orElse(null);
        if (m == null) { messages.send(s, "mine-not-found", Map.of("mine", a[2])); return; }
        s.sendMessage("§6Mina §e" + m.getId());
        s.sendMessage("§7Display: §f" + m.getDisplayName());
        s.sendMessage("§7Regiao: §f" + m.getRegionId());
        s.sendMessage("§7Mundo: §f" + (m.getWorldName() == null ? "auto" : m.getWorldName()));
        s.sendMessage("§7Dono: §f" + (m.hasOwner() ? "[" + m.getOwnerClan() + "]" : "nenhum"));
        s.sendMessage("§7Ultima atividade: §f" + m.getLastActivity());
        s.sendMessage("§7Conquista: §f" + m.getCapturedAt());
        // getSession is only called after isCapturing returns true.
        s.sendMessage("§7Captura: §f" + (captures.isCapturing(m.getId()) ? captures.getSession(m.getId()).getState() : "INACTIVE"));
    }

    // Atribui manualmente uma mina a um clã através do console/admin.
    private void setOwner(CommandSender s, String[] a) {
        if (a.length < 4) { messages.send(s, "admin-usage", Map.of()); return; }
        Mine m = mines.getMine(a[2]).orElse(null);
        if (m == null) { messages.send(s, "mine-not-found", Map.of("mine", a[2])); return; }
        // Stored through ClanService.normalize, while the confirmation message shows the name
        // exactly as typed.
        m.setOwnerClan(ClanService.normalize(a[3]));
        m.setLastActivity(System.currentTimeMillis());
        m.setCapturedAt(System.currentTimeMillis());
        mines.save(m);
        messages.send(s, "admin-setowner", Map.of("mine", m.getDisplayName(), "clan", a[3]));
    }

    // Remove o dono atual da mina sem apagar o restante da configuracao.
    private void removeOwner(CommandSender s, String[] a) {
        if (a.length < 3) { messages.send(s, "admin-usage", Map.of()); return; }
        Mine m = mines.getMine(a[2]).orElse(null);
        if (m == null) { messages.send(s, "mine-not-found", Map.of("mine", a[2])); return; }
        // Unlike reset, this leaves any running capture alone.
        m.setOwnerClan(null);
        m.setLastActivity(0L);
        m.setCapturedAt(0L);
        mines.save(m);
        messages.send(s, "admin-removeowner", Map.of("mine", m.getDisplayName()));
    }

    // Reseta completamente uma mina para o estado inicial e encerra capturas em andamento.
    private void reset(CommandSender s, String[] a) {
        if (a.length < 3) { messages.send(s, "admin-usage", Map.of()); return; }
        Mine m = mines.getMine(a[2]).orElse(null);
        if (m == null) { messages.send(s, "mine-not-found", Map.of("mine", a[2])); return; }
        // The capture is cancelled before the owner is cleared, so a running session cannot finish
        // onto a reset mine.
        if (captures.isCapturing(m.getId())) captures.cancelMine(m.getId(), false);
        m.setOwnerClan(null);
        m.setLastActivity(0L);
        m.setCapturedAt(0L);
        mines.save(m);
        messages.send(s, "admin-reset", Map.of("mine", m.getDisplayName()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return List.of("admin").stream().filter(x -> x.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) return List.of("list", "info", "setowner", "removeowner", "reset", "reload").stream().filter(x -> x.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        // Both the typed prefix and the id are lowercased, so ids are matched in any case and
        // suggested as written.
        if (args.length == 3 && args[0].equalsIgnoreCase("admin")) return mines.getMines().stream().map(Mine::getId).filter(x -> x.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        return List.of();
    }
}
