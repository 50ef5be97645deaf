/*
 * Batches fragment visibility changes into single transactions on a FragmentManager. addFragments
 * places each fragment in its container hidden, and showFragment, showFragments and hideFragments
 * then toggle visibility with a fade-in/stay animation pair. Each method commits allowing state
 * loss and then executes pending transactions, so the change is applied before the method returns.
 */
package co.prisator.common.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import co.prisator.common.R;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentUtils {
    private static final Logger Log = LoggerFactory.getLogger(FragmentUtils.class);

    public static void addFragments(FragmentManager fm, Pair<Integer, Fragment>... containerIdFragmentPairs) {
        FragmentTransaction tr = fm.beginTransaction();
        for (final Pair<Integer, Fragment> containerIdFragmentPair : containerIdFragmentPairs) {
            final Integer containerId = containerIdFragmentPair.first;
            final Fragment fragment = containerIdFragmentPair.second;
            // replace removes whatever was already added to that container, so two pairs with the
            // same container id leave only the later fragment. Hiding right away keeps the
            // fragment invisible until a show call.
            tr.replace(containerId, fragment);
            tr.hide(fragment);
        }
        // commitAllowingStateLoss does not throw after the activity has saved its state, but such
        // a change is not kept in the saved state; executePendingTransactions then runs it
        // synchronously.
        tr.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void showFragment(FragmentManager fm, Fragment fragmentToShow, Fragment... fragmentsToHide) {
        FragmentTransaction tr = fm.beginTransaction();
        // fade_in is the enter animation used by the shown fragment, and stay is the exit
        // animation used by the hidden ones.
        tr.setCustomAnimations(R.anim.fade_in, R.anim.stay);
        for (final Fragment fragmentToHide : fragmentsToHide) {
            // Fragments that are already hidden are left out of the transaction, so they get no
            // redundant hide and no exit animation; the same check guards the show below.
            if (!fragmentToHide.isHidden()) {
                tr.hide(fragmentToHide);
            }
        }
        if (fragmentToShow.isHidden()) {
            tr.show(fragmentToShow);
        }
        tr.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void showFragments(FragmentManager fm, Fragment... fragmentsToShow) {
        FragmentTransaction tr = fm.beginTransaction();
        tr.setCustomAnimations(R.anim.fade_in, R.anim.stay);
        for (final Fragment fragmentToShow : fragmentsToShow) {
            // Only currently hidden fragments are shown, so visible ones are not animated again.
            if (fragmentToShow.isHidden()) {
                tr.show(fragmentToShow);
            }
        }
        tr.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static void hideFragments(FragmentManager fm, Fragment... fragmentsToHide) {
        FragmentTransaction tr = fm.beginTransaction();
        // The same animation pair is used here, so hidden fragments play the stay exit animation.
        tr.setCustomAnimations(R.anim.fade_in, R.anim.stay);
        for (final Fragment fragmentToHide : fragmentsToHide) {
            if (!fragmentToHide.isHidden()) {
                tr.hide(fragmentToHide);
            }
        }
        tr.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
}
