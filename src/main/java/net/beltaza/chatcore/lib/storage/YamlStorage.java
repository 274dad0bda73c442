package net.beltaza.chatcore.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * One YAML file per namespace, {@code <folder>/<ns>.yml}, each top-level key a row. A namespace is
 * read on first use and kept in memory; {@link #flush()} writes the namespaces that changed.
 * <p>
 * SnakeYAML is used directly rather than Bukkit's configuration, whose dots in keys would split
 * rows and fields into nested sections.
 */
final class YamlStorage implements Storage {

    private final File folder;
    private final Map<String, Map<String, Map<String, String>>> loaded = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();

    YamlStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public synchronized Map<String, String> read(String ns, String key) {
        Map<String, String> row = rows(ns).get(key);
        return row == null ? new LinkedHashMap<>() : new LinkedHashMap<>(row);
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String ns) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        rows(ns).forEach((key, row) -> copy.put(key, new LinkedHashMap<>(row)));
        return copy;
    }

    @Override
    public synchronized void write(String ns, String key, Map<String, String> row) {
        rows(ns).put(key, new LinkedHashMap<>(row));
        dirty.add(ns);
    }

    @Override
    public synchronized void delete(String ns, String key) {
        if (rows(ns).remove(key) != null) {
            dirty.add(ns);
        }
    }

    @Override
    public synchronized void flush() {
        for (Iterator<String> it = dirty.iterator(); it.hasNext(); ) {
            save(it.next());
            // Only a saved namespace leaves the set, so a failed one is written again next time.
            it.remove();
        }
    }

    @Override
    public void close() {
        flush();
    }

    private Map<String, Map<String, String>> rows(String ns) {
        return loaded.computeIfAbsent(ns, this::load);
    }

    private Map<String, Map<String, String>> load(String ns) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        File file = new File(folder, ns + ".yml");
        if (!file.isFile()) {
            return rows;
        }
        // SnakeYAML's default cap of 3 MB would refuse the file of a large server.
        LoaderOptions options = new LoaderOptions();
        options.setCodePointLimit(Integer.MAX_VALUE);
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml(options).load(in);
            if (data instanceof Map<?, ?> map) {
                map.forEach((key, value) -> {
                    Map<String, String> row = new LinkedHashMap<>();
                    if (value instanceof Map<?, ?> fields) {
                        fields.forEach((field, text) -> row.put(String.valueOf(field), String.valueOf(text)));
                    }
                    rows.put(String.valueOf(key), row);
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        return rows;
    }

    private void save(String ns) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Path target = new File(folder, ns + ".yml").toPath();
        Path temp = new File(folder, ns + ".yml.tmp").toPath();
        try {
            Files.createDirectories(folder.toPath());
            // Written aside and moved over, so a crash mid-write never leaves half a file.
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                new Yaml(options).dump(loaded.get(ns), out);
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + target, e);
        }
    }
}
