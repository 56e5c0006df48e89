/*
 * The kinds of ledger entry, stored by name in the JSON data.
 */
package com.symeto.baki

enum class TxType{DUE,PAYMENT,OPENING_BALANCE}
