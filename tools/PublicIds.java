// Build step: writes a values/public.xml that pins every resource of the committed R.java that
// src/main/res defines to R.java's id (aapt v1 honours <public>; a pin without a resource is an error).
// Ids are all declared and pinned. Usage: java PublicIds.java R.java resDir out.xml
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class PublicIds {
    public static void main(String[] args) throws Exception {
        String r = Files.readString(Path.of(args[0]));
        Path res = Path.of(args[1]);
        Set<String> defined = new HashSet<>();
        Pattern valueRes = Pattern.compile("<(string|color|style|dimen|bool|integer|array|string-array|integer-array|plurals|item)\\b([^>]*?)\\bname=\"([^\"]+)\"");
        Pattern typeAttr = Pattern.compile("type=\"([^\"]+)\"");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Resource qualifiers are cut off the folder name, so values-night counts as
                // values and layout-land as layout; every file outside a values folder defines one
                // resource named by its folder and its file name up to the first dot, so
                // drawable-hdpi/icon.9.png gives drawable/icon.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                String file = f.getFileName().toString();
                if (!dir.equals("values")) {
                    defined.add(dir + "/" + file.substring(0, file.indexOf('.')));
                    continue;
                }
                Matcher m = valueRes.matcher(Files.readString(f));
                while (m.find()) {
                    String type = m.group(1);
                    // An item element only counts when it carries a type attribute, which then
                    // replaces item as the resource type.
                    if (type.equals("item")) {
                        Matcher t = typeAttr.matcher(m.group(2));
                        if (!t.find()) continue;
                        type = t.group(1);
                    }
                    // String-array and integer-array entries share R.java's array class, so all
                    // three are stored as array.
                    if (type.endsWith("array")) type = "array";
                    // A name with dots appears in R.java with underscores, so Theme.App is stored
                    // as style/Theme_App for the lookup below.
                    defined.add(type + "/" + m.group(3).replace('.', '_'));
                }
            }
        }
        // Maps each underscored style name back to its dotted form, because the public entry must
        // name the style as it is written in the resources.
        Map<String, String> styleNames = new HashMap<>();
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
                while (m.find()) styleNames.put(m.group(1).replace('.', '_'), m.group(1));
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        // Reads R.java line by line: a nested class header sets the current type, and each int
        // field after it is one resource of that type.
        for (String line : r.split("\n")) {
            Matcher c = Pattern.compile("final class (\\w+) \\{").matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (type == null || !f.find()) continue;
            // The decimal id becomes eight hex digits, so 2131034112 is written as 0x7f050000.
            String name = f.group(1), id = String.format("0x%08x", Long.parseLong(f.group(2)));
            // Ids get their own item declaration and are pinned without checking the res folder.
            if (type.equals("id")) {
                out.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            } else if (!defined.contains(type + "/" + name)) {
                continue;
            } else if (type.equals("style")) {
                name = styleNames.get(name);
            }
            out.append("  <public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(id).append("\"/>\n");
        }
        Path target = Path.of(args[2]);
        Files.createDirectories(target.getParent());
        Files.writeString(target, out.append("</resources>\n").toString());
    }
}
