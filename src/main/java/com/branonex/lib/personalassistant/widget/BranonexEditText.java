/*
 * Extends EditText with bold, italic, underline and strike-through styling, kept as spans in the
 * editable text. Each selection change reads the spans under the selection into a list of current
 * styles. If the selection has no span of these kinds, it uses the styles picked while only a
 * caret was shown. It then reports that list to an optional listener. Each insertion that grows
 * the text gets the current styles, either as new spans or by widening a span that ends at or
 * crosses the insertion point. The public setters style the selected range or, with only a caret,
 * add or drop a pending style for the next typed text. When styles are read or extended on typing,
 * only underline spans held in the widget's own list count.
 */
package com.branonex.lib.personalassistant.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class BranonexEditText extends EditText {

    /**
     * Ordered selection bounds, start never above end, written only by calibrateSelectionValue and
     * read right after it by the setters and updateCurrentStyle.
     */
    private int mSelectionStart;
    private int mSelectionEnd;
    /**
     * Optional; while null, style changes are reported to no one.
     */
    private OnStyleUpdateListener mOnStyleUpdateListener;

    public interface OnStyleUpdateListener {
        /**
         * Receives the widget's own live current-style list, not a copy, so a listener that
         * changes it also changes what later typing gets.
         */
        void onStyleChanged(EditText view, List<Style> styles);
    }

    /**
     * Styles given to newly typed text; rebuilt on each selection change and also changed directly
     * by the caret-only setter calls. It is null until init runs, and the callbacks test for that
     * to skip work during construction.
     */
    private List<Style> mCurrentStyles;
    /**
     * Styles chosen with only a caret; they become the current styles again whenever the selection
     * has no StyleSpan, UnderlineSpan or StrikethroughSpan at all.
     */
    private List<Style> mUserStyles;
    /**
     * Underline spans that count as the user's underline; getNewUnderLineSpan adds to it and
     * updateUnderlineList refills it, so any other UnderlineSpan in the text is ignored when
     * styles are read or extended.
     */
    private List<UnderlineSpan> mUnderLineSpans;

    private void init(){
        mCurrentStyles = new ArrayList<>();
        mUserStyles = new ArrayList<>();
        mUnderLineSpans = new ArrayList<>();

        // Runs once the lists exist, so underline spans in text set during the superclass
        // constructor, when updateUnderlineList returned early, get registered.
        updateUnderlineList();
    }

    /**
     * Each constructor calls init only after super, so setText or selection callbacks reached
     * inside super find null lists and skip their work.
     */
    public BranonexEditText(Context context) {
        super(context);
        init();
    }

    public BranonexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BranonexEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument superclass constructor exists only from API level 21.
     */
    @TargetApi(21)
    public BranonexEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * BOLD and ITALIC map to a StyleSpan with Typeface.BOLD or Typeface.ITALIC, UNDERLINE to
     * UnderlineSpan and STRIKE_THROUGH to StrikethroughSpan.
     */
    public enum Style {
        BOLD, ITALIC, UNDERLINE, STRIKE_THROUGH
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Every selection or caret move rebuilds the current styles, so the next typed text
        // follows the styling where the caret now stands.
        updateCurrentStyle();
    }

    /**
     * Определить какой стиль применить к новому тексту,
     * согласно стилю, заданному пользователем или
     * падающим на предыдущий текст
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only changes that grow the text are styled, over the whole replacement. Example: typing
        // one character at 5 gives start 5, lengthBefore 0 and lengthAfter 1, so 5..6 is styled.
        // Deletions and same-length replacements are left alone, as is text that the superclass
        // constructor sets before init() has created the lists.
        if (lengthAfter > lengthBefore && mCurrentStyles != null) {
            applyCurrentStyle(start, start + lengthAfter);
        }
    }

    /**
     * Styles start..end with each current style in turn; the four cases follow one pattern. If a
     * span of that style in the range already ends at end (for italic, at or past end), nothing is
     * added. Otherwise a span found in start-1..end that ends at or after start is removed and set
     * again from its own start to the larger of its end and end, so the style grows as one span.
     * If no such span is found, a new span covers start..end.
     */
    private void applyCurrentStyle(int start, int end) {
        for (Style style : mCurrentStyles) {

            switch (style) {
                case BOLD:
                    //Если курсор в конце жирного текста, то расширить
                    // стиль на весь вновь вводимый текст
                    boolean isEndOfBoldStyle = false;
                    for (StyleSpan span : getStyleSpans(Typeface.BOLD, start, end)) {

                        if (getText().getSpanEnd(span) == end) {
                            isEndOfBoldStyle = true;
                            break;
                        }
                    }
                    if (!isEndOfBoldStyle) {
                        //Если вводимый текст расположен в обычном тексте,
                        // то применять к нему жирный стиль только при условии,
                        // что выделение не позади курсора
                        StyleSpan affectedSpan = null;
                        // Widens the search one character back so a span ending exactly at start,
                        // as when typing right after styled text, is found; clamped so typing at
                        // the very start never queries a negative index.
                        int existingBoldLimit = start - 1;
                        if (existingBoldLimit < 0) {
                            existingBoldLimit = 0;
                        }
                        // Example: bold on 0..2 and c typed at 2 give start 2 and end 3; the span
                        // 0..2 ends at 2, which is at least start, so it is taken and later set
                        // again as 0..3.
                        for (StyleSpan span : getStyleSpans(Typeface.BOLD, existingBoldLimit, end)) {
                            if (getText().getSpanEnd(span) >= start) {
                                affectedSpan = span;
                                break;
                            }
                        }

                        int newStart;
                        int newEnd;
                        if (affectedSpan == null) {
                            setStyleSpan(Typeface.BOLD, start, end);
                        } else {
                            newStart = getText().getSpanStart(affectedSpan);
                            newEnd = getText().getSpanEnd(affectedSpan);

                            // The old span goes before the wider one is set, so the two do not
                            // both stay over the same text.
                            getText().removeSpan(affectedSpan);
                            // An old end lying past end is kept, so text typed inside a span never
                            // shortens it.
                            if(newEnd <= end){
                                newEnd = end;
                            }
                            setStyleSpan(Typeface.BOLD, newStart, newEnd);
                        }
                    }
                    break;

                case ITALIC:
                    boolean isEndOfItalicStyle = false;
                    for (StyleSpan span : getStyleSpans(Typeface.ITALIC, start, end)) {

                        // Unlike the bold case, a span reaching past end also counts here, so
                        // typing inside an italic span adds nothing.
                        if (getText().getSpanEnd(span) >= end){
                            isEndOfItalicStyle = true;
                            break;
                        }
                    }

                    if (!isEndOfItalicStyle) {

                        StyleSpan affectedSpan = null;
                        int existingItalicLimit = start - 1;
                        if (existingItalicLimit < 0) {
                            existingItalicLimit = 0;
                        }
                        for (StyleSpan span : getStyleSpans(Typeface.ITALIC, existingItalicLimit, end)) {
                            if (getText().getSpanEnd(span) >= start) {
                                affectedSpan = span;
                                break;
                            }
                        }

                        int newStart;
                        int newEnd;
                        if (affectedSpan == null) {
                            setStyleSpan(Typeface.ITALIC, start, end);
                        } else {
                            newStart = getText().getSpanStart(affectedSpan);
                            newEnd = getText().getSpanEnd(affectedSpan);

                            getText().removeSpan(affectedSpan);

                            if(newEnd <= end){
                                newEnd = end;
                            }
                            setStyleSpan(Typeface.ITALIC, newStart, newEnd);
                        }
                    }
                    break;

                case UNDERLINE:
                    boolean isEndOfUnderlineStyle = false;
                    for (UnderlineSpan span : getUnderLineSpans(start, end)) {

                        // Only tracked spans count here and in the search below, so an untracked
                        // UnderlineSpan under the text is neither extended nor stops a new span.
                        if (mUnderLineSpans.contains(span) && getText().getSpanEnd(span) == end){
                            isEndOfUnderlineStyle = true;
                            break;
                        }
                    }

                    if (!isEndOfUnderlineStyle) {

                        UnderlineSpan affectedSpan = null;
                        int existingUnderlineLimit =  start - 1;
                        if(existingUnderlineLimit < 0){
                            existingUnderlineLimit = 0;
                        }
                        for (UnderlineSpan span : getUnderLineSpans(existingUnderlineLimit, end)) {
                            if (mUnderLineSpans.contains(span) && getText().getSpanEnd(span) >= start) {
                                affectedSpan = span;
                                break;
                            }
                        }

                        int newStart;
                        int newEnd;
                        if (affectedSpan == null) {
                            // setUnderline(int, int) registers the new span in mUnderLineSpans
                            // through getNewUnderLineSpan.
                            setUnderline(start, end);
                        } else {
                            newStart = getText().getSpanStart(affectedSpan);
                            newEnd = getText().getSpanEnd(affectedSpan);

                            getText().removeSpan(affectedSpan);

                            if(newEnd <= end){
                                newEnd = end;
                            }
                            setUnderline(newStart, newEnd);
                        }
                    }
                    break;

                // Same pattern as bold, applied to strike-through spans.
                case STRIKE_THROUGH:
                    boolean isEndOfStrikethroughStyle = false;
                    for (StrikethroughSpan span : getStrikeThroughSpan(start, end)) {

                        if (getText().getSpanEnd(span) == end) {
                            isEndOfStrikethroughStyle = true;
                            break;
                        }
                    }

                    if (!isEndOfStrikethroughStyle) {

                        StrikethroughSpan affectedSpan = null;
                        int existingStrikethroughLimit =  start - 1;
                        if(existingStrikethroughLimit < 0){
                            existingStrikethroughLimit = 0;
                        }
                        for (StrikethroughSpan span : getStrikeThroughSpan(existingStrikethroughLimit, end)) {
                            if (getText().getSpanEnd(span) >= start) {
                                affectedSpan = span;
                                break;
                            }
                        }

                        int newStart;
                        int newEnd;
                        if (affectedSpan == null) {
                            setStrikeThrough(start, end);
                        } else {
                            newStart = getText().getSpanStart(affectedSpan);
                            newEnd = getText().getSpanEnd(affectedSpan);

                            getText().removeSpan(affectedSpan);

                            if(newEnd <= end){
                                newEnd = end;
                            }
                            setStrikeThrough(newStart, newEnd);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Убрать те стили, которые не текущие,
     * чтобы вставленным кусочкам текста с чужим
     * стилем не оставалось бы оного
     */
    private void removeNonCurrentStyle(int start, int end) {
        // Strips from start..end each style that has a span there but is not current. Bold and
        // italic are detected only at the point start, underline and strike-through over the whole
        // range.
        List<Style> currentAppliedStyles = new ArrayList<>();

        //Определить все стили, которые применены к участку
        if(getStyleSpans(Typeface.BOLD, start, start).size() > 0){
            currentAppliedStyles.add(Style.BOLD);
        }
        if(getStyleSpans(Typeface.ITALIC, start, start).size() > 0){
            currentAppliedStyles.add(Style.ITALIC);
        }
        if(getUnderLineSpans(start, end).size() > 0){
            currentAppliedStyles.add(Style.UNDERLINE);
        }
        if(getStrikeThroughSpan(start, end).size() > 0){
            currentAppliedStyles.add(Style.STRIKE_THROUGH);
        }

        // Underline is removed here whether its spans are tracked or not, since removeUnderline
        // takes every UnderlineSpan in the range.
        for(Style generalStyle : currentAppliedStyles){
            if(!mCurrentStyles.contains(generalStyle)){
                if(generalStyle == Style.BOLD){
                    removeStyleSpan(Typeface.BOLD, start, end);
                }else if(generalStyle == Style.ITALIC){
                    removeStyleSpan(Typeface.ITALIC, start, end);
                }else if(generalStyle == Style.UNDERLINE){
                    removeUnderline(start, end);
                }else if(generalStyle == Style.STRIKE_THROUGH){
                    removeStrikeThrough(start, end);
                }
            }
        }
    }

    /**
     * Rebuilds mCurrentStyles from the spans over the ordered selection, then notifies the
     * listener. Example: a caret inside text under one bold span gives [BOLD]; a caret where no
     * span of the three classes is found gives the user styles.
     */
    private void updateCurrentStyle() {
        calibrateSelectionValue();

        StyleSpan[] styleSpans = getText().getSpans(mSelectionStart, mSelectionEnd, StyleSpan.class);
        UnderlineSpan[] underlineSpans = getText().getSpans(mSelectionStart, mSelectionEnd, UnderlineSpan.class);
        StrikethroughSpan[] strikeSpans = getText().getSpans(mSelectionStart, mSelectionEnd, StrikethroughSpan.class);

        // Null only before init has run, during the superclass constructor.
        if(mCurrentStyles == null){
            return;
        }
        mCurrentStyles.clear();

        // This test counts any StyleSpan and any UnderlineSpan, so an untracked underline or a
        // style other than plain bold or italic hides the user styles without adding a style of
        // its own.
        if (styleSpans.length == 0 && underlineSpans.length == 0 && strikeSpans.length == 0) {
            mCurrentStyles.addAll(mUserStyles);
        }

        for (int i = 0; i < styleSpans.length; i++) {

            // Matches exact style values, so a span with Typeface.BOLD_ITALIC adds neither BOLD
            // nor ITALIC.
            if (styleSpans[i].getStyle() == Typeface.BOLD && ! mCurrentStyles.contains(Style.BOLD)) {
                mCurrentStyles.add(Style.BOLD);
            } else if (styleSpans[i].getStyle() == Typeface.ITALIC && ! mCurrentStyles.contains(Style.ITALIC)) {
                mCurrentStyles.add(Style.ITALIC);
            }
        }

        for (int i = 0; i < underlineSpans.length; i++) {
            if (mUnderLineSpans.contains(underlineSpans[i]) && ! mCurrentStyles.contains(Style.UNDERLINE)) {
                mCurrentStyles.add(Style.UNDERLINE);
            }
        }

        // One check for the whole array, so STRIKE_THROUGH is added at most once.
        if (strikeSpans.length > 0) {
            mCurrentStyles.add(Style.STRIKE_THROUGH);
        }

        // Called on every rebuild, even when the list has not changed.
        if(mOnStyleUpdateListener != null){
            mOnStyleUpdateListener.onStyleChanged(this, mCurrentStyles);
        }
    }

    /**
     * Records a pending style without duplicates and makes it current at once, so the next typed
     * text gets it before any selection change.
     */
    private void addUserStyle(Style style) {
        if(!mUserStyles.contains(style)){
            mUserStyles.add(style);
        }
        if(!mCurrentStyles.contains(style)){
            mCurrentStyles.add(style);
        }
    }

    /**
     * List.remove drops one entry; the duplicate checks in addUserStyle keep each style in the
     * lists at most once, so one call clears it.
     */
    private void removeUserStyle(Style style) {
        mUserStyles.remove(style);
        mCurrentStyles.remove(style);
    }

    /**
     * If text is selected the style is applied to it,
     * otherwise to the text to be entered from now
     */
    public void setBold(boolean bold) {
        // With an empty selection the call only changes the pending style; with a range the spans
        // change directly, and the current-style list and listener are left as they are.
        if(!calibrateSelectionValue()){
            if(bold){
                addUserStyle(Style.BOLD);
            }else{
                removeUserStyle(Style.BOLD);
            }
            return;
        }

        if (bold) {
            // Adds a new span over the range even where bold spans already exist; removal splits
            // every bold span crossing the range.
            setStyleSpan(Typeface.BOLD, mSelectionStart, mSelectionEnd);
        } else {
            removeStyleSpan(Typeface.BOLD, mSelectionStart, mSelectionEnd);
        }
    }

    /**
     * If text is selected the style is applied to it,
     * otherwise to the text to be entered from now
     */
    public void setItalic(boolean italic) {
        if(!calibrateSelectionValue()){
            if(italic){
                addUserStyle(Style.ITALIC);
            }else{
                removeUserStyle(Style.ITALIC);
            }
            return;
        }

        if (italic) {
            setStyleSpan(Typeface.ITALIC, mSelectionStart, mSelectionEnd);
        } else {
            removeStyleSpan(Typeface.ITALIC, mSelectionStart, mSelectionEnd);
        }
    }

    /**
     * If text is selected the style is applied to it,
     * otherwise to the text to be entered from now
     */
    public void setUnderline(boolean underline) {
        if(!calibrateSelectionValue()){
            if(underline){
                addUserStyle(Style.UNDERLINE);
            }else{
                removeUserStyle(Style.UNDERLINE);
            }
            return;
        }

        if (underline) {
            setUnderline(mSelectionStart, mSelectionEnd);
        } else {
            removeUnderline(mSelectionStart, mSelectionEnd);
        }
    }

    /**
     * If text is selected the style is applied to it,
     * otherwise to the text to be entered from now
     */
    public void setStrikeThrough(boolean strike) {
        if(!calibrateSelectionValue()){
            if(strike){
                addUserStyle(Style.STRIKE_THROUGH);
            }else{
                removeUserStyle(Style.STRIKE_THROUGH);
            }
            return;
        }

        if (strike) {
            setStrikeThrough(mSelectionStart, mSelectionEnd);
        } else {
            removeStrikeThrough(mSelectionStart, mSelectionEnd);
        }
    }

    /**
     * Поиск всех спанов с заданным индексом стиля
     *
     * @param styleIdex индекс стиля,
     *                  например,
     *                  {@link android.graphics.Typeface#BOLD}
     * @param start     индекс начала участка
     * @param end       индекс конца участка
     * @return список всех подходящих стилей на данном участке
     */
    private List<StyleSpan> getStyleSpans(int styleIdex, int start, int end) {
        // Matches the style value exactly, so a Typeface.BOLD_ITALIC span is returned for neither
        // bold nor italic.
        StyleSpan[] styleSpans = getText().getSpans(start, end, StyleSpan.class);
        List<StyleSpan> tempSpans = new ArrayList<>();
        for (int i = 0; i < styleSpans.length; i++) {
            if (styleSpans[i].getStyle() == styleIdex) {
                tempSpans.add(styleSpans[i]);
            }
        }
        return tempSpans;
    }

    private List<UnderlineSpan> getUnderLineSpans(int start, int end) {
        // Returns every UnderlineSpan in the range, tracked or not; callers filter with
        // mUnderLineSpans where it matters.
        UnderlineSpan[] underlineSpans = getText().getSpans(start, end, UnderlineSpan.class);
        List<UnderlineSpan> tempSpans = new ArrayList<>();
        for (int i = 0; i < underlineSpans.length; i++) {
            tempSpans.add(underlineSpans[i]);
        }
        return tempSpans;
    }

    private List<StrikethroughSpan> getStrikeThroughSpan(int start, int end) {
        // No filter applies, so every StrikethroughSpan in the range is returned.
        StrikethroughSpan[] strikethroughSpans = getText().getSpans(start, end, StrikethroughSpan.class);
        List<StrikethroughSpan> tempSpans = new ArrayList<>();
        for (int i = 0; i < strikethroughSpans.length; i++) {
            tempSpans.add(strikethroughSpans[i]);
        }
        return tempSpans;
    }


    private void setStyleSpan(int style, int start, int end) {
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span; applyCurrentStyle
        // widens it instead.
        getText().setSpan(new StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setUnderline(int start, int end) {
        // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join it while text at its end
        // stays out; the span is also registered as tracked.
        getText().setSpan(getNewUnderLineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private void setStrikeThrough(int start, int end) {
        getText().setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Clears underline from start..end by splitting each overlapping UnderlineSpan into the pieces
     * outside the range. Example: underline 0..10 with 3..6 removed leaves new spans 0..3 and
     * 6..10, both tracked, while the old span leaves both the text and the list.
     */
    private void removeUnderline(int start, int end) {
        Spannable str = getText();
        UnderlineSpan[] spans = str.getSpans(start, end, UnderlineSpan.class);
        UnderlineSpan span;
        for (int i = 0; i < spans.length; i++) {
            span = spans[i];

            int newUnderlineStart = str.getSpanStart(span);
            int newUnderlineEnd = str.getSpanEnd(span);

            if (newUnderlineStart < start) {
                str.setSpan(getNewUnderLineSpan(), newUnderlineStart, start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (newUnderlineEnd > end) {
                str.setSpan(getNewUnderLineSpan(), end, newUnderlineEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            str.removeSpan(span);
            mUnderLineSpans.remove(span);
        }
    }

    private void removeStrikeThrough(int start, int end) {
        Spannable str = getText();
        StrikethroughSpan[] spans = str.getSpans(start, end, StrikethroughSpan.class);
        StrikethroughSpan span;
        for (int i = 0; i < spans.length; i++) {
            span = spans[i];

            int newStartIndex = str.getSpanStart(span);
            int newEndIndex = str.getSpanEnd(span);

            // The left piece here is EXCLUSIVE_EXCLUSIVE while the right piece uses
            // INCLUSIVE_EXCLUSIVE, the flag setStrikeThrough uses.
            if (newStartIndex < start) {
                str.setSpan(new StrikethroughSpan(), newStartIndex, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (newEndIndex > end) {
                str.setSpan(new StrikethroughSpan(), end, newEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            str.removeSpan(span);
        }
    }

    /**
     * Same splitting as removeUnderline, for StyleSpans of one style only; spans of other styles
     * in the range are skipped, and the pieces kept outside the range are set with flag value 0.
     */
    private void removeStyleSpan(int styleIdex, int start, int end) {
        Spannable str = getText();
        StyleSpan[] spans = str.getSpans(start, end, StyleSpan.class);
        StyleSpan span;
        for (int i = 0; i < spans.length; i++) {
            span = spans[i];

            if (span.getStyle() != styleIdex) {
                continue;
            }

            int newBoldStartIndex = str.getSpanStart(span);
            int newBoldEndIndex = str.getSpanEnd(span);

            if (newBoldStartIndex < start) {
                str.setSpan(new StyleSpan(styleIdex), newBoldStartIndex, start, 0);
            }

            if (newBoldEndIndex > end) {
                str.setSpan(new StyleSpan(styleIdex), end, newBoldEndIndex, 0);
            }

            str.removeSpan(span);
        }
    }

    /**
     * Считать выделение и установить начало
     * не больше конца
     *
     * @return true if SelectionStart does not
     * equal SelectionEnd
     */
    private boolean calibrateSelectionValue() {
        // Reads the selection afresh on each call, so the fields always reflect the moment of the
        // call.
        mSelectionStart = getSelectionStart();
        mSelectionEnd = getSelectionEnd();
        if (mSelectionStart == mSelectionEnd) {
            return false;
        } else if (mSelectionStart > mSelectionEnd) {
            mSelectionStart = getSelectionEnd();
            mSelectionEnd = getSelectionStart();
        }
        return true;
    }

    /**
     * Создать новый спан подчёркивания
     * и запомнить его в списке
     *
     * @return UnderlineSpan
     */
    private UnderlineSpan getNewUnderLineSpan() {
        // Each span made here stays in the list until removeUnderline or updateUnderlineList drops
        // it.
        UnderlineSpan newUnderlineSpan = new UnderlineSpan();
        mUnderLineSpans.add(newUnderlineSpan);
        return newUnderlineSpan;
    }

    /**
     * Refills the underline list with all underline spans
     * of the current text
     */
    private void updateUnderlineList() {
        // Runs before the null check; while the superclass constructor calls setText the list is
        // still null, and init repeats this call afterwards.
        UnderlineSpan[] allUnderline = getText().getSpans(0, getText().length(),
                UnderlineSpan.class);

        if(mUnderLineSpans == null){
            return;
        }
        // Clearing first drops spans that belonged to the old text.
        mUnderLineSpans.clear();

        for (int i = 0; i < allUnderline.length; i++) {
            UnderlineSpan span = allUnderline[i];
            mUnderLineSpans.add(span);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        if (text instanceof Editable) {
            // A copy, so the placeholder below never goes into the caller's own Editable.
            Editable editable = new SpannableStringBuilder(text);
            text = editable;

            // A placeholder char keeps bold/italic spans at the start from being dropped. These are
            // the overloads that take the incoming text, because getText() still returns the old
            // content at this point.
            if (getStyleSpans(editable, Typeface.BOLD, 0, 0).size() > 0 ||
                    getStyleSpans(editable, Typeface.ITALIC, 0, 0).size() > 0) {

                // After super.setText, a leading U+FFFD is always deleted, whether it was inserted
                // here or was already in the text.
                editable.insert(0, "\uFFFD");
                // Any bold or italic span covering the placeholder is set again from index 1, so
                // once the placeholder is deleted it starts at the first real character.
                removeStyleSpan(editable, Typeface.BOLD, 0, 1);
                removeStyleSpan(editable, Typeface.ITALIC, 0, 1);
            }
        }

        // Trailing whitespace is trimmed from every text, Editable or not, and null becomes an
        // empty string.
        super.setText(trimTrailingWhitespace(text), type);

        // Guards charAt against empty text, for example after an all-whitespace text was trimmed
        // away.
        if (getText().length() > 0) {
            if (getText().charAt(0) == '\uFFFD') {
                getText().delete(0, 1);
            }
        }

        //update underline spans for this class logic
        updateUnderlineList();
    }

    /**
     * Same functionality as this.getStyleSpans,
     * but for the given text
     */
    private List<StyleSpan> getStyleSpans(Spanned text, int styleIdex, int start, int end) {
        StyleSpan[] styleSpans = text.getSpans(start, end, StyleSpan.class);
        List<StyleSpan> tempSpans = new ArrayList<>();
        for (int i = 0; i < styleSpans.length; i++) {
            if (styleSpans[i].getStyle() == styleIdex) {
                tempSpans.add(styleSpans[i]);
            }
        }
        return tempSpans;
    }

    /**
     * Same functionality as this.removeStyleSpan,
     * but for the given text
     */
    private void removeStyleSpan(Spanned text, int styleIdex, int start, int end) {
        // The cast needs a Spannable; setText passes a SpannableStringBuilder, which is one.
        Spannable str = (Spannable) text;
        StyleSpan[] spans = str.getSpans(start, end, StyleSpan.class);
        StyleSpan span;
        for (int i = 0; i < spans.length; i++) {
            span = spans[i];

            if (span.getStyle() != styleIdex) {
                continue;
            }

            int newBoldStartIndex = str.getSpanStart(span);
            int newBoldEndIndex = str.getSpanEnd(span);

            if (newBoldStartIndex < start) {
                str.setSpan(new StyleSpan(styleIdex), newBoldStartIndex, start, 0);
            }

            if (newBoldEndIndex > end) {
                str.setSpan(new StyleSpan(styleIdex), end, newBoldEndIndex, 0);
            }

            str.removeSpan(span);
        }
    }

    private CharSequence trimTrailingWhitespace(CharSequence source) {

        // Null becomes an empty string, so super.setText never gets null from this class.
        if (source == null) {
            return "";
        }

        int i = source.length();

        // Walks back from the last character; i stops on the last non-whitespace index, or at -1
        // when every character is whitespace.
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        // Example: "ab  " stops at i = 1 and returns the first two characters; an empty or
        // all-whitespace text returns an empty sequence.
        return source.subSequence(0, i + 1);
    }

    /**
     * Pass null to stop notifications; a new listener is first called on the next selection
     * change, not at once.
     */
    public void setOnStyleUpdateListener(OnStyleUpdateListener onStyleUpdateListener) {
        this.mOnStyleUpdateListener = onStyleUpdateListener;
    }
}
