/*
 * A shop record, where phone and address default to empty and creation time to now.
 */
package com.symeto.baki

data class Shop(val id:String,val name:String,val phone:String="",val address:String="",val createdAt:Long=System.currentTimeMillis())
