/*
 * Compares dotted version strings, mainly against the engine's current version "5.1.0".
 * isPreviousVersion compares the number before the first dot as an integer. Only when those
 * numbers tie does it pass the rest of each string to isLowerParts, which compares the remaining
 * parts one by one and reads missing parts as 0.
 */
package kd.bos.workflow.engine;

public class WFEngineVersion {

  // 工作流引擎最新版本号
  public static final String LASTESTVERSION = "5.1.0";

  public static String getVersion() {
    return LASTESTVERSION;
  }

  /**
   * 是否为历史版本
   */
  public static boolean isHistoricalVersion(String version) {
    return isPreviousVersion(version, LASTESTVERSION);
  }

  /**
   * 是否为早于另一个版本的版本
   */
  public static boolean isPreviousVersion(String version, String currentVersion) {
    // A null version is always treated as older, whatever the other version is.
    if (version == null) {
      return true;
    }
    //大版本
    int index = version.indexOf('.');
    // Precondition: both strings need a dot. Without one, indexOf returns -1 and substring(0, -1)
    // throws StringIndexOutOfBoundsException. A non-numeric part throws NumberFormatException.
    String ver = version.substring(0, index);
    int idx = currentVersion.indexOf('.');
    String latestVer = currentVersion.substring(0, idx);
    if (Integer.parseInt(ver) < Integer.parseInt(latestVer)) {
      return true;
    }
    if (Integer.parseInt(ver) > Integer.parseInt(latestVer)) {
      return false;
    }
    // 小版本
    ver = version.substring(index + 1);
    // Example, "5.0.3" against "5.1.0": the majors tie at 5, so "0.3" and "1.0" go on, and 0 < 1
    // makes the result true.
    latestVer = currentVersion.substring(idx + 1);
    return isLowerParts(ver, latestVer);
  }

  private static boolean isLowerParts(String ver, String latestVer) {
    // Equal versions give false; "5.1" and "5.1.0" count as equal because the missing third part
    // reads as 0.
    String[] a = ver.trim().split("\\.");
    String[] b = latestVer.trim().split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
      int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
      if (x != y) {
        return x < y;
      }
    }
    return false;
  }

}
