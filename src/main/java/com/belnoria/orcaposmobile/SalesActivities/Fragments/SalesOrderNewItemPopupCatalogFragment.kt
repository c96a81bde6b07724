/*
 * Shows a dialog with a horizontal list of the new items read from the local database. Each row
 * shows a product image from app storage, or a placeholder, and the item's description.
 * onCreateView reads the items once, hands them to the inner NewItemAdapter and attaches the
 * SnapToBlock helper to the list. The adapter keeps the list it was given and builds rows from it.
 * Each view holder looks up the item's image file at bind time.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.ItemModel.Item
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SnapToBlock
import java.io.File

class SalesOrderNewItemPopupCatalogFragment : DialogFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var newItemRecyclerView: RecyclerView
    private lateinit var newItemAdapter: NewItemAdapter
    private lateinit var recyclerManager: RecyclerView.LayoutManager

    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    val snapToBlock = SnapToBlock(1)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sales_order_new_item_popup_fragment_layout, container, false)
        // The items are read only here, so the list shows what was in the database when the view
        // was created and is not refreshed while the dialog is open.
        val allNewItems = globalVariables.itemDatabaseController.readNewItemData(dbHelper.database)
        newItemAdapter = NewItemAdapter(allNewItems)
        recyclerManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        newItemRecyclerView = view.findViewById(R.id.recyclerViewNewItemCatalog)
        // Tells the RecyclerView that adapter content changes will not change its own size, so it
        // can skip a full relayout for them.
        newItemRecyclerView.setHasFixedSize(true)
        newItemRecyclerView.layoutManager = recyclerManager
        newItemRecyclerView.adapter = newItemAdapter
        snapToBlock.attachToRecyclerView(newItemRecyclerView)

        // The dialog's content is not set yet during onCreateView, so the title feature can still
        // be requested here. The !! throws if the fragment is used without a dialog.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return view
    }

    override fun onDetach() {
        super.onDetach()

    }

    inner class NewItemAdapter(allNewItems:ArrayList<Item?>) :
        RecyclerView.Adapter<NewItemAdapter.NewItemViewHolder>() {

        var newItems:ArrayList<Item?> = allNewItems

        inner class NewItemViewHolder(newItemRow: View) : RecyclerView.ViewHolder(newItemRow) {
            var image = newItemRow.findViewById(R.id.imageViewNewItemPopupRow) as ImageView
            var description =
                newItemRow.findViewById(R.id.textViewNewItemPopupRow) as TextView

            /**
             * The item must not be null, because the !! throws on a null entry. For example,
             * itemNo "A100" resolves to Products/A100.jpg under the app's files directory.
             */
            fun setData(item: Item?, position: Int) {
                // Product images are stored as <itemNo>.jpg in the app's "Products" folder
                val file = File(
                    File(context?.filesDir, "Products"),
                    item!!.itemNo + ".jpg"
                )
                // Both branches set the image because holders are recycled. Without the
                // placeholder branch, a row could keep the previous item's picture.
                if (!file.exists()){
                    image.setImageResource(R.drawable.no_image)
                }else{
                    image.setImageBitmap(BitmapFactory.decodeFile(file.path))
                }
                description.text = "${item.description}"
            }
        }

        override fun getItemCount(): Int {
            // An empty list from the database gives a dialog with no rows.
            return newItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.sales_order_new_item_popup_row, parent, false)
            return NewItemViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: NewItemViewHolder,
            position: Int
        ) {
            holder.setData(newItems.get(position), position)
        }
    }
}
