/*
 * Reads R.java line by line and records each field as type/name mapped to its hex value, skipping
 * styleable fields. It then writes values/ids.xml with every id name. Next it walks the res folder
 * to collect which resources are defined: files outside values count by folder prefix and file
 * name, and elements in values files count by tag or item type. Finally public.xml gets one entry,
 * in R.java order, for each recorded field whose key was found defined.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: pins every resource defined under a res folder to the id that the committed R.java
 * gives it, by writing values/public.xml, and declares every R.id name in values/ids.xml so that
 * ids made only by "@+id/..." can be pinned too. Usage: java PublicIds.java R.java resFolder
 */
public class PublicIds {
    public static void main(String[] args) throws IOException {
        Map<String, String> ids = new LinkedHashMap<>();
        String type = null;
        Pattern typeLine = Pattern.compile("class (\\w+) \\{");
        Pattern field = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);");
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            Matcher m = typeLine.matcher(line);
            // The type carries over to later lines, so "class string {" followed by "int app_name
            // = 0x7f0a0001;" gives the key "string/app_name".
            if (m.find()) type = m.group(1);
            m = field.matcher(line);
            // Only lowercase hex values match.
            if (m.find() && !"styleable".equals(type)) ids.put(type + "/" + m.group(1), m.group(2));
        }
        Path res = Paths.get(args[1]);
        Path values = res.resolve("values");
        Files.createDirectories(values);
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String key : ids.keySet())
            if (key.startsWith("id/")) idXml.append("  <item type=\"id\" name=\"").append(key.substring(3)).append("\"/>\n");
        // This is written before the walk below, so its id items are counted as defined and every
        // R.id field reaches public.xml.
        Files.write(values.resolve("ids.xml"), idXml.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));

        TreeSet<String> defined = new TreeSet<>();
        Pattern element = Pattern.compile("<(string-array|integer-array|string|color|dimen|array|style|bool|integer|item|attr|drawable)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
        Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Only the part before the first hyphen is kept, so "drawable-hdpi" becomes
                // "drawable" and "values-v21" becomes "values".
                String dir = file.getParent().getFileName().toString().split("-")[0];
                String name = file.getFileName().toString();
                if (!dir.equals("values")) {
                    // The name is cut at the first dot, so "icon.9.png" gives "drawable/icon".
                    defined.add(dir + "/" + name.substring(0, name.indexOf('.')));
                    continue;
                }
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                Matcher m = element.matcher(text);
                while (m.find()) {
                    String kind = m.group(1);
                    if (kind.equals("item")) {
                        // The type attribute may come before or after name, so both attribute
                        // groups are searched.
                        Matcher t = itemType.matcher(m.group(2) + m.group(4));
                        if (!t.find()) continue; // an item inside a style or an array
                        kind = t.group(1);
                    } else if (kind.endsWith("array")) {
                        kind = "array";
                    }
                    // Dots become underscores to match R field names, so "Theme.App" gives
                    // "style/Theme_App".
                    defined.add(kind + "/" + m.group(3).replace('.', '_'));
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : ids.entrySet()) {
            if (!defined.contains(e.getKey())) continue;
            String[] parts = e.getKey().split("/");
            String name = parts[1];
            // The R key has underscores, but public.xml needs the style name as written.
            if (parts[0].equals("style")) name = styleName(res, name);
            pub.append("  <public type=\"").append(parts[0]).append("\" name=\"").append(name)
               .append("\" id=\"").append(e.getValue()).append("\"/>\n");
        }
        Files.write(values.resolve("public.xml"), pub.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A style's R name has '_' where its resource name may have '.': find the name as written. */
    private static String styleName(Path res, String rName) throws IOException {
        Pattern style = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
        try (Stream<Path> files = Files.walk(res.resolve("values"))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Matcher m = style.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) if (m.group(1).replace('.', '_').equals(rName)) return m.group(1);
            }
        }
        // If no style matches, the R name is used unchanged.
        return rName;
    }
}
