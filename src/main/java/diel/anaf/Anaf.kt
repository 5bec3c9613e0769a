package diel.anaf

import com.google.gson.JsonElement

// One entry of the JSON list posted to the ANAF VAT service: {"cui": 123, "data": "yyyy-MM-dd"}.
data class AnafRequestEntry(val cui: Long, val data: String)

// The part of the ANAF answer that main reads: the records found for the CUIs asked.
class AnafResponse(val found: List<JsonElement>)
