/*
 * Shared Compose building blocks for the wallet screens, each reading its colors from Tv.c when it
 * composes, so colors are fixed by whatever Tv.c returns at that moment. TvPage is the outer
 * layout with three slots: a header (typically TopBar), a scrolling body and a footer docked at
 * the bottom, which usually holds TvButton instances. The other composables fill those slots.
 * Press and focus visuals come from interaction sources remembered separately in each call, so
 * nothing is shared between two instances. tr and LtrText are text helpers used alongside them.
 */
package com.bratevan.wallet.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv

/** Always lays text out left-to-right, also inside an RTL context. */
val LtrText = TextStyle(textDirection = TextDirection.Ltr)

/**
 * The spread operator passes each vararg element as its own format argument; without it the whole
 * array would reach stringResource as a single argument. Being composable, it can only be called
 * during composition.
 */
@Composable
fun tr(resId: Int, vararg args: Any): String = stringResource(resId, *args)

/** Button in one of four styles with a 120ms press-scale animation. */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    kind: BtnKind = BtnKind.PRIMARY,
    badge: Int? = null,
    icon: Int? = null,
) {
    val c = Tv.c
    // Remembered so the same source survives recomposition; a new source on every recomposition
    // would drop an ongoing press and reset the scale.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Animates to 0.98 while pressed and back to 1 on release over 120ms. Because it is applied in
    // graphicsLayer, only drawing shrinks and the measured size stays the same.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.98f else 1f,
        animationSpec = tween(120),
        label = "press",
    )
    // Picks the container and content colors for each kind; for example, TEXT gives a transparent
    // container with c.link content, and DANGER a transparent container with c.bad content.
    val (bg, fg) = when (kind) {
        BtnKind.PRIMARY -> c.btn to c.btnText
        BtnKind.SECONDARY -> c.weak to c.text
        BtnKind.TEXT -> Color.Transparent to c.link
        BtnKind.DANGER -> Color.Transparent to c.bad
    }
    // TEXT and DANGER count as low styles, with a 44dp minimum height, 12dp corners and a
    // transparent container when disabled. PRIMARY and SECONDARY get 52dp, 14dp and c.dis.
    val low = kind == BtnKind.TEXT || kind == BtnKind.DANGER
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .heightIn(min = if (low) 44.dp else 52.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale },
        shape = RoundedCornerShape(if (low) 12.dp else 14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg, contentColor = fg,
            disabledContainerColor = if (low) Color.Transparent else c.dis,
            disabledContentColor = c.disText,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        interactionSource = interaction,
    ) {
        // A badge such as 3 is drawn as a bold "3" followed by a 6dp gap, ahead of the label or
        // icon content.
        if (badge != null) {
            Text("$badge", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
        }
        // The value returned by TvButtonContent is invoked with the button's content scope as its
        // argument. The plain 16sp bold label is used only when no icon is given.
        if (icon != null) TvButtonContent(icon, false, text)(this)
        else Text(text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/** Full-screen page with a header, a scrolling body and a footer docked below it. */
@Composable
fun TvPage(
    header: @Composable () -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Tv.c
    // The background is applied before safeDrawingPadding, so the color reaches under the system
    // bars while all three sections stay inside the safe area.
    Column(Modifier.fillMaxSize().background(c.bg).safeDrawingPadding()) {
        header()
        // weight(1f) gives the body all the height left after the header and footer are measured,
        // which keeps the footer pinned to the bottom. verticalScroll then scrolls any content
        // taller than that share.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
        ) { content() }
        // Footer children are stacked 10dp apart, with 20dp below the last one.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, top = 8.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { footer() }
    }
}

/** Top bar with a 44dp back button and a centered segmented progress bar or title. */
@Composable
fun TopBar(
    onBack: (() -> Unit)?,
    title: String? = null,
    progress: Int = 0,
    steps: Int = 3,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = Tv.c
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack, a 44dp spacer takes the button's place so the middle section stays
        // centered.
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(44.dp).testTag("back"),
            ) {
                Icon(painterResource(R.drawable.ic_back),
                    contentDescription = tr(R.string.back),
                    tint = c.text,
                )
            }
        } else Spacer(Modifier.width(44.dp))

        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // progress is checked first, so any value above 0 hides the title. With progress 0 and
            // no title, the middle stays empty.
            when {
                progress > 0 -> Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Draws one 4dp segment per step, filling those numbered up to progress. For
                    // example, progress 2 with steps 3 gives two accent segments and one c.weak
                    // segment. When progress exceeds steps, every segment is filled.
                    for (i in 1..steps) Box(
                        Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (i <= progress) c.accent else c.weak),
                    )
                }
                title != null -> Text(
                    title, color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                )
            }
        }
        // trailing is laid out at its own width, so the title or bar stays exactly centered only
        // when it is 44dp wide like the left slot.
        if (trailing != null) trailing()
        else Spacer(Modifier.width(44.dp)) // balance the back button
    }
}

/** Screen title. */
@Composable
fun H1(text: String, modifier: Modifier = Modifier) =
    Text(
        text = text,
        fontSize = 26.sp, lineHeight = 34.sp, fontWeight = FontWeight.ExtraBold,
        color = Tv.c.text,
        modifier = modifier.padding(top = 20.dp, bottom = 8.dp),
    )

/**
 * Secondary body text in c.sub, with no padding of its own, so callers set the spacing.
 */
