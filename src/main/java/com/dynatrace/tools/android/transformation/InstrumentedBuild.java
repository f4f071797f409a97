/*
 * Instruments class files and jar archives by passing their bytes to an Instrumentor and writing
 * the result to an output path. The transformer and listener factories each bind an artifact id.
 * Each time a transformer runs, it fetches a verifier from the shared tracker group. Both file and
 * jar transforms go through transformContent, which reads, instruments and writes, and turns
 * failures into InstrumentationException.
 */
package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.tools.android.IncrementalStateTrackerGroup;
import com.dynatrace.tools.android.InstrumentationException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentedBuild implements BuildHandler {
    private static final Logger logger = LoggerFactory.getLogger("InstrumentedBuild");

    private Instrumentor instrumentor;
    /**
     * Shared incremental state keyed by artifact id: it supplies verifiers to the transforms and
     * is told when a class or a whole jar is removed.
     */
    private IncrementalStateTrackerGroup tracker;

    /**
     * Supplies the whole content at once, so the same transform path serves both files on disk and
     * jar entry streams.
     */
    interface BytesReader {
        byte[] read() throws IOException;
    }

    /**
     * Takes the instrumented bytes, either as a whole file or as the current entry of an open jar.
     */
    interface BytesWriter {
        void write(byte[] bytes) throws IOException;
    }

    public InstrumentedBuild(Instrumentor instrumentor, IncrementalStateTrackerGroup tracker) {
        this.instrumentor = instrumentor;
        this.tracker = tracker;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, writing only the n bytes actually read,
     * since the last chunk is usually partial; neither stream is closed here.
     */
    public static void copyInputStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];

        for(int n = 0; (n = input.read(buffer, 0, buffer.length)) != -1; )
            output.write(buffer, 0, n);
    }

    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyInputStream(input, output);
        return output.toByteArray();
    }

    /**
     * The returned listener drops one class from the artifact's tracked state.
     */
    public Consumer<String> getFileRemovedListener(String artifactId) {
        return className -> tracker.removeClass(artifactId, className);
    }

    /**
     * The verifier is looked up each time the returned transformer runs, not when it is created,
     * so each file sees the tracker's state at that moment.
     */
    public FileTransformer getFileTransformer(String artifactId, boolean isChanged) {
        return (input, output, className) ->
            transformFile(input, output, className, tracker.getVerifier(artifactId, isChanged));
    }

    private void transformFile(Path input, Path output, String className, IncrementalStateVerifier verifier)
        throws InvalidIncrementalStateException {
        transformContent(
            () -> Files.readAllBytes(input),
            bytes -> Files.write(output, bytes),
            className, verifier);
    }

    private void transformContent(
        BytesReader reader, BytesWriter writer, String className, IncrementalStateVerifier verifier)
        throws InvalidIncrementalStateException {

        // Content is read in full and instrumented before anything is written, so a failure leaves
        // nothing written by this call.
        try {
            writer.write(instrumentor.instrument(className, reader.read(), verifier));
        } catch (InvalidIncrementalStateException e) {
            throw e;
        } catch (UnsupportedClassVersionError e) {
            throw new InstrumentationException(
                "Unable to instrument class " + className + " because it was compiled with a higher Java version " +
                    "than the one used for this build. " +
                    "Please adapt your JRE accordingly to " +
                    "https://www.dynatrace.com/support/help/shortlink/dynatrace-android-gradle-plugin-overview#requirements",
                e);
        } catch (IOException e) {
            throw new InstrumentationException("Unable to instrument class " + className, e);
        } catch (Throwable e) {
            throw new InstrumentationException(
                "Unable to instrument class " + className + ". Please open a support ticket", e);
        }
    }

    public Consumer<Path> getJarRemovedListener(String artifactId) {
        // The path of the removed jar is ignored; the artifact's whole tracked group is dropped.
        return jarFile -> tracker.removeGroup(artifactId);
    }

    public JarTransformer getJarTransformer(String artifactId, boolean isChanged) {
        return (input, output) -> {
            transformJar(input, output, tracker.getJarVerifier(artifactId, isChanged));
        };
    }

    private void transformJar(Path input, Path output, IncrementalStateVerifier verifier)
        throws IOException, InvalidIncrementalStateException {

        // Resources close in reverse order: the input jar first, then the zip stream, which
        // finishes the archive, then the file stream.
        try (FileOutputStream fos = new FileOutputStream(output.toFile());
             ZipOutputStream jos = new ZipOutputStream(fos);
             ZipFile jar = new ZipFile(input.toFile())) {

            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry == null) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    logger.debug("Ignore directory " + zipEntry.getName());
                    continue;
                }
                // Directories, non-class entries and multi-release entries under
                // META-INF/versions/ are skipped and not written to the output jar.
                if (!zipEntry.getName().endsWith(".class")) {
                    logger.debug("Ignore non class file " + zipEntry.getName());
                    continue;
                }
                if (zipEntry.getName().startsWith("META-INF/versions/")) {
                    logger.debug("Ignore non Java 8 class " + zipEntry.getName());
                    continue;
                }

                logger.debug("Store jar entry " + zipEntry.getName());
                // The entry is opened before transformContent writes into jos and closed
                // afterwards; a fresh JarEntry carries only the name, not the source entry's
                // metadata.
                jos.putNextEntry(new JarEntry(zipEntry.getName()));

                try (InputStream is = jar.getInputStream(zipEntry)) {
                    String className = ClassNameUtil.convertFileNameToClassName(zipEntry.getName());
                    // If instrumenting throws, the exception leaves the loop and the partly
                    // written output jar is still closed by try-with-resources.
                    transformContent(
                        () -> toByteArray(is),
                        jos::write,
                        className,
                        verifier);
                }

                jos.closeEntry();
            }
        }
    }
}
