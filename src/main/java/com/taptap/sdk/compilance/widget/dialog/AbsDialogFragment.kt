/*
 * Provides a template for fixed-size compliance dialogs: subclasses supply a layout, parse their
 * arguments and bind views, while this class removes the title bar, sizes the window and guards
 * show and dismiss against exceptions. Control runs through onCreateDialog, then onCreateView,
 * where handleArgumentsData runs before inflation and initView after it, then onStart, which sizes
 * the window. A fragment shown without arguments dismisses itself and never inflates a view.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.Dialog
import android.app.FragmentManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.LayoutRes
import com.taptap.sdk.compilance.extensions.hideNavBar
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.compilance.widget.getScreenHeight
import com.taptap.sdk.compilance.widget.getScreenWidth
import com.taptap.sdk.kit.internal.extensions.toPx
import kotlin.math.min

internal abstract class AbsDialogFragment : BaseDialogFragment() {

    abstract fun initView(container: View)

    @LayoutRes
    abstract fun getLayoutResId(): Int

    abstract fun handleArgumentsData(bundle: Bundle)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            // The window feature must be requested before any content is set on the dialog, which
            // is why this happens at creation rather than in onStart.
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        val args = arguments
        // Without arguments the dialog cannot be configured, so it closes itself and returns no
        // view; handleArgumentsData is therefore only ever called with a non-null bundle.
        if (args == null) {
            dismissAllowingStateLoss()
            return null
        }
        // Arguments are parsed before inflation so that initView can rely on the parsed data.
        handleArgumentsData(bundle = args)
        return inflater?.inflate(getLayoutResId(), container, false).also {
            if (it != null) {
                initView(it)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val params = window.attributes
                // Display cutout modes exist only from API 28; with short-edges mode the window
                // may extend into a cutout along the short screen edges.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    window.attributes = params
                }
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                val width = 335f.toPx()
                // The size is capped by the screen; for example, if toPx turns 335 into 1005 on a
                // screen 720 pixels wide, the width becomes 720.
                params.width = min(width, activity.getScreenWidth())

                val height = 320f.toPx()
                params.height = min(height, activity.getScreenHeight())
                // Assigning the attributes again applies the new width and height; on API 28 and
                // above they were already written once for the cutout mode.
                window.attributes = params
                hideNavBar(window)
            }
        }
    }

    override fun dismissAllowingStateLoss() {
        // Any Throwable from the platform dismiss is logged and swallowed, so callers can call
        // this without guarding.
        try {
            super.dismissAllowingStateLoss()
        } catch (e: Throwable) {
            logError("dismissAllowingStateLoss with error", e)
        }
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        try {
            // A failure to show, such as a commit after the manager saved its state, is only
            // logged, so the caller gets no signal that the dialog did not appear.
            super.show(manager, tag)
        } catch (e: Throwable) {
            logError("", e)
        }
    }
}
