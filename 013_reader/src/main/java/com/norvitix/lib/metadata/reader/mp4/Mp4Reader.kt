/*
 * Reads MP4 audio metadata by finding the top-level "moov" atom, parsing it into boxes, and
 * copying duration, stream format and tag items into a MetadataInfo. For a URL, the first download
 * scans atoms from offset 0. If it meets "mdat" before "moov", it returns the offset just past
 * mdat, and a second request with a Range header searches from there. A MetaSource is scanned in a
 * single pass with mdat skipped in place. parseMoov reads only the first audio track, and
 * readMp4Field turns the ilst items into tag fields.
 */
package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.reader.mp4.box.AudioSampleDescriptionBox
import com.norvitix.lib.metadata.reader.mp4.box.Box
import com.norvitix.lib.metadata.reader.mp4.box.EditListBox
import com.norvitix.lib.metadata.reader.mp4.box.IListBox
import com.norvitix.lib.metadata.reader.mp4.box.MediaHeaderBox
import com.norvitix.lib.metadata.reader.mp4.box.MetaBox
import com.norvitix.lib.metadata.reader.mp4.box.MovieBox
import com.norvitix.lib.metadata.reader.mp4.box.MovieHeaderBox
import com.norvitix.lib.metadata.reader.mp4.box.TrackHeaderBox
import com.norvitix.lib.metadata.reader.mp4.box.UdtaBox
import com.norvitix.lib.metadata.reader.mp4.field.Mp4DiscNoField
import com.norvitix.lib.metadata.reader.mp4.field.Mp4GenreField
import com.norvitix.lib.metadata.reader.mp4.field.Mp4TagCoverField
import com.norvitix.lib.metadata.reader.mp4.field.Mp4TagTextField
import com.norvitix.lib.metadata.reader.mp4.field.Mp4TrackField
import com.norvitix.lib.metadata.source.ChannelSource
import com.norvitix.lib.metadata.source.MetaSource
import com.norvitix.lib.metadata.util.Http
import com.norvitix.lib.metadata.util.HttpException
import com.norvitix.lib.metadata.util.Logger
import com.norvitix.lib.metadata.util.ReadSizeUtil
import com.fleeksoft.charset.Charsets
import com.fleeksoft.charset.toByteArray

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.cancel

internal class Mp4Reader: MetadataReader {

    /**
     * sourceLength is a var because the first response may report the real total length, which
     * then decides whether the tail request is worth making.
     */
    override suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo {
        var sourceLength = properties.sourceLength
        val readSize = ReadSizeUtil.getReadSize(sourceLength)
        val moovAtom = Http.downLoadFile(url, httpClient, readSize).execute { response ->
            if (response.status != HttpStatusCode.OK && response.status != HttpStatusCode.PartialContent) {
                throw HttpException(response.status.value)
            }

            val source = response.body<ByteReadChannel>()
            try {
                // findMoov treats channel positions as file offsets, so a partial body must start
                // at byte 0. A missing or unparsable Content-Range gives null, which also fails
                // the require.
                if (response.status == HttpStatusCode.PartialContent) {
                    val start = rangeStart(response.headers[HttpHeaders.ContentRange])
                    require(start == 0L) { "Unexpected Content-Range" }
                }
                // The server-reported total replaces the configured length, so the tail check
                // below compares against the real file size.
                sourceLength = responseSourceLength(response, sourceLength)
                findMoov(
                    source = ChannelSource(source),
                    sourceLength = sourceLength,
                    seekPastMedia = true
                )
            } finally {
                // The channel is cancelled in the finally block so the unread rest of the body is
                // not consumed, even when findMoov throws.
                source.cancel()
            }
        }
        if (moovAtom.first != null) {
            return parseMoov(moovAtom.first!!)
        } else if (moovAtom.second > 0L && (sourceLength < 0L || moovAtom.second < sourceLength)) {
            val tailMoov = Http.downLoadFile(url, httpClient) {
                headers[HttpHeaders.Range] = "bytes=${moovAtom.second}-"
            }.execute { response ->
                if (response.status != HttpStatusCode.OK && response.status != HttpStatusCode.PartialContent) {
                    throw HttpException(response.status.value)
                }

                val source = response.body<ByteReadChannel>()
                try {
                    // A 206 body begins at the requested offset, so the ChannelSource starts
                    // counting there. A 200 means the Range header was ignored and the body starts
                    // at byte 0, so findMoov rescans from the start and skips mdat with
                    // skip(size).
                    val sourceOffset = if (response.status == HttpStatusCode.PartialContent) {
                        val start = rangeStart(response.headers[HttpHeaders.ContentRange])
                        require(start == moovAtom.second) { "Unexpected Content-Range" }
                        moovAtom.second
                    } else {
                        0L
                    }
                    // On a 206 this is the total after the '/' in Content-Range, so the
                    // end-of-source check in findMoov compares file offsets with file offsets.
                    val len = responseSourceLength(response, sourceLength)
                    findMoov(ChannelSource(source, sourceOffset), len).first
                } finally {
                    source.cancel()
                }
            }
            if (tailMoov != null) {
                return parseMoov(tailMoov)
            }
        }
        // Reached when the first pass found neither moov nor mdat, when the mdat offset lies at or
        // past the known end, or when the tail search found no moov.
        throw IllegalStateException("moov atom not found")
    }

