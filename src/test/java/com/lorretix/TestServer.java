package com.lorretix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;

import standin.StandInServer;

/**
 * Test helper: the stand-in server in a temporary folder, with the plug-in loaded from the test
 * class path as the server loads a jar. Lines given to {@link #start} become the plug-in's
 * config.yml before it starts; the bundled defaults fill in the rest.
 */
public final class TestServer implements AutoCloseable {

    private final Path root;
    private StandInServer server;

    private TestServer(Path root) {
        this.root = root;
    }

    public static TestServer start(Path root, String... configLines) throws IOException {
        File dataFolder = root.resolve("plugins/EconomyProvider").toFile();
        dataFolder.mkdirs();
        if (configLines.length > 0) {
            Files.writeString(new File(dataFolder, "config.yml").toPath(),
                    String.join("\n", configLines) + "\n", StandardCharsets.UTF_8);
        }
        TestServer test = new TestServer(root);
        test.boot();
        return test;
    }

    private void boot() {
        server = StandInServer.start(root.toFile());
        server.loadPlugin(TestServer.class.getClassLoader());
    }

    /** Runs each line as a console line and returns what they printed, one line each. */
    public String run(String... lines) {
        server.clearOutput();
        for (String line : lines) server.run(line);
        return String.join("\n", server.output());
    }

    /** Fails unless every part stands somewhere in the output. */
    public static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing " + part + " in:\n" + out);
    }

    public EconomyProviderPlugin plugin() {
        return (EconomyProviderPlugin) Bukkit.getPluginManager().getPlugin("EconomyProvider");
    }

    public StandInServer server() {
        return server;
    }

    /** Stops the server and starts a new one on the same folder. */
    public void restart() {
        server.stop();
        boot();
    }

    @Override
    public void close() {
        server.stop();
    }
}
