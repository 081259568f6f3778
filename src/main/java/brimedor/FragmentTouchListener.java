package brimedor;

import android.view.MotionEvent;
import android.view.View;

class FragmentTouchListener implements View.OnTouchListener {

    // the fragment this listener is bound to
    final BaseDialogFragment fragment;

    /**
     * constructor
     * @param baseDialogFragmentReference the fragment this listener is bound to
     */
    FragmentTouchListener(BaseDialogFragment baseDialogFragmentReference) {
        fragment = baseDialogFragmentReference;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return(fragment.keepOpenOnTouchOutside());
    }

}
