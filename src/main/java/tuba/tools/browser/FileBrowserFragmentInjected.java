/*
 * Completes FileBrowserFragment: onCreate creates AppPrefs and reads the "code" and "fileName"
 * arguments, and each created view gets pathLabel bound before setUpViews is called. loadDirectory
 * is moved onto a BackgroundExecutor thread, while setLoading, showError and displayFiles are
 * handed to UiThreadExecutor, so listing runs off the UI thread and view updates return to it. The
 * nested builder creates an instance with those arguments set.
 */
package tuba.tools.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.R;
import tuba.tools.filechooser.FileItem;
import tuba.tools.settings.AppPrefs;

public final class FileBrowserFragmentInjected extends FileBrowserFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so bindingHelper is
        // made current around initialize and the previous one restored afterwards.
        OnViewChangedNotifier previousInstance = OnViewChangedNotifier.replaceNotifier(bindingHelper);
        // Runs before super.onCreate, so settings and arguments are ready before any view is
        // built.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInstance);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView.
        return (rootView == null ? null : ((T) (rootView.findViewById(id))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases references to the destroyed view; onViewChanged sets pathLabel again for the
        // next one.
        rootView = null;
        pathLabel = null;
    }

    private void initialize(Bundle savedInstanceState) {
        settings = new AppPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds pathLabel and calls setUpViews for each new view.
        bindingHelper.notifyViewChanged(this);
    }

    public static FileBrowserFragmentBuilder builder() {
        return new FileBrowserFragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pathLabel = hasViews.internalFindViewById(R.id.path);
        setUpViews();
    }

    private void readArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("code")) {
                resultCode = args_.getInt("code");
            }
            if (args_.containsKey("fileName")) {
                defaultFileName = args_.getString("fileName");
            }
        }
    }

    @Override
    public void setLoading(final boolean enabled) {
        // Handing off to the UI thread lets the base loadDirectory call this from its background
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FileBrowserFragmentInjected.super.setLoading(enabled);
            }
        }, 0L);
    }

    @Override
    void showError(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FileBrowserFragmentInjected.super.showError(message);
            }
        }, 0L);
    }

    @Override
    void displayFiles(final ArrayList<FileItem> files) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FileBrowserFragmentInjected.super.displayFiles(files);
            }
        }, 0L);
    }

    @Override
    void loadDirectory(final String newDirectory) {
        // Each call, including the retry the base method makes after a failure, becomes its own
        // background task, so callers return at once; the base method's view updates come back
        // through the UI-thread overrides.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FileBrowserFragmentInjected.super.loadDirectory(newDirectory);
                } catch (Throwable e) {
                    // The base method catches its own failures, so only errors escaping it reach
                    // the default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FileBrowserFragmentBuilder extends FragmentBuilder<FileBrowserFragmentBuilder, FileBrowserFragment> {

        @Override
        public FileBrowserFragment build() {
            // build returns this subclass, so the setup and threading above apply.
            FileBrowserFragment fragment_ = new FileBrowserFragmentInjected();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Read back as resultCode by readArguments.
         */
        public FileBrowserFragmentBuilder withCode(int code) {
            args.putInt("code", code);
            return this;
        }

        /**
         * Becomes defaultFileName, the prefilled name in the create dialog.
         */
        public FileBrowserFragmentBuilder withFileName(String fileName) {
            args.putString("fileName", fileName);
            return this;
        }
    }
}
