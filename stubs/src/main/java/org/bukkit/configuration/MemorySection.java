// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Paths use '.'; no defaults are attached, so a missing value gives the type's empty answer. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        collect(result, "", deep);
        return result;
    }

    private void collect(Map<String, Object> into, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            into.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.collect(into, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        MemorySection section = holder(path, false);
        // An empty path looks up the key "" in this section and so gives null, where Bukkit's
        // MemorySection returns the section itself.
        return section == null ? null : section.map.get(path.substring(path.lastIndexOf('.') + 1));
    }

    /** Walks to the section that holds the last key, creating the missing ones when asked. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection next = new MemorySection();
                section.map.put(key, next);
                section = next;
            } else {
                return null;
            }
        }
        return section;
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        String key = path.substring(path.lastIndexOf('.') + 1);
        if (value != null) {
            section.map.put(key, value);
        } else if (section != null) {
            section.map.remove(key);
        }
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    /** Nested maps become sections, as when a file is read. */
    protected void fill(Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                ((MemorySection) createSection(String.valueOf(key))).fill(child);
            } else {
                set(String.valueOf(key), value);
            }
        });
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    /** Strings and the plain wrappers (numbers, booleans, characters) as text; anything else is skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (item instanceof Map<?, ?> m) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }
}
