// Stand-in, not product code: one local server for the music services the scrapers call (Apple's
// iTunes search and catalogue lyrics, QQ Music, KuGou, Spotify's API, sign-in and web-player token,
// Deezer). Requests arrive as /<real host>/<path> through stubs.LocalHosts. Every answer is worked
// out from a small catalogue (music-catalogue.json: artists, songs with durations and LRC lyrics)
// in the shape the service sends. Sign-in is plain: any Spotify client id/secret, and every
// web-player request, gets a fresh random token that searches must then carry; Apple lyrics need
// the two Apple tokens this server is given (random unless set).
package stubs.music

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Serializable
class Catalogue(val artists: List<CatalogueArtist>, val songs: List<CatalogueSong>)

@Serializable
class CatalogueArtist(val id: Long, val name: String)

@Serializable
class CatalogueSong(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val lrc: String
)

class MusicServicesStandIn(
    val appleDeveloperToken: String = UUID.randomUUID().toString(),
    val appleMediaUserToken: String = UUID.randomUUID().toString()
) {
    private val catalogue: Catalogue = Json.decodeFromString(
        MusicServicesStandIn::class.java.getResource("music-catalogue.json")!!.readText()
    )
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private var server: EmbeddedServer<*, *>? = null

    /** Starts on 127.0.0.1 (port 0: a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { routing { routes() } }.start(wait = false)
        this.server = server
        return runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1000)
    }

    // Every query word (after `track:` / `artist:` prefixes are dropped) must occur in the text.
    private fun matches(text: String, query: String?): Boolean {
        val words = (query ?: "").lowercase().replace(Regex("\\b(track|artist):"), " ")
            .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        return words.isNotEmpty() && words.all { it in text.lowercase() }
    }

    private fun songs(query: String?, from: Int, count: Int) =
        catalogue.songs.filter { matches("${it.title} ${it.artist} ${it.album}", query) }.drop(from).take(count)

    private fun artists(query: String?, from: Int, count: Int) =
        catalogue.artists.filter { matches(it.name, query) }.drop(from).take(count)

    private fun artistId(name: String) = catalogue.artists.firstOrNull { it.name == name }?.id ?: 0

    private fun ApplicationCall.int(name: String, default: Int) = parameters[name]?.toIntOrNull() ?: default

    private fun ApplicationCall.picture(kind: String, id: Long, size: Int) =
        "http://127.0.0.1:${request.local.localPort}/pictures/$kind/$id-$size.jpg"

    private suspend fun ApplicationCall.json(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private fun Route.routes() {
        // Deezer: public search, `duration` in seconds.
        get("/api.deezer.com/search/artist") {
            // Search here always starts from the first match and ignores Deezer's `index` paging
            // parameter. The reply carries only `data`, while Deezer's search replies also carry
            // `total` and, when more results follow, `next`.
            val found = artists(call.parameters["q"], 0, call.int("limit", 25))
            call.json(buildJsonObject {
                put("data", JsonArray(found.map {
                    buildJsonObject {
                        put("id", it.id)
                        put("name", it.name)
                        put("picture_big", call.picture("artists", it.id, 500))
                        put("picture_xl", call.picture("artists", it.id, 1000))
                    }
                }))
            })
        }
        get("/api.deezer.com/search/track") {
            val found = songs(call.parameters["q"], 0, call.int("limit", 25))
            call.json(buildJsonObject {
                put("data", JsonArray(found.map {
                    buildJsonObject {
                        put("id", it.id)
                        put("title", it.title)
                        put("duration", it.durationMs / 1000)
                        put("artist", buildJsonObject { put("name", it.artist) })
                        put("album", buildJsonObject { put("title", it.album) })
                    }
                }))
            })
        }

        // Spotify: client-credentials sign-in, the web player's anonymous token, Bearer search.
        post("/accounts.spotify.com/api/token") {
            val basic = call.request.headers["Authorization"]?.removePrefix("Basic ")
            val pair = runCatching { String(Base64.getDecoder().decode(basic)).split(":", limit = 2) }.getOrNull()
            val grant = call.receiveParameters()["grant_type"]
            if (pair == null || pair.size != 2 || pair.any { it.isEmpty() } || grant != "client_credentials") {
                return@post call.json(buildJsonObject { put("error", "invalid_client") }, HttpStatusCode.BadRequest)
            }
            // Tokens are never dropped from `tokens`, so every token issued stays accepted for as
            // long as this object lives. Spotify stops accepting its access tokens once the
            // `expires_in` hour has passed.
            val token = UUID.randomUUID().toString().also { tokens += it }
            call.json(buildJsonObject {
                put("access_token", token)
                put("token_type", "Bearer")
                put("expires_in", 3600)
            })
        }
        get("/open.spotify.com/get_access_token") {
            val token = UUID.randomUUID().toString().also { tokens += it }
            call.json(buildJsonObject {
                put("accessToken", token)
                put("accessTokenExpirationTimestampMs", System.currentTimeMillis() + 3_600_000)
            })
        }
        get("/api.spotify.com/v1/search") {
            if (call.request.headers["Authorization"]?.removePrefix("Bearer ") !in tokens) {
                return@get call.json(buildJsonObject {
                    put("error", buildJsonObject { put("status", 401); put("message", "Invalid access token") })
                }, HttpStatusCode.Unauthorized)
            }
            val q = call.parameters["q"]
            val from = call.int("offset", 0)
            val count = call.int("limit", 20)
            val types = call.parameters["type"].orEmpty().split(",")
            fun artist(id: Long, name: String) = buildJsonObject {
                put("id", "$id")
                put("name", name)
                put("images", JsonArray(listOf(buildJsonObject { put("url", call.picture("artists", id, 640)) })))
            }
            // Each paging object here holds only `items`, while Spotify's also carry `total`,
            // `limit`, `offset`, `next` and `previous`. `limit` is also used as given, while
            // Spotify rejects values above 50.
            call.json(buildJsonObject {
                if ("artist" in types) {
                    put("artists", buildJsonObject { put("items", JsonArray(artists(q, from, count).map { artist(it.id, it.name) })) })
                }
                if ("track" in types) {
                    put("tracks", buildJsonObject {
                        put("items", JsonArray(songs(q, from, count).map {
                            buildJsonObject {
                                put("id", "${it.id}")
                                put("name", it.title)
                                put("uri", "spotify:track:${it.id}")
                                put("duration_ms", it.durationMs)
                                put("artists", JsonArray(listOf(artist(artistId(it.artist), it.artist))))
                                put("album", buildJsonObject {
                                    put("name", it.album)
                                    put("images", JsonArray(listOf(buildJsonObject { put("url", call.picture("albums", it.id, 640)) })))
                                })
                            }
                        }))
                    })
                }
            })
        }

        // KuGou mobile search, `duration` in seconds.
        get("/mobilecdn.kugou.com/api/v3/search/song") {
            val size = call.int("pagesize", 20)
            val found = songs(call.parameters["keyword"], (call.int("page", 1) - 1) * size, size)
            call.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("info", JsonArray(found.map {
                        buildJsonObject {
                            put("hash", "${it.id}")
                            put("songname", it.title)
                            put("singername", it.artist)
                            put("album_name", it.album)
                            put("duration", it.durationMs / 1000)
                        }
                    }))
                })
            })
        }

        // QQ Music search (`interval` in seconds) and base64 LRC lyrics.
        get("/c.y.qq.com/soso/fcgi-bin/client_search_cp") {
            val size = call.int("n", 20)
            val found = songs(call.parameters["w"], (call.int("p", 1) - 1) * size, size)
            call.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("song", buildJsonObject {
                        put("list", JsonArray(found.map {
                            buildJsonObject {
                                put("songmid", "${it.id}")
                                put("songname", it.title)
                                put("singer", JsonArray(listOf(buildJsonObject { put("name", it.artist) })))
                                put("albumname", it.album)
                                put("albummid", "album${it.id}")
                                put("interval", it.durationMs / 1000)
                            }
                        }))
                    })
                })
            })
        }
        get("/c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg") {
            val song = catalogue.songs.firstOrNull { "${it.id}" == call.parameters["songmid"] }
            call.json(buildJsonObject {
                put("lyric", song?.let { Base64.getEncoder().encodeToString(it.lrc.toByteArray()) } ?: "")
            })
        }

        // Apple: iTunes search (milliseconds) and catalogue lyrics as TTML.
        get("/itunes.apple.com/search") {
            val found = songs(call.parameters["term"], 0, call.int("limit", 50))
            // The reply holds only `results`, while the iTunes Search API also sends
            // `resultCount`. `limit` is used as given, with no cap at 200 as iTunes applies, and
            // parameters such as `media`, `entity` and `country` are ignored.
            call.json(buildJsonObject {
                put("results", JsonArray(found.map {
                    buildJsonObject {
                        put("trackId", it.id)
                        put("trackName", it.title)
                        put("artistName", it.artist)
                        put("collectionName", it.album)
                        put("trackTimeMillis", it.durationMs)
                        put("artworkUrl100", call.picture("albums", it.id, 100))
                    }
                }))
            })
        }
        get("/amp-api.music.apple.com/v1/catalog/{storefront}/songs/{id}/lyrics") {
            fun error(status: HttpStatusCode) = buildJsonObject {
                put("errors", JsonArray(listOf(buildJsonObject { put("status", "${status.value}"); put("title", status.description) })))
            }
            if (call.request.headers["Authorization"] != "Bearer $appleDeveloperToken" ||
                call.request.headers["Media-User-Token"] != appleMediaUserToken
            ) {
                return@get call.json(error(HttpStatusCode.Unauthorized), HttpStatusCode.Unauthorized)
            }
            val song = catalogue.songs.firstOrNull { "${it.id}" == call.parameters["id"] }
                ?: return@get call.json(error(HttpStatusCode.NotFound), HttpStatusCode.NotFound)
            fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // Each LRC line `[mm:ss.xx]text` becomes `<p begin="mm:ss.xx">text</p>`.
            val lines = song.lrc.lines().mapNotNull { Regex("""^\[(\d+:\d+(?:\.\d+)?)](.*)$""").find(it)?.groupValues }
            val ttml = lines.joinToString("", "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>", "</div></body></tt>") {
                "<p begin=\"${it[1]}\">${xml(it[2])}</p>"
            }
            call.json(buildJsonObject {
                put("data", JsonArray(listOf(buildJsonObject {
                    put("attributes", buildJsonObject { put("ttml", ttml) })
                })))
            })
        }
    }
}

/** `port [appleDeveloperToken appleMediaUserToken]`: serves until stopped. */
fun main(args: Array<String>) {
    val standIn = if (args.size >= 3) MusicServicesStandIn(args[1], args[2]) else MusicServicesStandIn()
    val port = standIn.start(args.firstOrNull()?.toInt() ?: 0)
    println("Music services stand-in on http://127.0.0.1:$port")
    println("Apple developer token: ${standIn.appleDeveloperToken}")
    println("Apple media user token: ${standIn.appleMediaUserToken}")
    Thread.currentThread().join()
}
