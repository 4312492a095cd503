/*
 * Process-wide group value that BaseGetter.addAbParam sends as the "ab" parameter.
 */
package app.net.request;

public class AbConfig {
    public static String abGroup = "";
}