    override suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo {
        val sourceLength = properties.sourceLength
        // seekPastMedia stays false here, so mdat is skipped in place, the returned offset is
        // always 0, and it is ignored.
        val (atom, _) = findMoov(metaSource, sourceLength)
        if (atom != null) {
            return parseMoov(atom)
        }
        throw IllegalStateException("moov atom not found")
    }

    private fun rangeStart(contentRange: String?): Long? {
        if (contentRange == null || !contentRange.startsWith("bytes ")) {
            return null
        }
        return contentRange.substringAfter("bytes ").substringBefore('-').toLongOrNull()
    }

    /**
     * For a 206, the total comes from the part after the last '/', e.g. "bytes 0-1023/5000" gives
     * 5000. A "*" or a negative value falls back. Other statuses use Http.getTotalLength and fall
     * back on null.
     */
    private fun responseSourceLength(
        response: HttpResponse,
        fallback: Long
    ): Long {
        if (response.status == HttpStatusCode.PartialContent) {
            val contentRange = response.headers[HttpHeaders.ContentRange]
            return contentRange?.substringAfterLast('/')?.toLongOrNull()?.takeIf { it >= 0 }
                ?: fallback
        }
        return Http.getTotalLength(response) ?: fallback
    }

    /**
     * @param source 数据源
     * @param seekPastMedia 是否跳过 mdat
     * @return Pair<Atom, Long>, first: moov atom, second: moov atom 的偏移量
     */
    private suspend fun findMoov(
        source: MetaSource,
        sourceLength: Long,
        seekPastMedia: Boolean = false
    ): Pair<Atom?, Long> {
        // Each pass reads one atom header and either returns moov, stops, or skips that atom's
        // body. The 10 * 1024 * 1024 (10,485,760) atomLimit is passed to Atom.readAtomMatch.
        while (true) {
            // With a negative, unknown length this check never fires, and the loop stops only on
            // an empty name or a negative size.
            if (sourceLength >= 0 && source.getPosition() >= sourceLength) {
                return Pair(null, 0L)
            }

            val (atom, name, size) = Atom.readAtomMatch(
                input = source,
                atomName = "moov",
                atomLimit = 10 * 1024 * 1024,
                sourceSize = sourceLength
            )
            if (atom != null) {
                return Pair(atom, 0L)
            }
            if (name.isEmpty() || size < 0) {
                return Pair(null, 0L)
            }
            // size is the amount that skip(size) would otherwise move past, so position plus size
            // is the file offset just after mdat.
            if (seekPastMedia && name == "mdat") {
                return Pair(null, source.getPosition() + size)
            }
            source.skip(size)
        }
    }

