import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Build step: Maven cannot put an AAR on a class path, so each AAR's classes.jar (and libs/*.jar) is
 * unpacked into the output folder, which kotlinc and surefire both read. The R classes that an
 * Android build would generate are written for each AAR from its R.txt, with unique non-zero ids
 * (R.txt holds 0x0, which View.setTag rejects as a key), and compiled there too.
 *
 * Usage: java UnpackAars.java AAR_DIR CLASSES_DIR
 */
public class UnpackAars {
    // One id per type/name across all packages, as a merged app R would give
    private static final Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        Path aar_dir = Path.of(args[0]);
        Path classes = Path.of(args[1]);
        Path r_sources = aar_dir.resolve("r-sources");
        Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        try (var stream = Files.list(aar_dir)) {
            // Sorting keeps the order of AARs the same between runs. With it stay the same the ids
            // handed out and which AAR's copy of a shared file is written last.
            stream.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
        }
        List<Path> r_files = new ArrayList<>();
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(entry), classes);
                    }
                }
                ZipEntry r_txt = zip.getEntry("R.txt");
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // An AAR without resources keeps the classes unpacked above and only skips its R
                // class. An empty R.txt whose size is unknown (-1) passes here and is caught by
                // isBlank below.
                if (r_txt == null || manifest == null || r_txt.getSize() == 0) continue;
                String pkg = packageOf(new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8));
                String text = new String(zip.getInputStream(r_txt).readAllBytes(), StandardCharsets.UTF_8);
                if (pkg == null || text.isBlank()) continue;
                Path source = r_sources.resolve(pkg.replace('.', '/')).resolve("R.java");
                Files.createDirectories(source.getParent());
                Files.writeString(source, rClass(pkg, text));
                r_files.add(source);
            }
        }
        // With no R sources javac is never looked up; getSystemJavaCompiler gives null on a
        // runtime that has no compiler.
        if (r_files.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<String> javac_args = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        r_files.forEach(p -> javac_args.add(p.toString()));
        if (javac.run(null, null, null, javac_args.toArray(new String[0])) != 0) {
            throw new IOException("R classes failed to compile");
        }
    }

    private static void unpackJar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                // The .kotlin_module files under META-INF are kept: kotlinc finds top-level functions through them.
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                // An entry whose normalized path leaves the output folder, such as ../x, is
                // skipped.
                Path target = classes.resolve(entry.getName()).normalize();
                if (!target.startsWith(classes)) continue;
                Files.createDirectories(target.getParent());
                // Copying from the ZipInputStream stops at the end of the current entry, and a
                // file already there is replaced.
                Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static String packageOf(String manifest) {
        // The first package attribute in the manifest text is taken; with none, the null makes
        // main skip the R class.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Types are numbered from 1 in the order first seen over all AARs, and names from 0 within
     * their type. Both are packed under 0x7f000000, so no id is zero: the first name of the first
     * type gets 0x7f010000, the next 0x7f010001, the first of the second type 0x7f020000.
     * names.size() is read before the new name is added, and a name seen before keeps its id.
     */
    private static int idOf(String type, String name) {
        Map<String, Integer> names = ids.computeIfAbsent(type, t -> new LinkedHashMap<>());
        int type_index = new ArrayList<>(ids.keySet()).indexOf(type) + 1;
        return names.computeIfAbsent(name, n -> 0x7f000000 | (type_index << 16) | names.size());
    }

    // R.txt lines: "int type name 0x0", "int[] styleable name { 0x0, ... }" and "int styleable name_attr index"
    private static String rClass(String pkg, String text) {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            // A limit of four parts keeps a brace list such as { 0x0, 0x0 } whole in parts[3];
            // shorter lines, blank ones included, are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) continue;
            StringBuilder body = types.computeIfAbsent(parts[1], t -> new StringBuilder());
            String value;
            if (parts[0].equals("int[]")) {
                // Only the element count is kept: { 0x0, 0x0 } gives new int[2], { } gives new
                // int[0], and the array holds zeros.
                int count = parts[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : parts[3].split(",").length;
                value = "new int[" + count + "]";
                body.append("    public static int[] ").append(parts[2]).append(" = ").append(value).append(";\n");
                continue;
            }
            // Styleable ints keep R.txt's index into their array; every other type gets a fresh or
            // shared id from idOf.
            value = parts[1].equals("styleable") ? parts[3] : String.valueOf(idOf(parts[1], parts[2]));
            body.append("    public static int ").append(parts[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        return out.append("}\n").toString();
    }
}
