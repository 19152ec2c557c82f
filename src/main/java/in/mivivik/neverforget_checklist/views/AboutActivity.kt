/*
 * Shows a static About screen whose toolbar serves as the action bar with an Up arrow, and whose
 * Up press takes the same path as the Back key, so leaving the screen starts no new activity.
 */
package `in`.mivivik.neverforget_checklist.views

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import `in`.mivivik.neverforget_checklist.R

import kotlinx.android.synthetic.main.activity_about.*

/**
 * Shows the app's name and what it does. The toolbar's Up arrow goes back.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // supportActionBar refers to this toolbar only after this call, so the Up arrow set next
        // appears on it.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up is handled as Back, which finishes this screen.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
