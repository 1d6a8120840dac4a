/*
 * Picks the card layout; only SPORT switches the adapter to SportCardView.
 */
package com.brivovex.tv.ui

enum class CardKind { WIDE, POSTER, RANKED, SPORT }
