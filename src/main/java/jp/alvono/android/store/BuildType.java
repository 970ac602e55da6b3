/*
 * Holds one process-wide build variant in a static field that starts as release. The setters
 * overwrite it and the is-methods compare against it, so the most recent setter call decides what
 * every caller sees.
 */
package jp.alvono.android.store;

public class BuildType {

	private enum BuildVariant {
		BUILD_RELEASE,
		BUILD_DEVELOP,
		BUILD_STAGE
	};

	private static BuildVariant buildVariant = BuildVariant.BUILD_RELEASE;

	public static boolean isRelease() {
		return buildVariant == BuildVariant.BUILD_RELEASE;
	}

	public static void setDevelop() {
		buildVariant = BuildVariant.BUILD_DEVELOP;
	}

	public static void setRelease() {
		buildVariant = BuildVariant.BUILD_RELEASE;
	}

	public static boolean isDevelop() {
		return buildVariant == BuildVariant.BUILD_DEVELOP;
	}

	public static boolean isStage() {
		return buildVariant == BuildVariant.BUILD_STAGE;
	}

}
