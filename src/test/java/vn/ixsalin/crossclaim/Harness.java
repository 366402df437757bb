/*
 * Starts CrossClaim from target/classes on a server rooted at the test's temporary folder and
 * copies everything printed to System.out into a buffer. run types command lines, then ticks the
 * server until the new output holds the expected text; await does the same for a condition or a
 * future. Tests open it in try-with-resources, so close stops the server and puts System.out back.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import org.bukkit.Bukkit;
import standin.server.StandInServer;
import vn.ixsalin.crossclaim.api.CrossClaimAPI;
import vn.ixsalin.crossclaim.service.ClaimService;

/** Test helper: runs the real plug-in on the stand-in server and records what it prints. */
final class Harness implements AutoCloseable {
    private final Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream original = System.out;
    StandInServer server;

    /** configEdits are pairs of text to find in the bundled config.yml and what to put in its place. */
    Harness(Path dir, String... configEdits) throws Exception {
        this.dir = dir;
        // Edits come in pairs of find and replace text, and an odd count runs past the array's
        // end. The edited file is written before start so the plug-in loads it.
        if (configEdits.length > 0) {
            String yml = Files.readString(Path.of("target/classes/config.yml"));
            for (int i = 0; i < configEdits.length; i += 2) yml = yml.replace(configEdits[i], configEdits[i + 1]);
            Files.createDirectories(dir.resolve("CrossClaim"));
            Files.writeString(dir.resolve("CrossClaim/config.yml"), yml);
        }
        // Each byte goes both to the real stdout and to the buffer, so output stays visible while
        // tests read it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                original.write(b);
                out.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        start();
    }

    void start() throws Exception {
        server = new StandInServer(dir.toFile());
        server.start(new File("target/classes"));
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    ClaimService claims() {
        return (ClaimService) Bukkit.getServicesManager().load(CrossClaimAPI.class);
    }

    /** A part CrossClaim built at start-up, by its field name. */
    <T> T part(String name, Class<T> type) throws ReflectiveOperationException {
        // Reads the private field of the running CrossClaim instance by reflection; a renamed
        // field throws NoSuchFieldException.
        Field field = CrossClaim.class.getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(CrossClaim.getInstance()));
    }

    /** Types the lines, then runs ticks until the output holds expected; returns the output of those lines. */
    String run(String expected, String... lines) {
        // Only output after this offset counts, so text from earlier steps cannot satisfy the
        // wait.
        int from = output().length();
        for (String line : lines) server.handle(line);
        await(() -> output().substring(from).contains(expected), "output to contain: " + expected);
        return output().substring(from);
    }

    void await(BooleanSupplier done, String what) {
        // Up to 400 rounds of one tick and a 10 ms sleep, about four seconds plus tick time,
        // before the test fails with the whole output.
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) return;
            server.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what + "\n" + output());
    }

    <T> T await(Future<T> future) throws Exception {
        await(future::isDone, "future");
        return future.get();
    }

    String output() {
        synchronized (out) {
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        server.stop();
        System.setOut(original);
    }
}
