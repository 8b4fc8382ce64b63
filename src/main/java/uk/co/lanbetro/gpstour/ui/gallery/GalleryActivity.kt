/*
 * Hosts the gallery screen by giving the base activity a GalleryFragment created with no
 * arguments.
 */
package uk.co.lanbetro.gpstour.ui.gallery

import androidx.fragment.app.Fragment
import uk.co.lanbetro.gpstour.ui.base.BaseFragmentActivity

class GalleryActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment {
        return GalleryFragment.create()
    }

}
