/*
 * Shows the user's checklists in a RecyclerView fed by MainViewModel's LiveData, and turns row
 * actions from NamesAdapter into dialogs, deletions with undo, permission checks and alarms. Two
 * handler objects built in onCreate carry those actions back into the activity. A location
 * reminder passes through a TedPermission check before SetLocationReminderActivity opens, so the
 * chosen list's id and name wait in fields until the grant callback reads them. A time reminder is
 * inserted first, and only once its row id comes back is an AlarmManager broadcast scheduled.
 * First-run prompts are gated by flags in two separate SharedPreferences files.
 */
package `in`.mivivik.neverforget_checklist.views

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.ListUpdateHandler
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.NamesAdapter
import `in`.mivivik.neverforget_checklist.adapters_and_interfaces.ReminderHandler
import `in`.mivivik.neverforget_checklist.models.CheckListName
import `in`.mivivik.neverforget_checklist.models.Reminder
import `in`.mivivik.neverforget_checklist.receivers_and_activities.TimeReminderReceiver
import `in`.mivivik.neverforget_checklist.viewmodels.LocationReminderViewModel
import `in`.mivivik.neverforget_checklist.viewmodels.MainViewModel
import `in`.mivivik.neverforget_checklist.viewmodels.ReminderViewModel
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal

class MainActivity : AppCompatActivity() {

    private lateinit var mainViewModel: MainViewModel
    private lateinit var reminderViewModel: ReminderViewModel
    private lateinit var locationReminderViewModel: LocationReminderViewModel
    /**
     * Written by onLocationSelected just before the permission check starts, so permissionListener
     * opens the reminder screen for the list the user picked and not an earlier one.
     */
    private var listId: Int = 0
    private lateinit var name: String
    /**
     * Set to the activity itself at the start of onCreate; every helper and handler below reads
     * it, so none of them may run before that assignment.
     */
    private lateinit var context: Context
    private lateinit var namesAdapter: NamesAdapter
    /**
     * Both location permissions are requested in one TedPermission call, spread into
     * setPermissions with the * operator.
     */
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private val SETTINGS_REQUEST_CODE = 21

