package com.tapsdk.tapad;

import android.app.DialogFragment;

/** The SDK's dialog screens (FloatingAdDialog): the platform DialogFragment, shown on an activity's getFragmentManager(). */
public class BaseDialogFragment extends DialogFragment {
}
