/*
 * Plain mutable holder for one expense's icon, amount, date and texts.
 */
package com.solvalor.productmanagement.models

class MyExpense(var id: Int, var statusIcon: Int, var amount: Double, var date: Long, var title: String, var description: String)
