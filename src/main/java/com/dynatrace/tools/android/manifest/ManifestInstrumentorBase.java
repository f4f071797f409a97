/*
 * Shared base for the manifest task actions, holding the common logger, the error text and the
 * sub-variant name used to locate a manifest inside an output directory.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManifestInstrumentorBase {

    protected static final String FAILED_FINDING_MANIFEST = "Failed to determine the location of the AndroidManifest.xml file. Cannot add the Dynatrace Application class to the Android Manifest";
    protected static final String ANDROID_MANIFEST_XML = "AndroidManifest.xml";

    protected static final Logger logger = LoggerFactory.getLogger("ManifestInstrumentor");

    private String subVariantName;

    public ManifestInstrumentorBase(final String subVariantName) {
        this.subVariantName = subVariantName;
    }

    /**
     * Example: with sub-variant "arm64" and directory out, the result is
     * out/arm64/AndroidManifest.xml, using the platform separator. A null or empty sub-variant
     * gives out/AndroidManifest.xml.
     */
    protected Path selectManifestFile(Path directory) {
        String manifestXml = ANDROID_MANIFEST_XML;
        if (subVariantName != null && !subVariantName.isEmpty()) {
            manifestXml = subVariantName + File.separator + manifestXml;
        }
        return directory.resolve(manifestXml);
    }

}
