/*
 * Converts card sides to and from JSON, reading either a bare string or a columns object and
 * always writing the object form. Decoding takes the raw JsonElement, branches on its kind to
 * build a column list, then requires one or two columns. Both directions work only with a JSON
 * decoder or encoder.
 */
package com.garrolor.android.cards

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object CardSidePayloadSerializer : KSerializer<CardSidePayload> {
    /**
     * Declares the single columns element; the methods below read and write JsonElement values
     * directly rather than walking this descriptor.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("CardSide") {
        element<List<String>>("columns")
    }

    // Accepts either a plain string or an object holding only a "columns" array of strings.
    override fun deserialize(decoder: Decoder): CardSidePayload {
        // Non-JSON formats are rejected because choosing between the string and object forms needs
        // the raw JsonElement.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("CardSide supports JSON only")
        val columns = when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive -> {
                // Numbers, booleans and null fail here; quoted text becomes one column, so "hola"
                // gives ["hola"].
                if (!element.isString) {
                    throw SerializationException("Card side must be text or an object")
                }
                listOf(element.content)
            }

            is JsonObject -> {
                // Comparing the whole key set rejects both extra keys and an empty object, so
                // {"columns":["a"],"x":1} fails.
                if (element.keys != setOf("columns")) {
                    throw SerializationException("Card side must contain only columns")
                }
                val columnsElement = element["columns"] ?: throw SerializationException("Card side requires columns")
                // jsonArray and jsonPrimitive throw when columns is not an array or an entry is
                // not a primitive.
                columnsElement.jsonArray.map {
                    val primitive = it.jsonPrimitive
                    if (!primitive.isString) {
                        throw SerializationException("Card columns must be strings")
                    }
                    primitive.content
                }
            }

            else -> throw SerializationException("Card side must be text or an object")
        }
        // The string form always yields one column, so only the object form can fail here, for
        // example with [] or ["a","b","c"].
        if (columns.size !in 1..2) {
            throw SerializationException("Card side requires one or two columns")
        }
        return CardSidePayload(columns)
    }

    /**
     * Always writes the object form, so "hola" read in is written back as {"columns":["hola"]}.
     */
    override fun serialize(encoder: Encoder, value: CardSidePayload) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("CardSide supports JSON only")
        jsonEncoder.encodeJsonElement(
            JsonObject(mapOf("columns" to JsonArray(value.columns.map(::JsonPrimitive)))),
        )
    }
}
