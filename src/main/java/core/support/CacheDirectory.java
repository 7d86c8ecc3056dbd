/*
 * Returns the cache directory of the Android context held in CoreConfig, which must be set first.
 */
package core.support;

import core.CoreConfig;

import java.io.File;

public class CacheDirectory {

	public static File getCacheDirectory() {
		return CoreConfig.context.getCacheDir();
	}
}
