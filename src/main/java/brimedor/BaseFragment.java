/*
 * Base for fragments whose layout is chosen by the subclass. The inflated root is kept in view and
 * passed to setupView, and findViewById searches inside it. On attach the fragment takes the
 * Handler of its host, so the host activity must be a KeyboardActivity. The lifecycle overrides
 * only add debug logging.
 */
package brimedor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
	protected View			view;
	protected Handler		handler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException for a host that is not a KeyboardActivity, and
		// fragments of one host share that activity's single Handler.
		handler = ((KeyboardActivity)activity).getHandler();
		AppLog.logDebug("");
	}

	/**
	 * Override this method with using setupView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)	{
		AppLog.logDebug("");
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		view = inflater.inflate(getLayoutResId(), container, false);
		setupView(view, savedInstanceState);
		return view;
	}

	protected abstract void setupView(View view, Bundle savedInstanceState);

	@Override
	public void onResume() {
		super.onResume();
		AppLog.logDebug("");
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLog.logDebug("");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.logDebug("");
	}

	protected View findViewById(int id) {
		// Works only after onCreateView has set view; before that, view is null.
		return view.findViewById(id);
	}

	protected Handler getHandler() {
		return handler;
	}

	protected abstract int getLayoutResId();
}
