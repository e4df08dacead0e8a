/*
 * Plain mutable holder pairing a list of category strings with a serial.
 */
package com.solvalor.productmanagement.models

import java.util.ArrayList

class Product(var category: ArrayList<String>, var serial:String) {
}