    private fun parseMoov(moovAtom: Atom): MetadataInfo {
        val metaDataInfo = MetadataInfo(AudioFileType.Mp4)
        // The double-bang and the hard cast throw if the atom does not parse to a MovieBox.
        val moovBox = Box.parseBox(moovAtom)!! as MovieBox
        val udtaBox = moovBox.findBox("udta") as? UdtaBox
        val mvhdBox = moovBox.findBox("mvhd") as? MovieHeaderBox
        val audioTrackBoxList = moovBox.audioTracks
        if (audioTrackBoxList.isEmpty()) {
            throw IllegalStateException("audio track not found")
        }

        // Only the first audio track supplies duration and format; any other audio tracks are
        // ignored.
        val track = audioTrackBoxList.first()
        val mdiaBox = track.mdia ?: throw IllegalStateException("mdia box not found")
        val mdhdBox = mdiaBox.findBox("mdhd") as? MediaHeaderBox ?: throw IllegalStateException("mdhd box not found")
        // A missing mvhd gives timescale 0, which makes durationMillis return null for both the
        // edit-list and the tkhd durations.
        val movieTimescale = mvhdBox?.timescale ?: 0
        val trackHeaderBox = track.findBox("tkhd") as? TrackHeaderBox
        val editListBox = track.findBoxByPath("edts.elst") as? EditListBox
        val editListDurationMillis = editListBox?.presentationDuration?.let { duration ->
            durationMillis(duration, movieTimescale.toLong())
        }
        // Media duration minus the open-ended edit's media time. For example, mdhd duration 480000
        // at timescale 48000 with media time 2112 leaves 477888, which is 9 s plus
        // 45888*1000/48000 = 956, giving 9956 ms.
        val mediaDurationMillis = editListBox?.openEndedMediaTime?.let { mediaTime ->
            if (mdhdBox.duration >= mediaTime && mdhdBox.timescale > 0) {
                // An explicit 0L is needed because durationMillis returns null for 0, which would
                // wrongly fall through to the tkhd duration.
                if (mdhdBox.duration == mediaTime) {
                    0L
                } else {
                    durationMillis(
                        mdhdBox.duration - mediaTime,
                        mdhdBox.timescale
                    )
                }
            } else {
                null
            }
        }
        // Priority is: edit-list presentation duration, then the media-time-adjusted mdhd value,
        // then the tkhd duration, then the full mdhd duration, then 0.
        metaDataInfo.streamInfo.duration = editListDurationMillis ?: mediaDurationMillis ?:
                trackHeaderBox?.duration?.let { durationMillis(it, movieTimescale.toLong()) } ?:
                durationMillis(mdhdBox.duration, mdhdBox.timescale) ?: 0L

        val audioSampleDescriptionBox = mdiaBox.findBoxByPath("minf.stbl.stsd") as? AudioSampleDescriptionBox
        audioSampleDescriptionBox?.let {
            metaDataInfo.streamInfo.run {
                sampleRate = it.sampleRate
                channelCount = it.channelCount
                bitsPerSample = it.bitsPerSample
            }
        }

        // A meta box under udta takes precedence; otherwise a meta box directly inside moov is
        // used.
        val metaBox = udtaBox?.meta() ?: moovBox.findBox("meta") as? MetaBox
        metaBox?.let {
            val ilstBox = it.findBox("ilst") as? IListBox
            if (ilstBox != null) {
                readMp4Field(metaDataInfo, it, ilstBox)
                metaDataInfo.tag.tagType = "mp4"
            }
        }

        return metaDataInfo
    }

