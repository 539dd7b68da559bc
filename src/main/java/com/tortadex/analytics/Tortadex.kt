/*
 * Sets up the app's look on Material 3: a dark color scheme and adjusted typography that
 * TortadexTheme installs, a set of outline icons built from SVG path strings, tables that map
 * module keys to icon names and groups, a severity-to-colors mapping, and small building-block
 * composables. Icon paths are put together by roundedRect and circle into iconPaths. zIcon parses
 * each path once and caches it, and ZIcon and IconTile draw it with a tint. Most components take
 * their colors directly from Z. PageHeading and SectionTitle read MaterialTheme.typography, so
 * they get the tuned headings only when placed inside TortadexTheme.
 */
package com.tortadex.analytics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Визуальная система: тёмная тема Material 3, контурные иконки
 * (viewBox 24, штрих 1,6) и базовые компоненты экранов.
 */

// --- тема --------------------------------------------------------------------

private val scheme = darkColorScheme(
    primary = Z.blueLight,
    onPrimary = Z.navy,
    primaryContainer = Z.chipActive,
    onPrimaryContainer = Z.text,
    secondary = Z.eyebrow,
    onSecondary = Z.navy,
    secondaryContainer = Z.chipActive,
    onSecondaryContainer = Z.text,
    tertiary = Z.green,
    background = Z.bg,
    onBackground = Z.text,
    surface = Z.bg,
    onSurface = Z.text,
    surfaceVariant = Z.panel,
    onSurfaceVariant = Z.muted,
    error = Z.red,
    onError = Z.navy,
    outline = Z.line,
    outlineVariant = Z.line,
    surfaceContainerLowest = Z.navy,
    surfaceContainer = Z.panel,
    surfaceContainerHigh = Z.panel,
    surfaceContainerHighest = Z.secondary,
    surfaceContainerLow = Z.panel,
)

/**
 * Runs once, when the file's top-level properties are first initialized; TortadexTheme reuses the
 * same instance on every recomposition.
 */
private val type: Typography = run {
    // Each override copies the matching default style, so any field not set here keeps its
    // Material 3 default, such as the font family.
    val base = Typography()
    // Only four styles change; every other style in the returned Typography is exactly the
    // default.
    base.copy(
        headlineMedium = base.headlineMedium.copy(
            fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.6).sp, lineHeight = 36.sp,
        ),
        headlineSmall = base.headlineSmall.copy(
            fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.4).sp, lineHeight = 30.sp,
        ),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = base.titleMedium.copy(
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp,
        ),
    )
}

// --- иконки (outline: viewBox 24, штрих 1,6) ---------------------------------

// скруглённый прямоугольник на viewBox 24×24
private fun roundedRect(x: Float, y: Float, w: Float, h: Float, r: Float): String {
    // Builds an SVG path for a rounded rectangle from relative moves, starting just right of the
    // top-left corner. For example, roundedRect(3, 3, 7, 7, 1.5) starts at 4.5,3 and runs a 4.0 straight
    // edge before each corner arc. w and h must be at least 2r, or the straight edges run
    // backwards.
    return "M${x + r},${y}h${w - 2 * r}a$r,$r 0 0 1 $r,$r" +
        "v${h - 2 * r}a$r,$r 0 0 1 ${-r},$r" +
        "h${-(w - 2 * r)}a$r,$r 0 0 1 ${-r},${-r}" +
        "v${-(h - 2 * r)}a$r,$r 0 0 1 $r,${-r}z"
}

// круг на viewBox 24×24
private fun circle(cx: Float, cy: Float, r: Float): String {
    // SVG draws nothing for an arc whose start and end points are the same, so the circle is drawn
    // as two half-circle arcs from the leftmost point. For example, circle(10.5, 10.5, 6.5) moves
    // to 4.0,10.5, arcs +13 to the right edge, then arcs -13 back.
    return "M${cx - r},${cy}a$r,$r 0 1 0 ${2 * r},0a$r,$r 0 1 0 ${-2 * r},0z"
}

/**
 * Every entry begins with an absolute M, so roundedRect and circle pieces can be concatenated into one path
 * string.
 */
