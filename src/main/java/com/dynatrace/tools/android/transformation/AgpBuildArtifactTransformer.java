/*
 * Passes an Android Gradle transform's inputs to their outputs through the transformers a
 * BuildHandler supplies, honouring each input's incremental status. handleTransformation walks
 * every input, handling its directory inputs before its jar inputs. For directories,
 * handleDirectories groups files by status. Removed outputs are deleted and reported to the file
 * removal listener, then changed and added class files go through file transformers. Jars are
 * skipped, deleted and reported to the jar removal listener, or passed whole to a jar transformer.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.tools.android.BuildArtifactTransformer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgpBuildArtifactTransformer implements BuildArtifactTransformer<TransformInvocation> {

    private final static Logger logger = LoggerFactory.getLogger("BuildArtifactTransformer");

    private final BuildHandler buildHandler;
    /**
     * False means a full rebuild: reported statuses are replaced by ADDED for every directory file
     * and for every jar that is not REMOVED.
     */
    private final boolean isIncremental;

    public AgpBuildArtifactTransformer(BuildHandler buildHandler, boolean isIncremental) {
        this.buildHandler = buildHandler;
        this.isIncremental = isIncremental;
    }

    @Override
    public void handleTransformation(final TransformInvocation transformInvocation) throws IOException, InvalidIncrementalStateException {
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();

        for (final TransformInput input : transformInvocation.getInputs()) {
            for (final DirectoryInput dirInput : input.getDirectoryInputs()) {
                handleDirectoryInput(dirInput, outputProvider);
            }
            for (final JarInput jarInput : input.getJarInputs()) {
                handleJarInput(jarInput, outputProvider);
            }
        }
    }

    /*
     * Process directory contents
     */
    private void handleDirectoryInput(DirectoryInput dirInput, TransformOutputProvider outputProvider) throws IOException, InvalidIncrementalStateException {

        String name = dirInput.getName();
        // The output location depends on the input's name, content types and scopes; each file
        // below is mapped into it by its path relative to the input root.
        Path output = outputProvider.getContentLocation(name, dirInput.getContentTypes(), dirInput.getScopes(), Format.DIRECTORY).toPath().toAbsolutePath();
        Path rootFile = dirInput.getFile().toPath();

        Map<Status, Set<Path>> changedFiles = handleDirectories(dirInput);
        logger.debug("Changed files: " + changedFiles);

        Set<Path> skippedFiles = changedFiles.get(Status.NOTCHANGED);
        if (skippedFiles != null) {
            for (Path file : skippedFiles) {
                logger.debug("Skip file/directory " + file);
            }
        }

        Set<Path> removedFiles = changedFiles.get(Status.REMOVED);
        if (removedFiles != null) {

            Consumer<String> listener = buildHandler.getFileRemovedListener(name);

            // reverse sorting ensures that files are removed before their enclosing directory is removed.
            List<Path> sortedList = removedFiles.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());

            for (Path file : sortedList) {
                // Removed files no longer exist in the input, so their output counterpart is found
                // through the relative path and checked there for being a directory.
                Path relativeFile = rootFile.relativize(file);
                Path outputFile = output.resolve(relativeFile);
                // Delete directories
                if (Files.isDirectory(outputFile)) {
                    logger.debug("Remove directory " + outputFile);
                    // deleteIfExists throws DirectoryNotEmptyException for a directory that still
                    // has entries; directories are not reported to the listener.
                    Files.deleteIfExists(outputFile);

                } else {
                    // Delete files
                    logger.debug("Remove file " + outputFile);
                    Files.deleteIfExists(outputFile);

                    // notify listener about the removed file
                    if (listener != null) {
                        listener.accept(ClassNameUtil.convertFileNameToClassName(relativeFile.toString()));
                    }
                }
            }

        }

        // CHANGED files get a transformer that handles incremental updates, ADDED files one that
        // does not; a missing status group is skipped inside handleFileTransformation.
        handleFileTransformation(changedFiles.get(Status.CHANGED), rootFile, output, buildHandler.getFileTransformer(name, true), Status.CHANGED);

        handleFileTransformation(changedFiles.get(Status.ADDED), rootFile, output, buildHandler.getFileTransformer(name, false), Status.ADDED);
    }

    private Map<Status, Set<Path>> handleDirectories(DirectoryInput dirInput) throws IOException {
        if (isIncremental) {
            // Incremental example: {ADDED=[a.class], REMOVED=[b.class]}. Statuses with no files
            // have no key, so callers check for null.
            return dirInput.getChangedFiles().entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(fileStatusEntry -> fileStatusEntry.getKey().toPath(), Collectors.toSet())));
        } else {
            try (Stream<Path> paths = Files.walk(dirInput.getFile().toPath())) {
                // Full build: directories are left out and every remaining file is listed as
                // ADDED, so nothing is deleted or skipped and the other status keys stay absent.
                Set<Path> classFiles = paths.filter(file -> !Files.isDirectory(file)).collect(Collectors.toSet());
                Map<Status, Set<Path>> changes = new HashMap<>();
                changes.put(Status.ADDED, classFiles);
                return changes;
            }
        }
    }

    /*
     * Handle jar files (added, removed or changed)
     */
    private void handleJarInput(JarInput jarInput, TransformOutputProvider outputProvider) throws IOException, InvalidIncrementalStateException {
        Path jarFile = jarInput.getFile().toPath();
        String name = jarInput.getName();
        Path output = outputProvider.getContentLocation(name, jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR).toPath().toAbsolutePath();

        Status status = jarInput.getStatus();

        // Example: in a full build, a jar reported as NOTCHANGED or CHANGED becomes ADDED and is
        // rewritten with the non-incremental transformer. REMOVED stays as it is, so its output is
        // still deleted.
        if (!isIncremental && (status != Status.REMOVED)) {
            status = Status.ADDED;
        }

        switch (status) {
            case NOTCHANGED:
                logger.debug("Skip jar " + jarFile);
                break;

            case REMOVED:
                logger.debug("Remove jar " + output);
                Files.deleteIfExists(output);

                Consumer<Path> listener = buildHandler.getJarRemovedListener(name);
                if (listener != null) {
                    listener.accept(jarFile);
                }
                break;

            case ADDED:
            case CHANGED:
                logger.debug("Store jar " + jarFile + " to " + output);
                // Make sure the parent directory exists
                if (status == Status.ADDED) {
                    // Only added jars get their parent directory created here; a CHANGED jar is
                    // passed on without creating it.
                    Files.createDirectories(output.getParent());
                }
                // The handleIncremental flag is true only for CHANGED jars.
                buildHandler.getJarTransformer(name, status == Status.CHANGED).transformJar(jarFile, output);
                break;
        }

    }

    private void handleFileTransformation(Set<Path> files, Path source, Path dest, FileTransformer handler, Status status) throws InvalidIncrementalStateException, IOException {
        if (files == null) {
            return;
        }

        for ( Path file : files) {
            // Directories can appear in incremental change lists. Only files ending in .class are
            // transformed; anything else is logged and not written to the output.
            if(Files.isDirectory(file)) {
                logger.debug("Ignore directory " + file + " with status = " + status);
            }else if (!file.toString().endsWith(".class")) {
                logger.debug("Ignore non class file " + file);
            } else {
                Path relativeFile = source.relativize(file);
                Path outputFile = dest.resolve(relativeFile);
                logger.debug("Store file " + file + " to " + outputFile);
                if (status == Status.ADDED) {
                    // make sure the parent directory exists
                    Files.createDirectories(outputFile.getParent());
                }
                // The class name is derived from the relative path string in the same way as for
                // removal notifications, so both refer to a class by the same name.
                handler.transformFile(file, outputFile, ClassNameUtil.convertFileNameToClassName(relativeFile.toString()));
            }
        }
    }

}
