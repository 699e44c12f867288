// Build step run by the pom (JDK only, source launcher): Maven cannot use AARs, so this unpacks them,
// puts their classes on the class paths, merges the assets and runs Debian's aapt to make every R and
// the resources apk that Robolectric reads.
// Usage: java build/Resources.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Every helper resolves its outputs under the two static paths, so main must set them before any
 * helper runs; the class keeps no other state and does all its work in one pass of main.
 */
public class Resources {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path capacitor = base.resolve("node_modules/@capacitor/android/capacitor/src/main");
        Path assets = target.resolve("assets");
        // Clearing first keeps files from an earlier run out of the merged assets. Later copies
        // replace earlier ones, so the last copy wins for a shared name: Capacitor's assets, then
        // each AAR's, then src/main/assets, then stub-assets.
        deleteTree(assets);
        copyTree(capacitor.resolve("assets"), assets);

        // The order of the -S folders matters, because aapt takes the first match left to right.
        // The app's own res is listed first, so it overrides Capacitor's, and Capacitor's
        // overrides every AAR's.
        List<String> resDirs = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) resDirs.add(appRes.toString());
        resDirs.add(capacitor.resolve("res").toString());
        // The insertion order is kept and duplicates are dropped, so two AARs with the same
        // manifest package add it once to --extra-packages.
        Set<String> packages = new LinkedHashSet<>(List.of("com.getcapacitor.android"));

        for (String aar : list(target.resolve("aars.txt"))) {
            Path dir = unpack(aar, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixValues(res);
                resDirs.add(res.toString());
            }
            copyTree(dir.resolve("assets"), assets);
            Path rtxt = dir.resolve("R.txt");
            // An AAR whose R.txt is missing or empty declares no resources, so it gets no R class.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        // Test AARs only add classes to test-classes. Their res and assets are never merged or
        // passed to aapt.
        for (String aar : list(target.resolve("test-aars.txt"))) unpack(aar, target.resolve("test-classes"));
        copyTree(base.resolve("src/main/assets"), assets);
        copyTree(target.resolve("stub-assets"), assets);

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -f overwrites an earlier apk. -m puts each R.java under its package folders inside -J.
        // --auto-add-overlay lets later -S folders add resources that earlier ones lack, instead
        // of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1]));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-A", assets.toString(),
                "-J", gen.toString(), "-F", target.resolve("fawz-resources.apk").toString()));
        // inheritIO shows aapt's errors in the build log. A nonzero exit stops the build before
        // addLStar reads the generated sources.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        addLStar(gen);
    }

    /**
     * Splits on the platform path separator, so "a.aar:b.aar" on Unix gives two entries. A missing
     * or blank file gives an empty list, which means no AARs at all.
     */
    static List<String> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String text = Files.readString(file).trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    /** Unzips an AAR beside the others, and its classes.jar and libs/*.jar into the given class folder. */
    static Path unpack(String aar, Path classes) throws IOException {
        // Only a trailing ".aar" is stripped. Two AARs with the same file name share one folder,
        // and the later one replaces the earlier.
        String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        deleteTree(dir);
        unzip(Paths.get(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        // Jars from libs come in Files.list order. A class found in two jars ends up as the copy
        // from whichever jar is unzipped last.
        if (Files.isDirectory(libs)) try (var s = Files.list(libs)) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path jar : jars) unzip(jar, classes);
        return dir;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the destination folder are skipped.
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Jar manifests are skipped, so no MANIFEST.MF from any jar lands in the shared
                // class folder.
                if (e.getName().startsWith("META-INF/") && e.getName().endsWith("MANIFEST.MF")) continue;
                // A zip may list a file without listing its folders first, so the parent folders
                // are created here.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** What aapt v1 and the API-29 framework cannot read: bare id tags and API-31 android:lStar. */
    static void fixValues(Path res) throws IOException {
        try (var s = Files.walk(res)) {
            // Only .xml files sitting directly in a values* folder (values, values-v21 and so on)
            // are rewritten.
            for (Path f : (Iterable<Path>) s.filter(x -> x.getParent().getFileName().toString().startsWith("values")
                    && x.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                // Only the self-closing form matches: <id name="foo"/> becomes <item type="id"
                // name="foo"/>. The lStar attr declaration is removed outright.
                String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                // A file is written back only when a replacement changed it.
                if (!fixed.equals(xml)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // A plain text search for the first package="..." in the manifest, not an XML parse.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /** androidx.core reads R.styleable.ColorStateListItem_android_lStar on SDK 31+: give it lStar's index. */
    static void addLStar(Path gen) throws IOException {
        // Group 1 is the whole declaration with its leading whitespace, and group 2 is the index.
        // For example, "ColorStateListItem_lStar = 3;" is kept and followed by
        // "ColorStateListItem_android_lStar=3;".
        Pattern lStar = Pattern.compile("(\\s*public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);)");
        try (var s = Files.walk(gen)) {
            for (Path f : (Iterable<Path>) s.filter(x -> x.getFileName().toString().equals("R.java"))::iterator) {
                String java = Files.readString(f);
                Matcher m = lStar.matcher(java);
                // The check on the existing name keeps a second run from adding a duplicate field.
                if (!m.find() || java.contains("ColorStateListItem_android_lStar")) continue;
                Files.writeString(f, m.replaceFirst("$1\n        public static final int ColorStateListItem_android_lStar=$2;"));
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (var s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(out);
                else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each folder is already empty
            // when its own delete comes.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
