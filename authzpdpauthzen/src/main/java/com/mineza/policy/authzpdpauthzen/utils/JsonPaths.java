package com.mineza.policy.authzpdpauthzen.utils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the body-mapping paths ({@code $.subject.type}, {@code $['subject']['type']} …) over JSON bodies. */
public final class JsonPaths {

    private static final Pattern SEGMENT = Pattern.compile("\\.([^.\\[]+)|\\['([^']*)'\\]");

    private JsonPaths() {}

    public static DocumentContext parse(JsonObject json) {
        return JsonPath.parse(json.getMap());
    }

    /** The member names along the path, {@code $.subject.type} giving [subject, type]; none for {@code $} or a null path. */
    public static List<String> segmentsOf(String path) {
        List<String> segments = new ArrayList<>();
        Matcher matcher = SEGMENT.matcher(path == null ? "" : path.startsWith("$") ? path.substring(1) : path);
        while (matcher.find()) {
            segments.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return segments;
    }

    /** The value at the path, objects as maps; null when the path leads nowhere or is null. */
    public static Object readPath(DocumentContext document, String path) {
        if (path == null) {
            return null;
        }
        try {
            return document.read(path);
        } catch (PathNotFoundException e) {
            return null;
        }
    }

    /** The path as shown to a client: {@code $.subject.type} shows as {@code subject.type}. */
    public static String displayPathOf(String path) {
        return String.join(".", segmentsOf(path));
    }
}
