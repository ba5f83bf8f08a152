package com.norvitix.lib.metadata.reader.mp4

import com.norvitix.lib.metadata.ReaderProperties
import com.norvitix.lib.metadata.model.ArtworkTagField
import com.norvitix.lib.metadata.model.AudioFileType
import com.norvitix.lib.metadata.model.MetadataInfo
import com.norvitix.lib.metadata.model.MetadataTagField
import com.norvitix.lib.metadata.reader.MetadataReader
import com.norvitix.lib.metadata.reader.mp4.box.Box
import com.norvitix.lib.metadata.reader.mp4.box.IListBox
import com.norvitix.lib.metadata.reader.mp4.box.MediaHeaderBox
import com.norvitix.lib.metadata.reader.mp4.box.MetaBox
import com.norvitix.lib.metadata.reader.mp4.box.MovieBox
import com.norvitix.lib.metadata.reader.mp4.box.MovieHeaderBox
import com.norvitix.lib.metadata.reader.mp4.box.NodeBox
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
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.cancel

import kotlin.math.roundToLong

class Mp4Reader: MetadataReader {

    override suspend fun read(url: String, httpClient: HttpClient, properties: ReaderProperties): MetadataInfo {
        val readHeaderSize = ReadSizeUtil.getReadSize(properties.sourceLength)
        val statement: HttpStatement = Http.downLoadFile(url, httpClient, readHeaderSize)

        var resProperties = properties
        // The first request is sized by ReadSizeUtil. It walks top-level atoms only until it
        // reaches moov, or reaches mdat, which means moov comes after the media data.
        val (moovAtom, mdatAtomPosition) = statement.execute { response ->
            if (response.status.value !in 200..299) throw HttpException(response.status.value)

            val channel = response.body<ByteReadChannel>()
            // The total length reported by the server replaces the caller's sourceLength, so the
            // check before the second request uses the real file size.
            Http.getTotalLength(response)?.apply { resProperties = properties.copy(sourceLength = this) }
            val reader = ChannelSource(channel)
            var moovAtom: Atom? = null
            var mdatAtomPosition: Long = 0
            // A response without a content length gives a bound of 0, so no atom is read and the
            // tail request decides.
            while (reader.getPosition() < (response.contentLength() ?: 0L)) {
                val (atom, type, size) = Atom.readAtomMatch(reader, "moov", 4 * 1024 * 1024L)
                if (atom != null) {
                    moovAtom = atom
                    break
                }

                // moov placed after the media data: remember where to request it from
                if (type == "mdat") {
                    // This is the offset just past mdat. If the mdat header ends at 40 and its
                    // remaining size is 1000, the second request starts at byte 1040.
                    mdatAtomPosition = reader.getPosition() + size
                    break
                }
                reader.skip(size)
            }
            // Cancelling stops the rest of the body from being downloaded once the needed atom is
            // known.
            channel.cancel()
            Pair(moovAtom, mdatAtomPosition)
        }

        if (moovAtom != null) {
            return parseMoov(moovAtom)
        }

        // Zero means no mdat was reached. An offset at or past the file length leaves nothing
        // after mdat to fetch.
        if (mdatAtomPosition <= 0 || mdatAtomPosition >= resProperties.sourceLength) {
            error("moov atom not found")
        }

        val statement2: HttpStatement = Http.downLoadFile(url, httpClient) {
            headers.set(HttpHeaders.Range, "bytes=$mdatAtomPosition-")
        }

        val tailMoovAtom = statement2.execute { response ->
            if (response.status.value !in 200..299) throw HttpException(response.status.value)

            val channel = response.body<ByteReadChannel>()
            var atomFound: Atom? = null
            val reader = ChannelSource(channel)
            // Positions here count from the start of the range, not from the start of the file.
            while (reader.getPosition() < (response.contentLength() ?: 0L)) {
                val (atom, type, size) = Atom.readAtomMatch(reader, "moov", 4 * 1024 * 1024L)
                if (atom != null) {
                    atomFound = atom
                    break
                }
                reader.skip(size)
            }
            channel.cancel()
            atomFound
        }

        if (tailMoovAtom != null) {
            return parseMoov(tailMoovAtom)
        }
        error("moov atom not found")
    }

    override suspend fun read(metaSource: MetaSource, properties: ReaderProperties): MetadataInfo {
        var moovAtom: Atom? = null
        while (metaSource.getPosition() < properties.sourceLength) {
            val (atom, type, size) = Atom.readAtomMatch(metaSource, "moov", 4 * 1024 * 1024L)
            if (atom != null) {
                moovAtom = atom
                break
            }
            metaSource.skip(size)
        }

        check(moovAtom != null) { "moov atom not found" }
        return parseMoov(moovAtom)
    }

