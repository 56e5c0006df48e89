/*
 * A ledger entry tied to a shop by shopId, with amount, type, note and time.
 */
package com.symeto.baki

data class Tx(val id:String,val shopId:String,val amount:Long,val type:TxType,val note:String="",val timestamp:Long=System.currentTimeMillis())
