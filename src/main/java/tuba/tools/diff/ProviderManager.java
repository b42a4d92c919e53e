package tuba.tools.diff;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import tuba.tools.filechooser.FileChooserException;

/**
 * The open files, one FileBuffer per path, in the order they were opened.
 */
public class ProviderManager {

    private static final String STATE_KEY = "ProviderManager.paths";
    private static ProviderManager instance;

    private final Map<String, FileBuffer> providers = new LinkedHashMap<>();

    public static synchronized ProviderManager getInstance() {
        if (instance == null) {
            instance = new ProviderManager();
        }
        return instance;
    }

    /**
     * Opens the file on first use.
     */
    public synchronized FileBuffer getProvider(String path) throws IOException, FileChooserException {
        String key = key(path);
        FileBuffer provider = providers.get(key);
        if (provider == null) {
            provider = new FileBuffer(new File(key));
            providers.put(key, provider);
        }
        return provider;
    }

    public synchronized boolean hasProvider(String path) {
        return providers.containsKey(key(path));
    }

    public synchronized void removeProvider(String path) {
        FileBuffer provider = providers.remove(key(path));
        if (provider != null) {
            provider.close();
        }
    }

    /**
     * Files are kept under their absolute path, the name FileBuffer.getDisplayPath gives back.
     */
    private static String key(String path) {
        return new File(path).getAbsolutePath();
    }

    public synchronized ArrayList<String> getProviderNames() {
        return new ArrayList<>(providers.keySet());
    }

    public synchronized void clear() {
        for (FileBuffer provider : providers.values()) {
            provider.close();
        }
        providers.clear();
    }

    public synchronized void saveState(Bundle bundle) {
        if (bundle != null) {
            bundle.putStringArrayList(STATE_KEY, getProviderNames());
        }
    }

    /**
     * Reopens the files saved by saveState that this process no longer holds, such as after the
     * process was restarted. A file that can't be opened again is left out.
     */
    public synchronized void restoreState(Bundle bundle) {
        ArrayList<String> paths = bundle == null ? null : bundle.getStringArrayList(STATE_KEY);
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            try {
                getProvider(path);
            } catch (IOException | FileChooserException e) {
                e.printStackTrace();
            }
        }
    }
}