private val iconPaths: Map<String, String> = mapOf(
    "grid" to roundedRect(3f, 3f, 7f, 7f, 1.5f) + roundedRect(14f, 3f, 7f, 7f, 1.5f) +
        roundedRect(3f, 14f, 7f, 7f, 1.5f) + roundedRect(14f, 14f, 7f, 7f, 1.5f),
    "folder" to "M3 7a2 2 0 0 1 2-2h5l2 3h7a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2Z",
    "bank" to "m3 8 9-5 9 5M4 10h16M5 20h14M7 11v6m5-6v6m5-6v6M3 21h18",
    "history" to "M3 11a9 9 0 1 1 2.5 7M3 4v7h7m2-4v5l3 2",
    "file" to "M14 3H6a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V9Zm0 0v6h6M8 13h8m-8 4h5",
    "shield" to "m12 3 8 3v6c0 5-8 9-8 9s-8-4-8-9V6Zm-4 9 3 3 5-6",
    "building" to "M4 21V7l8-4v18m0-11h8v11M2 21h20M7 8v1m0 3v1m0 3v1m9-3v1m0 3v1",
    "truck" to "M3 5h11v12H3Zm11 4h4l3 4v4h-7M7 20a2 2 0 1 0 0-4 2 2 0 0 0 0 4Zm11 0a2 2 0 1 0 0-4 2 2 0 0 0 0 4Z",
    "chart" to "M4 3v17h17M8 15l4-5 4 2 5-7M16 5h5v5",
    "tool" to "m14 7 3 3 4-4a6 6 0 0 1-8 8l-6 7-4-4 7-6a6 6 0 0 1 8-8Z",
    "users" to circle(9f, 8f, 3f) + "M3 21v-3a6 6 0 0 1 12 0v3m1-16a3 3 0 0 1 0 6m3 10v-3a6 6 0 0 0-2-4",
    "search" to circle(10.5f, 10.5f, 6.5f) + "M16 16l5 5",
    "arrow" to "M4 12h16m-6-6 6 6-6 6",
    "upload" to "M12 16V3m-5 5 5-5 5 5M4 14v5a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-5",
    "download" to "M12 3v13m-5-5 5 5 5-5M4 17v3h16v-3",
    "check" to "m5 12 4 4L19 6",
    "bell" to "M6 16V11a6 6 0 0 1 12 0v5l2 2H4ZM10 21h4",
    // три точки
    "more" to circle(12f, 5f, 1f) + circle(12f, 12f, 1f) + circle(12f, 19f, 1f),
)

/**
 * Keyed by the name that was asked for, so each name's path string is parsed only once.
 */
private val iconCache = HashMap<String, ImageVector>()

/**
 * A name not in iconPaths falls back to the "file" path. The result is still cached and labeled
 * under the unknown name, so later calls with that name return the same fallback.
 */
fun zIcon(name: String): ImageVector = iconCache.getOrPut(name) {
    // The 24×24 viewport matches the coordinates used in iconPaths. defaultWidth and defaultHeight
    // only set the intrinsic size; the modifier in ZIcon sets the size on screen.
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = addPathNodes(iconPaths[name] ?: iconPaths.getValue("file")),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.6f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

/**
 * Draws a decorative icon with no content description, scaled from the 24-unit viewport to size,
 * which is 20dp by default.
 */
@Composable
fun ZIcon(name: String, tint: Color = Z.iconTint, size: Dp = 20.dp) {
    // Icon applies tint as a color filter, so the black stroke set in zIcon is replaced by tint.
    Icon(zIcon(name), contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

// ключ модуля → имя иконки
val moduleIcon: Map<String, String> = mapOf(
    "evidence" to "shield", "claims" to "building", "expertos" to "file", "borderops" to "truck",
    "marginleak" to "chart", "plantmemory" to "tool",
    "sentinel" to "users", "economics" to "chart", "credit" to "bank",
)

// --- модули по группам ---------------------------------------------------------
val moduleGroups: Map<String, Set<String>> = mapOf(
    "documents" to setOf("evidence", "claims", "expertos", "borderops"),
    "finance" to setOf("sentinel", "economics", "credit"),
    "operations" to setOf("marginleak", "plantmemory"),
)

// --- severity ----------------------------------------------------------------

fun severity(value: String): Severity = when (value) {
    "critical" -> Severity("Критическое", Color(0xFF39242B), Color(0xFFFFA6B2), Color(0xFFEE8A91))
    "warning" -> Severity("Требует внимания", Color(0xFF382A1A), Color(0xFFF6CC85), Color(0xFFD7AC69))
    else -> Severity("К сведению", Color(0xFF172F4F), Color(0xFF94C5FF), Color(0xFF65A7E9))
}

// --- скин Material 3 ---------------------------------------------------------

@Composable
fun TortadexTheme(content: @Composable () -> Unit) {
    // scheme and type are built once at file level, so this wrapper sets up no state of its own.
    MaterialTheme(colorScheme = scheme, typography = type, content = content)
}

// --- примитивы ---------------------------------------------------------------

private val buttonShape = RoundedCornerShape(9.dp)

/**
 * Has the same name as Material 3's Button inside this package. Callers here get the filled
 * primary style with the shared 9dp shape and Z colors for the enabled and disabled states.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // In Kotlin, an explicit import wins over a declaration in the same package. This call
    // therefore goes to the imported Material 3 Button, which is also the only one that accepts
    // shape and colors, so it does not call the wrapper again.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Z.blue,
            contentColor = Color.White,
            disabledContainerColor = Z.secondary,
            disabledContentColor = Z.muted2,
        ),
        content = content,
    )
}

/**
 * Secondary button: filled with Z.secondary, with a 1dp border that stays the same whether the
 * button is enabled or disabled.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Goes to the imported Material 3 OutlinedButton, for the same import-priority reason as in
    // Button.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Z.secondary,
            contentColor = Z.secondaryText,
            disabledContainerColor = Z.panel,
            disabledContentColor = Z.muted2,
        ),
        border = BorderStroke(1.dp, Z.secondaryBorder),
        content = content,
    )
}

/**
 * Text-only action with no container color. Only the content color changes between the enabled and
 * disabled states.
 */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Goes to the imported Material 3 TextButton, which takes precedence over this same-named
    // wrapper.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = Z.blueLight,
            disabledContentColor = Z.muted2,
        ),
        content = content,
    )
}

