/*
 * String codes for the four kinds of stack and card mutation.
 */
package com.garrolor.android.cards

object DeliveryMutationType {
    const val RENAME_STACK = "rename_stack"
    const val DELETE_STACK = "delete_stack"
    const val EDIT_CARD = "edit_card"
    const val DELETE_CARD = "delete_card"
}
