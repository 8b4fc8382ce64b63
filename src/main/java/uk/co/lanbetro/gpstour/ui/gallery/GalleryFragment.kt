/*
 * Shows a swipeable image gallery whose image URLs, captions and start position travel in a
 * fragment Bundle. createBundle packs that data and create attaches it to a new fragment. When the
 * base fragment lays out its content view, setupGallery reads the Bundle back and builds the
 * ScrollGalleryView, using local copies of images where they exist. Captions are translated and
 * exposed to accessibility services as text on the gallery view.
 */
package uk.co.lanbetro.gpstour.ui.gallery

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.veinhorn.scrollgalleryview.ScrollGalleryView
import com.veinhorn.scrollgalleryview.builder.GallerySettings
import com.veinhorn.scrollgalleryview.loader.picasso.dsl.DSL
import uk.co.lanbetro.gpstour.R
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.model.UrlTextResponse
import uk.co.lanbetro.gpstour.service.ToursServiceInterface
import uk.co.lanbetro.gpstour.ui.base.BaseFragment
import uk.co.lanbetro.gpstour.webservice.ResourceManager

class GalleryFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.fragment_gallery

    override fun oneTimeSetup() {

    }

    /**
     * Zoom is off here, and the child fragment manager feeds the gallery settings. A missing view
     * or gallery id skips setup entirely.
     */
    override fun setupContentLayout(contentView: View?) {
        contentView?.run {
            findViewById<ScrollGalleryView>(R.id.gallery)?.run {
                setupGallery(this, childFragmentManager, false, arguments)
            }
        }
    }

    override fun whenEverythingIsReady(toursService: ToursServiceInterface?) {

    }

    companion object {
        const val ARG_GALLERY = "gallery"
        const val ARG_GALLERY_CAPTIONS = "captions"
        const val ARG_START_INDEX = "start_index"

        fun create(): Fragment = GalleryFragment()
        fun create(gallery: List<UrlTextResponse>, startIndex: Int = 0): Fragment = GalleryFragment().apply {
            arguments = createBundle(gallery, startIndex)
        }

        /**
         * URLs and captions are filtered separately by mapNotNull, so their positions can drift
         * apart. For example, [(a,x),(null,y),(c,null)] stores URLs [a,c] and captions [x,y].
         */
        fun createBundle(gallery: List<UrlTextResponse>, startIndex: Int = 0) = Bundle().apply {
            putStringArrayList(ARG_GALLERY, ArrayList(gallery.mapNotNull { it.url }))
            putStringArrayList(ARG_GALLERY_CAPTIONS, ArrayList(gallery.mapNotNull { it.text }))
            putInt(ARG_START_INDEX, startIndex)
        }

        fun setupGallery(
            scrollGalleryView: ScrollGalleryView,
            fragmentManager: FragmentManager,
            allowZoom: Boolean,
            arguments: Bundle?
        ): ScrollGalleryView? {
            // Returns null when there are no arguments or no URL list. Inside run the receiver is
            // the URL list, which is what forEach below walks.
            return arguments?.getStringArrayList(ARG_GALLERY)?.run {
                // A missing caption list becomes empty, which disables the accessibility text
                // added below.
                val capts = (arguments.getStringArrayList(ARG_GALLERY_CAPTIONS)
                    ?: listOf()).map { Localiser.translate(it) }.toList()
                // getInt gives 0 when the key is absent, so the first image is shown.
                val startIndex = arguments.getInt(ARG_START_INDEX)
                val galleryBuilder = ScrollGalleryView
                        .from(scrollGalleryView)
                        .settings(GallerySettings
                            .from(fragmentManager)
                            .thumbnailSize(100)
                            .enableZoom(allowZoom)
                            .build()
                        )
                val resourceManager = ResourceManager(scrollGalleryView.context)
                // Prefer a locally stored copy of the image when one exists
                forEach {
                    scrollGalleryView.context.run {
                        val localFile = resourceManager.localFile(this, it)
                        if (localFile.exists()) {
                            galleryBuilder.add(DSL.image("file://${localFile.absolutePath}"))
                        } else {
                            galleryBuilder.add(DSL.image(it))
                        }
                    }
                }
                val gallery = galleryBuilder.build()
                // The start index and hidden thumbnails are applied to the built gallery, not the
                // builder.
                gallery.currentItem = startIndex
                gallery.withHiddenThumbnails(true)
                // The View.FOCUSABLE constant and the int focusable setter only exist from API 26,
                // hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    gallery.focusable = View.FOCUSABLE
                }
                // Every caption, joined by newlines, is attached to both events and node info, so
                // a screen reader hears all captions rather than only the current image's.
                ViewCompat.setAccessibilityDelegate(gallery, object : AccessibilityDelegateCompat() {
                    override fun onPopulateAccessibilityEvent(host: View?, event: AccessibilityEvent?) {
                        super.onPopulateAccessibilityEvent(host, event)
                        if (capts.isNotEmpty()) {
                            event?.text?.add(capts.joinToString("\n"))
                        }
                    }

                    // Only forwards to the default behaviour.
                    override fun onInitializeAccessibilityEvent(host: View?, event: AccessibilityEvent?) {
                        super.onInitializeAccessibilityEvent(host, event)
                    }

                    override fun onInitializeAccessibilityNodeInfo(
                        host: View?,
                        info: AccessibilityNodeInfoCompat?
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        if (capts.isNotEmpty()) {
                            info?.text = capts.joinToString("\n")
                        }
                    }

                })
                // The gallery is the last expression of run, so it becomes setupGallery's result.
                gallery
            }
        }
    }

}
