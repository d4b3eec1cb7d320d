// Servidor stand-in (nao e o Paper): carrega o plug-in pelo plugin.yml, guarda mundos, regioes,
// jogadores, eventos e comandos, faz os ticks e imprime o que cada jogador e o console recebem.
// Os stand-ins de WorldGuard, PlaceholderAPI e do plug-in de clas (expansao "uclans") vivem aqui.
package standin;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Hosts a single plug-in read from plugin.yml; unlike Paper, nothing ticks on its own, so the
 * caller drives tick and settle, and all player and console output is printed and kept for
 * output().
 */
public final class StandInServer implements Server, PluginManager {
    private final File root;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final RegionContainer regions = new RegionContainer();
    private final ClanExpansion clans = new ClanExpansion();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[console] " + plain(message)); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        // Grants every permission, even one whose plugin.yml default is false, which Bukkit's
        // console would lack.
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;
    private boolean enabled;

    /** Servidor na pasta root (o plug-in fica em root/plugins/Nome), com os stand-ins de plug-ins nomeados. */
    public StandInServer(File root, Collection<String> standInPlugins) {
        this.root = root;
        for (String name : standInPlugins) plugins.put(name, () -> name);
        world("world");
    }

    // Carrega e habilita o plug-in descrito no plugin.yml do classpath; pode rodar de novo depois de stop().
    public void start() {
        Bukkit.setServer(this);
        WorldGuard.getInstance().setPlatform(() -> regions);
        if (plugins.containsKey("PlaceholderAPI")) clans.register();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            String name = (String) yml.get("name");
            for (Object dep : (List<?>) yml.getOrDefault("depend", List.of())) {
                // A missing hard dependency is only reported and loading goes on, whereas Paper
                // refuses to load the plug-in.
                if (!plugins.containsKey(dep)) print("[server] " + name + " depende de " + dep + ", que nao esta presente.");
            }
            plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(root, "plugins/" + name), logger(name));
            ((Map<String, ?>) yml.getOrDefault("commands", Map.of())).keySet()
                    .forEach(c -> commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c, plugin)));
            ((Map<String, Map<String, ?>>) yml.getOrDefault("permissions", Map.of()))
                    .forEach((perm, spec) -> permissionDefaults.put(perm, String.valueOf(spec.get("default"))));
            plugins.put(name, plugin);
        } catch (Exception e) {
            throw new IllegalStateException("Nao foi possivel carregar o plug-in", e);
        }
        enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            print("[server] Erro ao habilitar " + plugin.getName() + ": " + t);
            disablePlugin(plugin);
        }
        settle();
    }

    // Desabilita o plug-in (que salva tudo) e tira todos os jogadores, como no fim do servidor.
    public void stop() {
        if (plugin != null) disablePlugin(plugin);
        clans.unregister();
        players.values().forEach(p -> p.online = false);
    }

    public boolean isEnabled() { return enabled; }

    public void tick() { scheduler.tick(); }

    /**
     * Roda ticks ate o trabalho assincrono do plug-in (CompletableFuture) e as tarefas que ele
     * agendou assentarem: nenhuma tarefa de uma vez pendente por 300 ms, ou 10 s no maximo.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 10_000L;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 300L) {
            if (scheduler.hasPendingOnce()) quietSince = System.currentTimeMillis();
            tick();
            try { Thread.sleep(10L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    // ---- Acoes do console ----

    public void region(String world, String id, int x1, int y1, int z1, int x2, int y2, int z2) {
        regions.get(BukkitAdapter.adapt(world(world)))
                .addRegion(new ProtectedCuboidRegion(id, BlockVector3.at(x1, y1, z1), BlockVector3.at(x2, y2, z2)));
    }

    public void clan(String tag, List<String> names) {
        names.forEach(n -> clans.set(tag, n));
    }

    public void join(String name, boolean op) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
        p.op = op;
        p.online = true;
        // Each join, a rejoin included, places the player at 0, 64, 0 in "world" rather than at a
        // saved position.
        p.location = new Location(world("world"), 0, 64, 0);
        callEvent(new PlayerJoinEvent(p));
    }

    // Como um plug-in de permissoes: da ou tira uma permissao de um jogador (so os testes usam).
    public void permission(String name, String permission, boolean value) {
        online(name).permissions.put(permission, value);
    }

    public void tp(String name, String world, double x, double y, double z) {
        online(name).location = new Location(world(world), x, y, z);
    }

    public void quit(String name) {
        StandInPlayer p = online(name);
        callEvent(new PlayerQuitEvent(p));
        p.online = false;
    }

    public void kick(String name) {
        // PlayerKickEvent cannot be cancelled here, so the quit always follows; in Paper a
        // cancelled kick keeps the player online.
        callEvent(new PlayerKickEvent(online(name)));
        quit(name);
    }

    public void run(String sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) sender(sender).sendMessage("Comando desconhecido: " + words[0]);
        else command.execute(sender(sender), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tab(String sender, String line) {
        String[] words = line.stripLeading().split(" +", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> result = command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender(sender), words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + sender + " tab] " + String.join(", ", result));
        return result;
    }

    public boolean breakBlock(String name, int x, int y, int z) {
        StandInPlayer p = online(name);
        Location at = new Location(p.getWorld(), x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(() -> at, p);
        callEvent(event);
        print("[" + p.getName() + " break] " + (event.isCancelled() ? "cancelado" : "quebrou"));
        return !event.isCancelled();
    }

    public String papi(String name, String text) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("Jogador desconhecido: " + name);
        String result = PlaceholderAPI.setPlaceholders(p, text);
        print("[" + p.getName() + " papi] " + result);
        return result;
    }

    /** Tudo o que foi impresso desde o inicio, para os testes. */
    public synchronized List<String> output() { return List.copyOf(output); }

    synchronized void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    static String plain(String text) { return text.replaceAll("§.", ""); }

    static String plain(Component component) {
        return plain(LegacyComponentSerializer.legacySection().serialize(component));
    }

    boolean hasPermission(boolean op, String permission) {
        String def = permissionDefaults.getOrDefault(permission, "op");
        // Only the exact words true, op and not op grant. A permission declared without a default
        // is stored as "null" and is denied, whereas Bukkit treats a missing default as op and
        // also accepts aliases such as notop or isop.
        return def.equals("true") || (def.equals("op") && op) || (def.equals("not op") && !op);
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? console : online(name);
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.online) throw new IllegalArgumentException("Jogador offline: " + name);
        return p;
    }

    private World world(String name) {
        // Any name passed to region or tp creates a world on the spot.
        return worlds.computeIfAbsent(name, n -> () -> n);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage()
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    // ---- Server ----

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(p -> p.online).toList(); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public int broadcast(Component message) {
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }

    // ---- PluginManager ----

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    // Como no Paper: onDisable, e o plug-in perde listeners, tarefas e comandos.
    @Override
    public void disablePlugin(Plugin target) {
        if (target != plugin || !enabled) return;
        enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            print("[server] Erro ao desabilitar " + plugin.getName() + ": " + t);
        }
        handlers.removeIf(h -> h.plugin == target);
        scheduler.cancelAll(target);
        // Removing the commands makes later runs answer as unknown; in Bukkit the command stays
        // and reports that its plug-in is disabled.
        commands.values().removeIf(c -> c.getPlugin() == target);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are scanned; Bukkit also registers
        // non-public handlers declared in the listener class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Registered(owner, listener, m, handler));
            }
        }
        // Ordenacao estavel: mesma prioridade fica na ordem de registro.
        handlers.sort(Comparator.comparing(h -> h.handler.priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Registered h : List.copyOf(handlers)) {
            // Matching uses isInstance, so a handler taking a supertype such as PlayerEvent
            // receives every subtype; Bukkit dispatches through the handler list of the event's
            // own class instead.
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                print("[server] Erro no evento " + event.getClass().getSimpleName() + ": " + cause);
            }
        }
    }

    private record Registered(Plugin plugin, Listener listener, Method method, EventHandler handler) {}
}
