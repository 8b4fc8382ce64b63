/*
 * Hosts a ContentFragment and uses the title in the launching intent to decide the chrome. With a
 * title, the activity shows the toolbar with the translated title. Without one, it hides the
 * action bar so the content fills the screen.
 */
package uk.co.lanbetro.gpstour.ui.content

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import uk.co.lanbetro.gpstour.R
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.ui.base.BaseFragmentActivity

class ContentActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment {
        // No content, gallery or title is passed, so create() yields an empty arguments bundle.
        return ContentFragment.create(null, null, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById(R.id.toolbar))

        val title = intent.getStringExtra(ContentFragment.ARG_TITLE)
        // Null means show full screen
        if (title != null) {
            findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
            supportActionBar?.title = Localiser.translate(title)
        } else {
            supportActionBar?.hide()
        }
    }

}
