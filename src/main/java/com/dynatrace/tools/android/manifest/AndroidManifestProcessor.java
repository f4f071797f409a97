/*
 * Makes sure an Android manifest's first application element names an application class. It parses
 * the manifest with external entities and DTD loading turned off. If android:name is missing or is
 * android.app.Application, it sets the Dynatrace class and writes the document out indented. A
 * manifest that already names another class is left untouched, or copied unchanged when a separate
 * output path is given. Every problem is logged as a warning, and failsOnWarning alone decides
 * whether it also stops the build by throwing.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.InstrumentationException;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AndroidManifestProcessor {
	private static final Logger logger = LoggerFactory.getLogger("AndroidManifestProcessor");
	private static final String DT_APPLICATION_CLASS = "com.dynatrace.android.app.Application";
	private static final String ANDROID_APPLICATION_CLASS = "android.app.Application";
	private static final String KEY_ANDROID_APPLICATION = "android:name";
	/**
	 * When true, each warning path also throws: IllegalArgumentException for a null input,
	 * InstrumentationException otherwise. When false, the call just returns after logging.
	 */
	private boolean failsOnWarning;

	public AndroidManifestProcessor(boolean failsOnWarning) {
		this.failsOnWarning = failsOnWarning;
	}

	public void instrumentManifest(Path inputManifest) {
		// A null output means the manifest is rewritten in place.
		instrumentManifest(inputManifest, null);
	}

	public void instrumentManifest(Path inputManifest, Path outputManifest) {
		if (inputManifest == null) {
			String msg = "The AndroidManifest file is null";
			logger.warn(msg);
			if (failsOnWarning) {
				throw new IllegalArgumentException(msg);
			}
			return;
		}

		// Both paths are made absolute so that the equality check before copying compares like
		// with like; a relative and an absolute form of the same file would otherwise compare
		// unequal.
		inputManifest = inputManifest.toAbsolutePath();
		if (outputManifest != null) {
			outputManifest = outputManifest.toAbsolutePath();
		}

		logger.debug("Verifying Android manifest at " + inputManifest.toString());

		Document doc;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(Files.newInputStream(inputManifest));
		} catch (Exception e) {
			logWarning("Failed to verify the AndroidManifest file at " + inputManifest.toString(), e);
			return;
		}

		// Only the first application element is considered. A manifest without one is left as it is.
		Node application = doc.getElementsByTagName("application").item(0);
		if (application == null) {
			logWarning("No application element in the AndroidManifest file at " + inputManifest.toString(), null);
			return;
		}
		NamedNodeMap attributes = application.getAttributes();
		Node nameAttribute = attributes.getNamedItem(KEY_ANDROID_APPLICATION);
		try {
			if (outputManifest == null) {
				outputManifest = inputManifest;
			} else {
				// The output directory is not guaranteed to exist
				Files.createDirectories(outputManifest.getParent());
			}

			// Example: android:name="com.example.App" keeps the manifest as is, while a missing
			// attribute or "android.app.Application" is replaced with the Dynatrace class.
			if (nameAttribute != null && !ANDROID_APPLICATION_CLASS.equals(nameAttribute.getNodeValue())) {
				// In-place runs need no copy, since the input file already holds the unchanged
				// content.
				if (!(outputManifest.equals(inputManifest))) {
					Files.copy(inputManifest, outputManifest, StandardCopyOption.REPLACE_EXISTING);
				}
			} else {
				logger.info("Inserting the Dynatrace Application class into the Android manifest");
				((Element) application).setAttribute(KEY_ANDROID_APPLICATION, DT_APPLICATION_CLASS);
				Transformer xmlTransformer = TransformerFactory.newInstance().newTransformer();
				xmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
				xmlTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
				DOMSource source = new DOMSource(doc);
				try (OutputStream out = Files.newOutputStream(outputManifest)) {
					StreamResult result = new StreamResult(out);
					xmlTransformer.transform(source, result);
				}
			}
		} catch (Exception e) {
			logWarning("Failed to write modified manifest file at " + outputManifest.toString(), e);
		}
	}

	/**
	 * e may be null, as for the missing application element; with failsOnWarning the same message
	 * and cause are rethrown, so the caller sees the text that was logged.
	 */
	private void logWarning(String message, Exception e) {
		logger.warn(message, e);
		if (failsOnWarning) {
			throw new InstrumentationException(message, e);
		}
	}
}
