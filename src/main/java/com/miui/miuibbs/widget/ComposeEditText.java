/*
 * An EditText that mixes text with image spans keyed by a Uri, each image sitting on a placeholder
 * character. A TextWatcher reports deleted text or deleted drawable spans before each change and
 * records newly added UriImageSpans after it, passing both to the OnComposeActionListener.
 * appendImageSpan, insertUriImageSpan and setSpanned all edit the text, so their spans reach the
 * list and the listener through that watcher. getImageTextLength gives a byte-based length in
 * which each image counts as a caller-chosen unit.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComposeEditText extends EditText {

    private static final String TAG = ComposeEditText.class.getSimpleName();

    //替换文本
    public static final String ATTACHMENT_PLACEHOLDER = "\u009A";
    //图文编辑监听
    private OnComposeActionListener mListener;
    //已添加的图片span集合
    private List<UriImageSpan> mImageSpans = new ArrayList<UriImageSpan>();

    public ComposeEditText(Context context) {
        super(context);
        init();
    }

    public ComposeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComposeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 添加文本变化的监听
     */
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //有内容被删除
                if (count > 0) {
                    final Editable editable = getText();
                    // beforeTextChanged runs while the old text is still in place, so spans over
                    // the range about to be replaced can still be found. When any drawable span
                    // lies there, only the span callback fires, even if plain text goes too.
                    // Otherwise, text is reported only when more characters leave than arrive.
                    DynamicDrawableSpan[] spans = editable.getSpans(start, start + count, DynamicDrawableSpan.class);
                    if (mListener != null) {
                        if (spans == null || spans.length == 0) {
                            if (count > after) {
                                CharSequence removedText = s.subSequence(start, start + count);
                                mListener.onTextRemoved(removedText);
                            }
                        } else {
                            mListener.onDrawableSpanRemoved(spans);
                        }
                    }
                }
            }

            //调用顺序  beforeTextChanged>onTextChanged>afterTextChanged
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final Editable editable = getText();
                // The range from start to start+count now holds the inserted text, so only spans
                // that arrived with this edit are found and recorded.
                UriImageSpan[] spans = editable.getSpans(start, start + count, UriImageSpan.class);
                if (count > 0 && spans != null && spans.length != 0) {
                    mImageSpans.addAll(Arrays.asList(spans));
                    if (mListener != null) {
                        mListener.onDrawableSpanAdded(spans);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 添加一个图片span
     *
     * @param uri 图片uri
     */
    public void appendImageSpan(Uri uri) {
        UriImageSpan imgSpan = new UriImageSpan(getContext(), uri);
        SpannableString text = new SpannableString(ATTACHMENT_PLACEHOLDER);
        // The span covers the placeholder's last character and is exclusive at both ends, so text
        // typed next to it does not join the span.
        text.setSpan(imgSpan, text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getText().append(text);
    }

    /**
     * 在光标位置插入UriImageSpan
     */
    public void insertUriImageSpan(Bitmap bm, Uri uri) {
        if (bm == null || bm.isRecycled() || uri == null) {
            return;
        }
        SpannableString text = new SpannableString(ATTACHMENT_PLACEHOLDER);
        Drawable drawable = new BitmapDrawable(getResources(), bm);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        UriImageSpan imgSpan = new UriImageSpan(drawable);
        imgSpan.setUri(uri);

        text.setSpan(imgSpan, text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String content = getText().toString();
        int selectionStart = getSelectionStart();
        int offset = 0;
        // Puts the image on its own line: a newline is inserted first unless the cursor is at the
        // start or already follows one, and offset shifts the later positions. With the cursor at
        // 5 after a letter, this inserts a newline at 5, the one-character placeholder at 6 and a
        // trailing newline at 7; with the cursor at 0, the positions are 0 and 1.
        if (selectionStart > 0 && !content.substring(selectionStart - 1, selectionStart).equals("\n")) {
            getText().insert(selectionStart, "\n");
            offset =1;
        }
        getText().insert(selectionStart+offset, text);
        getText().insert(selectionStart + text.length() + offset, "\n");
    }

    /**
     * 填入已有内容（如从Html恢复的草稿），其中每个图片span换成指向同一来源的UriImageSpan
     */
    public void setSpanned(Spanned spanned) {
        // Each ImageSpan is replaced, at the same start and end, by a UriImageSpan built from its
        // source string. setText then passes the result through the watcher, so the new spans are
        // recorded.
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new UriImageSpan(getContext(), Uri.parse(span.getSource())), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }

    /**
     * 清空已记录的图片span
     */
    public void clearImageSpan() {
        // Resets only the recorded list; spans already in the text stay, and getImageSpanCount
        // starts again from zero.
        mImageSpans.clear();
    }

    /**
     * 获取已添加的图片span个数
     */
    public int getImageSpanCount() {
        return mImageSpans.size();
    }

    /**
     * 获取文本的长度.
     */
    public int getImageTextLength(int unit) {
        // Counts the trimmed text in bytes, then swaps each image's character width for unit. The
        // width is taken from the first span and applied to all of them. For example, 20 bytes
        // with two one-character images and unit 10 gives 20 + (10 - 1) * 2 = 38.
        int length;
        Editable editableText = getEditableText();
        DynamicDrawableSpan[] imgSpans = editableText.getSpans(0, length(), DynamicDrawableSpan.class);
        if (imgSpans.length == 0) {
            length = getLengthInBytes();
        } else {
            int charLength = editableText.getSpanEnd(imgSpans[0]) - editableText.getSpanStart(imgSpans[0]);
            length = getLengthInBytes() + (unit - charLength) * imgSpans.length;
        }
        return length;
    }


    /**
     * 获取字符串字节长度
     */
    private int getLengthInBytes() {
        String text = getText().toString();
        text = text.trim();
        // getBytes() uses the platform default charset, so a multi-byte character counts as more
        // than one. Trimming drops leading and trailing whitespace first.
        return text.getBytes().length;
    }

    /**
     * 设置图文编辑监听
     */
    public void setOnComposeActionListener(OnComposeActionListener l) {
        mListener = l;
    }


    /**
     * 图文混编接口
     */
    public interface OnComposeActionListener {
        /**
         * imgSpan添加到text中
         */
        void onDrawableSpanAdded(DynamicDrawableSpan[] spans);

        /**
         * imgSpan从text中删除
         */
        void onDrawableSpanRemoved(DynamicDrawableSpan[] spans);

        /**
         * 文本从text中删除
         */
        void onTextRemoved(CharSequence text);
    }
}
