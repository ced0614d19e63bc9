/*
 * Reads radio-station listings out of an XML pull stream. Subclasses supply parse and getUrl.
 * readPlaylist and readStations walk the direct children of their container tag. They give each
 * station child to readStation or readFullStation, and give any other child to skipElement. The
 * station readers then send each known child tag to a small text reader that consumes exactly that
 * element. Every reader requires the parser to start on its own start tag and leaves it on the
 * matching end tag, so the caller's next next() moves on to the following sibling.
 */
package de.velvetec.music.api

import org.xmlpull.v1.XmlPullParser

abstract class XmlStationParser<Result> {
    /**
     * Builds the subclass's Result from the parser; the protected readers below are the building
     * blocks it can call.
     */
    abstract fun parse(parser: XmlPullParser): Result

    abstract fun getUrl(): String

    /**
     * Collects one Station per station child of a playlist element, or an empty list if there are
     * none. require throws if the parser is not on a playlist start tag.
     */
    protected fun readPlaylist(parser: XmlPullParser): List<Station> {
        val stations = mutableListOf<Station>()

        parser.require(XmlPullParser.START_TAG, null, "playlist")

        // This loop ends at the first end tag it sees, and that is playlist's own, because every
        // child start tag is consumed up to its end tag before the loop comes round again.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue

            // Children other than station go through skipElement, so their nested end tags
            // cannot end the list early.
            when (parser.name) {
                "station" -> stations.add(readStation(parser))
                else -> skipElement(parser)
            }
        }

