package com.evraria.vpn

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NavigationTest : AppTestBase() {

    @Test
    fun footerLinksShowPrivacyPolicyAndAgreement() {
        knownUser()
        launch()
        click("Политика конфиденциальности")
        waitText("Здесь будет текст политики конфиденциальности.", substring = true)
        click("← Назад")
        click("Пользовательское соглашение")
        waitText("Здесь будет текст пользовательского соглашения.", substring = true)
    }

    @Test
    fun topBarOpensVideoAndSupport() {
        knownUser()
        val activity = launch()
        clickIcon("Video")
        click("Открыть инструкцию")
        assertEquals("https://vpn-site.example/instr", shadowOf(activity).nextStartedActivity.dataString)
        click("← Назад")
        clickIcon("Support")
        val support = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals("https://t.me/example_support", support.dataString)
    }

    @Test
    fun registrationTopBarOpensVipPanel() {
        launch()
        clickIcon("VIP")
        waitText("450 руб./мес")
        waitText("Подключить VIP")
    }
}
