/*
 * Compares one class definition YAML file found under a source folder and a target folder, and
 * writes the resulting delta next to them. Each side's text is read from disk, deserialized into a
 * ConfigurationItemGroup and put into a map keyed by the file name. A side whose file is missing,
 * unreadable or blank contributes an empty map. The extended diff provider compares the two maps,
 * and only a non-empty delta is serialized and written, so an unchanged pair produces no output
 * file.
 */
import com.ec.upgrade.diff.ClassConfigurationExtensiveDiffProvider;
import com.ec.upgrade.ecconfig.ConfigurationDataExtendedSerializationProvider;
import com.ec.upgrade.ecconfig.ConfigurationDataSerializationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ClassDeltaGeneratorTest {

	public static void main(String[] args) {
		try {
			String path = "C:\\Users\\jdoe\\Desktop\\Temp";
			final String sourcePath = path + "\\SourceClassDefinitions";
			final String targetPath = path + "\\TargetClassDefinitions";

			String className = "PWEL_DAY_STATUS.yml";

			Map<String, ConfigurationItemGroup> source = new TreeMap<>();
			Map<String, ConfigurationItemGroup> target = new TreeMap<>();

			// A missing or unreadable file yields an empty string and a read error yields null;
			// StringUtils.isBlank treats both, and whitespace-only text, as no content.
			String sourceContent = readDeltaFromDisk(sourcePath, className);
			if (!StringUtils.isBlank(sourceContent)) {
				ConfigurationDataSerializationProvider provider = new ConfigurationDataSerializationProvider();
				ConfigurationItemGroup item = provider.deserialize(sourceContent);
				source.put(className, item);
			} else {
				source = new TreeMap<>();
			}

			String targetContent = readDeltaFromDisk(targetPath, className);
			if (!StringUtils.isBlank(targetContent)) {
				ConfigurationDataSerializationProvider provider = new ConfigurationDataSerializationProvider();
				target.put(className, provider.deserialize(targetContent));
			} else {
				target = new TreeMap<>();
			}

			ClassConfigurationExtensiveDiffProvider eProvider = new ClassConfigurationExtensiveDiffProvider();
			Map<String, ConfigurationItemGroupExtended> delta = eProvider.execute(source, target);

			// Nothing is written when both sides match or the provider returns null, so a
			// ClassDefinitionDelta.yml left by an earlier run stays in place.
			if (delta == null || delta.isEmpty()) {
				return;
			}

			ConfigurationDataExtendedSerializationProvider dSerializer = new ConfigurationDataExtendedSerializationProvider();

			writeToDisk(path, "ClassDefinitionDelta.yml", dSerializer.serialize(delta));
		} catch (Exception e) {
			System.out.println("Exception occured" + e);
		}
	}

	public static void writeToDisk(String directory, String fileName, String content) throws IOException {
		OutputStreamWriter output = null;
		try {
			Path aPath = Paths.get(directory, fileName);
			// Creates any missing parent folders, then removes an existing file before the stream
			// is opened.
			aPath.toFile().getParentFile().mkdirs();
			Files.deleteIfExists(aPath);
			// Writes with the Cp1252 encoding, while readDeltaFromDisk decodes with the platform
			// default charset.
			output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), false), "Cp1252");
			output.write(content);
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	public static String readDeltaFromDisk(String directory, String fileName) throws IOException {
		try {
			Path aPath = Paths.get(directory, fileName);
			byte[] byteArr = null;
			// An unreadable path returns an empty string rather than null, so only the exceptions
			// caught below produce null.
			if (!Files.isReadable(aPath)) {
				return ""; //$NON-NLS-1$
			}
			byteArr = Files.readAllBytes(aPath);

			return new String(byteArr, Charset.defaultCharset());

		} catch (SecurityException | IllegalArgumentException | FileSystemNotFoundException | IOException e) {
			return null;
		}
	}
}
