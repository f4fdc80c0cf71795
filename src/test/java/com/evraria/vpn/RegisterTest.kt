package com.evraria.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterTest : AppTestBase() {

    @Test
    fun goodLoginRegistersAndOpensMainScreenWithItsName() {
        val activity = launch()
        waitText("поехали")
        type("Иван Петров")
        click("поехали")
        waitText("Иван Петров")
        waitText("0 руб.")
        val user = server.users.single()
        assertEquals("Иван Петров", user.login)
        assertEquals(user.devices[0].connectToken, activity.connectToken)
    }

    @Test
    fun loginNeedsFourCharactersOfTheAllowedKinds() {
        launch()
        waitText("поехали")
        type("abc")
        click("поехали")
        waitToast("Логин должен быть больше 3-х символов")
        type("ivan+1")
        click("поехали")
        waitToast("Недопустимые символы в логине")
        assertTrue(server.users.isEmpty())
    }

    @Test
    fun takenLoginIsRefused() {
        server.addUser("another-phone", "Иван")
        launch()
        waitText("поехали")
        type("Иван")
        click("поехали")
        waitToast("Ошибка подключения к серверу")
        assertEquals(1, server.users.size)
        waitText("поехали")
    }
}
