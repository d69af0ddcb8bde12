/*
 * Copies compiled classes out of Android AAR archives into class folders. main walks each entry of
 * the directory named by the first argument, sending AARs from a scope named "test" to the third
 * argument's folder and all others to the second's. unpack then extracts every file of each AAR's
 * classes.jar and libs jars there.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Build helper: unpacks the classes.jar and libs/*.jar of each AAR under AAR_DIR/SCOPE into a class folder. */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aarDir = Paths.get(args[0]);
        // A missing AAR directory ends the run quietly, before the output arguments are read.
        if (!Files.isDirectory(aarDir)) return;
        try (DirectoryStream<Path> scopes = Files.newDirectoryStream(aarDir)) {
            for (Path scope : scopes) {
                Path out = Paths.get(scope.getFileName().toString().equals("test") ? args[2] : args[1]);
                try (DirectoryStream<Path> aars = Files.newDirectoryStream(scope, "*.aar")) {
                    for (Path aar : aars) unpack(aar, out);
                }
            }
        }
    }

    private static void unpack(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Jar manifests, signature files and multi-release version folders are
                            // dropped, so no jar metadata reaches the class folder.
                            if (c.isDirectory() || c.getName().matches("META-INF/([^/]+\\.(MF|SF|RSA|DSA)|versions/.*)")) continue;
                            Path target = out.resolve(c.getName()).normalize();
                            // Because normalize resolves "..", an entry such as "../x.class" that
                            // would land outside out is skipped.
                            if (!target.startsWith(out)) continue;
                            Files.createDirectories(target.getParent());
                            // The stream is positioned at entry c, and copy reads it to that
                            // entry's end; a class found in several jars keeps the last copy.
                            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
