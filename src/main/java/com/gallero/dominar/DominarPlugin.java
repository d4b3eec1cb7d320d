/*
 * Entry point that checks that WorldGuard and PlaceholderAPI are present, connects SQLite storage
 * and then builds the mine, capture and inactivity managers. It registers the command, two
 * listeners and the placeholder expansion. Stored mine data is loaded asynchronously, and only
 * after that, on the main thread, does the ready flag turn on and the periodic tasks start. The
 * command and listeners read the shared ready flag through suppliers. reloadPlugin and onDisable
 * stop capture activity before touching config or storage.
 */
package com.gallero.dominar;

import com.gallero.dominar.command.DominarCommand;
import com.gallero.dominar.listener.BlockBreakListener;
import com.gallero.dominar.listener.PlayerListener;
import com.gallero.dominar.manager.CaptureManager;
import com.gallero.dominar.manager.InactivityManager;
import com.gallero.dominar.manager.MineManager;
import com.gallero.dominar.placeholder.DominarPlaceholderExpansion;
import com.gallero.dominar.service.ClanService;
import com.gallero.dominar.service.MessageService;
import com.gallero.dominar.service.StorageService;
import com.gallero.dominar.service.WorldGuardService;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

// Classe principal do plugin: monta todos os servicos, managers, comandos,
// listeners e expansoes de PlaceholderAPI usados pela minigame.
public final class DominarPlugin extends JavaPlugin {
    private ClanService clanService;
    private StorageService storage;
    private WorldGuardService worldGuard;
    private MessageService messages;
    private MineManager mineManager;
    private CaptureManager captureManager;
    private InactivityManager inactivityManager;
    private DominarPlaceholderExpansion expansion;
    /**
     * Read through the suppliers given to the command and both listeners, possibly from another
     * thread, hence volatile; false until stored mines load and during a reload, so commands
     * answer "system-loading".
     */
    private volatile boolean ready;

    @Override
    // Valida as dependencias obrigatorias e inicializa servicos, comandos, listeners e tasks.
    public void onEnable() {
        saveDefaultConfig();
        // If either plugin is missing, enabling stops before any field is set, which is why
        // onDisable checks each field for null.
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            getLogger().severe("WorldGuard e PlaceholderAPI sao obrigatorios.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Ordem de bootstrap importante:
        // primeiro conecta o banco, depois restaura as minas e so entao inicia os loops.
        clanService = new ClanService();
        storage = new StorageService(this);
        worldGuard = new WorldGuardService(getConfig().getBoolean("debug", false));
        messages = new MessageService(this);
        // On a connection failure the managers are never created; onDisable then only closes
        // storage.
        try {
            storage.connect();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Nao foi possivel abrir o SQLite.", e);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Banco de dados conectado.");
        mineManager = new MineManager(this, worldGuard, storage);
        // Mine configuration must be loaded before the capture and inactivity managers are built
        // on top of it.
        mineManager.loadConfiguration();
        captureManager = new CaptureManager(this, mineManager, clanService, messages);
        inactivityManager = new InactivityManager(this, mineManager, messages);

        // getCommand returns null when "dominar" is not declared in plugin.yml, so registration is
        // skipped instead of throwing.
        DominarCommand command = new DominarCommand(this, mineManager, captureManager, clanService, messages, this::reloadPlugin, () -> ready);
        if (getCommand("dominar") != null) {
            getCommand("dominar").setExecutor(command);
            getCommand("dominar").setTabCompleter(command);
        }
        Bukkit.getPluginManager().registerEvents(new BlockBreakListener(mineManager, clanService, messages, () -> ready), this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(mineManager, clanService, captureManager::clearPresence, () -> ready), this);

        expansion = new DominarPlaceholderExpansion(mineManager, captureManager);
        expansion.register();
        // As tasks periodicas so sobem depois que os dados ja foram carregados da tabela.
        mineManager.loadStorageAsync().thenRun(() -> Bukkit.getScheduler().runTask(this, () -> {
            ready = true;
            captureManager.startTask();
            inactivityManager.start();
        }));
        getLogger().info("Plugin iniciado.");
    }

    // Recarrega config e minas e cancela capturas em andamento sem derrubar o plugin.
    public void reloadPlugin() {
        // Cleared first so commands arriving mid-reload get the loading message rather than acting
        // on half-reloaded state.
        ready = false;
        captureManager.cancelAll(false);
        captureManager.stopTask();
        inactivityManager.stop();
        clanService.clearCaches();
        // Re-read before loadConfiguration and updateDuration so both use the new file.
        reloadConfig();
        mineManager.loadConfiguration();
        captureManager.updateDuration();
        captureManager.clearPresenceCache();
        captureManager.startTask();
        inactivityManager.start();
        ready = true;
    }

    // Encerra capturas e tasks, salva as minas e fecha o banco.
    public void onDisable() {
        if (captureManager != null) {
            captureManager.cancelAll(false);
            captureManager.stopTask();
        }
        if (inactivityManager != null) inactivityManager.stop();
        if (mineManager != null) {
            try {
                // join blocks shutdown until every mine save completes, so storage is not closed
                // underneath pending writes; a failure is only logged so the expansion and storage
                // still get cleaned up.
                mineManager.saveAllAndWait().join();
            } catch (Throwable t) {
                getLogger().log(Level.SEVERE, "Falha ao salvar minas no shutdown.", t);
            }
        }
        if (expansion != null) expansion.unregister();
        if (storage != null) storage.close();
        getLogger().info("Plugin desligado com seguranca.");
    }
}
