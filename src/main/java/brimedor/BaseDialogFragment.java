package brimedor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

///////////////////////////////////////////////////////////////////////////////////
//
//                             BaseDialogFragment
//
///////////////////////////////////////////////////////////////////////////////////

public abstract class BaseDialogFragment extends DialogFragment {

    // handler of the activity this fragment is attached to
    protected Handler handler;

    // the root view in the layout inflated
    protected View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.logDebug("");
        handler = ((KeyboardActivity)activity).getHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug("");

        // get the view and then init it
        rootView = inflater.inflate(getLayoutId(), container, false);

        // when true, touches outside the dialog don't cancel it
        if (keepOpenOnTouchOutside()) {
            getDialog().setCanceledOnTouchOutside(false);
        } else {
            getDialog().setCanceledOnTouchOutside(true);
        }
        rootView.setOnTouchListener(new FragmentTouchListener(this));

        initViews(rootView, savedInstanceState);

        return(rootView);
    }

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

    /**
     * @param resourceId
     * @return the view with the given id
     */
    protected View findView(int resourceId) {
        return(rootView.findViewById(resourceId));
    }

    /**
     * @return the handler of the attached activity
     */
    public Handler getHandler() {
        return(handler);
    }

    /**
     * @return true if touches outside the dialog must not cancel it (touches on the root view are consumed then)
     */
    abstract protected boolean keepOpenOnTouchOutside();

    /**
     * @return the id of resource where this layout it defined
     */
    abstract protected int getLayoutId();

    /**
     * called to init the views
     * @param rootView the root view
     * @param savedInstanceState the bundle from onCreateView
     */
    abstract protected void initViews(View rootView, Bundle savedInstanceState);
}
