package com.tortadex.analytics

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.util.UUID

// Row of save and share buttons for the generated report.
@Composable
private fun FlowRowScope.reportButtonsRow(
    save: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    file: MutableState<File?>,
    busy: MutableState<Boolean>,
    dossier: MutableState<JSONObject>,
    version: MutableState<Int>,
    viewedWithSheet: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Button(
        onClick = remember(save) { { save.launch(reportName(dossier.value, version.value, viewedWithSheet.value)) } },
        enabled = file.value != null && !busy.value,
    ) { saveReportLabel() }
    OutlinedButton(
        onClick = remember(context) {
            {
                try {
                    val authority = "${context.packageName}.documents"
                    // The non-null assertion holds because the button is enabled only while a file
                    // exists. The authority must match the FileProvider declared for this package.
                    val uri = FileProvider.getUriForFile(context, authority, file.value!!)
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "application/pdf"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                putExtra(Intent.EXTRA_SUBJECT, "Итоговый отчёт по досье")
                                // Receivers read the PDF through EXTRA_STREAM, which the read
                                // grant does not cover. Copying the URI into clipData lets
                                // FLAG_GRANT_READ_URI_PERMISSION reach it.
                                clipData = ClipData.newUri(context.contentResolver, "Отчёт PDF", uri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            },
                            "Поделиться отчётом",
                        ),
                    )
                } catch (ex: Exception) {
                    // Some exceptions carry no message, so a fixed text is shown instead.
                    error.value = ex.message ?: "Не удалось открыть меню отправки"
                }
            }
        },
        enabled = file.value != null && !busy.value,
    ) { shareReportLabel() }
}

// Row of version, approval, history and source controls for the report.
@Composable
private fun FlowRowScope.versionButtons(
    page: NativePage,
    onApproval: (Int) -> Unit,
    onHistory: () -> Unit,
    withSheet: MutableState<Boolean>,
    approval: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    number: MutableState<Int>,
    sources: MutableState<Boolean>,
    viewedWithSheet: MutableState<Boolean>,
    reportPages: MutableState<Int>,
    retry: MutableState<Int>,
    version: MutableState<Int>,
    legacy: MutableState<Boolean>,
) {
    // Stays visible while the sheet is shown, so the user can switch back even without approval.
    if (withSheet.value || approval.value?.optString("status") == "approved") {
        TextButton(
            onClick = remember {
                {
                    // Page numbers of one PDF variant may not exist in the other, so the view
                    // returns to page 1 and leaves the sources view.
                    number.value = 1
                    sources.value = false
                    withSheet.value = !withSheet.value
                }
            },
            enabled = !busy.value,
        ) { Text(if (withSheet.value) "Исходный PDF" else "PDF с листом согласования") }
    }
    if (viewedWithSheet.value && reportPages.value > 0) {
        TextButton(
            onClick = remember {
                {
                    sources.value = false
                    // This jumps past the report pages, e.g. with 5 report pages it goes to page
                    // 6.
                    number.value = reportPages.value + 1
                }
            },
            enabled = !busy.value,
        ) { addPageLabel() }
    }
    TextButton(
        onClick = remember(page) {
            {
                // A new request id is issued only when no new report is already pending.
                if (!page.data.optBoolean("_reportNew")) {
                    page.data.put("_newReportRequest", UUID.randomUUID().toString())
                }
                // This is set after the check above, so repeated taps while a report is pending
                // keep the same request id.
                page.data.put("_reportNew", true)
                withSheet.value = false
                // The counter changes on every tap, so regeneration re-runs even when _reportNew
                // was already true.
                retry.value += 1
            }
        },
        enabled = !busy.value,
    ) { Text(if (page.data.optBoolean("_reportNew")) "Повторить формирование" else "Новая версия") }
    TextButton(onClick = remember(onApproval) { { onApproval(version.value) } }, enabled = !busy.value && version.value > 0) {
        approveVersionLabel()
    }
    TextButton(onClick = onHistory, enabled = !busy.value) { historyLabel() }
    TextButton(
        onClick = remember { { sources.value = !sources.value } },
        enabled = !legacy.value,
    ) { Text(if (sources.value) "К PDF" else "Источники досье") }
}
