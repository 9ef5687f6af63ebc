package com.bratevan.wallet.probe

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.wallet.MainActivity
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PrefsProbeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private fun dump(tag: String) {
        val app = RuntimeEnvironment.getApplication()
        val p = app.getSharedPreferences("vault", 0)
        println("PROBE $tag dataDir=${app.dataDir} app=${System.identityHashCode(app)} actApp=${System.identityHashCode(compose.activity.application)} p=${System.identityHashCode(p)} act=${System.identityHashCode(compose.activity.getSharedPreferences("vault",0))} has=${p.contains("x")} actHas=${compose.activity.getSharedPreferences("vault",0).contains("x")}")
    }
    @Test fun a() { dump("a0"); compose.activity.getSharedPreferences("vault", 0).edit().putString("x", "1").apply(); dump("a1") }
    @Test fun b() { dump("b") }
}
