/*
 * Binds a fixed list of NotificationItem into expandable rows, with at most one row open at a
 * time, tracked by expandedPosition. The first time the row whose trackId equals expandedTrackId
 * is bound, that row opens once. Each bind shows the title, the time, an HTML message with
 * clickable links, an unread dot from NotificationReadManager, and the image through Glide.
 * Tapping a header toggles its row, marks the item read, refreshes MainActivity's badge when the
 * context is MainActivity, and redraws every row.
 */
package com.example.luckybet777

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.luckybet777.utils.NotificationReadManager

/**
 * onImageClick receives the item's image URL, which is never empty.
 */
class NotificationAdapter(
    private val notifications: List<NotificationItem>,
    private val expandedTrackId: String? = null,
    private val onImageClick: (imageUrl: String) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    

    /**
     * RecyclerView.NO_POSITION means no row is expanded.
     */
    private var expandedPosition = RecyclerView.NO_POSITION
    /**
     * Makes the initial expansion happen once, so after the user collapses that row, later rebinds
     * do not reopen it.
     */
    private var initialExpandedDone = false // track karega ke expand pehli dafa hua ya nahi

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageLabel: TextView = view.findViewById(R.id.imageLabel)
        val timeText: TextView = view.findViewById(R.id.timeText)
        val expandableLayout: LinearLayout = view.findViewById(R.id.expandableLayout)
        val contentText: TextView = view.findViewById(R.id.contentText)
        val contentImage: ImageView = view.findViewById(R.id.contentImage)
        val headerLayout: LinearLayout = view.findViewById(R.id.headerLayout)
        val arrowIcon: ImageView = view.findViewById(R.id.arrowIcon)
        val unreadDot: ImageView = view.findViewById(R.id.unreadDot)

        /**
         * Loads the image and forwards taps on it to onImageClick when the item has an image;
         * onBindViewHolder calls this only for the expanded row.
         */
        fun bind(item: NotificationItem) {
            Glide.with(itemView.context)
                .load(item.image)
                .into(contentImage)

            contentImage.setOnClickListener {
                if (!item.image.isNullOrEmpty()) {
                    onImageClick(item.image)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = notifications[position]

        // Expand specific item when initially passed in
        if (!initialExpandedDone && expandedTrackId != null && item.trackId == expandedTrackId) {
            expandedPosition = position
            initialExpandedDone = true
        }

        val isExpanded = (position == expandedPosition)
        val context = holder.itemView.context

        // Read check
        val isRead = item.trackId?.let { NotificationReadManager.isRead(context, it) } ?: false
        holder.unreadDot.visibility = if (isRead) ImageView.GONE else ImageView.VISIBLE

        // Set basic data
        holder.imageLabel.text = item.title
        holder.timeText.text = item.updatedAt
        holder.contentText.text = HtmlCompat.fromHtml(item.message, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Without a movement method, links in the parsed HTML spans would render but not respond
        // to taps.
        holder.contentText.movementMethod = LinkMovementMethod.getInstance()
        holder.expandableLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE

        // chain image load karo agar visible ho
        if (isExpanded) holder.bind(item)

        // Load image
        if (!item.image.isNullOrEmpty()) {
            Glide.with(context).load(item.image).into(holder.contentImage)
            holder.contentImage.visibility = View.VISIBLE
        } else {
            holder.contentImage.visibility = View.GONE
        }

        // Arrow rotation
        holder.arrowIcon.rotation = if (isExpanded) 180f else 0f

        // Click pe expand / mark read
        holder.headerLayout.setOnClickListener {
            // Uses isExpanded as captured at bind time: tapping the open row collapses it, and
            // tapping another row moves the expansion there.
            expandedPosition = if (isExpanded) RecyclerView.NO_POSITION else position

            // Only items with a trackId are recorded as read; others still expand but keep their
            // dot.
            item.trackId?.let {
                NotificationReadManager.markAsRead(context, it)

                // LIVE update badge if MainActivity
                if (context is MainActivity) {
                    context.updateUnreadBadge()
                }
            }

            // A full refresh is needed because the previously open row must also collapse, reset
            // its arrow and update its dot.
            notifyDataSetChanged()
        }

    }
}
