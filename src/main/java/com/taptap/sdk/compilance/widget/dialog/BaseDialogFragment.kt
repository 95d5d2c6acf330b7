package com.taptap.sdk.compilance.widget.dialog

import android.app.DialogFragment

/** Base of the module's dialogs (the platform DialogFragment, shown on the activity's fragment manager). */
@Suppress("DEPRECATION")
internal open class BaseDialogFragment : DialogFragment()
