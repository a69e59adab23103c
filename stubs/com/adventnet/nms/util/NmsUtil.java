// Stand-in for the server's NMS utility: the edition flags. The edition comes from the licence,
// which is not part of this project, so neither edition is set.
package com.adventnet.nms.util;

public class NmsUtil {
	public static boolean isOPMStandardEdition = false;
	public static boolean isOPMLiteEdition = false;
}
