/*
 * Persists mine ownership in a SQLite file, mines.db in the plugin data folder, through one shared
 * JDBC connection. connect must run first to open the connection and create the mine_ownership
 * table. Before that, and after close, loads return an empty map and saves do nothing. Database
 * work runs on the common async pool and locks on this instance, the same monitor close holds, so
 * statements never overlap on the connection. Saves copy mine fields on the calling thread, so a
 * later change to a Mine does not affect a queued write.
 */
package com.gallero.dominar.service;

import com.gallero.dominar.model.Mine;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

public final class StorageService {
    private final JavaPlugin plugin;
    /**
     * Null before connect and after close; every async task checks it before use.
     */
    private Connection connection;

    public StorageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void connect() throws SQLException {
        File file = new File(this.plugin.getDataFolder(), "mines.db");
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement st = this.connection.createStatement()) {
            // mine_id is the primary key that the upserts' ON CONFLICT clause depends on. Both
            // time columns default to 0, and owner_clan may be NULL.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS mine_ownership (mine_id TEXT PRIMARY KEY, owner_clan TEXT, last_activity INTEGER NOT NULL DEFAULT 0, captured_at INTEGER NOT NULL DEFAULT 0)");
        }
    }

    public CompletableFuture<Map<String, StoredMine>> loadAllAsync() {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, StoredMine> result = new HashMap<>();
            synchronized (this) {
                if (this.connection == null) return result;
                try (PreparedStatement ps = this.connection.prepareStatement("SELECT mine_id, owner_clan, last_activity, captured_at FROM mine_ownership");
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Keyed by mine_id exactly as it was saved.
                        result.put(rs.getString(1), new StoredMine(rs.getString(2), rs.getLong(3), rs.getLong(4)));
                    }
                } catch (SQLException e) {
                    this.plugin.getLogger().severe("Falha ao carregar minas: " + e.getMessage());
                }
                return result;
            }
        });
    }

    public CompletableFuture<Void> saveMineAsync(Mine mine) {
        String id = mine.getId();
        String owner = mine.getOwnerClan();
        long activity = mine.getLastActivity();
        long captured = mine.getCapturedAt();
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                if (this.connection == null) return;
                // Upsert: inserts a new row or overwrites all three columns of an existing one. A
                // null owner is written as NULL, which clears ownership.
                try (PreparedStatement ps = this.connection.prepareStatement(
                        "INSERT INTO mine_ownership(mine_id, owner_clan, last_activity, captured_at) VALUES(?,?,?,?) ON CONFLICT(mine_id) DO UPDATE SET owner_clan=excluded.owner_clan,last_activity=excluded.last_activity,captured_at=excluded.captured_at")) {
                    ps.setString(1, id);
                    ps.setString(2, owner);
                    ps.setLong(3, activity);
                    ps.setLong(4, captured);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    this.plugin.getLogger().severe("Falha ao salvar mina " + id + ": " + e.getMessage());
                }
            }
        });
    }

    public CompletableFuture<Void> saveAllAsync(Collection<Mine> mines) {
        List<MineSnapshot> snapshots = mines.stream()
                .map(m -> new MineSnapshot(m.getId(), m.getOwnerClan(), m.getLastActivity(), m.getCapturedAt()))
                .toList();
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                if (this.connection == null) return;
                try (PreparedStatement ps = this.connection.prepareStatement(
                        "INSERT INTO mine_ownership(mine_id, owner_clan, last_activity, captured_at) VALUES(?,?,?,?) ON CONFLICT(mine_id) DO UPDATE SET owner_clan=excluded.owner_clan,last_activity=excluded.last_activity,captured_at=excluded.captured_at")) {
                    for (MineSnapshot m : snapshots) {
                        ps.setString(1, m.id);
                        ps.setString(2, m.owner);
                        ps.setLong(3, m.activity);
                        ps.setLong(4, m.captured);
                        ps.addBatch();
                    }
                    // All rows are added to one batch and sent together. An empty collection still
                    // runs an empty batch.
                    ps.executeBatch();
                } catch (SQLException e) {
                    this.plugin.getLogger().severe("Falha ao salvar minas: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Synchronized, so it waits for any running load or save to release the lock. Tasks that run
     * after it see a null connection and skip. Close errors are ignored, and the field is cleared
     * either way.
     */
    public synchronized void close() {
        if (this.connection != null) {
            try { this.connection.close(); }
            catch (SQLException ignored) {}
            this.connection = null;
        }
    }

    /**
     * A stored row without its id, which is instead the key of the map loadAllAsync returns.
     */
    public record StoredMine(String owner, long lastActivity, long capturedAt) {}
    private record MineSnapshot(String id, String owner, long activity, long captured) {}
}
