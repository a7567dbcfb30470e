package com.obnomex.epaper.base;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.P4PFragment;

/**
 * Base of the app's screens shown in MainActivity.
 */
public class BaseFragment extends P4PFragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
