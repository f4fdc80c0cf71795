package com.evraria.vpn

import android.content.ClipboardManager
import android.content.ContentUris
import android.provider.MediaStore
import com.evraria.vpn.stubs.StubApiServer
import com.wireguard.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import libcore.content.type.MimeMap
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PanelsTest : AppTestBase() {

    private fun openDevices(user: StubApiServer.User, vararg names: String): MainActivity {
        names.forEach { user.devices += StubApiServer.Device(100 + user.devices.size, it, "token-$it") }
        val activity = launch()
        click("Мои устройства для VPN")
        waitText("Мои устройства, ${user.devices.size} из 5")
        return activity
    }

    @Test
    fun devicesPanelAddsDeviceAndConnectsWithItsToken() {
        val user = knownUser()
        val activity = openDevices(user)
        type("Телевизор")
        click("Добавить")
        waitText("Мои устройства, 2 из 5")
        val tv = user.devices.single { it.configName == "Телевизор" }
        click("Подключить")
        waitFor { activity.connectToken == tv.connectToken }
        waitText("Включить\nVPN")
    }

    @Test
    fun shortDeviceNameAndDeviceLimitAddNothing() {
        val user = knownUser()
        openDevices(user, "Ноутбук", "Планшет", "Телефон", "Телевизор")
        type("ТВ")
        click("Добавить")
        waitText("Имя должно быть больше 3-х символов")
        type("Приставка")
        click("Добавить")
        Thread.sleep(1000)
        assertEquals(5, user.devices.size)
        waitText("Мои устройства, 5 из 5")
    }

    @Test
    fun addAndRouterConfigWithoutServerShowNetworkError() {
        openDevices(knownUser())
        server.stop()
        type("Телевизор")
        click("Добавить")
        waitText("Ошибка сети", substring = true)
        waitFor { gone("Ошибка сети", substring = true) }
        click("Создать конфиг")
        waitText("Ошибка сети", substring = true)
        waitText("Добавить")
    }

    @Test
    fun deletingAskedForConfirmation() {
        val user = knownUser()
        openDevices(user, "Ноутбук")
        clickIcon("Delete")
        click("Отмена")
        assertEquals(2, user.devices.size)
        clickIcon("Delete")
        waitText("Удалить это устройство?")
        click("Удалить")
        waitText("Мои устройства, 1 из 5")
        assertEquals(listOf("Основное устройство"), user.devices.map { it.configName })
    }

    @Test
    fun routerConfigDownloadsToDownloads() {
        // MediaStore keeps the .conf name only where the phone's MIME table maps it to WireGuard's type.
        val mimeMap = MimeMap.getDefault().buildUpon().addMimeMapping("application/x-wireguard-config", listOf("conf")).build()
        MimeMap.setDefaultSupplier { mimeMap }
        val activity = openDevices(knownUser())
        click("Создать конфиг")
        click("Скачать")
        waitText("Конфиг сохранен в Загрузки")
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        val uri = activity.contentResolver.query(downloads, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Роутер.conf", it.getString(1))
            assertEquals("Download", it.getString(2))
            ContentUris.withAppendedId(downloads, it.getLong(0))
        }
        val config = activity.contentResolver.openInputStream(uri)!!.use { Config.parse(it) }
        assertEquals("127.0.0.1:51820", config.peers.single().endpoint.get().toString())
    }

    @Test
    fun appLinksOpenBrowserAndPanelCloses() {
        val activity = openDevices(knownUser())
        clickIcon("Android")
        assertEquals("https://vpnapp.example/client.apk", shadowOf(activity).nextStartedActivity.dataString)
        clickIcon("Windows")
        assertEquals("https://vpnapp.example/client-setup.exe", shadowOf(activity).nextStartedActivity.dataString)
        clickIcon("Close")
        waitFor { gone("Добавить") }
    }

    @Test
    fun promoCodeOfAnotherUserAddsFiftyToBalance() {
        knownUser(balance = 100)
        val friend = server.addUser("friend-phone", "friend")
        launch()
        click("Пополнить баланс")
        click("ОПЛАТИТЬ КАРТОЙ")
        waitToast("Оплата картой пока недоступна")
        type("ABC")
        click("АКТИВИРОВАТЬ")
        waitToast("Промокод должен содержать ровно 6 символов")
        type(friend.promoCode)
        click("АКТИВИРОВАТЬ")
        waitText("150 руб.")
        waitFor { gone("АКТИВИРОВАТЬ") }
    }

    @Test
    fun ownPromoCodeIsRefused() {
        val user = knownUser(balance = 100)
        launch()
        click("Пополнить баланс")
        type(user.promoCode)
        click("АКТИВИРОВАТЬ")
        waitToast("Нельзя активировать свой промокод")
        assertEquals(100, user.balance)
        waitText("100 руб.")
    }

    @Test
    fun vipPanelSetsVipStatus() {
        val user = knownUser()
        launch()
        clickIcon("VIP")
        click("Подключить VIP")
        waitToast("VIP статус активирован")
        assertEquals(1, user.isVip)
        waitFor { gone("Подключить VIP") }
    }

    @Test
    fun tappingPromoCodeCopiesIt() {
        val user = knownUser()
        val activity = launch()
        click(user.promoCode)
        waitToast("Промокод скопирован")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(user.promoCode, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
