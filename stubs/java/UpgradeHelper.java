/*
 * Stand-in for the auto-upgrader's UpgradeHelper interface, which is not available here: only the
 * four calls the upgrader makes on a helper, in this order: preInstallProcessing(); for each file
 * of the package filePreProcessing(name), the copy of the file, filePostProcessing(name); then
 * postInstallProcessing().
 */
public interface UpgradeHelper {

	void preInstallProcessing();

	void filePreProcessing(String fileName);

	void filePostProcessing(String fileName);

	void postInstallProcessing();
}
