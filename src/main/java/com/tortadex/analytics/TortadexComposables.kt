/*
 * Renders a static hero header inside an existing column: an eyebrow label, a two-line headline
 * whose second line is tinted differently, and a lighter descriptive paragraph. The children are
 * stacked with fixed padding and spacing.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object TortadexComposables {
    @Composable
    fun ColumnScope.Hero() {
            // The padding applies 20dp on every side, and spacedBy puts a 10dp gap between each
            // pair of children.
            Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Eyebrow("Единая платформа VELMORA")
                Text("Данные. Доказательства.", fontSize = 28.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.8).sp, lineHeight = 33.sp)
                // This uses the same size, line height and tightened letter spacing as the
                // previous line, so the two lines read as one heading; only the color differs.
                Text("Обоснованные решения.", color = Z.blueLight, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.8).sp, lineHeight = 33.sp)
                // The hex value is an opaque ARGB color, since the alpha byte is FF.
                Text("Выберите направление работы. Собирайте источники, проверяйте риски и формируйте досье в одном пространстве.", color = Color(0xFFC1CEE0), fontSize = 14.sp, lineHeight = 20.sp)
            }
    }
}
