// Stand-in for the app's API server, which can't be had here: a small working replacement run on
// 127.0.0.1 (free port) for runs and tests. POST "/" takes ApiRequest's JSON and answers ApiResponse's
// {status, message, data}; GET "/app.apk" serves the update. Users live in memory. Its crypto is
// written apart from CryptoUtils (same OpenSSL format) so that a fault there shows.
package com.evraria.vpn.stubs

import com.evraria.vpn.BuildConfig
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class StubApiServer(var versionCode: Int = BuildConfig.VERSION_CODE) {

    class Device(val id: Int, val configName: String, val connectToken: String)

    class User(val login: String, val deviceId: String, var balance: Int, val promoCode: String, var isVip: Int) {
        val devices = mutableListOf<Device>()
    }

    private class Request(
        val act: String? = null, val uid: String? = null, val token: String? = null,
        val login: String? = null, val configId: Int? = null, val configName: String? = null,
        val connectToken: String? = null, val promo: String? = null
    )

    private class Response(val status: Boolean, val message: String, val data: Any)

    val users = mutableListOf<User>()
    var today: LocalDate? = null // the server's date for tokens; null: the machine's
    private val keys = mutableMapOf<Int, KeyPair>()
    private val serverKey = KeyPair()
    private val random = SecureRandom()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var lastDeviceId = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { send(it, "application/json; charset=utf-8", gson.toJson(answer(it)).toByteArray()) }
        createContext("/app.apk") { send(it, "application/vnd.android.package-archive", "stub apk\n".toByteArray()) }
    }

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start(): StubApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun addUser(deviceId: String, login: String): User {
        var promo: String
        do {
            promo = (1..6).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[random.nextInt(36)] }.joinToString("")
        } while (users.any { it.promoCode == promo })
        val user = User(login, deviceId, 0, promo, 0)
        user.devices += newDevice("Основное устройство")
        users += user
        return user
    }

    private fun newDevice(name: String) =
        Device(++lastDeviceId, name, (1..16).joinToString("") { "%02x".format(random.nextInt(256)) })

    private fun answer(exchange: HttpExchange): Response {
        val request = runCatching {
            gson.fromJson(InputStreamReader(exchange.requestBody, Charsets.UTF_8), Request::class.java)
        }.getOrNull()
        if (exchange.requestMethod != "POST" || request == null) return fail("Неверный запрос")
        return synchronized(this) { operate(request) }
    }

    private fun operate(r: Request): Response {
        if (r.act == "getConnect") {
            val device = users.flatMap { it.devices }.find { it.connectToken == r.connectToken }
                ?: return fail("Конфиг не найден")
            return ok("Конфиг получен", mapOf("conf" to encrypt(wgConfig(device))))
        }
        val uid = r.uid ?: ""
        if (r.token == null || decrypt(r.token) != "${uid}_${today ?: LocalDate.now()}") return fail("Неверный токен")
        if (r.act == "addUser") {
            val login = r.login ?: return fail("Не указан логин")
            if (users.any { it.login == login }) return fail("Такой логин уже есть в базе")
            if (users.any { it.deviceId == uid }) return fail("Такое устройство уже есть в системе")
            return ok("Аккаунт успешно создан!", authData(addUser(uid, login)))
        }
        val user = users.find { it.deviceId == uid } ?: return fail("Устройство не найдено")
        return when (r.act) {
            "aut" -> ok("Авторизация успешна", authData(user))
            "vpnList" -> ok("Список устройств", user.devices)
            "addWgConfig" -> when {
                r.configName.isNullOrBlank() -> fail("Не указано имя устройства")
                user.devices.size >= (if (user.isVip == 1) 10 else 5) -> fail("Достигнут лимит устройств")
                else -> ok("Устройство добавлено", newDevice(r.configName).also { user.devices += it })
            }
            "removeWgConfig" ->
                if (user.devices.removeIf { it.id == r.configId }) ok("Устройство удалено", emptyList<Any>())
                else fail("Устройство не найдено")
            "addBalanceWhisPromo" -> {
                val owner = users.find { it.promoCode.equals(r.promo?.trim(), ignoreCase = true) }
                when (owner) {
                    null -> fail("Промокод не найден")
                    user -> fail("Нельзя активировать свой промокод")
                    else -> {
                        user.balance += 50
                        ok("Баланс пополнен на 50 руб.", mapOf("balance" to user.balance))
                    }
                }
            }
            "setVipStatus" -> {
                user.isVip = 1
                ok("VIP статус активирован", mapOf("isVip" to 1))
            }
            else -> fail("Неизвестная операция")
        }
    }

    private fun ok(message: String, data: Any) = Response(true, message, data)

    private fun fail(message: String) = Response(false, message, emptyList<Any>())

    private fun authData(user: User) = mapOf(
        "balance" to user.balance,
        "connectToken" to (user.devices.firstOrNull()?.connectToken ?: ""),
        "promoCode" to user.promoCode,
        "isVip" to user.isVip,
        "versionCode" to versionCode,
        "downloadUrl" to "$url/app.apk"
    )

    private fun wgConfig(device: Device): String {
        val key = keys.getOrPut(device.id) { KeyPair() }
        return "[Interface]\nPrivateKey = ${key.privateKey.toBase64()}\n" +
            "Address = 10.8.0.${2 + (device.id - 1) % 253}/32\n\n" +
            "[Peer]\nPublicKey = ${serverKey.publicKey.toBase64()}\n" +
            "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"
    }

    // OpenSSL "Salted__" + 8-byte salt + AES-256-CBC data; key and IV from PBKDF2-HMAC-SHA256.
    private fun cipher(mode: Int, salt: ByteArray): Cipher {
        val spec = PBEKeySpec("YOUR_PASSPHRASE".toCharArray(), salt, 10000, 384)
        val keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(keyIv, 0, 32, "AES"), IvParameterSpec(keyIv, 32, 16))
        }
    }

    private fun encrypt(text: String): String {
        val salt = ByteArray(8).also { random.nextBytes(it) }
        val data = cipher(Cipher.ENCRYPT_MODE, salt).doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString("Salted__".toByteArray() + salt + data)
    }

    private fun decrypt(base64: String): String? = runCatching {
        val bytes = Base64.getDecoder().decode(base64)
        check(String(bytes, 0, 8, Charsets.US_ASCII) == "Salted__")
        String(cipher(Cipher.DECRYPT_MODE, bytes.copyOfRange(8, 16)).doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }.getOrNull()

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
