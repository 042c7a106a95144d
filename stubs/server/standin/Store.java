package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Data store of the stand-in company server (see StandInServer): plain JSON files in one folder.
 * It works on a fresh copy of the shipped folder stubs/server/data, so every start begins from
 * the shipped data and the shipped files are never changed.
 */
final class Store {
    final Path dir;

    Store(Path shipped) throws IOException {
        dir = Files.createTempDirectory("standin-data");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(shipped.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The JSON array in the file, or an empty one if there is no such file. */
    JSONArray list(String name) {
        Object o = read(name);
        return o == null ? new JSONArray() : (JSONArray) o;
    }

    /** The JSON object in the file, or an empty one if there is no such file. */
    JSONObject object(String name) {
        Object o = read(name);
        return o == null ? new JSONObject() : (JSONObject) o;
    }

    private Object read(String name) {
        byte[] b = bytes(name);
        if (b == null) {
            return null;
        }
        try {
            return new JSONTokener(new String(b, StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException e) {
            throw new IllegalStateException("bad JSON in " + name, e);
        }
    }

    void write(String name, Object json) {
        try {
            String text = json instanceof JSONArray ? ((JSONArray) json).toString(1) : ((JSONObject) json).toString(1);
            Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot write " + name, e);
        }
    }

    /** The file's bytes, or null if it is missing or lies outside the data folder. */
    byte[] bytes(String name) {
        Path p = dir.resolve(name).normalize();
        if (!p.startsWith(dir) || !Files.isRegularFile(p)) {
            return null;
        }
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