@Composable
fun Lead(text: String, modifier: Modifier = Modifier) =
    Text(text, fontSize = 15.sp, lineHeight = 24.sp, color = Tv.c.sub, modifier = modifier)

/** Text field on a card surface with a 1.5dp ring shown when focused or in error. */
@Composable
fun TvField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    isError: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textStyle: TextStyle = TextStyle(fontSize = 16.sp),
    trailing: @Composable (() -> Unit)? = null,
) {
    val c = Tv.c
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // An error takes precedence over focus, so a focused field in error shows the c.bad ring. With
    // neither, the ring is transparent.
    val border = when {
        isError -> c.bad
        focused -> c.accent
        else -> Color.Transparent
    }
    // One shape is shared by clip, background and border so all three corners line up.
    val shape = RoundedCornerShape(12.dp)
    // The color from the passed textStyle is replaced by c.text, so callers cannot recolor the
    // input text through textStyle.
    BasicTextField(
        value = value, onValueChange = onValueChange,
        singleLine = singleLine, minLines = minLines,
        textStyle = textStyle.copy(color = c.text),
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        interactionSource = interaction,
        cursorBrush = SolidColor(c.accent),
        modifier = modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(shape).background(c.card)
                    .border(1.5.dp, border, shape)
                    .padding(start = 16.dp, end = if (trailing != null) 4.dp else 16.dp,
                        top = 14.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder and the input share this box at TopStart, so the placeholder
                // sits under the cursor. It is shown only while value is empty and a non-empty
                // placeholder was given. End padding shrinks to 4dp when a trailing slot exists.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty() && placeholder.isNotEmpty())
                        Text(placeholder, color = c.sub, style = textStyle)
                    inner()
                }
                // Outside the weighted box, the trailing content keeps its own width, and the text
                // area takes the rest.
                trailing?.invoke()
            }
        },
    )
}

/**
 * The 8dp bottom padding separates the label from the field placed below it.
 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) =
    Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Tv.c.text,
        modifier = modifier.padding(bottom = 8.dp))

/** Token icon with an optional badge overlay in the bottom-end corner. */
@Composable
fun TokenIcon(res: Int, badge: Int? = null, size: Dp = 40.dp) {
    val c = Tv.c
    Box(Modifier.size(size)) {
        // The main image is clipped to a circle at the full size and has no content description,
        // so accessibility services skip it.
        Image(painterResource(res), null, Modifier.size(size).clip(CircleShape))
        // The badge is 0.42 of the icon size (16.8dp for the default 40dp) and is shifted 3dp past
        // the bottom-end corner, overhanging the box. Its c.bg background and 2dp c.bg border form
        // a ring that separates it from the icon.
        if (badge != null) Image(
            painterResource(badge), null,
            modifier = Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp)
                .size(size * 0.42f).clip(CircleShape).background(c.bg)
                .border(2.dp, c.bg, CircleShape),
        )
    }
}

/** Inline status line with an icon. */
@Composable
fun StatusLine(icon: Int, text: String, color: Color, modifier: Modifier = Modifier) =
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The 2dp top padding lowers the icon toward the first line of 20sp-line-height text, and
        // Top alignment keeps it beside the first line when the text wraps.
        Icon(painterResource(icon), null, Modifier.size(16.dp).padding(top = 2.dp), tint = color)
        // weight with fill = false lets long text wrap within the remaining width without
        // stretching short text.
        Text(text, color = color, fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f, fill = false))
    }

/** Switch wearing the theme's accent track. */
@Composable
fun TvSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val c = Tv.c
    // Both thumbs are white with no border, so the checked state shows only through the track
    // switching from c.track to c.accent.
    Switch(
        checked = checked, onCheckedChange = onCheckedChange, modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = c.accent,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White, uncheckedTrackColor = c.track,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** Equal-width segmented control. */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    icon: ((T) -> Int)? = null,
    testTagPrefix: String = "seg_",
) {
    val c = Tv.c
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each option gets an equal share of the width. Selection is tested with ==, so if
        // selected is not in options nothing is highlighted, and equal duplicates are all
        // highlighted.
        options.forEach { opt ->
            val sel = opt == selected
            // selectable with Role.Tab exposes the selected state to accessibility services. A
            // click calls onSelect even on the option already selected. The tag joins the prefix
            // and the label, for example "seg_" and "Fast" give "seg_Fast", so equal labels
            // produce equal tags.
            Row(
                modifier = Modifier
                    .weight(1f).height(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) c.pill else Color.Transparent)
                    .selectable(selected = sel, role = Role.Tab) { onSelect(opt) }
                    .testTag(testTagPrefix + label(opt)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When icon is given, it is called for each option and its result drawn as an 18dp
                // circular image before the label.
                if (icon != null) {
                    Image(painterResource(icon(opt)), null, Modifier.size(18.dp).clip(CircleShape))
                    Spacer(Modifier.width(6.dp))
                }
                // Unselected labels are dimmed to c.sub and cut to one line with an ellipsis.
                Text(label(opt), color = if (sel) c.text else c.sub,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
        }
    }
}

/** Compact text-only link action. */
@Composable
fun LinkText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    TextButton(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // The 40dp fixed height and 4dp horizontal padding keep the link tighter than the low
        // TvButton styles.
        Text(text, color = Tv.c.link, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
