/*
 * Has no members except a private constructor, so it cannot be instantiated from outside.
 */
package util;

public class ApiUtil {

    private ApiUtil() {
    }
}
