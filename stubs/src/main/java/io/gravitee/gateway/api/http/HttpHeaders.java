// Stand-in for the gateway's HTTP headers: a case-insensitive multimap with the members the policies call.
package io.gravitee.gateway.api.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpHeaders {

    // Keyed by lower-cased name; each entry keeps the name as it was last set.
    private final Map<String, Map.Entry<String, List<String>>> headers = new LinkedHashMap<>();

    public String get(CharSequence name) {
        Map.Entry<String, List<String>> entry = headers.get(key(name));
        return entry == null || entry.getValue().isEmpty() ? null : entry.getValue().getFirst();
    }

    public HttpHeaders set(CharSequence name, String value) {
        headers.put(key(name), Map.entry(name.toString(), new ArrayList<>(List.of(value))));
        return this;
    }

    public HttpHeaders add(CharSequence name, String value) {
        headers.computeIfAbsent(key(name), k -> Map.entry(name.toString(), new ArrayList<>())).getValue().add(value);
        return this;
    }

    public boolean contains(CharSequence name) {
        return headers.containsKey(key(name));
    }

    /** Every header by the name it was set under, with all its values. */
    public Map<String, List<String>> toListValuesMap() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        headers.values().forEach(entry -> copy.put(entry.getKey(), List.copyOf(entry.getValue())));
        return copy;
    }

    private static String key(CharSequence name) {
        return name.toString().toLowerCase(Locale.ROOT);
    }
}
