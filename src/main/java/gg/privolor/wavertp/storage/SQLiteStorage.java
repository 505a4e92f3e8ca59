package gg.privolor.wavertp.storage;

import gg.privolor.wavertp.WaveRTP;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class SQLiteStorage implements StorageProvider {

    private final WaveRTP plugin;
    private final File dbFile;
    /**
     * Single worker thread: all async tasks queue here, so they never use the shared Connection at
     * the same time and run in the order they were submitted.
     */
    private final ExecutorService dbExecutor;
    /**
     * Opened in init and replaced by getConnection when it is null or closed, which is why the
     * field is not final.
     */
    private Connection connection;

    public SQLiteStorage(WaveRTP plugin, File dbFile) {
        this.plugin = plugin;
        this.dbFile = dbFile;
        // Daemon thread, so an idle worker does not keep the JVM alive; shutdown still waits for
        // tasks already queued.
        this.dbExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WaveRTP-SQLite");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Initialise the database file and configure SQLite.
     */
    @Override
    public void init() {
        try {
            // SQLite creates the database file itself but not missing folders, so the parent
            // directory is created first.
            File parent = dbFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // Ensure driver is loaded
            Class.forName("org.sqlite.JDBC");

            // The jdbc:sqlite: prefix plus an absolute path opens that file, creating it when
            // absent; getConnection rebuilds the same URL.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // WAL lets readers and a writer proceed without blocking each other, and NORMAL
                // syncs to disk less often than FULL, trading some durability on power loss for
                // speed.
                st.execute("PRAGMA journal_mode=WAL;");
                st.execute("PRAGMA synchronous=NORMAL;");
            }

            // Migrations run on the caller's thread, not on dbExecutor, so init returns only once
            // the schema is ready or an error was logged.
            runMigrations();
        } catch (Exception e) {
            // Any failure, including a missing driver class, is only logged; connection may then
            // be null and later tasks open one through getConnection.
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQLite database!", e);
        }
    }

    /**
     * Brings the schema to the newest version by reading the highest recorded version and running
     * each later step in order; every step records its number, so a restart skips steps already
     * done.
     */
    private void runMigrations() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS wavertp_schema_version (
                        version INTEGER PRIMARY KEY
                    );
                    """);

            int currentVersion = 0;
            // MAX over an empty table returns one row holding NULL, which getInt reads as 0, so a
            // new file starts at version 0 and runs every step.
            try (ResultSet rs = st.executeQuery("SELECT MAX(version) AS v FROM wavertp_schema_version;")) {
                if (rs.next()) {
                    currentVersion = rs.getInt("v");
                }
            }

            // Creates the four base tables; IF NOT EXISTS keeps this harmless on a file that
            // already has them but no version row.
            if (currentVersion < 1) {
                st.execute("""
                        CREATE TABLE IF NOT EXISTS wavertp_players (
                            uuid TEXT PRIMARY KEY,
                            first_rtp_used INTEGER NOT NULL DEFAULT 0,
                            nether_unlocked INTEGER NOT NULL DEFAULT 0,
                            total_rtp_count INTEGER NOT NULL DEFAULT 0,
                            last_rtp_ts INTEGER NOT NULL DEFAULT 0
                        );
                        """);

                st.execute("""
                        CREATE TABLE IF NOT EXISTS wavertp_cooldowns (
                            uuid TEXT NOT NULL,
                            cooldown_key TEXT NOT NULL,
                            expires_at INTEGER NOT NULL,
                            PRIMARY KEY (uuid, cooldown_key)
                        );
                        """);

                st.execute("""
                        CREATE TABLE IF NOT EXISTS wavertp_portals (
                            name TEXT PRIMARY KEY,
                            portal_type TEXT NOT NULL,
                            world TEXT NOT NULL,
                            min_x INTEGER NOT NULL,
                            min_y INTEGER NOT NULL,
                            min_z INTEGER NOT NULL,
                            max_x INTEGER NOT NULL,
                            max_y INTEGER NOT NULL,
                            max_z INTEGER NOT NULL,
                            activation TEXT NOT NULL,
                            cost REAL NOT NULL,
                            cooldown INTEGER NOT NULL
                        );
                        """);

                st.execute("""
                        CREATE TABLE IF NOT EXISTS wavertp_zones (
                            name TEXT PRIMARY KEY,
                            world TEXT NOT NULL,
                            priority INTEGER NOT NULL,
                            enabled INTEGER NOT NULL,
                            min_x INTEGER NOT NULL,
                            min_y INTEGER NOT NULL,
                            min_z INTEGER NOT NULL,
                            max_x INTEGER NOT NULL,
                            max_y INTEGER NOT NULL,
                            max_z INTEGER NOT NULL,
                            min_distance INTEGER NOT NULL,
                            max_distance INTEGER NOT NULL,
                            cost REAL NOT NULL,
                            cooldown INTEGER NOT NULL
                        );
                        """);

                // Later steps add rows 2, 3 and 4 instead of replacing this one, so the table
                // keeps one row per applied version and MAX picks the newest.
                st.execute("INSERT OR IGNORE INTO wavertp_schema_version (version) VALUES (1);");
                // Advancing the local copy lets the following if-blocks run in the same pass, so a
                // new file goes from 0 to 4 in one call.
                currentVersion = 1;
            }

            if (currentVersion < 2) {
                // Add end_unlocked column if not present. If it already exists, ignore error.
                try {
                    // ALTER TABLE in SQLite needs a default for an added NOT NULL column; existing
                    // player rows get 0, meaning locked.
                    st.execute("ALTER TABLE wavertp_players ADD COLUMN end_unlocked INTEGER NOT NULL DEFAULT 0;");
                } catch (SQLException ignored) {
                    // Column probably already exists.
                }
                // version is the primary key, so running this statement again leaves a single row
                // 2.
                st.execute("INSERT OR REPLACE INTO wavertp_schema_version (version) VALUES (2);");
                currentVersion = 2;
            }

            if (currentVersion < 3) {
                // Add animation column for portals.
                try {
                    // Existing portal rows get 'default'; savePortalRecord does not write this
                    // column, so new rows get it too until updatePortalAnimation changes it.
                    st.execute("ALTER TABLE wavertp_portals ADD COLUMN animation TEXT NOT NULL DEFAULT 'default';");
                } catch (SQLException ignored) {
                    // Column probably already exists.
                }
                st.execute("INSERT OR REPLACE INTO wavertp_schema_version (version) VALUES (3);");
                currentVersion = 3;
            }

            if (currentVersion < 4) {
                try {
                    // Existing players get an empty world and zero coordinates, the same values
                    // PlayerData holds when no last location is known.
                    st.execute("ALTER TABLE wavertp_players ADD COLUMN last_rtp_world TEXT NOT NULL DEFAULT '';");
                    st.execute("ALTER TABLE wavertp_players ADD COLUMN last_rtp_x REAL NOT NULL DEFAULT 0;");
                    st.execute("ALTER TABLE wavertp_players ADD COLUMN last_rtp_y REAL NOT NULL DEFAULT 0;");
                    st.execute("ALTER TABLE wavertp_players ADD COLUMN last_rtp_z REAL NOT NULL DEFAULT 0;");
                    st.execute("ALTER TABLE wavertp_portals ADD COLUMN particle_anim TEXT NOT NULL DEFAULT '';");
                } catch (SQLException ignored) {
                    // Column(s) probably already exist.
                }
                // The highest step; after it, MAX(version) reads 4 and later starts run no step.
                st.execute("INSERT OR REPLACE INTO wavertp_schema_version (version) VALUES (4);");
            }
        }
    }

    /**
     * Obtain a live connection. Re-open if closed.
     */
    private synchronized Connection getConnection() throws SQLException {
        // synchronized so two callers cannot both see a closed connection and each open one; the
        // new connection replaces the field for all later tasks.
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        }
        return connection;
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            // These defaults are returned when the row is missing or a query fails, so a new
            // player and a read error look the same to the caller.
            PlayerData data = new PlayerData(uuid);

            try {
                Connection conn = getConnection();
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT first_rtp_used, nether_unlocked, end_unlocked, total_rtp_count, last_rtp_ts, last_rtp_world, last_rtp_x, last_rtp_y, last_rtp_z FROM wavertp_players WHERE uuid = ?")) {
                    // UUIDs are matched in their standard hyphenated text form, the same form
                    // savePlayerData writes.
                    ps.setString(1, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            // Booleans are stored as integers; 1 reads as true and any other value
                            // as false.
                            data.setFirstRtpUsed(rs.getInt("first_rtp_used") == 1);
                            data.setNetherUnlocked(rs.getInt("nether_unlocked") == 1);
                            try {
                                data.setEndUnlocked(rs.getInt("end_unlocked") == 1);
                            } catch (SQLException ignored) {
                                // Old database without end_unlocked - default false.
                            }
                            data.setTotalRtpCount(rs.getInt("total_rtp_count"));
                            data.setLastRtpTimestamp(rs.getLong("last_rtp_ts"));
                            try {
                                // setLastRtpWorld turns a NULL column value into the empty string.
                                data.setLastRtpWorld(rs.getString("last_rtp_world"));
                                data.setLastRtpX(rs.getDouble("last_rtp_x"));
                                data.setLastRtpY(rs.getDouble("last_rtp_y"));
                                data.setLastRtpZ(rs.getDouble("last_rtp_z"));
                            } catch (SQLException ignored) {
                                // Old database without last position columns - default empty / zero.
                            }
                        }
                    }
                }

                // Only cooldowns still running at load time are read; expired rows stay in the
                // table until the next save of this player deletes them.
                long now = System.currentTimeMillis();
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT cooldown_key, expires_at FROM wavertp_cooldowns WHERE uuid = ? AND expires_at > ?")) {
                    ps.setString(1, uuid.toString());
                    ps.setLong(2, now);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // setCooldownEnd lowercases each key again on the way in, so keys meet
                            // the in-memory lookup rules.
                            data.setCooldownEnd(rs.getString("cooldown_key"), rs.getLong("expires_at"));
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load player data for " + uuid, e);
            }

            return data;
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> savePlayerData(PlayerData data) {
        return CompletableFuture.runAsync(() -> {
            try {
                Connection conn = getConnection();
                // Upsert by uuid: the first save inserts the row, later saves overwrite every
                // column except uuid.
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO wavertp_players (uuid, first_rtp_used, nether_unlocked, end_unlocked, total_rtp_count, last_rtp_ts, last_rtp_world, last_rtp_x, last_rtp_y, last_rtp_z)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        ON CONFLICT(uuid) DO UPDATE SET
                            first_rtp_used = excluded.first_rtp_used,
                            nether_unlocked = excluded.nether_unlocked,
                            end_unlocked = excluded.end_unlocked,
                            total_rtp_count = excluded.total_rtp_count,
                            last_rtp_ts = excluded.last_rtp_ts,
                            last_rtp_world = excluded.last_rtp_world,
                            last_rtp_x = excluded.last_rtp_x,
                            last_rtp_y = excluded.last_rtp_y,
                            last_rtp_z = excluded.last_rtp_z
                        """)) {
                    // Parameter indexes follow the column list above one to one; moving a column
                    // in the SQL means renumbering every index after it.
                    ps.setString(1, data.getUuid().toString());
                    ps.setInt(2, data.isFirstRtpUsed() ? 1 : 0);
                    ps.setInt(3, data.isNetherUnlocked() ? 1 : 0);
                    ps.setInt(4, data.isEndUnlocked() ? 1 : 0);
                    ps.setInt(5, data.getTotalRtpCount());
                    ps.setLong(6, data.getLastRtpTimestamp());
                    ps.setString(7, data.getLastRtpWorld());
                    ps.setDouble(8, data.getLastRtpX());
                    ps.setDouble(9, data.getLastRtpY());
                    ps.setDouble(10, data.getLastRtpZ());
                    ps.executeUpdate();
                }

                // One timestamp for the whole save, so every cooldown entry is judged against the
                // same cut-off.
                long now = System.currentTimeMillis();

                // Every stored row of the player is deleted, and the entries that have not expired
                // are written back below, so a key dropped from the map is not restored on load.
                try (PreparedStatement del = conn.prepareStatement(
                        "DELETE FROM wavertp_cooldowns WHERE uuid = ? AND expires_at <= ?")) {
                    del.setString(1, data.getUuid().toString());
                    // Long.MAX_VALUE makes the expires_at condition true for every row of this
                    // player.
                    del.setLong(2, Long.MAX_VALUE);
                    del.executeUpdate();
                }

                try (PreparedStatement ups = conn.prepareStatement("""
                        INSERT INTO wavertp_cooldowns (uuid, cooldown_key, expires_at)
                        VALUES (?, ?, ?)
                        ON CONFLICT(uuid, cooldown_key) DO UPDATE SET
                            expires_at = excluded.expires_at
                        """)) {
                    // The map is a ConcurrentHashMap, so iterating while another thread writes to
                    // it does not throw; an entry added during the loop may or may not be saved.
                    for (Map.Entry<String, Long> entry : data.getCooldowns().entrySet()) {
                        // Strictly later than now: an entry ending exactly at now is dropped, one
                        // ending at now plus 1 ms is written.
                        if (entry.getValue() > now) {
                            ups.setString(1, data.getUuid().toString());
                            ups.setString(2, entry.getKey());
                            ups.setLong(3, entry.getValue());
                            ups.addBatch();
                        }
                    }
                    // All kept entries go to SQLite in one batch call; with none kept, nothing is
                    // written.
                    ups.executeBatch();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save player data for " + data.getUuid(), e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> savePortalRecord(String name,
                                                    String type,
                                                    String world,
                                                    int minX,
                                                    int minY,
                                                    int minZ,
                                                    int maxX,
                                                    int maxY,
                                                    int maxZ,
                                                    String activation,
                                                    double cost,
                                                    int cooldown) {
        return CompletableFuture.runAsync(() -> {
            // animation and particle_anim are not in this statement, so a new row takes their
            // column defaults and an update of an existing row keeps the values already stored
            // there.
            try (PreparedStatement ps = getConnection().prepareStatement("""
                    INSERT INTO wavertp_portals (name, portal_type, world, min_x, min_y, min_z, max_x, max_y, max_z, activation, cost, cooldown)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(name) DO UPDATE SET
                        portal_type = excluded.portal_type,
                        world = excluded.world,
                        min_x = excluded.min_x,
                        min_y = excluded.min_y,
                        min_z = excluded.min_z,
                        max_x = excluded.max_x,
                        max_y = excluded.max_y,
                        max_z = excluded.max_z,
                        activation = excluded.activation,
                        cost = excluded.cost,
                        cooldown = excluded.cooldown
                    """)) {
                // The name is lowercased for the key, so names that differ only in case share one
                // row; type, world and activation are stored exactly as given.
                ps.setString(1, name.toLowerCase());
                ps.setString(2, type);
                ps.setString(3, world);
                ps.setInt(4, minX);
                ps.setInt(5, minY);
                ps.setInt(6, minZ);
                ps.setInt(7, maxX);
                ps.setInt(8, maxY);
                ps.setInt(9, maxZ);
                ps.setString(10, activation);
                ps.setDouble(11, cost);
                ps.setInt(12, cooldown);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save portal record: " + name, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> deletePortalRecord(String name) {
        return CompletableFuture.runAsync(() -> {
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "DELETE FROM wavertp_portals WHERE name = ?")) {
                // Lowercased the same way as in savePortalRecord; a name with no row deletes
                // nothing and logs no warning.
                ps.setString(1, name.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to delete portal record: " + name, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> updatePortalAnimation(String name, String animation) {
        return CompletableFuture.runAsync(() -> {
            // UPDATE only: a portal with no saved row is not created, and the call changes
            // nothing.
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "UPDATE wavertp_portals SET animation = ? WHERE name = ?")) {
                ps.setString(1, animation);
                ps.setString(2, name.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to update portal animation: " + name, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> updatePortalParticleAnimation(String name, String particleAnimation) {
        return CompletableFuture.runAsync(() -> {
            // Writes the column added by migration 4; as with the other updates, a missing row
            // means nothing changes.
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "UPDATE wavertp_portals SET particle_anim = ? WHERE name = ?")) {
                ps.setString(1, particleAnimation);
                ps.setString(2, name.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to update portal particle animation: " + name, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> updatePortalCost(String name, double cost) {
        return CompletableFuture.runAsync(() -> {
            // Changes only the cost; every other column keeps its stored value.
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "UPDATE wavertp_portals SET cost = ? WHERE name = ?")) {
                ps.setDouble(1, cost);
                ps.setString(2, name.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to update portal cost: " + name, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> saveZoneRecord(String name,
                                                  String world,
                                                  int priority,
                                                  boolean enabled,
                                                  int minX,
                                                  int minY,
                                                  int minZ,
                                                  int maxX,
                                                  int maxY,
                                                  int maxZ,
                                                  int minDist,
                                                  int maxDist,
                                                  double cost,
                                                  int cooldown) {
        return CompletableFuture.runAsync(() -> {
            // Same upsert pattern as savePortalRecord, keyed by the lowercased zone name; enabled
            // is stored as 1 or 0.
            try (PreparedStatement ps = getConnection().prepareStatement("""
                    INSERT INTO wavertp_zones (name, world, priority, enabled, min_x, min_y, min_z, max_x, max_y, max_z, min_distance, max_distance, cost, cooldown)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(name) DO UPDATE SET
                        world = excluded.world,
                        priority = excluded.priority,
                        enabled = excluded.enabled,
                        min_x = excluded.min_x,
                        min_y = excluded.min_y,
                        min_z = excluded.min_z,
                        max_x = excluded.max_x,
                        max_y = excluded.max_y,
                        max_z = excluded.max_z,
                        min_distance = excluded.min_distance,
                        max_distance = excluded.max_distance,
                        cost = excluded.cost,
                        cooldown = excluded.cooldown
                    """)) {
                ps.setString(1, name.toLowerCase());
                ps.setString(2, world);
                ps.setInt(3, priority);
                ps.setInt(4, enabled ? 1 : 0);
                ps.setInt(5, minX);
                ps.setInt(6, minY);
                ps.setInt(7, minZ);
                ps.setInt(8, maxX);
                ps.setInt(9, maxY);
                ps.setInt(10, maxZ);
                ps.setInt(11, minDist);
                ps.setInt(12, maxDist);
                ps.setDouble(13, cost);
                ps.setInt(14, cooldown);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save zone record: " + name, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> deleteZoneRecord(String name) {
        return CompletableFuture.runAsync(() -> {
            try (PreparedStatement ps = getConnection().prepareStatement(
                    "DELETE FROM wavertp_zones WHERE name = ?")) {
                // Lowercased to match the key written by saveZoneRecord; a name with no row
                // deletes nothing.
                ps.setString(1, name.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to delete zone record: " + name, e);
            }
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<Void> setDimensionLockAll(String dimension, boolean unlocked) {
        return CompletableFuture.runAsync(() -> {
            // "end" and "the_end" (ignoring case) select end_unlocked, any other value
            // nether_unlocked. The column name comes only from these two literals, never from the
            // argument.
            String column = dimension.equalsIgnoreCase("end") || dimension.equalsIgnoreCase("the_end") ? "end_unlocked" : "nether_unlocked";
            // No WHERE clause: every row in wavertp_players is updated, and players without a
            // saved row are not affected.
            String sql = "UPDATE wavertp_players SET " + column + " = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setInt(1, unlocked ? 1 : 0);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to update dimension unlock for all players: " + dimension, e);
            }
        }, dbExecutor);
    }

    @Override
    public void shutdown() {
        // Stops new submissions but lets tasks already queued, such as saves issued just before
        // shutdown, run to the end; later calls to the async methods throw
        // RejectedExecutionException.
        dbExecutor.shutdown();
        try {
            // Waits at most five seconds; after that the running task is interrupted and tasks
            // still queued are dropped.
            if (!dbExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                dbExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            dbExecutor.shutdownNow();
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }

        try {
            // Closed only after the executor has stopped or the wait ran out, so in the normal
            // case no task is still using it.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error closing SQLite connection", e);
        }
    }
}