    private fun parseMoov(moovAtom: Atom): MetadataInfo {
        val metaData = MetadataInfo(AudioFileType.Mp4)
        val moovBox = Box.parseBox(moovAtom)!! as MovieBox
        val udtaBox = NodeBox.findBox(moovBox, "udta") as? UdtaBox
        val mvhd = NodeBox.findBox(moovBox, "mvhd") as? MovieHeaderBox
        mvhd?.apply {
            // Converts movie time units to milliseconds: a duration of 441000 at timescale 44100
            // gives 10000 ms.
            metaData.streamInfo.duration = (this.duration.toFloat() / this.timescale * 1000f).roundToLong()
        }

        val audioTracks = moovBox.audioTracks
        if (audioTracks.isEmpty()) error("audio track not found")
        // Only the first audio track supplies stream info.
        val trakBox = audioTracks.first()
        val mdiaBox = trakBox.mdia ?: error("mdia box not found")
        val mdhdBox = NodeBox.findBox(mdiaBox, "mdhd") as? MediaHeaderBox ?: error("mdhd box not found")

        // The mdhd timescale of the audio track is taken as the sample rate.
        metaData.streamInfo.sampleRate = mdhdBox.timescale

        val minfBox = mdiaBox.minf ?: error("minf box not found")
        // Tags are looked up under udta/meta when udta exists, otherwise under a meta directly in
        // moov. With no meta or ilst, stream info is returned and tagType stays unset.
        if (udtaBox != null) {
            val metaBox = udtaBox.meta() ?: return metaData
            val ilstBox = (NodeBox.findBox(metaBox, "ilst") as? IListBox) ?: return metaData
            readMp4Field(metaData, metaBox, ilstBox)
        } else {
            val metaBox = (NodeBox.findBox(moovBox, "meta") as? MetaBox) ?: return metaData
            val ilstBox = (NodeBox.findBox(metaBox, "ilst") as? IListBox) ?: return metaData
            readMp4Field(metaData, metaBox, ilstBox)
        }
        metaData.tag.tagType = "mp4"
        return metaData
    }

    private fun readMp4Field(metadataInfo: MetadataInfo, metaBox: MetaBox, iListBox: IListBox) {
        if (iListBox.values.isEmpty()) return

        val itunesMeta = metaBox.getItunesMeta()
        val reverseDnsMeta = metaBox.getRdnsMeta()
        for (fieldKey in Mp4FieldKey.entries) {
            // ISO-8859-1 keeps one byte per character, so a four-character key such as "©nam"
            // packs into exactly four bytes.
            val typeId = Atom.byteArrayToInt(0, fieldKey.fieldName.toByteArray(Charsets.ISO_8859_1))
            val values = itunesMeta[typeId]
            // Keys that also appear as reverse-DNS entries are left to that form and skipped here.
            if (reverseDnsMeta.containsKey(fieldKey.fieldName)
                || !itunesMeta.containsKey(typeId)
                || values == null
            ) continue
            // Every value stored under a key is added, so repeated atoms produce repeated tag
            // values.
            for (item in values) {
                when (fieldKey) {
                    Mp4FieldKey.TRACK -> {
                        val field = Mp4TrackField(item.data)
                        metadataInfo.tag.add(MetadataTagField.TRACK, field.trackNo.toString(), Charsets.UTF8)
                    }
                    Mp4FieldKey.DISCNUMBER -> {
                        val field = Mp4DiscNoField(item.data)
                        metadataInfo.tag.add(MetadataTagField.DISC_NO, field.discNo.toString(), Charsets.UTF8)
                    }
                    Mp4FieldKey.GENRE -> {
                        val field = Mp4GenreField(item.data)
                        metadataInfo.tag.add(MetadataTagField.GENRE, field.text, Charsets.UTF8)
                    }
                    Mp4FieldKey.ARTWORK -> {
                        val field = Mp4TagCoverField(item.data)
                        metadataInfo.tag.add(ArtworkTagField(field.imageType.name, field.data))
                    }
                    else -> {
                        when (fieldKey.subClassFieldType) {
                            Mp4TagFieldSubType.TEXT -> {
                                // Text keeps the item's own charset. Numbers are stored as decimal
                                // text in UTF-8.
                                val field = Mp4TagTextField(item.toString())
                                metadataInfo.tag.add(mp4toTagField(fieldKey.fieldName), field.text, item.charset)
                            }
                            Mp4TagFieldSubType.NUMBER, Mp4TagFieldSubType.BYTE -> {
                                val number: Int = item.int
                                metadataInfo.tag.add(mp4toTagField(fieldKey.fieldName), number.toString(), Charsets.UTF8)
                            }
                            else -> {
                                // Other subtypes are dropped.
                                Logger.d("ignore $fieldKey", tag = "mp4tag")
                            }
                        }
                    }
                }
            }
        }
    }
}