/** Карточка 14dp на панели; accent — левый 3-dp срез, background — декор плитки. */
@Composable
fun ZCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    background: Brush? = null,
    border: Color = Z.line,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Material 3 Surface clips its content to its shape, so the accent stripe and background brush
    // get the 14dp rounded corners.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Z.panel,
        contentColor = Z.text,
        border = BorderStroke(1.dp, border),
    ) {
        // The modifier order sets the draw order. The background brush paints first, then
        // drawBehind paints the accent stripe on top of it, and then the content.
        Column(
            modifier = Modifier
                .then(if (background != null) Modifier.background(background) else Modifier)
                .then(
                    if (accent != null) Modifier.drawBehind {
                        // The stripe starts at x = 0 and spans the Column's full measured height.
                        // Its width is 3dp converted to pixels at the current density.
                        drawRect(accent, size = Size(3.dp.toPx(), size.height))
                    } else Modifier
                ),
        ) { content() }
    }
}

/**
 * A plain card: ZCard with no accent, no background brush and the default Z.line border.
 */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    ZCard(modifier = modifier, content = content)

/** Фирменная строка: квадратный логотип + «Analytics» + подпись продукта. */
@Composable
fun BrandLockup(modifier: Modifier = Modifier) {
    // The 8dp spacing separates the 34dp mark from the text column; the column is centered
    // vertically against the mark.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image carries the spoken label for the whole lockup; the two text lines below are
        // read on their own.
        Image(
            painter = painterResource(R.drawable.brand_mark),
            contentDescription = "KALDERO Analytics",
            modifier = Modifier.size(34.dp),
        )
        // The tight 18sp line height on 17sp text, plus the 2dp top padding on the caption, keeps
        // the two lines close together.
        Column {
            Text(
                "Analytics",
                color = Z.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
            )
            Text(
                "ПРОДУКТ KALDERO",
                color = Z.muted2,
                fontSize = 7.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * Uppercases the text itself, so callers can pass any case.
 */
@Composable
fun Eyebrow(text: String, color: Color = Z.eyebrow) {
    Text(
        text.uppercase(),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.8.sp,
    )
}

/**
 * Stacks the eyebrow, the title in the theme's headlineMedium style and an optional subtitle, 6dp
 * apart.
 */
@Composable
fun PageHeading(title: String, subtitle: String = "", eyebrow: String = "KALDERO / АНАЛИТИКА") {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Eyebrow(eyebrow)
        Text(title, style = MaterialTheme.typography.headlineMedium)
        // isNotBlank also drops a subtitle made only of whitespace, so no empty 6dp gap is left.
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = Z.muted, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * The modifier chain runs background, then border, then padding, so the 8×3dp padding sits inside
 * the border. The caller's modifier is applied outside all three.
 */
@Composable
fun Badge(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        color = Z.badgeText,
        fontSize = 11.sp,
        modifier = modifier
            .background(Z.badgeBg, RoundedCornerShape(6.dp))
            .border(1.dp, Z.badgeBorder, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * Any value other than "critical" or "warning", including an empty string, shows the "К сведению"
 * style.
 */
@Composable
fun SeverityChip(value: String) {
    // severity builds a new Severity on every recomposition. Only its label, ink and chip fields
    // are used here.
    val s = severity(value)
    Text(
        s.label,
        color = s.ink,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(s.chip, RoundedCornerShape(5.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

/** Плитка-иконка: подложка + обводка. */
@Composable
fun IconTile(name: String, size: Dp = 40.dp) {
    // The icon is half the tile size; the default 40dp tile holds a 20dp icon, centered.
    Box(
        modifier = Modifier
            .size(size)
            .background(Z.iconBg, RoundedCornerShape(10.dp))
            .border(1.dp, Z.iconBorder, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) { ZIcon(name, size = size * 0.5f) }
}

/** Числовая плитка: крупное значение + подпись. */
@Composable
fun StatTile(value: String, label: String, modifier: Modifier = Modifier, valueSize: Int = 23) {
    // The tile has fixed dark background and border colors rather than Z values. The 12dp padding
    // is applied after the border, so it sits inside it.
    Column(
        modifier = modifier
            .background(Color(0xFF0D1A2B), RoundedCornerShape(11.dp))
            .border(1.dp, Color(0xFF22334B), RoundedCornerShape(11.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // No color is given, so the value text takes the color from the surrounding content color.
        // Line height is the font size plus 3: 23sp text gets a 26sp line height.
        Text(
            value, fontSize = valueSize.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.5).sp, lineHeight = (valueSize + 3).sp,
        )
        Text(label, color = Color(0xFF97ABC6), fontSize = 10.sp, lineHeight = 13.sp)
    }
}

/** Hero-карточка обзора на градиентном фоне. */
@Composable
fun Hero() {
    ZCard(modifier = Modifier.fillMaxWidth(), background = Z.hero, border = Z.heroBorder) {
        // Inside with(TortadexComposables), Kotlin prefers a member of that receiver named Hero
        // over this top-level function of the same name.
        with(TortadexComposables) { Hero() }
    }
}

/** Чип фильтра. */
@Composable
fun FilterChipZ(label: String, active: Boolean, onClick: () -> Unit) {
    // Goes to the imported Material 3 TextButton with its own 8dp shape, not the 9dp wrapper. The
    // border is added through the modifier, and heightIn keeps the chip at least 34dp tall.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 34.dp)
            .border(
                1.dp,
                if (active) Z.chipActiveBorder else Color(0xFF2A4364),
                RoundedCornerShape(8.dp),
            ),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (active) Z.chipActive else Color(0xFF0F223B),
            contentColor = if (active) Color(0xFFE2EFFF) else Color(0xFFA7C1E4),
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) { Text(label, fontSize = 12.sp) }
}

/**
 * The getter is composable and builds a new TextStyle on every read, with Z.muted as the color.
 */
val mutedStyle: TextStyle
    @Composable get() = TextStyle(color = Z.muted, fontSize = 13.sp, lineHeight = 18.sp)

/** Заголовок секции + счётчик справа. */
@Composable
fun SectionTitle(text: String, trailing: String = "") {
    // The 6dp top padding separates the title from the content above it.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take all the space left over, which pushes the trailing
        // counter to the right edge.
        Text(text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        // A blank trailing string draws nothing, so the title keeps the full width.
        if (trailing.isNotBlank()) {
            Text(trailing, color = Z.muted2, fontSize = 12.sp)
        }
    }
}

/** Баннер-уведомление (к сведению / предупреждение). */
@Composable
fun NoticeZ(text: String, warn: Boolean = false) {
    // warn switches the text, background and border colors together between the warning set and
    // the informational set. The padding comes last in the chain, so it sits inside the border.
    Text(
        text,
        color = if (warn) Color(0xFFF6CC85) else Color(0xFFB7CDE9),
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (warn) Color(0xFF2B2418) else Color(0xFF0F223B),
                RoundedCornerShape(10.dp),
            )
            .border(
                1.dp,
                if (warn) Color(0xFF5A4526) else Color(0xFF2A4364),
                RoundedCornerShape(10.dp),
            )
            .padding(12.dp),
    )
}
