/*
 * Stand-in for the agent's auto-upgrader, which is not here: it does the upgrader's part and no
 * more. Arguments: the install dir (ending with the file separator) and an unpacked upgrade
 * package folder, whose regular files are copied into the install dir under their relative names.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AgentUpgrader {

	public static void main(String[] args) throws IOException {
		Path installDir = Paths.get(args[0]);
		Path packageDir = Paths.get(args[1]);
		UpgradeHelper helper = new ega_win2016_x64_638_1I(args[0]);
		helper.preInstallProcessing();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(packageDir)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			String name = packageDir.relativize(file).toString();
			helper.filePreProcessing(name);
			Path target = installDir.resolve(name);
			Files.createDirectories(target.getParent());
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
			helper.filePostProcessing(name);
		}
		helper.postInstallProcessing();
	}
}