    private val PERMISSION_FULL_STRING =
        "You should enable Location Permission to set the Location Reminder"


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Coming back with this request code runs the permission check again, so a permission
        // granted in system settings leads straight on to the location reminder screen.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            checkPermissionFunction()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.reminderSettings -> {
                val intent = Intent(context, AllRemindersActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.aboutSettings -> {
                val intent = Intent(context, AboutActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.rateAndReview -> {
                //Open the app's Google Play Store page, falling back to the web page
                val appPackageName: String = packageName
                // If no installed app handles the market: scheme, startActivity throws and the
                // catch opens the same store details page over https instead.
                try {
                    val myAppLinkToMarket =
                        Uri.parse("market://details?id=$appPackageName")
                    startActivity(Intent(Intent.ACTION_VIEW, myAppLinkToMarket))
                } catch (anfe: Exception) {
                    val myAppLinkToWeb =
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    startActivity(Intent(Intent.ACTION_VIEW, myAppLinkToWeb))
                }
                return super.onOptionsItemSelected(item)
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the shared name dialog for a new list. A blank name keeps the dialog open and marks
     * the field with an error; a filled one is saved and the dialog closes.
     */
    private fun addNameFunction() {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_name)
        dialog.show()

        dialog.findViewById<Button>(R.id.createButton).setOnClickListener {
            // TextUtils.isEmpty only tests for zero length, so a name made only of spaces passes
            // this check and is saved.
            if (!TextUtils.isEmpty(dialog.findViewById<EditText>(R.id.nameText).text)) {
                mainViewModel.setNewListName(0, dialog.findViewById<EditText>(R.id.nameText).text.toString())
                dialog.cancel()
                namesAdapter.notifyDataSetChanged()
                Snackbar.make(mainLayout, "List added successfully", Snackbar.LENGTH_SHORT).show()

            } else {
                dialog.findViewById<EditText>(R.id.nameText).error = "Name cannot be empty"
            }
        }


    }

    private fun addNewListTutorial() {
        MaterialTapTargetPrompt.Builder(this)
                .setTarget(findViewById<FloatingActionButton>(R.id.addButton))
                .setBackgroundColour(ContextCompat.getColor(context, R.color.old_orange))
                .setPrimaryText("Create New List")
                .setSecondaryText("Tap the + button to create your first list")
                .show()
    }

    /**
     * On a grant TedPermission calls permissionListener; on a denial it shows
     * PERMISSION_FULL_STRING itself, and the listener then does nothing more.
     */
    private fun checkPermissionFunction() {
        TedPermission.with(context)
            .setPermissionListener(permissionListener)
            .setDeniedMessage(PERMISSION_FULL_STRING)
            .setPermissions(*locationPermissions)
            .check()
    }


    private val permissionListener = object : PermissionListener {
        override fun onPermissionGranted() {
            // Carries listId and name as the "id" and "name" extras, which is how
            // SetLocationReminderActivity learns which list the reminder belongs to.
            val intent = Intent(context, SetLocationReminderActivity::class.java)
            intent.putExtra("id", listId)
            intent.putExtra("name", name)

            context.startActivity(intent)
        }

        override fun onPermissionDenied(deniedPermissions: List<String>) {
            return
        }
    }


    private var nameList: MutableList<CheckListName> = mutableListOf()

    /**
     * The prompt marks the tutorial as seen only when the user taps the highlighted list.
     * Dismissing it any other way leaves the flag unset, so it appears again whenever the list
     * count is exactly one.
     */
    private fun clickFirstListItem() {
        MaterialTapTargetPrompt.Builder(this)
                .setTarget(findViewById<RecyclerView>(R.id.listRecyclerView))
                .setBackgroundColour(ContextCompat.getColor(context, R.color.old_orange))
                .setPrimaryText("Select List")
                .setSecondaryText("Tap on the list to view or modify the list")
                .setPromptBackground(RectanglePromptBackground())
                .setPromptFocal(RectanglePromptFocal())
                .setPromptStateChangeListener(MaterialTapTargetPrompt.PromptStateChangeListener{
                    _, state ->
                    when(state){
                        MaterialTapTargetPrompt.STATE_FOCAL_PRESSED -> {
                            setPreference()
                        }
                    }
                })
                .show()
    }


    /**
     * The seen flag is stored as a string. getPreference returns PREFS_DEFAULT until setPreference
     * runs, so comparing against PREFS_TRUE stays false until then.
     */
    private val PREFS_NAME = "NFpreference"
    private val PREFS_KEY = "firstListTutorial"
    private val PREFS_DEFAULT = "defaultValue"
    private val PREFS_TRUE = "true"

    private fun getPreference(): String? {
        val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getString(PREFS_KEY, PREFS_DEFAULT)
    }

    /**
     * commit writes to disk synchronously and returns whether the write succeeded; the caller in
     * clickFirstListItem ignores that result.
     */
    private fun setPreference(): Boolean{
        val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(PREFS_KEY, PREFS_TRUE)

        return editor.commit()
    }


    /**
     * Uses its own "MyPrefs" file and boolean "opened" flag, separate from the list tutorial. The
     * flag is set right after the prompt is shown, whether or not the user interacts with it, so
     * the prompt appears only once.
     */
    private fun showTutorial() {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("opened", false)) {
            val tapTargetPromptBuilder = MaterialTapTargetPrompt.Builder(this)
                    .setBackgroundColour(ContextCompat.getColor(context, R.color.old_orange))
                    .setPrimaryText("Reminders")
                    .setSecondaryText("Tap here to see the list of reminders you set")

            // Target the last item of the toolbar's action menu
            val child = toolbar.getChildAt(1)
            // The toolbar's second child is expected to be its action menu view. Its last child is
            // the rightmost action item, which the prompt then highlights.
            if (child is ActionMenuView) {
                tapTargetPromptBuilder.setTarget(child.getChildAt(child.childCount - 1))
            } else {
                println("Error")
            }
            tapTargetPromptBuilder.show()

            val editor = prefs.edit()
            editor.putBoolean("opened", true)
            editor.apply()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        context = this

        setSupportActionBar(toolbar)

        // Both reminder notifications post to this channel; Android 8 and later show nothing
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so calling this on
            // every launch keeps any settings the user changed.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("AllNotifications", "Reminders", NotificationManager.IMPORTANCE_HIGH))
        }


        /*
        * Get the ViewModels*/
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // ViewModelProvider(this) scopes each ViewModel to this activity, so all three survive
        // configuration changes along with their LiveData.
        reminderViewModel = ViewModelProvider(this).get(ReminderViewModel::class.java)
        locationReminderViewModel =
            ViewModelProvider(this).get(LocationReminderViewModel::class.java)


        /*
        * Setup the handlers of the adapter*/
        val listUpdateHandler = object : ListUpdateHandler {
            override fun onLocationSelected(id: Int, name: String) {
                listId = id
                this@MainActivity.name = name
                checkPermissionFunction()
            }

            override fun onNameDeleted(checkListName: CheckListName, position: Int) {

                // The add button stays hidden while the undo snackbar is up. Either the Undo
                // action or the dismissal callback makes it visible again.
                addButton.visibility = View.INVISIBLE
                /*Delete the list name*/

                mainViewModel.deleteListNameItem(checkListName)
                Snackbar.make(mainLayout, "Item deleted", Snackbar.LENGTH_LONG).setAction("Undo") {
                    // Re-inserting with the original id keeps the list's items and reminders
                    // linked to it, since those rows were left untouched and are keyed by that id.
                    mainViewModel.setNewListName(checkListName.id, checkListName.name)
                    namesAdapter.notifyDataSetChanged()
                    addButton.visibility = View.VISIBLE
                }.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        // Every dismissal but Undo (timeout, swipe, or another snackbar taking
                        // its place) deletes the list's items, time reminders and location
                        // reminders. Undo leaves those rows in place, which is what lets it bring
                        // the list back with its contents.
                        if (event != DISMISS_EVENT_ACTION) {
                            mainViewModel.deleteParticularItems(checkListName.id)
                            reminderViewModel.deleteParticularReminders(checkListName.id)
                            locationReminderViewModel.deleteParticularLocationReminders(checkListName.id)
                            addButton.visibility = View.VISIBLE
                        }
                    }
                }).show()

            }

            override fun onNameUpdated(checkListName: CheckListName) {
                // Reuses the add-list layout, relabelled for updating and prefilled with the
                // current name. The update keeps checkListName.id, so only the name changes.
                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_add_name)

                dialog.findViewById<Toolbar>(R.id.toolbar).title =
                    context.resources.getString(R.string.update_list)
                dialog.findViewById<EditText>(R.id.nameText).hint =
                    context.resources.getString(R.string.new_name)
                dialog.findViewById<EditText>(R.id.nameText)
                    .setText(checkListName.name)
                dialog.findViewById<Button>(R.id.createButton).text =
                    context.resources.getString(R.string.update)

                dialog.show()

                dialog.findViewById<Button>(R.id.createButton).setOnClickListener {
                    if (!TextUtils.isEmpty(dialog.findViewById<EditText>(R.id.nameText).text)) {
                        mainViewModel.updateListNameItem(CheckListName(
                                checkListName.id,
                                dialog.findViewById<EditText>(R.id.nameText).text.toString()))
                        dialog.cancel()
                        namesAdapter.notifyDataSetChanged()
                        Snackbar.make(mainLayout, "List updated", Snackbar.LENGTH_SHORT).show()

                    } else {
                        dialog.findViewById<EditText>(R.id.nameText).error = "Name cannot be empty"
                    }
                }

            }

        }

        val reminderHandler = object : ReminderHandler {
            // insertReminder returns LiveData holding the new row id. The alarm is scheduled in
            // its observer, so the broadcast can carry that id as reminderAutoId.
            override fun onReminderSet(reminder: Reminder, calendar: Calendar) {
                // this takes the alarm to the reminder broadcast receiver
                // name, time, reminder id, autoID
                reminderViewModel.insertReminder(reminder)
                    .observe(this@MainActivity, Observer {

                        val intent = Intent(this@MainActivity, TimeReminderReceiver::class.java)
                        intent.putExtra("reminderAutoId", it.toInt())
                        intent.putExtra("listName", reminder.listName)
                        intent.putExtra("nameId", reminder.nameId)
                        intent.putExtra("date", reminder.date)
                        intent.putExtra("time", reminder.time)
                        intent.putExtra("reminderId", reminder.reminderId)


                        // With FLAG_UPDATE_CURRENT, a later reminder with the same reminderId
                        // reuses the same PendingIntent and replaces its extras. AlarmManager.set
                        // then cancels the earlier alarm for it. For example, two reminders both
                        // with id 5 leave only the second alarm.
                        val pendingIntent = PendingIntent.getBroadcast(
                            this@MainActivity,
                            reminder.reminderId.toInt(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // set alarm on the specific calendar time
                        val mAlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

                        // RTC_WAKEUP fires at wall-clock time and wakes the device. Since API 19,
                        // set is inexact, so the system may deliver the broadcast somewhat later
                        // than calendar.timeInMillis.
                        mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                        Snackbar.make(mainLayout, "Reminder set successfully", Snackbar.LENGTH_SHORT).show()

                        // Runs after every successful reminder, but its "opened" flag limits the
                        // prompt to the first one.
                        showTutorial()

                    })
            }

        }



        namesAdapter = NamesAdapter(context, listUpdateHandler, reminderHandler)


        /*Setup the recyclerview*/
        val recyclerView = findViewById<RecyclerView>(R.id.listRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.itemAnimator = DefaultItemAnimator()



        /*
        * Assign the adapter to the recyclerView*/
        recyclerView.adapter  = namesAdapter

        /*
        * Observe the live data for the lists added*/
        mainViewModel.getAllNames().observe(this, Observer {
            // Each emission replaces the whole list. The two tutorial checks below run again on
            // every emission, not just the first.
            nameList = it.toMutableList()
            namesAdapter.submitList(it)

            if (it.isEmpty()){
                // No flag guards this prompt, so it returns every time the list of names emits
                // empty.
                addNewListTutorial()
            }

            val firstListTutorial = getPreference()
            // The select-list prompt needs exactly one list and the unset flag. With two or more
            // lists it never appears, even if it was never seen.
            if (it.size == 1 && firstListTutorial!=PREFS_TRUE){
                clickFirstListItem()
            }


        })

        /*
        * Sets up the FAB to add a new list*/
        addButton.setOnClickListener {

                addNameFunction()
        }
    }


}
