/*
 * Helpers for putting a fragment into a container view through the support fragment manager.
 * slideToHierarchy swaps the container's content with replace, optionally removing the current
 * fragment first in a separate commit and optionally recording the replace on the back stack.
 * fadeToHierarchy adds a fragment over what the container already shows. The short overloads fix
 * the flags: the slide one pushes on the back stack and removes the previous fragment, the fade
 * one does neither.
 */
package com.prilaro.mcoin.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragmentTransactionUtils {
	
	public static void slideToHierarchy(FragmentActivity fragmentActivity, int containerViewId, Fragment fragment, boolean addToBackStack, boolean removePreviousFragment) {
		FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
		
		// remove previous fragment if requested
		if (removePreviousFragment) {
			Fragment previousFragment = fragmentActivity.getSupportFragmentManager().findFragmentById(containerViewId);
			if (previousFragment != null) {
				// This removal is its own commit, queued before the replace and not recorded on
				// the back stack, so popping the replace entry does not bring the removed fragment
				// back.
				fragmentActivity.getSupportFragmentManager().beginTransaction().remove(previousFragment).commit();
			}
		}
		
		// add to backstack if requested
		if (addToBackStack) {
			// The entry is unnamed, so it can only be popped in order, not by name.
			fragmentTransaction.addToBackStack(null);
		}
		
		// slide to new hierarchy
		fragmentTransaction.replace(containerViewId, fragment).commit();
	}
	
	public static void slideToHierarchy(FragmentActivity fragmentActivity, int containerViewId, Fragment fragment) {
		FragmentTransactionUtils.slideToHierarchy(fragmentActivity, containerViewId, fragment, true, true);
	}
	
	public static void fadeToHierarchy(FragmentActivity fragmentActivity, int containerViewId, Fragment fragment, boolean addToBackStack) {
		// add keeps the fragments already in the container, so the new one is laid over them, and
		// the old ones stay attached.
		FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction().add(containerViewId, fragment);
		
		// add to backstack if requested
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.commit();
	}
	
	public static void fadeToHierarchy(FragmentActivity fragmentActivity, int containerViewId, Fragment fragment) {
		FragmentTransactionUtils.fadeToHierarchy(fragmentActivity, containerViewId, fragment, false);
	}
}
