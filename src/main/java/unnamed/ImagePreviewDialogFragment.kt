/*
 * Shows one image full-screen on black, with zoom up to 5x and a close button in the top end
 * corner. newInstance stores the URL in the fragment arguments. onCreateDialog reads it back,
 * loads it into a PhotoView with Glide and builds the layout in code.
 */
package unnamed

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

class ImagePreviewDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(url: String): ImagePreviewDialogFragment {
            return ImagePreviewDialogFragment().apply {
                // Putting the URL in arguments lets it survive fragment recreation, unlike a
                // constructor parameter.
                arguments = Bundle().apply { putString("url", url) }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val container = FrameLayout(requireContext()).apply {
            setBackgroundColor(Color.BLACK)
        }

        val photoView = PhotoView(requireContext()).apply {
            maximumScale = 5.0f
            setBackgroundColor(Color.BLACK)
        }

        // A fragment made without newInstance gets null here.
        val uri = arguments?.getString("url")

        Glide.with(requireContext())
            .load(uri)
            .into(photoView)

        val closeButton = ImageView(requireContext()).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setColorFilter(Color.WHITE)
            setPadding(40, 40, 40, 40)
            setOnClickListener { dismiss() }
        }

        val photoParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        val closeParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 40
            marginEnd = 40
            // END rather than RIGHT, so the button moves to the left in right-to-left layouts.
            gravity = Gravity.END or Gravity.TOP
        }

        // The photo is added first, so the close button added after it draws on top.
        container.addView(photoView, photoParams)
        container.addView(closeButton, closeParams)

        dialog.setContentView(container)
        return dialog
    }
}
