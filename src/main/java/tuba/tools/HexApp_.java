package tuba.tools;

/**
 * The application the manifest names: keeps the running instance for the classes that have no
 * context of their own.
 */
public final class HexApp_ extends HexApp {

    private static HexApp INSTANCE_;

    public static HexApp getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        super.onCreate();
    }
}
