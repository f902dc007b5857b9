package com.callanor.tacticalmovement;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in host with the mod in a fresh game directory, feeds it typed lines and returns everything it printed. */
public final class HostRun {
    private HostRun() {}

    public static String run(String... lines) throws IOException, InterruptedException {
        Path gameDirectory = Files.createTempDirectory("host");
        try {
            return run(host(gameDirectory), lines);
        } finally {
            try (var files = Files.walk(gameDirectory)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    /** A Fabric development run (fabric.development) with its game directory in the given folder. */
    public static String dev(Path gameDirectory, String... lines) throws IOException, InterruptedException {
        return run(host(gameDirectory, "-Dfabric.development=true"), lines);
    }

    /** The host's JVM on this test's class path, in the given game directory, with any JVM flags. */
    private static ProcessBuilder host(Path gameDirectory, String... flags) {
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(java.util.List.of(flags));
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), "standin.host.Main"));
        return new ProcessBuilder(command).directory(gameDirectory.toFile());
    }

    private static String run(ProcessBuilder builder, String... lines) throws IOException, InterruptedException {
        Process process = builder.redirectErrorStream(true).start();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) in.write(line + "\n");
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        return out;
    }

    /** Counts the lines of the output that contain the given text. */
    public static long count(String out, String text) {
        return out.lines().filter(line -> line.contains(text)).count();
    }
}
