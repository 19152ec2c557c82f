/*
 * Shows checklist items in a RecyclerView and reports each checkbox toggle to a CheckHandler. The
 * owner submits lists, and ITEM_UTIL diffs them so only changed rows rebind. On a tap the adapter
 * builds a fresh CheckListItem carrying the box's new state and hands it to the handler. It never
 * edits its own list, so the tick stays as tapped until a new list arrives.
 */
package `in`.mivivik.neverforget_checklist.adapters_and_interfaces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import `in`.mivivik.neverforget_checklist.R
import `in`.mivivik.neverforget_checklist.models.CheckListItem

class ItemsAdapter(private val context: Context, private val checkHandler: CheckHandler) :
    ListAdapter<CheckListItem, ItemsAdapter.ItemsAdapterViewHolder>(ITEM_UTIL) {

    /**
     * Row views are looked up once per holder, so binding only sets text, check state and
     * listeners.
     */
    class ItemsAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.itemLayout)
        val nameText: TextView = itemView.findViewById(R.id.nameText)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
    }

    companion object {
        /**
         * Same id means the same row, and contents also compare checked and name. So if id 5 goes
         * from "false" to "true", only that row rebinds instead of being replaced. A change to
         * nameId alone does not rebind a row.
         */
        val ITEM_UTIL = object : DiffUtil.ItemCallback<CheckListItem>() {
            override fun areItemsTheSame(oldItem: CheckListItem, newItem: CheckListItem): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: CheckListItem,
                newItem: CheckListItem
            ): Boolean {
                return oldItem.id == newItem.id && oldItem.checked == newItem.checked &&
                        oldItem.name == newItem.name
            }
        }
    }

    /**
     * Returns the item at position in the currently submitted list; the nullable type comes from
     * this signature, not from any check here.
     */
    fun getItemAt(position: Int): CheckListItem? {
        return getItem(position)
    }

    override fun onBindViewHolder(holder: ItemsAdapterViewHolder, position: Int) {
        holder.nameText.text = getItem(holder.adapterPosition).name
        // checked is held as text: only the exact string "true" ticks the box, and any other value
        // shows unchecked.
        holder.checkBox.isChecked = getItem(holder.adapterPosition).checked == "true"
        // Long press consumes the event and only points the user at swipe-to-delete.
        holder.itemLayout.setOnLongClickListener {
            Toast.makeText(context, "Swipe left to delete", Toast.LENGTH_SHORT).show()
            return@setOnLongClickListener true
        }
        // holder.adapterPosition is read at click time, so the report matches the item now in this
        // row rather than the one first bound. The box shows its new state at once, before any new
        // list is submitted. A row already on its way out has no position and reports nothing.
        holder.checkBox.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // isChecked already holds the state after the tap, so ticking sends "true" and
            // unticking sends "false"; id, name and nameId are copied unchanged.
            if ((it as CheckBox).isChecked) {
                checkHandler.onChecked(
                    CheckListItem(
                        getItem(holder.adapterPosition).id,
                        getItem(holder.adapterPosition).name,
                        "true",
                        getItem(holder.adapterPosition).nameId
                    )
                )
            }
            else
                checkHandler.onChecked(
                    CheckListItem(
                        getItem(holder.adapterPosition).id,
                        getItem(holder.adapterPosition).name,
                        "false",
                        getItem(holder.adapterPosition).nameId
                    )
                )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemsAdapterViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_items, parent, false)
        return ItemsAdapterViewHolder(view)
    }
}
