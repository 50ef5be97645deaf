package org.a;

import android.support.v4.app.Fragment;

/**
 * A fragment and the id of the stub view it replaces, as the pair that addFragments takes (the
 * code's tuple library, not published; written from its caller).
 */
public class FragmentStub<T extends Fragment> extends Pair<Integer, Fragment> {
    public FragmentStub(int containerId, T fragment) {
        super(containerId, fragment);
    }
}
