/*
 * Renders the Me tab's settings rows from view model values. The language and theme rows open
 * their pickers by setting flags the caller owns. The update row can start a check and then opens
 * the update dialog.
 */
package com.bratevan.wallet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.USE_TESTNET

/** 设置分组：语言 / 外观明暗 / 网络 / 版本 / 更新检查。 */
@Composable
fun MeTabSettingsContent(
    vm: WalletViewModel,
    langLabel: String,
    pickLang: MutableState<Boolean>,
    pickTheme: MutableState<Boolean>,
) {
    // This only sets the flag to true. Whatever reads pickLang shows the picker and clears the
    // flag again.
    SettingRow(tr(R.string.me_language), langLabel, testTag = "me_language") {
        pickLang.value = true
    }
    SettingRow(tr(R.string.me_appearance), tr(vm.themeMode.label), testTag = "me_theme") {
        pickTheme.value = true
    }
    // This row has no click handler, so it is read-only. Its label follows USE_TESTNET.
    SettingRow(
        tr(R.string.network),
        tr(if (USE_TESTNET) R.string.testnet else R.string.mainnet),
    )
    SettingRow(tr(R.string.me_version), vm.versionName)
    // 更新检查：行内显示检查结果；尚无结果时先强制检查，再打开更新弹窗。
    SettingRow(
        tr(R.string.update_check),
        vm.update?.let { tr(R.string.update_banner, it.versionName) } ?: "",
        testTag = "me_update",
    ) {
        // The dialog flag is set in both cases, so the dialog opens even while vm.update is still
        // null.
        if (vm.update == null) vm.checkUpdate(true)
        vm.updateDialog = true
    }
}
