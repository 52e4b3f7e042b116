// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Nested maps of values, as Bukkit keeps them. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** The defaults for this section's paths, or null. */
    protected ConfigurationSection defaults;

    /** This section's own value at the path, or null. */
    private Object own(String path) {
        int dot = path.indexOf('.');
        Object v = map.get(dot < 0 ? path : path.substring(0, dot));
        return dot < 0 ? v : v instanceof MemorySection s ? s.own(path.substring(dot + 1)) : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        Object child = map.get(path.substring(0, dot));
        if (!(child instanceof MemorySection)) {
            if (value == null) return;
            child = createSection(path.substring(0, dot));
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    @Override
    public String getString(String path) { return getString(path, defaults == null ? null : defaults.getString(path)); }

    public String getString(String path, String def) {
        Object v = own(path);
        return v == null ? def : v.toString();
    }

    public int getInt(String path, int def) { return own(path) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String path, boolean def) { return own(path) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        Object v = own(path);
        if (v == null && defaults != null) return defaults.getStringList(path);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> list) {
            // Every element that is not a map or a list is kept here by its toString, whereas
            // Bukkit keeps only strings and primitive wrappers, so a YAML date or other scalar
            // object still appears in the list.
            for (Object o : list) if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(o.toString());
        }
        return out;
    }

    /** Plain nested maps, to write out as YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    /** Takes parsed YAML, nested maps becoming sections. */
    protected void fill(Map<?, ?> values) {
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) ((MemorySection) createSection(k.toString())).fill(m);
            else set(k.toString(), v);
        });
    }
}
