/*
 * Runs a StandInServer in-process on one folder and writes its output into a byte buffer. `run`
 * feeds console lines one at a time, ticking after each, and returns only the text printed since
 * the last read. After a join, `run` waits until that player's data is cached, because the data
 * loads on another thread. `stop` followed by `start` restarts the server on the same folder with
 * the same buffer, so files, database and the read offset carry over. `set` and `write` edit the
 * plug-in's files directly, for a reload or a restart to pick up.
 */
package gg.privolor.wavertp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Test helper: the stand-in server started in-process on a folder, fed console lines, its ticks advanced
 * without sleeping, and what it printed read back line by line.
 */
final class StandIn implements AutoCloseable {

    final Path dir;
    /**
     * Collects everything the server prints, across restarts as well, since `start` never replaces
     * it.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private StandInServer server;
    /**
     * Number of characters of the buffer's text already handed out by `output`.
     */
    private int read;

    StandIn(Path dir) throws Exception {
        this.dir = dir;
        start();
    }

    void start() throws Exception {
        // Autoflush is on, so each printed line is in the buffer before `output` reads it.
        server = new StandInServer(dir.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8), false);
        server.start();
        // Throws away the startup text, so the first `run` returns only what its own lines
        // printed.
        output();
    }

    /** Runs the lines, a tick after each as the console does, and returns what was printed meanwhile. */
    String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
            server.tick(1);
            // The name is the second word, so "join Admin op" waits for Admin's data.
            if (line.startsWith("join ")) awaitData(line.split(" ")[1]);
        }
        return output();
    }

    /** Player data loads on the database thread after a join. */
    void awaitData(String name) {
        UUID id = Player.offlineUuid(name);
        // Polls up to 200 times at 10 ms, about 2 s, and returns quietly on a timeout, leaving any
        // later check to fail.
        for (int i = 0; i < 200 && plugin().getRtpManager().getCachedPlayerData(id) == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    String output() {
        String all = buffer.toString(StandardCharsets.UTF_8);
        // Only the text after the last offset is returned, and the offset then moves to the end.
        String out = all.substring(read);
        read = all.length();
        return out;
    }

    WaveRTP plugin() { return (WaveRTP) server.getPlugin(); }

    Player player(String name) { return server.getServer().getPlayer(name); }

    File file(String name) { return dir.resolve("plugins/WaveRTP").resolve(name).toFile(); }

    String read(String name) throws IOException { return Files.readString(file(name).toPath()); }

    /** Sets one key of one of the plug-in's YAML files; a "rtp reload" or a restart reads it. */
    void set(String name, String key, Object value) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file(name));
        cfg.set(key, value);
        try {
            cfg.save(file(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).toPath().getParent());
        Files.writeString(file(name).toPath(), text);
    }

    /** Disables the plug-in; the database is closed once this returns. */
    void stop() {
        server.handle("stop");
    }

    @Override
    public void close() {
        // Sends the stop line only while a plug-in is loaded.
        if (server.getPlugin() != null) stop();
    }
}
