package bootstrap;

public class NativeLoader {

    /**
     * No native library ships with the app and no method is declared native, so there is nothing
     * to load.
     */
    public static void load() {
    }
}
