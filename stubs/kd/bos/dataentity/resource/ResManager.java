/* Stand-in for the host platform: gives the default text of a resource. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
