/*
 * Displays a page of HTML in a WebView, optionally with an in-layout title bar and an image
 * gallery, and takes all page data from fragment arguments. The companion's createBundle variants
 * build those arguments from content items, gallery entries and a title, either directly or by
 * reading a stored page from its bundle folder. setupContentLayout binds the views, oneTimeSetup
 * reads the arguments to load the HTML and configure the title bar and gallery, and
 * whenEverythingIsReady adjusts the settings button once the tours service is available. Tapping a
 * gallery image opens the gallery in GalleryActivity at that position.
 */
package uk.co.lanbetro.gpstour.ui.content

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.veinhorn.scrollgalleryview.ScrollGalleryView
import uk.co.lanbetro.gpstour.R
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.model.BundleManager
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.Page
import uk.co.lanbetro.gpstour.model.UrlTextResponse
import uk.co.lanbetro.gpstour.service.ToursServiceInterface
import uk.co.lanbetro.gpstour.ui.base.BaseFragment
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment
import uk.co.lanbetro.gpstour.webservice.ResourceManager

/**
 * Shows HTML content in a web view, with an optional title bar and image gallery.
 */
class ContentFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.fragment_content

    private lateinit var titleTextView: TextView
    private lateinit var titleDivider: View
    private lateinit var titleBar: LinearLayout
    private lateinit var gallery : ScrollGalleryView
    private lateinit var webView: WebView
    private lateinit var settingsButton: ImageButton

    /**
     * The lateinit fields are assigned here and read by oneTimeSetup and whenEverythingIsReady, so
     * neither of those may run before this method.
     */
    override fun setupContentLayout(contentView: View?) {
        webView = contentView!!.findViewById(R.id.webView)
        gallery = contentView.findViewById(R.id.gallery)
        settingsButton = contentView.findViewById(R.id.settingsButton)
        settingsButton.setOnClickListener {
            showSettingsMenu()
        }
        titleBar = contentView.findViewById(R.id.titleBar)
        titleTextView = contentView.findViewById(R.id.title)
        titleDivider = contentView.findViewById(R.id.titleBarDivider)
    }

    override fun oneTimeSetup() {

        val bundledTourId = arguments?.getString(ARG_BUNDLED_TOUR_ID)

        val baseURL: String = bundledTourId?.let {
            "file:///android_asset/${bundledTourId}"
        } ?: "file:///" + ResourceManager(webView.context).resourcesPath(webView.context)

        // View.FOCUSABLE and this setFocusable overload exist only from API 26, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webView.setFocusable(View.FOCUSABLE)

        // A missing flag counts as false, so the title bar and its divider are hidden unless the
        // flag was set explicitly.
        if (arguments?.getBoolean(ARG_SHOW_FAKE_TITLE_BAR) == true) {
            arguments?.getString(ARG_TITLE)?.let {
                titleTextView.text = Localiser.translate(it)
            }
        } else {
            titleBar.visibility = View.GONE
            titleDivider.visibility = View.GONE
        }

        val htmlString = arguments?.getString(ARG_HTML)
        // When there is no HTML argument, for example because create() was given null content, the
        // bundled info page from the assets is loaded instead.
        if (htmlString != null) {
            webView.loadDataWithBaseURL(
                baseURL,
                htmlString,
                "text/html",
                "utf-8",
                null
            )
        } else {
            webView.loadUrl("file:///android_asset/info/index.html")
        }


        // The gallery is hidden when the list is absent or empty, or when
        // GalleryFragment.setupGallery returns null.
        val filePathList = arguments?.getStringArrayList(ARG_GALLERY)
        if (filePathList != null) {
            if (filePathList.size == 0) {
                gallery.visibility = View.GONE
            } else {
                gallery.visibility = View.VISIBLE
                GalleryFragment.setupGallery(gallery, childFragmentManager, false, arguments)?.let {

                    it.addOnImageClickListener { position ->
                        context?.let { context ->
                            val intent = Intent(context, GalleryActivity::class.java)
                            val captions = arguments?.getStringArrayList(GalleryFragment.ARG_GALLERY_CAPTIONS)
                            // URLs and captions are paired by index, and getOrNull gives a null
                            // caption for any index past the end of the caption list.
                            val urlTextResponseList = filePathList.mapIndexed { index, it ->
                                UrlTextResponse(it, captions?.getOrNull(index))
                            }
                            intent.putExtras(
                                GalleryFragment.createBundle(
                                    urlTextResponseList,
                                    position
                                )
                            )
                            activity?.let {
                                // Nothing is started from an activity that is already finishing.
                                if (!it.isFinishing) {
                                    // Show gallery in a new activity.
                                    it.startActivity(intent)
                                }
                            }
                        }
                    }
                } ?: run {
                    // The gallery could not be set up
                    gallery.visibility = View.GONE
                }
            }
        } else {
            gallery.visibility = View.GONE
        }
    }

    override fun whenEverythingIsReady(toursService: ToursServiceInterface?) {
        // The !! throws a NullPointerException if no service is supplied. In diagnostics mode, the
        // button is left as the layout defines it.
        if (!toursService!!.isDiagnosticsEnabled) {
            // If we have access to the cloud API, give a refresh icon to force an update
            // fetch.  Otherwise hide the entire settings button.
            if (toursService.appConfiguration.apiApp != null) {
                settingsButton.setImageResource(R.drawable.tours_update_content)
            } else {
                settingsButton.visibility = View.INVISIBLE
            }
        }
    }

    companion object {

        const val ARG_BUNDLED_TOUR_ID = "bundled_tour_id"
        const val ARG_TITLE = "title"
        const val ARG_GALLERY = "gallery"
        const val ARG_HTML = "html"
        const val ARG_SHOW_FAKE_TITLE_BAR = "show_fake_title_bar"

        /**
         * The returned fragment carries the arguments from createBundle. The gallery list is only
         * read, never modified.
         */
        fun create(
            content: List<ContentItem>?,
            gallery: MutableList<UrlTextResponse>?,
            title: String?,
            bundledTourId: String? = null
        ): Fragment {
            val fragment = ContentFragment()
            val args = createBundle(content, gallery, title, bundledTourId)
            fragment.arguments = args
            return fragment
        }

        /**
         * [bundledTourId] is used to know what assets to fetch
         */

        fun createBundle(
            content: List<ContentItem>?,
            gallery: List<UrlTextResponse>?,
            title: String?,
            bundledTourId: String? = null
        ): Bundle {
            val args = Bundle()
            if (content != null) {
                // Each content item is added to a ContentHtmlBuilder, and the built result is
                // stored as a single HTML string.
                val contentHtml = ContentHtmlBuilder().apply {
                    add(content)
                }.build()
                args.putString(ARG_HTML, contentHtml)
            }
            if (gallery != null) {
                // Null URLs and null texts are dropped from their own lists independently, so the
                // two lists can differ in length. For example, three entries with one null text
                // give three URLs and two captions.
                val galleryUrls = gallery.mapNotNull {
                    it.url
                }.toMutableList()
                // The list is wrapped in an ArrayList because putStringArrayList requires that
                // type.
                args.putStringArrayList(ARG_GALLERY, ArrayList(galleryUrls))

                val captions = gallery.mapNotNull {
                    it.text
                }.toMutableList()
                args.putStringArrayList(GalleryFragment.ARG_GALLERY_CAPTIONS, ArrayList(captions))
            }

            // Absent values add no key, so oneTimeSetup reads them back as null.
            bundledTourId?.also {
                args.putString(ARG_BUNDLED_TOUR_ID, it)
            }

            title?.also {
                args.putString(ARG_TITLE, it)
            }
            return args
        }

        /**
         * Builds the arguments for the page stored in the bundle [pageBundleId], or null if the
         * page could not be read.
         */
        fun createBundle(context: Context, pageBundleId: String): Bundle? {
            // There are three outcomes. A missing folder gives an empty bundle, which later shows
            // the info page with no gallery and no title bar. If Page.readFromBundlePath returns
            // null, the result is null. Otherwise the bundle holds the page's content, gallery and
            // name, with no tour id, so the base URL comes from ResourceManager.
            val bundleManager = BundleManager()
            val bundleStorageFolder = bundleManager.folderPath(context, pageBundleId)

            if (!bundleStorageFolder.exists()) {
                // No bundle folder, so create a new, empty bundle to display instead.
                return Bundle()
            } else {
                val page = Page.readFromBundlePath(context, bundleStorageFolder)

                return page?.let {
                    createBundle(it.content, it.gallery, it.name)
                }
            }
        }
    }
}
