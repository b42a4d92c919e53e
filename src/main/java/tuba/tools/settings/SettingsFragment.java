/*
 * Completes RootAccessFragment. Before the base onCreate registers its change listener, it builds
 * AppPrefs and copies the stored root flag into the checkbox key, so that write happens while this
 * fragment is not yet listening. The four methods that touch the checkbox or show a toast are
 * handed to the UI thread. applyRootAccess runs on a background executor, so the base version
 * starts the shell off the main thread and only passes its UI updates over. The root view is kept
 * for id lookups, and the builder returns a new instance carrying the builder's arguments.
 */
package tuba.tools.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment extends RootAccessFragment
		implements HasViews {

	private View view;

	private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
		// Must come before super.onCreate: appPrefs has to exist for the sync, and the base call
		// is where the listener gets registered.
		initPrefs(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, when no view is held.
		return (this.view == null) ? null : view.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the destroyed view so lookups cannot reach it.
		this.view = null;
	}

	private void initPrefs(Bundle savedInstanceState) {
		// During onCreate the fragment is attached, so getActivity supplies the context for the
		// preferences file.
		appPrefs = new AppPrefs(getActivity());
		syncRootAccessPreference();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		notifier.notifyViewChanged(this);
	}

	public static FragmentBuilder newInstance() {
		return new FragmentBuilder();
	}

	public static class FragmentBuilder
		extends org.androidannotations.api.builder.FragmentBuilder<FragmentBuilder, RootAccessFragment> {


		/**
		 * The builder's argument bundle is attached before the fragment is handed out.
		 */
		public RootAccessFragment build() {
			SettingsFragment fragment_ = new SettingsFragment();
			fragment_.setArguments(args);
			return fragment_;
		}

	}

	@Override
	public void disablePreference() {
		// Hands the work to the UI thread because the caller may be the background task started by
		// applyRootAccess.
		org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				// SettingsFragment.super reaches RootAccessFragment's version and skips this
				// override, which would otherwise schedule itself again.
				SettingsFragment.super.disablePreference();
			}

		}
			, 0);
	}

	@Override
	public void enablePreference() {
		org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				SettingsFragment.super.enablePreference();
			}

		}
			, 0);
	}

	@Override
	public void setCheckedAndSave(final boolean checked) {
		org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				SettingsFragment.super.setCheckedAndSave(checked);
			}

		}
			, 0);
	}

	@Override
	public void showError(final Exception e) {
		org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				SettingsFragment.super.showError(e);
			}

		}
			, 0);
	}

	@Override
	public void applyRootAccess(final  boolean  enabled) {
		// Only the call itself runs in the background. The base method's calls to
		// disablePreference, setCheckedAndSave, showError and enablePreference resolve to the
		// overrides above, which pass that work to the UI thread.
		org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


			@Override
			public void execute() {
				try {
					SettingsFragment.super.applyRootAccess(enabled);
				} catch (Throwable e) {
					// The base applyRootAccess catches every Exception around the shell start.
					// What reaches here therefore comes from outside that try block or is an
					// Error, and it goes to the default uncaught-exception handler instead of
					// staying in the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}

		}
		);
	}

}
