/*
 * Builds a name table for ports 1 to 40, each starting as "-", then overlays names from
 * output_names.json in the application directory. Gson parses the file as a string-to-string map;
 * a key that is not an integer or falls outside 1 to 40 is skipped, and a null or blank value
 * becomes "-". The table is not changed after load, and lookups of ports never filled also yield
 * "-". appDirectory picks the folder of a jpackage launcher when one is known, else the working
 * directory.
 */
package de.pelvavan.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class PortConfig {
    /**
     * Upper bound both for the defaults and for the keys accepted from the file.
     */
    private static final int PORTS = 40;
    private final Map<Integer, String> names;
    private final Path source;

    private PortConfig(Map<Integer, String> names, Path source) {
        this.names = names;
        this.source = source;
    }

    public static PortConfig load() {
        Map<Integer, String> names = new HashMap<>();
        for (int i = 1; i <= PORTS; i++) names.put(i, "-");
        // Kept even when the file does not exist, so source() can still report where names are
        // looked for.
        Path path = appDirectory().resolve("output_names.json");
        // A read error or a file that is not a map of names keeps all the defaults.
        if (Files.isRegularFile(path)) {
            try {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                Map<String, String> data = new Gson().fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
                if (data != null) for (Map.Entry<String, String> e : data.entrySet()) {
                    try {
                        int p = Integer.parseInt(e.getKey());
                        String v = e.getValue() == null ? "-" : e.getValue().trim();
                        // Example: {"3":"  Synth ","99":"x","a":"y"} gives port 3 "Synth", skips
                        // 99 as out of range, and "a" ends in the NumberFormatException catch.
                        if (p >= 1 && p <= PORTS) names.put(p, v.isEmpty() ? "-" : v);
                    } catch (NumberFormatException ignored) {}
                }
            } catch (IOException | JsonParseException ignored) {}
        }
        return new PortConfig(names, path);
    }

    public String name(int port) { return names.getOrDefault(port, "-"); }
    /**
     * Cuts to the first 8 characters, so a 11-character name like "Wavestation" shows as
     * "Wavestat".
     */
    public String shortName(int port) { String s = name(port); return s.length() > 8 ? s.substring(0, 8) : s; }
    /**
     * A port counts as occupied only when its name is neither empty nor the "-" placeholder.
     */
    public boolean occupied(int port) { String s = name(port).trim(); return !s.isEmpty() && !"-".equals(s); }
    public Path source() { return source; }

    public static Path appDirectory() {
        String jpackagePath = System.getProperty("jpackage.app-path");
        if (jpackagePath != null && !jpackagePath.isBlank()) {
            Path p = Path.of(jpackagePath).toAbsolutePath().getParent();
            if (p != null) return p;
        }
        // Falls back to the working directory, or "." if user.dir is unset.
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath();
    }
}
