/*
 * Shows a full-screen, non-cancellable loading overlay: an animated image on a transparent,
 * undimmed background. onCreateDialog removes the title, onCreateView inflates a fixed layout,
 * onViewCreated starts an animation loaded from resources, and onStart stretches the window to
 * match the parent and sets fullscreen flags. The animation field is the only state kept; it is
 * set in onViewCreated and cancelled and cleared by either dismiss path.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.extensions.fixHoloThemeIssue
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.kit.internal.extensions.visible

internal class ComplianceLoadingDialog : BaseDialogFragment() {
    /**
     * Kept so both dismiss paths can stop it; null before the view is created and after a
     * dismissal.
     */
    private var animation: Animation? = null

    override fun dismiss() {
        try {
            // The animation is cancelled only if super.dismiss returns normally; if it throws, the
            // error is logged and the field keeps its value.
            super.dismiss()
            animation?.cancel()
            animation = null
        } catch (e: Throwable) {
            logError(e.message ?: "", e)
        }
    }

    override fun dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss()
            animation?.cancel()
            animation = null
        } catch (e: Throwable) {
            logError(e.message ?: "", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = dialog?.window
        // When a dialog window exists, it is made fullscreen and its decor padding is cleared so
        // the overlay can reach the screen edges.
        if (window != null) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.decorView.setPadding(0, 0, 0, 0)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            // The title feature must be requested before content is set, so it is done here rather
            // than in onStart.
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is fixed and no arguments are read, unlike dialogs built on
        // AbsDialogFragment.
        return inflater?.inflate(R.layout.compliance_loading_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.fixHoloThemeIssue()
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside touches cannot close the overlay; it goes away only through
        // dismiss or dismissAllowingStateLoss.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The MATCH_PARENT size and cutout mode written into lp take effect once lp is assigned
        // back to the window.
        val lp = dialog.window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialog = dialog
        if (dialog != null && dialog.window != null) {
            val dialogWindow = dialog.window
            val decorView = dialogWindow?.decorView
            // Short-edges cutout mode exists only from API 28, so lets the overlay cover a display
            // cutout only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                dialogWindow?.attributes = lp
            }
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // Assigning lp applies the MATCH_PARENT size on every version, including those below API
        // 28 where the earlier assignment was skipped.
        this.dialog.window?.attributes = lp
        this.dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (view == null) {
            return
        }
        val ivLoading = view.findViewById<ImageView>(R.id.iv_toast_loading)
        val flLoading = view.findViewById<FrameLayout>(R.id.fl_toast_loading)
        flLoading.visible()
        // The animation is loaded with the activity as context, and setting a LinearInterpolator
        // replaces whatever interpolator the resource defines, giving a constant rate.
        animation = AnimationUtils.loadAnimation(activity, R.anim.compliance_anim_loading)
        animation?.interpolator = LinearInterpolator()
        ivLoading.setImageResource(R.drawable.compliance_loading)
        ivLoading.startAnimation(animation)
    }
}
