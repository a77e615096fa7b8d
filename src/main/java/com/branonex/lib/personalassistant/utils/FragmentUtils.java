package com.branonex.lib.personalassistant.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Utils class with helper method to set and get fragments
 */

public class FragmentUtils {
    /**
     * isSameTypeFragment reads the tag stored under this key in a fragment's arguments. Fragments
     * compared that way must have it put into their arguments bundle first.
     */
    public static String BUNDLE_FRAGMENT_TAG_KEY = "fragment_tag";

    private FragmentManager mFragmentManager;

    public FragmentUtils(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    /**
     * Sets the fragment in a container
     * If a fragment is already in backstack then it won't emply new transaction
     * @param fragment the fragment
     * @param containerId container id
     * @param isAdd true if want to add fragment and false if want to replace
     * @param tag tag name of the fragment
     */
    public void setFragment(Fragment fragment, int containerId, boolean isAdd, String tag) {

        if (mFragmentManager != null) {
            // check if a instance of the fragment is already in the stack or not
            if (mFragmentManager.popBackStackImmediate(tag, 0)) {
                // Flags 0 pops every entry above the one named by tag and leaves that one on top.
                // The passed fragment is then discarded and the existing instance is shown again.
                return;
            }

            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

            // sets a animations to replace fragment
            setFragmentAnimation(fragmentTransaction, tag);

            // add or replace the fragment in the container
            if (isAdd) {
                fragmentTransaction.add(containerId, fragment, tag);
            } else {
                fragmentTransaction.replace(containerId, fragment, tag);
            }

            // adds the fragment in backstack
            fragmentTransaction.addToBackStack(tag);

            // commit() only schedules the transaction, so the fragment is not attached when this
            // returns. It throws if the activity state has already been saved.
            fragmentTransaction.commit();
        }

    }

    /**
     * Sets the fragment in a container
     * If a fragment is already in backstack then it won't emply new transaction
     * @param fragment the fragment
     * @param containerId container id
     * @param isAdd true if want to add fragment and false if want to replace
     * @param tag tag name of the fragment
     */
    public void setFragmentWithoutBackstack(Fragment fragment, int containerId, boolean isAdd, String tag) {
        // check if fragment manager has some value initiated
        if (mFragmentManager == null) return;

        // check if a instance of the fragment is already in the stack or not
        if (mFragmentManager.popBackStackImmediate(tag, 0)) {
            // This method records no back stack entry, so a fragment set here is never found by
            // this check. Only fragments added by the back stack methods are reused.
            return;
        }

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        // sets a animations to replace fragment
        setFragmentAnimation(fragmentTransaction, tag);

        // add or replace the fragment in the container
        if (isAdd) {
            fragmentTransaction.add(containerId, fragment, tag);
        } else {
            fragmentTransaction.replace(containerId, fragment, tag);
        }

        // Nothing is put on the back stack, so Back does not undo this transaction.
        fragmentTransaction.commit();
    }

    public void clearBackstackAndSetFragment(Fragment fragment, int containerId, boolean isAdd, String tag) {

        if (mFragmentManager != null) {
            // check if a instance of the fragment is already in the stack or not
            if (mFragmentManager.popBackStackImmediate(tag, 0)) {
                return;
            }

            // clear all backstack
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                // Entry 0 is the bottom of the stack. Popping it inclusively removes every entry,
                // leaving the stack empty.
                int backstackId = mFragmentManager.getBackStackEntryAt(0).getId();
                // The immediate pop finishes before the new transaction begins, so the new entry
                // becomes the only one on the stack.
                mFragmentManager.popBackStackImmediate(backstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

            // sets a animations to replace fragment
            setFragmentAnimation(fragmentTransaction, tag);

            // add or replace the fragment in the container
            if (isAdd) {
                fragmentTransaction.add(containerId, fragment, tag);
            } else {
                fragmentTransaction.replace(containerId, fragment, tag);
            }

            // adds the fragment in backstack
            fragmentTransaction.addToBackStack(tag);

            fragmentTransaction.commit();
        }

    }

    /**
     * Sets the set of fragment in a container
     * @param fragmentList the fragment list
     * @param containerId container id
     * @param isAdd true if want to add fragment and false if want to replace
     * @param tag tag name of the fragment
     */
    public void setFragment(List<Fragment> fragmentList, int containerId, boolean isAdd, String tag) {

        // A null list or manager makes this a no-op. An empty list commits a transaction with no
        // operations.
        if (fragmentList != null && mFragmentManager != null) {

            // All fragments go into one transaction, so they are applied together. Every fragment
            // gets the same tag, and no back stack entry is recorded.
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

            for (Fragment fragment : fragmentList) {

                // sets a animations to replace fragment
                setFragmentAnimation(fragmentTransaction, tag);

                // add or replace the fragment in the container; only the first one replaces, so
                // the others stay beside it
                if (isAdd || fragment != fragmentList.get(0)) {
                    fragmentTransaction.add(containerId, fragment, tag);
                } else {
                    fragmentTransaction.replace(containerId, fragment, tag);
                }

            }

            fragmentTransaction.commit();
        }
    }

    /**
     * Returns a reference of the fragment present in the current container
     *
     * @param containerId container id
     * @return the fragment if present inside it else null
     */
    public Fragment getFragmentInContainer(int containerId) {
        if (mFragmentManager != null) {
            // Returns null when the container holds no fragment.
            return mFragmentManager.findFragmentById(containerId);
        }
        return null;
    }

    /**
     * Checks if the two fragment passed are same or not
     * @param oldFragment old fragment
     * @param newFragment new fragment
     * @return true if both are same else false
     */
    public boolean isSameTypeFragment(Fragment oldFragment, Fragment newFragment) {

        // Fragments are compared by the tag in their arguments, not by class. The result is false
        // when either fragment, its arguments, or its tag is missing, so two untagged fragments
        // never match.
        if (oldFragment != null && oldFragment.getArguments() != null) {

            if (newFragment != null && newFragment.getArguments() != null) {

                // get the old and new fragment tag from bundle
                String oldFragmentTag = oldFragment.getArguments().getString(BUNDLE_FRAGMENT_TAG_KEY);
                String newFragmentTag = newFragment.getArguments().getString(BUNDLE_FRAGMENT_TAG_KEY);

                // check if both are same not if they are null returns false
                if (oldFragmentTag != null && newFragmentTag != null) {
                    return oldFragmentTag.equals(newFragmentTag);
                }

            }

        }

        return false;
    }

    /**
     * Sets fragment animation while replacing fragment
     * @param fragmentTransaction the transaction
     * @param tag tag of the fragment
     */
    private void setFragmentAnimation(FragmentTransaction fragmentTransaction, String tag) {
        // no animations are set
    }
}
