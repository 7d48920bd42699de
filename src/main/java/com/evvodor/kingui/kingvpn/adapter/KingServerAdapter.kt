/*
 * Binds a list of Server items into RecyclerView rows, each showing a country name, a flag image
 * loaded by Glide and a background picked by connection state. The base adapter supplies the items
 * through getItem and the optional itemClickListener; each holder registers itself as its row's
 * click listener and forwards the clicked position to that listener.
 */
package com.evvodor.kingui.kingvpn.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evvodor.freeversion.R
import com.evvodor.freeversion.model.Server
import com.evvodor.kingcore.BaseRecyclerViewAdapter

class KingServerAdapter : BaseRecyclerViewAdapter<Server>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_server_afra, parent, false)

        // The view is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        return ServerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        if (holder is ServerViewHolder) {
            holder.setUpView(getItem(position))
        }
    }


    inner class ServerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val textView = itemView.findViewById<AppCompatTextView>(R.id.serverNameTextView)!!
        private val flagImage = itemView.findViewById<AppCompatImageView>(R.id.flagImage)!!
        fun setUpView(server: Server?) {
            // A null server leaves the row untouched, so a recycled row keeps the previous item's
            // text, flag and background.
            if (server != null) {
                if (server.isConnected) {
                    itemView.setBackgroundResource(R.drawable.disconnect_bg)
                } else {
                    itemView.setBackgroundResource(R.drawable.connect_bg)
                }

                textView.text = server.country
                Glide.with(flagImage.context)
                        .load(server.flagUrl)
                        .centerCrop()
                        .placeholder(R.drawable.ic_web)
                        .into(flagImage)
            }
        }

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // adapterPosition is RecyclerView.NO_POSITION (-1) if the row is tapped while its item
            // is being removed; with no listener set the click is dropped.
            itemClickListener?.onItemClick(adapterPosition, view)
        }
    }
}
