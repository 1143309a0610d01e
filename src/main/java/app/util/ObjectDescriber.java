/*
 * Appends a short class name, an opening brace and the identity hash in hex, for example
 * "Handler{1b6d3586", or "null" for a null object.
 */
package app.util;

public final class ObjectDescriber {

    public static void appendIdentity(Object object, StringBuilder builder) {
        if (object == null) {
            builder.append("null");
        } else {
            String name = object.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the text after the last dot of the
            // binary name is used instead, such as "Outer$1".
            if (name.length() <= 0) {
                name = object.getClass().getName();
                int dotIndex = name.lastIndexOf('.');
                if (dotIndex > 0) {
                    name = name.substring(dotIndex + 1);
                }
            }

            builder.append(name);
            builder.append('{');
            builder.append(Integer.toHexString(System.identityHashCode(object)));
        }
    }
}
