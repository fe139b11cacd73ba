// Build tooling, run by Maven at generate-sources as `java ComposeResGen.java ...` (see pom.xml).
//
// Turns the plain resource folder (values/*.xml strings and plurals, drawable/, font/, files/) into what the
// compose-resources Gradle plugin would produce: the `Res` object with `Res.string.x`, `Res.plurals.x`,
// `Res.drawable.x`, `Res.font.x` accessors in chunk files with their `_collectCommonMain<Type><N>Resources`
// collectors, and the `.cvr` string tables plus the copied files that the compose-resources library reads from the
// classpath under `composeResources/<package>/` at run time.
//
// usage: java ComposeResGen.java RES_DIR PACKAGE KOTLIN_OUT_DIR RESOURCES_OUT_DIR STRING_CHUNKS PLURAL_CHUNKS

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComposeResGen {
    /** One generated accessor: its key, the resource file it reads and where in that file its entry stands. */
    record Entry(String key, String path, long offset, long size) {}

    /**
     * Arguments are positional, and all six are required; both chunk counts must parse as
     * integers. Strings, plurals, drawables, fonts and plain files are all gathered before any
     * Kotlin is written.
     */
    public static void main(String[] args) throws Exception {
        Path resDir = Path.of(args[0]);
        String pkg = args[1];
        Path ktOut = Path.of(args[2]);
        // Resources go under composeResources/<package>/, the same prefix the generated MD
        // constant reads from.
        Path resOut = Path.of(args[3]).resolve("composeResources").resolve(pkg);
        int stringChunks = Integer.parseInt(args[4]);
        int pluralChunks = Integer.parseInt(args[5]);

        // Both outputs are deleted first, so a resource removed from RES_DIR does not survive as a
        // stale file or accessor.
        deleteTree(ktOut);
        deleteTree(resOut);
        Files.createDirectories(ktOut);
        Files.createDirectories(resOut);

        // TreeMap keeps keys sorted, which makes the accessor order, and the chunk each key falls
        // in, the same from run to run.
        Map<String, Entry> strings = new TreeMap<>();
        Map<String, Entry> plurals = new TreeMap<>();
        Path values = resDir.resolve("values");
        if (Files.isDirectory(values)) {
            // Every values file shares these two maps, so a key must be unique across all the
            // files, not just within one.
            for (Path xml : list(values)) {
                if (xml.toString().endsWith(".xml")) writeCvr(xml, resOut.resolve("values"), strings, plurals);
            }
        }
        // Drawables and fonts are keyed from their file names and copied unchanged.
        Map<String, Entry> drawables = copyFiles(resDir.resolve("drawable"), resOut.resolve("drawable"), "drawable/");
        Map<String, Entry> fonts = copyFiles(resDir.resolve("font"), resOut.resolve("font"), "font/");
        // Files under files/ are copied with their subfolders but get no accessors; they are read
        // by path through Res.readBytes.
        copyTree(resDir.resolve("files"), resOut.resolve("files"));

        writeRes(ktOut, pkg);
        writeChunks(ktOut, pkg, "String", "string", "StringResource", strings, stringChunks);
        writeChunks(ktOut, pkg, "Plurals", "plurals", "PluralStringResource", plurals, pluralChunks);
        // Drawables and fonts always go into a single chunk each.
        writeChunks(ktOut, pkg, "Drawable", "drawable", "DrawableResource", drawables, 1);
        writeChunks(ktOut, pkg, "Font", "font", "FontResource", fonts, 1);
    }

    /** Writes `values/<name>.commonMain.cvr`: one line `type|key|payload` per resource, payload in base64. */
    static void writeCvr(Path xml, Path outDir, Map<String, Entry> strings, Map<String, Entry> plurals) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
        // strings.xml becomes strings.commonMain.cvr, and every entry from it records the path
        // values/strings.commonMain.cvr.
        String base = xml.getFileName().toString().replaceFirst("\\.xml$", "");
        String cvrName = base + ".commonMain.cvr";
        String path = "values/" + cvrName;
        StringBuilder out = new StringBuilder();
        // Byte position of the current line in the .cvr file, recorded as the entry's offset.
        long offset = 0;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text, comment and other non-element children are skipped.
            if (!(children.item(i) instanceof Element e)) continue;
            String key = e.getAttribute("name");
            String line;
            Map<String, Entry> target;
            if (e.getTagName().equals("string")) {
                // <string name="ok">OK</string> gives the line string|ok|T0s=.
                line = "string|" + key + "|" + b64(text(e));
                target = strings;
            } else if (e.getTagName().equals("plurals")) {
                List<String> items = new ArrayList<>();
                // Items are found at any depth and kept in document order. Each becomes
                // quantity:base64, and they are joined by commas, as in one:…,other:….
                NodeList qs = e.getElementsByTagName("item");
                for (int q = 0; q < qs.getLength(); q++) {
                    Element item = (Element) qs.item(q);
                    items.add(item.getAttribute("quantity") + ":" + b64(text(item)));
                }
                line = "plurals|" + key + "|" + String.join(",", items);
                target = plurals;
            } else {
                // Elements other than string and plurals produce no line and no entry.
                continue;
            }
            // Checked against both maps, so a string and a plural may not share a name.
            if (strings.containsKey(key) || plurals.containsKey(key)) throw new IllegalStateException("duplicate key " + key);
            // Size counts the UTF-8 bytes of the line without its newline. The 14-byte line
            // string|ok|T0s= starting at 0 moves the next offset to 15.
            long size = line.getBytes(StandardCharsets.UTF_8).length;
            target.put(key, new Entry(key, path, offset, size));
            out.append(line).append('\n');
            offset += size + 1;
        }
        Files.createDirectories(outDir);
        Files.writeString(outDir.resolve(cvrName), out.toString(), StandardCharsets.UTF_8);
    }

    /** The element's text with the XML resource escapes (\n, \t, \', \", \\, \@, \?) resolved. */
    static String text(Element e) {
        String raw = e.getTextContent();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A backslash followed by n or t becomes a newline or a tab. Followed by anything
            // else, such as a quote or another backslash, the backslash is dropped and that
            // character kept. A backslash that ends the text stays as it is.
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Standard padded Base64 of the UTF-8 bytes, so each payload in a .cvr line is plain ASCII.
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Copies each file of [from] into [to]; the key is the file name less its extension. */
    static Map<String, Entry> copyFiles(Path from, Path to, String prefix) throws IOException {
        Map<String, Entry> out = new TreeMap<>();
        if (!Files.isDirectory(from)) return out;
        Files.createDirectories(to);
        for (Path f : list(from)) {
            String name = f.getFileName().toString();
            // The key stops at the first dot: icon.dark.svg gives icon, and a name with no dot is
            // used whole. When two files get the same key, both are copied, but the map keeps the
            // entry of the later one in sorted order. A missing folder gives an empty map.
            String key = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            Files.copy(f, to.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            // Copied files get -1 as offset and size instead of a position within a file.
            out.put(key, new Entry(key, prefix + name, -1, -1));
        }
        return out;
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk lists a folder before its contents, so each directory exists before files
            // are copied into it; the cast lets the stream be used in a for loop.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void writeRes(Path ktOut, String pkg) throws IOException {
        // %1$s is the package, and the text block's common indentation is stripped. Res declares
        // the empty objects that the chunk files extend with accessors.
        String src = """
            @file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

            package %1$s

            import org.jetbrains.compose.resources.getResourceUri
            import org.jetbrains.compose.resources.readResourceBytes

            private const val MD: String = "composeResources/%1$s/"

            public object Res {
                /** Reads the bytes of a file under the resources' files/ folder, e.g. `files/emoji/emoji.tsv`. */
                public suspend fun readBytes(path: String): ByteArray = readResourceBytes(MD + path)

                /** The URI of a file under the resources' folder. */
                public fun getUri(path: String): String = getResourceUri(MD + path)

                public object drawable

                public object string

                public object array

                public object plurals

                public object font
            }
            """.formatted(pkg);
        Files.writeString(ktOut.resolve("Res.kt"), src, StandardCharsets.UTF_8);
    }

    /** Splits the sorted keys evenly into [chunks] files, as the plugin does, each with its own collector. */
    static void writeChunks(Path ktOut, String pkg, String kind, String accessor, String type, Map<String, Entry> entries, int chunks) throws IOException {
        List<Entry> all = new ArrayList<>(entries.values());
        String prefix = accessor + ":";
        boolean text = type.equals("StringResource") || type.equals("PluralStringResource");
        for (int c = 0; c < chunks; c++) {
            // Integer division splits the sorted entries. 10 keys over 3 chunks give the ranges
            // 0–3, 3–6 and 6–10, of sizes 3, 3 and 4. With more chunks than keys, some files are
            // written with no entries.
            List<Entry> part = all.subList(c * all.size() / chunks, (c + 1) * all.size() / chunks);
            // Names follow the pattern CommonMainString0, with the collector
            // _collectCommonMainString0Resources.
            String holder = "CommonMain" + kind + c;
            StringBuilder sb = new StringBuilder();
            sb.append("@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)\n\n");
            sb.append("package ").append(pkg).append("\n\n");
            sb.append("import org.jetbrains.compose.resources.").append(type).append('\n');
            sb.append("import org.jetbrains.compose.resources.InternalResourceApi\n");
            sb.append("import org.jetbrains.compose.resources.ResourceItem\n\n");
            sb.append("private const val MD: String = \"composeResources/").append(pkg).append("/\"\n\n");
            for (Entry e : part) {
                // Keys are put in backticks, so a key that is a Kotlin keyword still forms a valid
                // name.
                sb.append("public val Res.").append(accessor).append(".`").append(e.key()).append("`: ").append(type)
                    .append("\n    get() = ").append(holder).append(".`").append(e.key()).append("`\n\n");
            }
            sb.append("private object ").append(holder).append(" {\n");
            for (Entry e : part) {
                // Each resource object is built on first use.
                sb.append("    val `").append(e.key()).append("`: ").append(type).append(" by lazy { `init_").append(e.key()).append("`() }\n");
            }
            sb.append("}\n\n");
            sb.append("@InternalResourceApi\ninternal fun _collect").append(holder).append("Resources(map: MutableMap<String, ")
                .append(type).append(">) {\n");
            for (Entry e : part) {
                sb.append("    map.put(\"").append(e.key()).append("\", ").append(holder).append(".`").append(e.key()).append("`)\n");
            }
            sb.append("}\n");
            for (Entry e : part) {
                sb.append("\nprivate fun `init_").append(e.key()).append("`(): ").append(type).append(" = ").append(type).append("(\n");
                sb.append("    \"").append(prefix).append(e.key()).append("\",\n");
                // Only string and plural resources take the key as a second argument.
                if (text) sb.append("    \"").append(e.key()).append("\",\n");
                // ${MD} passes through Java as literal text and becomes a Kotlin template that
                // reads the generated file's MD constant.
                sb.append("    setOf(ResourceItem(setOf(), \"${MD}").append(e.path()).append("\", ")
                    .append(e.offset()).append(", ").append(e.size()).append(")),\n)\n");
            }
            // One file per chunk, such as String0.commonMain.kt.
            Files.writeString(ktOut.resolve(kind + c + ".commonMain.kt"), sb.toString(), StandardCharsets.UTF_8);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Only regular files are listed, sorted, so subfolders are ignored and the order does
            // not depend on the file system.
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Paths with more name elements come first, so a folder's contents are deleted before
            // the folder itself, which Files.delete requires to be empty.
            for (Path p : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) Files.delete(p);
        }
    }
}
