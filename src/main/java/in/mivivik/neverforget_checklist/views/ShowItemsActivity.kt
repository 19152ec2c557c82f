/*
 * Shows the items of one checklist, chosen by the listId and listName extras of the starting
 * intent, and lets the user add, check, swipe-delete with undo, and share them. All data goes
 * through MainViewModel. The LiveData from getAllItems feeds the adapter. Each edit (the adapter's
 * check callback, the add dialog, the swipe and the undo) calls updateItem, insertItem or
 * deleteItem, and the observer then delivers the new list. The share menu reads the same LiveData
 * once and turns it into plain text.
 */
package `in`.mivivik.neverforget_checklist.views

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.CheckHandler
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.ItemsAdapter
import `in`.mivivik.neverforget_checklist.models.CheckListItem
import `in`.mivivik.neverforget_checklist.viewmodels.MainViewModel

import kotlinx.android.synthetic.main.activity_show_items.*

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class ShowItemsActivity : AppCompatActivity() {

    private lateinit var mainViewModel: MainViewModel

    private var listId = 0
    private lateinit var listName: String

    private lateinit var itemsAdapter: ItemsAdapter

    // Heavy check mark and heavy multiplication x, used in the shared text
    private val trueUnicode = 10004
    private val falseUnicode = 10006

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_items)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a listId extra the id falls back to 0. The !! on the next line makes a missing
        // listName extra throw here, before any view is filled.
        listId = intent.getIntExtra("listId", 0)
        listName = intent.getStringExtra("listName")!!

        nameText.text = listName

        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // Checking a box hands the changed item to the view model to store. The adapter is also
        // told to redraw at once, without waiting for the observer.
        itemsAdapter = ItemsAdapter(this, object : CheckHandler {
            override fun onChecked(checkListItem: CheckListItem) {
                mainViewModel.updateItem(checkListItem)
                itemsAdapter.notifyDataSetChanged()
            }
        })

        itemsList.layoutManager = LinearLayoutManager(this)
        itemsList.itemAnimator = DefaultItemAnimator()
        itemsList.adapter = itemsAdapter

        // Each emission replaces the adapter's list. Any empty emission, whether for a new list or
        // after the last item is deleted, starts the tap-target tutorial on the add button again.
        mainViewModel.getAllItems(listId).observe(this, Observer {
            itemsAdapter.submitList(it)
            if (it.isEmpty()) {
                showTutorial()
            }
        })

        addItem.setOnClickListener {
            addItemFunction()
        }


        // Swipe left only. The drag flags are 0 and onMove returns false, so items cannot be
        // reordered.
        val itemTouchCallback = object :
            ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The add button stays hidden while the undo Snackbar is up. It comes back when
                // Undo is pressed, or when the Snackbar is dismissed in any other way.
                addItem.visibility = View.INVISIBLE
                // The item is taken from the adapter before it is deleted, so Undo can reinsert
                // the same object with its id and checked state.
                val deletedItem = itemsAdapter.getItemAt(viewHolder.adapterPosition)!!
                mainViewModel.deleteItem(deletedItem)
                Snackbar.make(mainLayout, "Item deleted", Snackbar.LENGTH_LONG)
                    .setAction("Undo") {
                        mainViewModel.insertItem(deletedItem)
                        itemsAdapter.notifyDataSetChanged()
                        addItem.visibility = View.VISIBLE
                    }.addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            // The Undo action already restores the button itself. Only the other
                            // dismiss events (timeout, swipe, replacement) restore it here.
                            if (event != DISMISS_EVENT_ACTION)
                                addItem.visibility = View.VISIBLE
                        }
                    }).show()

            }
        }

        val itemTouchHelper = ItemTouchHelper(itemTouchCallback)
        itemTouchHelper.attachToRecyclerView(itemsList)

        // The overflow view opens a popup with the share menu. Every click is reported as handled,
        // including items other than share.
        moreView.setOnClickListener {
            val popup = PopupMenu(this, moreView)
            val inflater = popup.menuInflater
            inflater.inflate(R.menu.menu_share, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.share) {
                    shareFunction()
                }


                return@setOnMenuItemClickListener true
            }
            popup.show()
        }
    }

    /**
     * Opens a title-less dialog that reuses the add-name layout, with item texts set in place of
     * the layout's own.
     */
    private fun addItemFunction() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_name)
        dialog.findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.item_title)
        dialog.findViewById<TextView>(R.id.nameText).hint = resources.getString(R.string.new_item)
        dialog.show()

        dialog.findViewById<Button>(R.id.createButton).setOnClickListener {
            // An empty name leaves the dialog open and puts an error on the field. A non-empty one
            // is stored as a new unchecked item of this list, with id 0 and checked held as the
            // string false, the same string form the share text compares against.
            if (!TextUtils.isEmpty(dialog.findViewById<TextView>(R.id.nameText).text)) {
                mainViewModel.insertItem(
                    CheckListItem(
                        0,
                        dialog.findViewById<TextView>(R.id.nameText).text.toString(),
                        "false",
                        listId
                    )
                )
                dialog.cancel()
                itemsAdapter.notifyDataSetChanged()
                Snackbar.make(mainLayout, "New item created", Snackbar.LENGTH_SHORT).show()
            } else {
                dialog.findViewById<TextView>(R.id.nameText).error = "Name cannot be empty"
            }
        }
    }

    /**
     * Builds a String from one code point. Character.toChars returns a surrogate pair for code
     * points above the Basic Multilingual Plane, so those work too.
     */
    private fun makeUnicode(unicode: Int): String {
        return String(Character.toChars(unicode))
    }

    /**
     * Asks for the list's LiveData and builds the share text from the first list it delivers.
     */
    private fun shareFunction() {
        val items = mainViewModel.getAllItems(listId)
        items.observe(this, Observer { mainList ->
            // One share takes the list once: later changes to it start no new share.
            items.removeObservers(this)
            var result = ""
            if (mainList.isEmpty()) {
                Snackbar.make(mainLayout, "List is empty", Snackbar.LENGTH_SHORT).show()
                return@Observer
            }
            // Each item gives one line: its name, a space, then the check mark if checked is the
            // string true, and the cross for any other value.
            mainList.forEach {
                result += "${it.name} ${if (it.checked == "true") makeUnicode(trueUnicode) else makeUnicode(
                    falseUnicode
                )}\n"
            }

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                // Every line ends in a newline, so dropping the last character removes only the
                // trailing one. For items A (checked) and B (unchecked), the text is line A, then
                // line B, with nothing after B. The empty case returned earlier, so result here is
                // never empty.
                putExtra(Intent.EXTRA_TEXT, result.substring(0, result.length - 1))
                type = "text/plain"
            }
            // The intent is started directly as ACTION_SEND, without a chooser.
            startActivity(sendIntent)
        })

    }

    private fun showTutorial() {
        MaterialTapTargetPrompt.Builder(this)
            .setTarget(addItem)
            .setBackgroundColour(ContextCompat.getColor(this, R.color.old_orange))
            .setPrimaryText("Add new List Item")
            .setSecondaryText("Tap on the + button to add your first item to the list")
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts as back, which finishes the activity with its exit
            // transition.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        finishAfterTransition()
    }
}