    /**
     * Splitting into whole seconds and a remainder avoids computing duration*1000, which could
     * overflow. For example, 441000 at timescale 44100 gives 10 s with remainder 0, so 10000 ms.
     * It returns null for non-positive inputs or when seconds*1000 would overflow.
     */
    private fun durationMillis(duration: Long, timescale: Long): Long? {
        if (duration <= 0 || timescale <= 0) {
            return null
        }
        val seconds = duration / timescale
        val fraction = duration % timescale * 1000 / timescale
        if (seconds > (Long.MAX_VALUE - fraction) / 1000) {
            return null
        }
        return seconds * 1000 + fraction
    }

    private fun readMp4Field(
        metadataInfo: MetadataInfo,
        metaBox: MetaBox,
        iListBox: IListBox
    ) {
        // An empty ilst returns before the reverse-DNS loop as well, so no tags are added at all.
        if (iListBox.values.isEmpty()) {
            return
        }

        val itunesMetaMap = metaBox.itunesMeta
        val rdnsMetaMap = metaBox.rdnsMeta

        // Each key's four-character name is encoded as ISO-8859-1 bytes and packed into an int, so
        // it can be matched against the itunesMeta keys. A key that also has a reverse-DNS entry
        // is skipped here, because that entry is always added by the loop at the end.
        Mp4FieldKey.entries.forEach { mp4FieldKey ->
            val fieldNameData = mp4FieldKey.fieldName.toByteArray(Charsets.ISO_8859_1)
            val id = Atom.byteArrayToInt(0, fieldNameData)
            if (!rdnsMetaMap.containsKey(mp4FieldKey.fieldName) && itunesMetaMap.containsKey(id)) {
                val list = itunesMetaMap[id]
                if (list != null) {
                    for (metaValue in list) {
                        when (mp4FieldKey) {
                            // Track, disc, genre and artwork values are decoded from the raw data
                            // bytes by their own field classes. Artwork is stored with the image
                            // type's enum name.
                            Mp4FieldKey.TRACK -> {
                                val mp4TrackField = Mp4TrackField(metaValue.data)
                                metadataInfo.tag.add(MetadataTagField.TRACK, mp4TrackField.trackNo.toString(), Charsets.UTF8)
                            }

                            Mp4FieldKey.DISCNUMBER -> {
                                val discNo = Mp4DiscNoField(metaValue.data)
                                metadataInfo.tag.add(MetadataTagField.DISC_NO, discNo.discNo.toString(), Charsets.UTF8)
                            }

                            Mp4FieldKey.GENRE -> {
                                val genre = Mp4GenreField(metaValue.data)
                                metadataInfo.tag.add(MetadataTagField.GENRE, genre.text, Charsets.UTF8)
                            }

                            Mp4FieldKey.ARTWORK -> {
                                val mp4TagCoverField = Mp4TagCoverField(metaValue.data)
                                metadataInfo.tag.add(
                                    ArtworkTagField(
                                        mp4TagCoverField.imageType.name,
                                        mp4TagCoverField.data
                                    )
                                )
                            }

                            else -> {
                                // All other keys are handled by value subtype. Text uses the
                                // item's string form with its own charset, number and byte items
                                // use the integer value, and any other subtype is only logged.
                                when (mp4FieldKey.subClassFieldType) {
                                    Mp4TagFieldSubType.TEXT -> {
                                        val mp4TagTextField = Mp4TagTextField(metaValue.toString())
                                        metadataInfo.tag.add(
                                            mp4FieldKey.fieldName.mp4toTagField(),
                                            mp4TagTextField.text, metaValue.charset
                                        )
                                    }

                                    Mp4TagFieldSubType.NUMBER, Mp4TagFieldSubType.BYTE -> {
                                        metadataInfo.tag.add(
                                            mp4FieldKey.fieldName.mp4toTagField(),
                                            metaValue.int.toString(), Charsets.UTF8
                                        )
                                    }

                                    else -> {
                                        Logger.d("ignore $mp4FieldKey", tag = "mp4tag")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reverse-DNS items go under their name, or the field a key of that name maps to.
        rdnsMetaMap.forEach { (name, list) ->
            list.forEach { metadataInfo.tag.add(name.mp4toTagField(), it.toString(), it.charset) }
        }
    }
}