        return stations
    }

    /**
     * Same walk as readPlaylist, but on a stations container, and each station child becomes a
     * full StationDetails.
     */
    protected fun readStations(parser: XmlPullParser): List<StationDetails> {
        val stations = mutableListOf<StationDetails>()

        parser.require(XmlPullParser.START_TAG, null, "stations")

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue

            when (parser.name) {
                "station" -> stations.add(readFullStation(parser))
                else -> skipElement(parser)
            }
        }

        return stations
    }

    /**
     * Takes station_id, callsign and genre in any order; if a child repeats, the last one wins.
     * Missing children fall back to defaults. For example, a station holding only
     * <callsign>ABC</callsign> yields callsign "ABC", genre "" and id 0.
     */
    protected fun readStation(parser: XmlPullParser): Station {
        parser.require(XmlPullParser.START_TAG, null, "station")

        var callsign: String? = null
        var genre: String? = null
        var id: Long? = null

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue

            when (parser.name) {
                "station_id" -> id = readStationId(parser)?.toLong()
                "callsign" -> callsign = readCallsign(parser)
                "genre" -> genre = readGenre(parser)
                else -> skipElement(parser)
            }
        }

        return Station(
            callsign ?: "",
            genre ?: "",
            id ?: 0L
        )
    }

    /**
     * Like readStation, but also reads the website, image, encoding, bitrate, description and
     * country children. Each absent field becomes "" and the id becomes 0L; bitrate stays text.
     */
    protected fun readFullStation(parser: XmlPullParser): StationDetails {
        parser.require(XmlPullParser.START_TAG, null, "station")

        var callsign: String? = null
        var genre: String? = null
        var id: Long? = null
        var websiteUrl: String? = null
        var imageUrl: String? = null
        var encoding: String? = null
        var bitrate: String? = null
        var description: String? = null
        var country: String? = null

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue

            when (parser.name) {
                "callsign" -> callsign = readCallsign(parser)
                "station_id" -> id = readStationId(parser)?.trim()?.toLong()
                "websiteurl" -> websiteUrl = readWebsiteUrl(parser)
                "imageurl" -> imageUrl = readImageUrl(parser)
                "genre" -> genre = readGenre(parser)
                "encoding" -> encoding = readEncoding(parser)
                "bitrate" -> bitrate = readBitrate(parser)
                "description" -> description = readDescription(parser)
                "country" -> country = readCountry(parser)
                else -> skipElement(parser)
            }
        }

        return StationDetails(
            callsign ?: "",
            genre ?: "",
            id ?: 0L,
            websiteUrl ?: "",
            imageUrl ?: "",
            encoding ?: "",
            bitrate ?: "",
            description ?: "",
            country ?: ""
        )
    }

    /**
     * After the start tag, next() is TEXT for plain content, and nextTag must then land on the
     * closing tag; content with nested elements throws there. An empty element goes straight to
     * END_TAG and leaves callsign null. The final require guarantees the caller's loop resumes
     * after this element.
     */
    private fun readCallsign(parser: XmlPullParser): String? {
        var callsign: String? = null
        parser.require(XmlPullParser.START_TAG, null, "callsign")
        if (parser.next() == XmlPullParser.TEXT) {
            callsign = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "callsign")
        return callsign?.trim()
    }

    /**
     * Same pattern as readCallsign for genre: null when the element is empty, otherwise the text
     * with surrounding whitespace trimmed.
     */
    private fun readGenre(parser: XmlPullParser): String? {
        var genre: String? = null
        parser.require(XmlPullParser.START_TAG, null, "genre")
        if (parser.next() == XmlPullParser.TEXT) {
            genre = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "genre")
        return genre?.trim()
    }

    /**
     * Returns the id as trimmed text; the callers do the numeric conversion.
     */
    private fun readStationId(parser: XmlPullParser): String? {
        var id: String? = null
        parser.require(XmlPullParser.START_TAG, null, "station_id")
        if (parser.next() == XmlPullParser.TEXT) {
            id = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "station_id")
        return id?.trim()
    }

    /**
     * Same text-reading pattern for websiteurl.
     */
    private fun readWebsiteUrl(parser: XmlPullParser): String? {
        var url: String? = null
        parser.require(XmlPullParser.START_TAG, null, "websiteurl")
        if (parser.next() == XmlPullParser.TEXT) {
            url = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "websiteurl")
        return url?.trim()
    }

    /**
     * Same text-reading pattern for imageurl.
     */
    private fun readImageUrl(parser: XmlPullParser): String? {
        var url: String? = null
        parser.require(XmlPullParser.START_TAG, null, "imageurl")
        if (parser.next() == XmlPullParser.TEXT) {
            url = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "imageurl")
        return url?.trim()
    }

    /**
     * Same text-reading pattern for bitrate; the value is not checked to be numeric.
     */
    private fun readBitrate(parser: XmlPullParser): String? {
        var bitrate: String? = null
        parser.require(XmlPullParser.START_TAG, null, "bitrate")
        if (parser.next() == XmlPullParser.TEXT) {
            bitrate = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "bitrate")
        return bitrate?.trim()
    }

    /**
     * Same text-reading pattern for encoding.
     */
    private fun readEncoding(parser: XmlPullParser): String? {
        var encoding: String? = null
        parser.require(XmlPullParser.START_TAG, null, "encoding")
        if (parser.next() == XmlPullParser.TEXT) {
            encoding = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "encoding")
        return encoding?.trim()
    }

    /**
     * Same text-reading pattern for description. A description containing nested markup makes
     * nextTag throw instead of being flattened.
     */
    private fun readDescription(parser: XmlPullParser): String? {
        var description: String? = null
        parser.require(XmlPullParser.START_TAG, null, "description")
        if (parser.next() == XmlPullParser.TEXT) {
            description = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "description")
        return description?.trim()
    }

    /**
     * Same text-reading pattern for country.
     */
    private fun readCountry(parser: XmlPullParser): String? {
        var country: String? = null
        parser.require(XmlPullParser.START_TAG, null, "country")
        if (parser.next() == XmlPullParser.TEXT) {
            country = parser.text
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, null, "country")
        return country?.trim()
    }

    // Skips the current element together with all of its nested children.
    private fun skipElement(parser: XmlPullParser) {
        // Starting anywhere but a start tag would leave the depth count off by one, so it refuses
        // instead.
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        // Trace for <a><b/></a> entered at a: b start makes depth 2, b end makes it 1, and a end
        // makes it 0. That leaves the parser on a's end tag, as the callers' loops expect.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
