/*
 * Base RecyclerView adapter that keeps items in a list, plus an optional click listener for
 * subclasses. clear and addItems change the list at once, while reload posts notifyDataSetChanged
 * to the main looper, so callers on any thread trigger a full refresh on a later main-loop pass.
 * getItems returns the backing list itself.
 */
package com.evvodor.kingcore

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected var list  = ArrayList<T>()
    protected var itemClickListener: OnItemClickListener? = null

    open fun clear() {
        list.clear()
        reload()
    }

    fun addItems(items: ArrayList<T>) {
        list.addAll(items)
        reload()
    }

    fun getItems(): ArrayList<T> = list

    fun getItem(index: Int) = list[index]

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        itemClickListener = onItemClickListener
    }

    override fun getItemCount() = list.size

    protected fun reload() {
        Handler(Looper.getMainLooper()).post {
            notifyDataSetChanged()
        }
    }
}
