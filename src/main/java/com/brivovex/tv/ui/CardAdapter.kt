/*
 * Feeds a RecyclerView with cards: the SPORT kind gets a SportCardView, and every other kind gets
 * a CardView. Binding sends clicks to the callback and, on a CardView, chooses a long-press from
 * the card's JSON: a continue menu whose removal drops the card, a title menu, or none. submit,
 * append and remove each swap in a new list and send the matching change notice.
 */
package com.brivovex.tv.ui

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class CardAdapter(
    private val kind: CardKind,
    private var cards: List<Card>,
    private val onClick: (Card) -> Unit,
) : RecyclerView.Adapter<CardAdapter.Holder>() {

    class Holder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v: View = if (kind == CardKind.SPORT) SportCardView(parent.context)
        else CardView(parent.context, kind)
        return Holder(v)
    }

    override fun getItemCount() = cards.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val card = cards[position]
        holder.view.setOnClickListener { onClick(card) }
        val v = holder.view
        if (v is SportCardView) {
            v.bind(card.data)
        } else {
            val cv = v as CardView
            cv.bind(card, position)
            if (card.data.optBoolean(ContinueMenu.KEY)) {
                cv.isLongClickable = true
                cv.setOnLongClickListener {
                    ContinueMenu.show(it.context, card.data) { remove(card) }
                    true
                }
            } else if (TitleFlags.isTitle(card.data)) {
                cv.setOnLongClickListener { TitleFlags.showMenu(it.context, card.data); true }
            } else {
                // Cleared on purpose because holders are recycled, so a view last bound to a menu
                // card would otherwise keep that long-press.
                cv.setOnLongClickListener(null)
                cv.isLongClickable = false
            }
        }
    }

    /** Quita una tarjeta del grid (y la anima). Se usa al borrarla de "seguir viendo". */
    fun remove(card: Card) {
        // Card is a plain class, so indexOf matches this exact instance, and an unknown card is
        // ignored.
        val idx = cards.indexOf(card)
        if (idx < 0) return
        cards = cards.filterIndexed { i, _ -> i != idx }
        notifyItemRemoved(idx)
    }

    fun submit(list: List<Card>) { cards = list; notifyDataSetChanged() }

    fun append(list: List<Card>) {
        val start = cards.size
        cards = cards + list
        notifyItemRangeInserted(start, list.size)
    }
}
