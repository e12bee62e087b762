package tinyws.extra;

import net.cyvano.tinyws.annotation.TinyWSParams;

/**
 * A second application, stored by the tests to check reloads and deletes.
 */
public class Extra {

    /**
     * An empty list means a method without parameters.
     */
    @TinyWSParams({})
    public static String hello() {
        return "hello";
    }

    /** A nested class publishes its methods too. */
    public static class Nested {
        @TinyWSParams({})
        public static String hello() {
            return "nested hello";
        }
    }
}
