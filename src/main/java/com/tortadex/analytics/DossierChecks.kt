/*
 * Summarises what still needs checking across a dossier's cases and source uses. dossierChecks
 * counts stale cases, undecided findings, unreviewed facts, and source uses whose integrity is
 * broken or unknown. DossierCheckPanel shows those counts, plus up to ten buttons that open the
 * cases needing attention.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

data class DossierChecks(val cases: Int, val stale: Int, val unresolved: Int, val facts: Int, val integrityProblems: Int, val integrityUnknown: Int)

fun dossierChecks(data: JSONObject): DossierChecks {
    val cases = data.optJSONArray("cases")?.objects() ?: emptyList()
    val sources = data.optJSONArray("sources")?.objects() ?: emptyList()
    /**
     * Uses are deduplicated by the pair of case id and name across all sources, so the same use
     * listed under two sources counts once.
     */
    val uses = sources.flatMap { it.optJSONArray("uses")?.objects() ?: emptyList() }.distinctBy {
        it.optString("case_id") + "|" + it.optString("name")
    }
    return DossierChecks(
        cases = cases.size,
        stale = cases.count { it.optJSONObject("freshness")?.optBoolean("requires_recheck") == true },
        unresolved = cases.sumOf { c ->
            (c.optJSONArray("findings")?.objects() ?: emptyList()).count { it.optString("review") !in setOf("confirmed", "dismissed") }
        },
        facts = cases.sumOf { maxOf(it.optInt("facts_count") - it.optInt("reviewed_facts"), 0) },
        integrityProblems = uses.count { it.optString("integrity") in setOf("missing", "changed") },
        integrityUnknown = uses.count { it.optString("integrity") !in setOf("valid", "missing", "changed") },
    )
}

@Composable
fun DossierCheckPanel(data: JSONObject, openCase: (String) -> Unit) {
    val check = dossierChecks(data)
    val sources = data.optJSONArray("sources")?.objects() ?: emptyList()
    // Here uses are not deduplicated, and any integrity other than valid, unknown values included,
    // marks its case as affected.
    val uses = sources.flatMap { it.optJSONArray("uses")?.objects() ?: emptyList() }
    val problems = uses.filter { it.optString("integrity") != "valid" }
    val affected = problems.map { it.optString("case_id") }.toSet()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Что проверить в досье", style = MaterialTheme.typography.titleMedium)
            // An empty dossier shows a note instead of zero counts.
            if (check.cases == 0) {
                Text("Дела ещё не добавлены. Отсутствие замечаний в пустом досье не означает, что проверка выполнена.")
            } else {
                Text("Дел с обновлёнными источниками: ${check.stale}")
                Text("Замечаний без решения: ${check.unresolved} · фактов без проверки: ${check.facts}")
                Text("Использований источников с нарушенной целостностью: ${check.integrityProblems}")
                if (check.integrityUnknown > 0) Text("Использований источников с неизвестной целостностью: ${check.integrityUnknown}")
                Text("Сводка относится к загруженным данным. Полноту материалов и итоговое решение проверяет специалист.", style = MaterialTheme.typography.bodySmall)
                // Cases touched by integrity problems, needing recheck, or with open findings / unreviewed facts
                val candidates = (data.optJSONArray("cases")?.objects() ?: emptyList()).filter {
                    // These conditions match the per-case criteria behind the stale, unresolved
                    // and facts counts, plus membership in affected.
                    it.optString("id") in affected ||
                        it.optJSONObject("freshness")?.optBoolean("requires_recheck") == true ||
                        it.optJSONArray("findings")?.objects()?.any { finding -> finding.optString("review") !in setOf("confirmed", "dismissed") } == true ||
                        it.optInt("facts_count") > it.optInt("reviewed_facts")
                }
                // Only the first ten candidates, in case order, get a button.
                candidates.take(10).forEach { c -> TextButton({ openCase(c.getString("id")) }) { Text("Проверить дело: ${displayTitle(c)}") } }
            }
        }
    }
}
