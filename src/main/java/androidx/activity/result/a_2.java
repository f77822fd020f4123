package androidx.activity.result;

/**
 * Helper used by the web service logging: a new StringBuilder holding the given text.
 */
public final class a_2 {
	public static StringBuilder a(String s) {
		return new StringBuilder(s);
	}
}
