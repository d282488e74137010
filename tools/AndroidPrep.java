/*
 * Unpacks Android library archives into class, source and resource trees, then runs aapt once to
 * generate R classes and a compiled resource package. main parses key=value arguments and calls
 * unpackAll and unpackApklibs, which fill a shared list of res directories and a sorted package
 * set. main then builds the aapt command from that list and set, so the unpacking must finish
 * first. unzip does every extraction, both for archives and for the jars nested inside them.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper, run by exec-maven-plugin with the JDK's single-file source launcher
 * (java tools/AndroidPrep.java key=value ...).
 *
 *  1. For every *.aar in aars=DIR: unpack it to work=DIR/<name>/ and unpack its classes.jar
 *     (plus libs/*.jar) into classes=DIR.  Same for testAars=DIR into testClasses=DIR.
 *  2. Run aapt once over the app's res and every AAR's res:
 *     R.java for the manifest package, for extraPackages and for every AAR package
 *     (all with the same ids) into gen=DIR, and the compiled resources into apk=FILE.
 */
public class AndroidPrep {
  public static void main(String[] argv) throws Exception {
    Map<String, String> options = new HashMap<>();
    // Each argument is split at its first '=', so a value may itself contain '='; for example
    // x=a=b maps x to a=b.
    for (String s : argv) { int i = s.indexOf('='); options.put(s.substring(0, i), s.substring(i + 1)); }
    Path work = Paths.get(options.get("work"));
    List<Path> resDirs = new ArrayList<>();
    // A TreeSet keeps the packages sorted and free of duplicates, so --extra-packages is stable
    // from run to run and lists a package named by two libraries once.
    Set<String> packages = new TreeSet<>();
    unpackAll(Paths.get(options.get("aars")), work, Paths.get(options.get("classes")), resDirs, packages);
    if (options.containsKey("apklibSrc")) {
      Set<String> skip = new HashSet<>(Arrays.asList(options.getOrDefault("apklibSkip", "").split(",")));
      // Apklibs are looked for in the same directory as the AARs.
      unpackApklibs(Paths.get(options.get("aars")), work, Paths.get(options.get("apklibSrc")), skip, resDirs, packages);
    }
    if (options.containsKey("testAars")) {
      // The lists are null here, so test AARs only contribute classes and never reach aapt.
      unpackAll(Paths.get(options.get("testAars")), work, Paths.get(options.get("testClasses")), null, null);
    }

    Path gen = Paths.get(options.get("gen"));
    Path apk = Paths.get(options.get("apk"));
    Files.createDirectories(gen);
    Files.createDirectories(apk.toAbsolutePath().getParent());
    String extra = options.getOrDefault("extraPackages", "");
    // The value is colon-separated, and each piece is trimmed and blank pieces dropped; for
    // example "a.b: c.d" adds a.b and c.d.
    for (String p : extra.split(":")) if (!p.isBlank()) packages.add(p.trim());

    // The app's own res is the first -S, ahead of the library res directories appended below.
    List<String> cmd = new ArrayList<>(List.of(options.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay",
        "-M", options.get("manifest"), "-I", options.get("framework"), "-J", gen.toString(), "-F", apk.toString(),
        "-S", options.get("res")));
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (options.containsKey("assets") && Files.isDirectory(Paths.get(options.get("assets")))) { cmd.add("-A"); cmd.add(options.get("assets")); }
    if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
    System.out.println("[AndroidPrep] " + String.join(" ", cmd));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
  }

  static void unpackAll(Path aarDir, Path work, Path classesOut, List<Path> resDirs, Set<String> packages)
      throws IOException {
    if (!Files.isDirectory(aarDir)) return;
    List<Path> aars = new ArrayList<>();
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
    // The directory stream has no defined order, so sorting makes the order of the res directories
    // and of overwrites in classesOut repeatable.
    Collections.sort(aars);
    // Takes the first package="..." attribute found in the manifest text.
    Pattern pkg = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = work.resolve(name);
      // For example, foo-1.0.aar is unpacked to work/foo-1.0.
      unzip(Files.newInputStream(aar), dir);
      Path cj = dir.resolve("classes.jar");
      if (Files.exists(cj)) unzip(Files.newInputStream(cj), classesOut);
      Path libs = dir.resolve("libs");
      if (Files.isDirectory(libs)) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
          for (Path j : ds) unzip(Files.newInputStream(j), classesOut);
        }
      }
      Path res = dir.resolve("res");
      if (resDirs != null && Files.isDirectory(res)) {
        boolean any;
        // Only a res tree holding at least one regular file is passed on, and only then is the
        // manifest read.
        try (var s = Files.walk(res)) { any = s.anyMatch(Files::isRegularFile); }
        if (any) {
          resDirs.add(res);
          Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
          if (m.find()) packages.add(m.group(1));
        }
      }
    }
  }

  /**
   * An apklib holds sources and res: its src/ is copied to apklibSrc=DIR (a source root), but for the files
   * named in apklibSkip= (ones that no longer compile against this API level and that the app does not use);
   * its res/ goes to aapt.
   */
  static void unpackApklibs(Path aarDir, Path work, Path srcOut, Set<String> skip, List<Path> resDirs,
      Set<String> packages)
      throws IOException {
    if (!Files.isDirectory(aarDir)) return;
    Pattern pkg = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.apklib")) {
      for (Path lib : ds) {
        Path dir = work.resolve(lib.getFileName().toString().replaceFirst("\\.apklib$", ""));
        unzip(Files.newInputStream(lib), dir);
        Path src = dir.resolve("src");
        if (Files.isDirectory(src)) {
          try (var s = Files.walk(src)) {
            // Skip entries match bare file names, so a listed name is dropped from every package
            // directory.
            for (Path f : (Iterable<Path>) s.filter(f -> Files.isRegularFile(f) && !skip.contains(f.getFileName().toString()))::iterator) {
              // The path relative to src keeps the package folders under srcOut.
              Path out = srcOut.resolve(src.relativize(f).toString());
              Files.createDirectories(out.getParent());
              Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
          resDirs.add(res);
          Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
          if (m.find()) packages.add(m.group(1));
        }
      }
    }
  }

  static void unzip(InputStream raw, Path dest) throws IOException {
    Path root = dest.toAbsolutePath().normalize();
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(raw))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // Every jar unpacks into the same classes directory, so manifests are dropped rather than
        // left to overwrite one another.
        if (e.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
        Path out = root.resolve(e.getName()).normalize();
        // An entry that normalizes outside dest, such as ../x, aborts with an IOException.
        if (!out.startsWith(root)) throw new IOException("bad zip entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        // Copying from the ZipInputStream reads only the current entry's bytes.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
