/*
 * Serializable channel record, where epgId and group default to null when omitted.
 */
package tv.lorvizo.mac

import kotlinx.serialization.Serializable

@Serializable data class DChannel(val id:String,val name:String,val epgId:String?=null,val group:String?=null)
