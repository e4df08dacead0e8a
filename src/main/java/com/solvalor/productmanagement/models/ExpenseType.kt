/*
 * Holds an expense type's id and text, shown as that text.
 */
package com.solvalor.productmanagement.models

class ExpenseType(var id: Int,var value: String) {
    override fun toString(): String {
         return value
    }
}
